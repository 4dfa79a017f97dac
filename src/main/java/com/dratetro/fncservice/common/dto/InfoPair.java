package com.dratetro.fncservice.common.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * One key and value of an info list, bound as Key and Value elements.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class InfoPair {

    @XmlElement(name = "Key")
    private String key;

    @XmlElement(name = "Value")
    private String value;

    /**
     * JAXB needs a no-arg constructor to unmarshal.
     */
    public InfoPair() {
    }

    public InfoPair(final String key, final String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
