/*
 * Collects Product entries under a Products XML root, writes each as a Product element, and
 * exposes them through getList.
 */
package com.dratetro.fncservice.common;

import com.dratetro.fncservice.common.service.AbstractElementsList;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Products")
public class Products extends AbstractElementsList<Product> {
    @XmlElement(name = "Product")
    List<Product> list = new ArrayList<Product>();

    public Products() { }

    /**
     * Adds the arguments in their given order. Passing no arguments leaves the list empty.
     */
    public Products(Product... products) {
        for (Product product : products) {
            list.add(product);
        }
    }

    @Override
    public List<Product> getList() {
        return list;
    }

    /**
     * Appends in order and returns whether the list changed.
     */
    public boolean addAll(List<Product> products) {
        return getList().addAll(products);
    }
}
