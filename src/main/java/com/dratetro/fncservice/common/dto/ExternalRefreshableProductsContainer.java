/*
 * JAXB root wrapping a list of ExternalRefreshableProduct, each written as an
 * ExternalRefreshableProduct element; the getter returns the live list, so callers can add to it
 * in place.
 */
package com.dratetro.fncservice.common.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents a list of the ExternalRefreshableProduct instances
 *
 */
@XmlRootElement(name = "ExternalRefreshableProductsContainer")
@XmlAccessorType(XmlAccessType.NONE)
public class ExternalRefreshableProductsContainer {

    @XmlElement(name = "ExternalRefreshableProduct")
    private List<ExternalRefreshableProduct> externalRefreshableProducts = new ArrayList<>();

    /**
     * No-argument constructor that JAXB needs to create the object when unmarshalling.
     */
    public ExternalRefreshableProductsContainer() {
    }

    public List<ExternalRefreshableProduct> getExternalRefreshableProducts() {
        return externalRefreshableProducts;
    }

    /**
     * Replaces the whole list reference rather than copying its entries.
     */
    public void setExternalRefreshableProducts(final List<ExternalRefreshableProduct> externalRefreshableProducts) {
        this.externalRefreshableProducts = externalRefreshableProducts;
    }
}
