package com.dratetro.fncservice.common;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Plugin entitlement built from JSON service responses. Equality looks only at sku, so two plugins
 * with the same sku compare equal whatever their other fields hold.
 */
public class BundledPlugin {
    private static final String ID = "Id";
    private static final String NAME = "Name";
    private static final String PRODUCT_NAME = "ProductName";
    private static final String OWNERS_EMAIL = "OwnersEmail";
    private static final String SUBSCRIPTION_STATUS = "SubscriptionStatus";
    private static final String SUBSCRIPTION_TYPE = "SubscriptionType";
    private static final String START_DATE = "StartDate";
    private static final String END_DATE = "EndDate";

    private static final String SKU = "SKU";
    /**
     * The JSON factory methods leave id null. They put the response Id into entitlementId instead.
     */
    private Long id;
    private String entitlementId;
    private String ownersEmail;
    private String productName;
    private String name;
    private String subscriptionStatus;
    private String subscriptionType;
    private String endDate;
    private String startDate;
    private String sku;

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public String getEntitlementId() {
        return entitlementId;
    }

    public void setEntitlementId(String entitlementId) {
        this.entitlementId = entitlementId;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getOwnersEmail() {
        return ownersEmail;
    }

    public void setOwnersEmail(String ownersEmail) {
        this.ownersEmail = ownersEmail;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubscriptionStatus() {
        return subscriptionStatus;
    }

    public void setSubscriptionStatus(String subscriptionStatus) {
        this.subscriptionStatus = subscriptionStatus;
    }

    public String getSubscriptionType() {
        return subscriptionType;
    }

    public void setSubscriptionType(String subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BundledPlugin that = (BundledPlugin) o;
        // A null sku is equal only to another null sku.
        if (sku != null ? !sku.equals(that.sku) : that.sku != null) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return sku != null ? sku.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "BundledPlugin[" +
                "sku=" + sku +
                ']';
    }

    // Returns null for missing fields and for the literal text "null"
    private static String readStringField(JSONObject jsonObj, String fieldName ){
        // Values that are not strings become their toString() text, so a numeric Id of 42 becomes
        // "42". The check ignores case, so "NULL" is also read as null.
        String value = null;
        Object o =  jsonObj.get(fieldName);
        if(o!=null){
            value = o.toString();
            if(value.equalsIgnoreCase("null")){
                value = null;
            }
        }
        return value;
    }

    /**
     * Expects {"response": [sku strings]}. Each sku becomes an Active plugin with empty strings in
     * the other text fields. A parse error, a missing response array or an element that is not a
     * string is printed. The list built so far is then returned, so the result can be empty or
     * partial.
     */
    public static List<BundledPlugin> getFreeEntitlementBundledPluginByJson(String json) {
        List<BundledPlugin> bundledPlugins = new ArrayList<BundledPlugin>();
        try {
            JSONParser jsonParser = new JSONParser();
            JSONObject jsonObject = (JSONObject) jsonParser.parse(json);
            JSONArray jsonArray = (JSONArray) jsonObject.get("response");

            for (int i = 0; i < jsonArray.size(); i++) {
                String sku = (String) jsonArray.get(i);

                BundledPlugin bundledPlugin = new BundledPlugin();
                bundledPlugin.setEntitlementId("");
                bundledPlugin.setName("freeEntitlementPlugin");
                bundledPlugin.setSubscriptionStatus("Active");
                bundledPlugin.setSubscriptionType("");
                bundledPlugin.setProductName("");
                bundledPlugin.setOwnersEmail("");
                bundledPlugin.setEndDate("");
                bundledPlugin.setStartDate("");
                bundledPlugin.setSku(sku);

                bundledPlugins.add(bundledPlugin);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bundledPlugins;
    }

    /**
     * Expects {"response": [objects]} keyed by the field names above, with one plugin per object.
     * Failures are printed and the list built so far is returned, so the result can be empty or
     * partial.
     */
    public static List<BundledPlugin> getBundledPluginByJson(String json) {
        List<BundledPlugin> bundledPlugins = new ArrayList<BundledPlugin>();
        try {
            JSONParser jsonParser = new JSONParser();
            JSONObject jsonObject = (JSONObject) jsonParser.parse(json);

            JSONArray jsonArray = (JSONArray) jsonObject.get("response");

            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObj = (JSONObject) jsonArray.get(i);

                String id = readStringField(jsonObj, ID);
                String name = readStringField(jsonObj, NAME);
                String subscriptionStatus = readStringField(jsonObj, SUBSCRIPTION_STATUS);
                String subscriptionType = readStringField(jsonObj, SUBSCRIPTION_TYPE);
                String productName  = readStringField(jsonObj, PRODUCT_NAME);
                String ownersEmail  = readStringField(jsonObj, OWNERS_EMAIL);
                String endDate = readStringField(jsonObj, END_DATE);
                String startDate  = readStringField(jsonObj, START_DATE);
                String sku  = readStringField(jsonObj, SKU);

                BundledPlugin bundledPlugin = new BundledPlugin();
                bundledPlugin.setEntitlementId(id);
                bundledPlugin.setName(name);
                bundledPlugin.setSubscriptionStatus(subscriptionStatus);
                bundledPlugin.setSubscriptionType(subscriptionType);
                bundledPlugin.setProductName(productName);
                bundledPlugin.setProductName(productName);
                bundledPlugin.setOwnersEmail(ownersEmail);
                bundledPlugin.setEndDate(endDate);
                bundledPlugin.setStartDate(startDate);
                bundledPlugin.setSku(sku);

                bundledPlugins.add(bundledPlugin);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bundledPlugins;
    }
}
