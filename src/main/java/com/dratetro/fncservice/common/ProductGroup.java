/*
 * Mutable bean for a product group: numeric id, name, addition flag and its product list, with no
 * logic beyond getters and setters.
 */
package com.dratetro.fncservice.common;

import java.util.List;

/**
 * Named group of products of the PRODUCT_GROUP table.
 */
public class ProductGroup {

    private int id;

    private boolean addition;

    private String name;

    private List<Product> products;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isAddition() {
        return addition;
    }

    public void setAddition(boolean addition) {
        this.addition = addition;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Product> getProducts() {
        return products;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it show through
     * getProducts.
     */
    public void setProducts(List<Product> products) {
        this.products = products;
    }
}
