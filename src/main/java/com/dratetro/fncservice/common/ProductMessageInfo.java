/*
 * populateWithProductAndProductMessage copies nine fields from the message and three from the
 * product. JAXB then writes each getter and setter pair as one child element of the root. The two
 * booleans use is-getters, which JAXB accepts for primitive boolean. No value is derived or
 * combined, so the output holds exactly what the two sources held when the object was filled.
 */
package com.dratetro.fncservice.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Flat XML view of one message combined with the product it belongs to, filled by
 * populateWithProductAndProductMessage. With PROPERTY access the element names follow the bean
 * property names.
 */
@XmlRootElement(name = ProductMessageInfo.ROOT_ELEMENT_NAME)
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ProductMessageInfo {
    /**
     * The constant is public so the annotation and any code that looks for this element use the
     * same name.
     */
    public static final String ROOT_ELEMENT_NAME = "product_message_info";

    private String id;
    private boolean addition;
    private String title;
    private String description;
    /**
     * Holds the message's Category object itself, not its name, and JAXB maps it as a nested
     * element through Category's own getter and setter.
     */
    private Category category;
    private String startDate;
    private String expireDate;
    private String calloutUrl;
    private boolean viewedByUser;

    private String productCode;
    private String fncVersion;
    private String productName;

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

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getFncVersion() {
        return fncVersion;
    }

    public void setFncVersion(String fncVersion) {
        this.fncVersion = fncVersion;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    /**
     * Overwrites every field; both arguments must be non-null. Codes and names come from product,
     * the rest from productMessage.
     */
    public void populateWithProductAndProductMessage(Product product, ProductMessage productMessage) {
        // The message is read first, so a null productMessage throws NullPointerException here
        // before any field has changed.
        this.id = productMessage.getId();
        this.addition = productMessage.isAddition();
        this.title = productMessage.getTitle();
        this.description = productMessage.getDescription();
        // The Category reference is shared with the message, so renaming it through either object
        // changes both.
        this.category = productMessage.getCategory();
        this.startDate = productMessage.getStartDate();
        this.expireDate = productMessage.getExpireDate();
        this.calloutUrl = productMessage.getCalloutUrl();
        this.viewedByUser = productMessage.isViewedByUser();

        // A null product throws here only after the nine message fields have been written, which
        // leaves the object half filled.
        this.productCode = product.getProductCode();
        this.fncVersion = product.getFncVersion();
        this.productName = product.getProductName();
    }
}
