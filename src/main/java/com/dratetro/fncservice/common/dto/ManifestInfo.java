/*
 * JAXB root for manifest main attributes, kept in an untyped map that ManifestAttributesAdapter
 * converts for XML. There is no setter: callers fill the live map returned by the getter, and
 * toString formats it through CollectionUtils.
 */
package com.dratetro.fncservice.common.dto;

import com.dratetro.fncservice.common.dto.adapter.ManifestAttributesAdapter;
import com.dratetro.fncservice.common.utils.CollectionUtils;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Manifest dto
 *
 */
@XmlRootElement(name = "Manifest")
@XmlAccessorType(XmlAccessType.NONE)
public class ManifestInfo {

    /**
     * Keys and values are Object, so any attribute type fits; the map starts empty.
     */
    @XmlJavaTypeAdapter(ManifestAttributesAdapter.class)
    private Map<Object, Object> mainAttributes = new HashMap<>();

    public Map<Object, Object> getMainAttributes() {
        return mainAttributes;
    }

    @Override
    public String toString() {
        return "ManifestInfo{" +
                "mainAttributes=" + CollectionUtils.toString(mainAttributes) +
                '}';
    }
}
