package com.dratetro.fncservice.common.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 *
 * ManifestAttribute dto: one manifest main attribute as its name and value
 *
 */
@XmlAccessorType(XmlAccessType.NONE)
public class ManifestAttribute {

    @XmlElement(name = "Key")
    private String key;

    @XmlElement(name = "Value")
    private String value;

    /**
     * JAXB needs a no-arg constructor to unmarshal.
     */
    public ManifestAttribute() {
    }

    public ManifestAttribute(final String key, final String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
