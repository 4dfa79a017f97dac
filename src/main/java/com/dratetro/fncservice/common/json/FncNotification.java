/*
 * Carries the notification payload: one product collection plus the entitlements server, the fnc
 * server, the version and the dbVersion. JsonProductListTool fills it from a product list and a
 * cached Fnc. The XmlElement annotations on the getters set the element names that JAXB writes.
 */
package com.dratetro.fncservice.common.json;

import javax.xml.bind.annotation.XmlElement;

public class FncNotification {

    /**
     * Collection of main characteristics of products.
     */
    private FncNotificationCollection fncNotificationCollection;

    /**
     * Describes an address of Avid entitlements server.
     */
    private String avidEntitlementsServer;

    /**
     * Describes an address of fnc server.
     */
    private String fncServer;

    /**
     * Version of the product list.
     */
    private String version;

    /**
     * Database version.
     */
    private String dbVersion;

    /**
     * The element name Products differs from the Java property name, so anything reading the XML
     * must look for Products and not fncNotificationCollection.
     */
    @XmlElement(name = "Products")
    public FncNotificationCollection getFncNotificationCollection() {
        return fncNotificationCollection;
    }

    public void setFncNotificationCollection(FncNotificationCollection fncNotificationCollection) {
        this.fncNotificationCollection = fncNotificationCollection;
    }

    @XmlElement(name = "avidEntitlementsServer")
    public String getAvidEntitlementsServer() {
        return avidEntitlementsServer;
    }

    public void setAvidEntitlementsServer(String avidEntitlementsServer) {
        this.avidEntitlementsServer = avidEntitlementsServer;
    }

    @XmlElement(name = "fncServer")
    public String getFncServer() {
        return fncServer;
    }

    public void setFncServer(String fncServer) {
        this.fncServer = fncServer;
    }

    @XmlElement(name = "version")
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @XmlElement(name = "dbVersion")
    public String getDbVersion() {
        return dbVersion;
    }

    public void setDbVersion(String dbVersion) {
        this.dbVersion = dbVersion;
    }
}
