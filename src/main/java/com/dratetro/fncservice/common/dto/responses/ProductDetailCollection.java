/*
 * Serializes product details under the root ArrayOfProductDetail. The protected getCollection
 * override writes each detail as a ProductDetail element, and the list starts empty.
 */
package com.dratetro.fncservice.common.dto.responses;

import com.dratetro.fncservice.common.AbstractElementCollection;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ArrayOfProductDetail")
public class ProductDetailCollection extends AbstractElementCollection<ProductDetail> {

    Collection<ProductDetail> collection = new ArrayList<ProductDetail>();


    public void setCollection(Collection<ProductDetail> collection) {
        this.collection = collection;
    }

    /**
     * Appends rather than replaces, so two calls with two details each leave four entries. A null
     * argument, or a collection set to null, throws a NullPointerException.
     */
    public void addCollection(Collection<ProductDetail> collection) {
        this.collection.addAll(collection);
    }

    @Override
    @XmlElement (name = "ProductDetail")
    protected Collection<ProductDetail> getCollection() {
        return collection;
    }


}
