/*
 * Holds the whole product list document: the products, the product groups, several server
 * addresses, two refresh intervals and two version strings. JsonFile reads and writes it with a
 * default Gson, which maps each private field to a JSON key of the same name, so renaming a field
 * changes the file format. JsonProductListTool copies the server and version values into an
 * FncNotification. equals, hashCode and toString all cover the same nine fields, so a new field
 * has to be added to all three.
 */
package com.dratetro.fncservice.common.json;

import java.util.List;

public class Fnc {

    /**
     * List of products from JSON
     */
    private List<JsonProduct> products;

    /**
     * List of product groups from JSON.
     */
    private List<JsonProductGroup> productGroups;

    /**
     * Server address.
     */
    private String fncServer;

    /**
     * Interval for JSON update.
     */
    private int interval;

    /**
     * If Json failed to be update, how soon it will refresh.
     */
    private int fncFailInterval;

    /**
     * JSON file version.
     */
    private String version;

    /**
     * Database version.
     */
    private String dbVersion;

    /**
     * Avid entitlements server address
     */
    private String avidEntitlementsServer;

    /**
     * Address for update the JSON file from.
     */
    private String jsonUpdateServer;

    public String getAvidEntitlementsServer() {
        return avidEntitlementsServer;
    }

    public void setAvidEntitlementsServer(String avidEntitlementsServer) {
        this.avidEntitlementsServer = avidEntitlementsServer;
    }

    public void setProducts(List<JsonProduct> products) {
        this.products = products;
    }

    public void setProductGroups(List<JsonProductGroup> productGroups) {
        this.productGroups = productGroups;
    }

    public void setFncServer(String fncServer) {
        this.fncServer = fncServer;
    }

    public List<JsonProduct> getProducts() {
        return products;
    }

    public List<JsonProductGroup> getProductGroups() {
        return productGroups;
    }

    public String getFncServer() {
        return fncServer;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getInterval() {
        return interval;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public void setDbVersion(String dbVersion) {
        this.dbVersion = dbVersion;
    }

    public String getDbVersion() {
        return dbVersion;
    }

    public String getJsonUpdateServer() {
        return jsonUpdateServer;
    }

    public void setJsonUpdateServer(String jsonUpdateServer) {
        this.jsonUpdateServer = jsonUpdateServer;
    }

    public int getFncFailInterval() {
        return fncFailInterval;
    }

    public void setFncFailInterval(int fncFailInterval) {
        this.fncFailInterval = fncFailInterval;
    }

    /**
     * Compares the two int intervals first and then each reference field null-safely: two nulls
     * match, but a null and a non-null do not. The lists are compared with List.equals, so the
     * same products in a different order make the objects unequal.
     */
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Uses getClass rather than instanceof, so an instance of a subclass is never equal to a
        // plain Fnc, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass())
            return false;

        Fnc fnc = (Fnc) o;

        if (fncFailInterval != fnc.fncFailInterval)
            return false;
        if (interval != fnc.interval)
            return false;
        if (avidEntitlementsServer != null ? !avidEntitlementsServer.equals(fnc.avidEntitlementsServer) : fnc.avidEntitlementsServer != null)
            return false;
        if (dbVersion != null ? !dbVersion.equals(fnc.dbVersion) : fnc.dbVersion != null)
            return false;
        if (fncServer != null ? !fncServer.equals(fnc.fncServer) : fnc.fncServer != null)
            return false;
        if (jsonUpdateServer != null ? !jsonUpdateServer.equals(fnc.jsonUpdateServer) : fnc.jsonUpdateServer != null)
            return false;
        if (productGroups != null ? !productGroups.equals(fnc.productGroups) : fnc.productGroups != null)
            return false;
        if (products != null ? !products.equals(fnc.products) : fnc.products != null)
            return false;
        if (version != null ? !version.equals(fnc.version) : fnc.version != null)
            return false;

        return true;
    }

    /**
     * Folds the nine fields in a fixed order with the multiplier 31, using 0 for a null field, so
     * objects that are equal under equals get the same hash. With every reference null, interval
     * 60 and fncFailInterval 5, the value runs 0, 0, 0, 60, 1865, 57815, 1792265, 55560215 and
     * ends at 1722366665. Larger values wrap around silently in int arithmetic.
     */
    public int hashCode() {
        int result = products != null ? products.hashCode() : 0;
        result = 31 * result + (productGroups != null ? productGroups.hashCode() : 0);
        result = 31 * result + (fncServer != null ? fncServer.hashCode() : 0);
        result = 31 * result + interval;
        result = 31 * result + fncFailInterval;
        result = 31 * result + (version != null ? version.hashCode() : 0);
        result = 31 * result + (dbVersion != null ? dbVersion.hashCode() : 0);
        result = 31 * result + (avidEntitlementsServer != null ? avidEntitlementsServer.hashCode() : 0);
        result = 31 * result + (jsonUpdateServer != null ? jsonUpdateServer.hashCode() : 0);
        return result;
    }

    /**
     * Each String field is wrapped in single quotes, so a null field prints as 'null' and looks
     * the same as the text null. The lists print through their own toString.
     */
    @Override
    public String toString() {
        return "Fnc{" +
                "products=" + products +
                ", productGroups=" + productGroups +
                ", fncServer='" + fncServer + '\'' +
                ", interval=" + interval +
                ", fncFailInterval=" + fncFailInterval +
                ", version='" + version + '\'' +
                ", dbVersion='" + dbVersion + '\'' +
                ", avidEntitlementsServer='" + avidEntitlementsServer + '\'' +
                ", jsonUpdateServer='" + jsonUpdateServer + '\'' +
                '}';
    }
}
