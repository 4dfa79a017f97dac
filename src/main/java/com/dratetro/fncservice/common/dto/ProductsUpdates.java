/*
 * Holds a list of product updates for JAXB, with each item written as a ProductUpdate element
 * inside a ProductUpdate root; the inherited collection logic reaches the list through
 * getCollection.
 */
package com.dratetro.fncservice.common.dto;

import com.dratetro.fncservice.common.AbstractElementCollection;
import com.dratetro.fncservice.common.ProductUpdate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ProductUpdate")
public class ProductsUpdates<T extends ProductUpdate> extends AbstractElementCollection<T> {

    @XmlElement(name = "ProductUpdate")
    List<T> collection = new ArrayList<>();

    @Override
    protected Collection<T> getCollection() {
        return collection;
    }

}
