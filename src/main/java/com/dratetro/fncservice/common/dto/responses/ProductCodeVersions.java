/*
 * Collects product code version entries for XML under the root ProductCodeProductVersions, writing
 * each through getCollection as a ProductCodeProductVersion element. The collection starts as an
 * empty list. It can be swapped with the setter or extended with
 * addCollectionToProductCodeVersion.
 */
package com.dratetro.fncservice.common.dto.responses;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ProductCodeProductVersions")
public class ProductCodeVersions {
    public static final String PRODUCT_CODE_PRODUCT_VERSION_FIELDS = "ProductCodeProductVersions";
    public static final String PRODUCT_CODE_PRODUCT_VERSION_FIELD = "ProductCodeProductVersion";

    protected Collection<ProductCodeVersion> productCodeProductVersionCollection = new ArrayList<ProductCodeVersion>();
    public ProductCodeVersions() {
    }

    public void setProductCodeProductVersionCollection(Collection<ProductCodeVersion> productCodeProductVersionCollection) {
        this.productCodeProductVersionCollection = productCodeProductVersionCollection;
    }

    /**
     * Appends every entry of the argument to the held collection. If the held collection was set
     * to null, the call does nothing. A null argument fails inside addAll with a
     * NullPointerException.
     */
    public void addCollectionToProductCodeVersion(Collection<ProductCodeVersion> productCodeVersionCollection){
        if (this.productCodeProductVersionCollection !=null) {
            this.productCodeProductVersionCollection.addAll(productCodeVersionCollection);
        }
    }

    @XmlElement(name = PRODUCT_CODE_PRODUCT_VERSION_FIELD)
    public Collection<ProductCodeVersion> getCollection() {
        return productCodeProductVersionCollection;
    }

}
