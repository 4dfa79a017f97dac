/*
 * Wraps the marketplace order items in a list exposed as a property named response.
 */
package com.dratetro.fncservice.common.dto.responses;

import java.util.ArrayList;

public class MarketplaceOrderItems {
    /**
     * Starts as an empty list, so getResponse does not return null until setResponse replaces it.
     */
    private ArrayList<MarketplaceOrderItem> response = new ArrayList<MarketplaceOrderItem>();

    public ArrayList<MarketplaceOrderItem> getResponse() {
        return response;
    }

    public void setResponse(ArrayList<MarketplaceOrderItem> response) {
        this.response = response;
    }
}
