package com.dratetro.fncservice.common.json;

import java.util.Map;

/**
 * One product entry of the analytics mapping JSON. Gson fills fields by name, so each field name
 * is the JSON key.
 */
public class AnalyticsProduct {

    /**
     * Product code.
     */
    private String productCode;

    /**
     * Product name, sent as the application name.
     */
    private String productName;

    /**
     * Product version the mapping applies to; "*" for every version.
     */
    private String productVersion;

    /**
     * Tracking id the requests for this product are sent with.
     */
    private String trackingId;

    /**
     * Analytics info key to custom dimension or metric key.
     */
    private Map<String, String> analyticsMapping;

    /**
     * Usage action to custom dimension or metric key.
     */
    private Map<String, String> usageMapping;

    public String getProductCode() {
        return productCode;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public Map<String, String> getAnalyticsMapping() {
        return analyticsMapping;
    }

    public Map<String, String> getUsageMapping() {
        return usageMapping;
    }
}
