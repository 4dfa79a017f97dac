/*
 * Bean for one message notification: its id, title, description, category, start and expiry dates,
 * callout URL, viewed flag and the Products linked to it. Fields are set one by one through
 * setters. Products can be supplied as a whole through setProducts or one at a time through
 * addProduct. ProductMessageInfo.populateWithProductAndProductMessage copies every field except
 * products into its flat view.
 */
package com.dratetro.fncservice.common;

/**
 * One message notification with the products it is linked to.
 */
public class ProductMessage {

    private String id;
    private boolean addition;
    private String title;
    private String description;
    private Category category;
    /**
     * Dates are kept as strings, so no parsing or format check happens here.
     */
    private String startDate;
    private String expireDate;
    private String calloutUrl;
    private boolean viewedByUser;
    /**
     * Null until setProducts or the first addProduct call.
     */
    private Products products;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isAddition() {
        return addition;
    }

    public void setAddition(boolean addition) {
        this.addition = addition;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public String getCalloutUrl() {
        return calloutUrl;
    }

    public void setCalloutUrl(String calloutUrl) {
        this.calloutUrl = calloutUrl;
    }

    public boolean isViewedByUser() {
        return viewedByUser;
    }

    public void setViewedByUser(boolean viewedByUser) {
        this.viewedByUser = viewedByUser;
    }

    public Products getProducts() {
        return products;
    }

    public void setProducts(Products products) {
        this.products = products;
    }

    /**
     * Creates the product list on the first call.
     */
    public void addProduct(Product product) {
        // Because the list is only created here, a message that never had a product keeps products
        // null, so callers of getProducts must handle null.
        if (products == null) {
            products = new Products();
        }
        products.add(product);
    }
}
