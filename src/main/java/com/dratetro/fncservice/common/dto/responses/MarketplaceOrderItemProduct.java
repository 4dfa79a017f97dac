/*
 * Carries the two plugin identifier strings for an order item's product, a manufacturer id and a
 * product id, through plain accessors with no conversion or checks. Both stay null until set.
 */
package com.dratetro.fncservice.common.dto.responses;

public class MarketplaceOrderItemProduct {

    private String ManufactureIdPlugin;
    private String ProductIdPlugin;

    public String getManufactureIdPlugin() {
        return ManufactureIdPlugin;
    }

    public void setManufactureIdPlugin(String manufactureIdPlugin) {
        ManufactureIdPlugin = manufactureIdPlugin;
    }

    public String getProductIdPlugin() {
        return ProductIdPlugin;
    }

    public void setProductIdPlugin(String productIdPlugin) {
        ProductIdPlugin = productIdPlugin;
    }
}
