/*
 * JAXB root named ddd holding ManifestAttribute items, each written as an Attributes element.
 * getList gives AbstractElementsList the live list, and toString prints the items through their
 * own toString.
 */
package com.dratetro.fncservice.common.dto;

import com.dratetro.fncservice.common.service.AbstractElementsList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 *
 * ManifestMainAttributes dto
 *
 */
@XmlRootElement(name = "ddd")
@XmlAccessorType(XmlAccessType.NONE)
public class ManifestMainAttributes extends AbstractElementsList<ManifestAttribute>{

    @XmlElement(name = "Attributes")
    private List<ManifestAttribute> attributes = new ArrayList<>();

    /**
     * Returns the field itself, so changes made through the base class land in what gets
     * marshalled.
     */
    @Override
    protected List<ManifestAttribute> getList() {
        return attributes;
    }

    @Override
    public String toString() {
        return "ManifestMainAttributes{" +
                 "attributes=" + Arrays.toString(attributes.toArray()) +
                '}';
    }
}
