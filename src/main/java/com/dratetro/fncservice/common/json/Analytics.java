package com.dratetro.fncservice.common.json;

import java.util.List;

/**
 * Analytics mapping document (analytics.json) as parsed by Gson. Gson maps each field by its name,
 * so renaming a field changes which JSON key it reads.
 */
public class Analytics {

    /**
     * List of products from JSON.
     */
    private List<AnalyticsProduct> products;

    /**
     * JSON file version.
     */
    private String version;

    /**
     * Address for update the JSON file from.
     */
    private String jsonUpdateServer;

    public List<AnalyticsProduct> getProducts() {
        return products;
    }

    public String getVersion() {
        return version;
    }

    public String getJsonUpdateServer() {
        return jsonUpdateServer;
    }

    /**
     * Returns the first product with the given code, or null when there is none.
     */
    public AnalyticsProduct findProductByCode(String productCode) {
        if (products != null) {
            for (AnalyticsProduct product : products) {
                if (product.getProductCode() != null && product.getProductCode().equals(productCode)) {
                    return product;
                }
            }
        }
        return null;
    }
}
