/*
 * Carries one analytics entry tied to a product code and a product group name, written as a
 * SimpleAnalyticsInfoEntity root with four lowercase child elements. With access type NONE only
 * the annotated fields are bound, so the public getters and setters add no elements.
 */
package com.dratetro.fncservice.common.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One analytics key and value of a product profile (product group).
 */
@XmlRootElement(name = "SimpleAnalyticsInfoEntity")
@XmlAccessorType(XmlAccessType.NONE)
public class SimpleAnalyticsInfoEntity {

    /**
     * These element names are lowercase, unlike the capitalized Key and Value of the other pair
     * classes, and XML element names are case-sensitive.
     */
    @XmlElement(name = "productCode")
    private String productCode;

    @XmlElement(name = "productGroupName")
    private String productGroupName;

    @XmlElement(name = "key")
    private String key;

    @XmlElement(name = "value")
    private String value;

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(final String productCode) {
        this.productCode = productCode;
    }

    public String getProductGroupName() {
        return productGroupName;
    }

    public void setProductGroupName(final String productGroupName) {
        this.productGroupName = productGroupName;
    }

    public String getKey() {
        return key;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // All four values are printed, and null ones appear as the text null.
        return "SimpleAnalyticsInfoEntity{" +
                "productCode='" + productCode + '\'' +
                ", productGroupName='" + productGroupName + '\'' +
                ", key='" + key + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
