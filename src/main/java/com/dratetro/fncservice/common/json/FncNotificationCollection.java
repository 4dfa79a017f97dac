/*
 * Holds the per-product entries of a notification, each written as a Product element inside the
 * Products element of FncNotification.
 */
package com.dratetro.fncservice.common.json;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;

public class FncNotificationCollection {

    /**
     * Product collection.
     */
    private Collection<ProductForFncNotification> productForFncNotificationCollection = new ArrayList<>();

    @XmlElement(name = "Product")
    public Collection<ProductForFncNotification> getProductForFncNotificationCollection() {
        return productForFncNotificationCollection;
    }

    public void setProductForFncNotificationCollection(Collection<ProductForFncNotification> productForFncNotificationCollection) {
        this.productForFncNotificationCollection = productForFncNotificationCollection;
    }

    /**
     * Appends to the current collection. It starts as an empty ArrayList, but after the setter it
     * is whatever collection was passed in, so a null or unmodifiable one makes this call throw.
     */
    public void addProductForFncNotificationToCollection(ProductForFncNotification productForFncNotification) {
        productForFncNotificationCollection.add(productForFncNotification);
    }
}
