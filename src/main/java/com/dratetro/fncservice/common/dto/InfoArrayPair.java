package com.dratetro.fncservice.common.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * One key with a list of values, bound as a Key element and one Value element per value.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class InfoArrayPair {

    @XmlElement(name = "Key")
    private String key;

    @XmlElement(name = "Value")
    private List<String> value = new ArrayList<>();

    /**
     * JAXB needs a no-arg constructor to unmarshal.
     */
    public InfoArrayPair() {
    }

    public InfoArrayPair(final String key, final List<String> value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public List<String> getValue() {
        return value;
    }
}
