/*
 * Plain key-value bean that JAXB maps through its annotated getters, with each setter completing a
 * read-write property.
 */
package com.dratetro.fncservice.common;

import javax.xml.bind.annotation.XmlElement;

/**
 * One AnalyticsItem of AppManagerAnalytics, with Key and Value elements.
 */
public class AppManagerAnalyticsPair {

    private String key;

    private String value;

    /**
     * Annotating the getters leaves the private fields unbound, so each value is written once.
     */
    @XmlElement(name = "Key")
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @XmlElement(name = "Value")
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
