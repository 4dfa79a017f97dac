/*
 * Holds one marketplace order item: a nested product block with plugin identifiers and the item's
 * SKU string. As a JAXB root it is written as an element named response.
 */
package com.dratetro.fncservice.common.dto.responses;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "response")
public class MarketplaceOrderItem {
    private MarketplaceOrderItemProduct Product;
    private String SKU;

    public MarketplaceOrderItemProduct getProduct() {
        return Product;
    }

    public void setProduct(MarketplaceOrderItemProduct product) {
        Product = product;
    }

    public String getSKU() {
        return SKU;
    }

    public void setSKU(String SKU) {
        this.SKU = SKU;
    }
}
