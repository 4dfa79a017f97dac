/*
 * JAXB adapter between a jar manifest's main attributes, held as a java.util.jar.Attributes map,
 * and the ManifestMainAttributes list of key/value ManifestAttribute items.
 */
package com.dratetro.fncservice.common.dto.adapter;

import com.dratetro.fncservice.common.dto.ManifestAttribute;
import com.dratetro.fncservice.common.dto.ManifestMainAttributes;

import java.util.Map;
import java.util.jar.Attributes;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ManifestAttributesAdapter extends XmlAdapter<ManifestMainAttributes, Map<Object, Object>> {
    @Override
    public ManifestMainAttributes marshal(Map<Object, Object> attributes) throws Exception {
        ManifestMainAttributes mainAttributes = new ManifestMainAttributes();
        // Keys and values are stored by their string form, so an Attributes.Name key becomes its
        // name text; a null key or value throws NullPointerException.
        for (Map.Entry<Object, Object> entry : attributes.entrySet()) {
            mainAttributes.add(new ManifestAttribute(entry.getKey().toString(), entry.getValue().toString()));
        }
        return mainAttributes;
    }

    @Override
    public Map<Object, Object> unmarshal(ManifestMainAttributes mainAttributes) throws Exception {
        // Returns an Attributes instance, the map type jar manifests use.
        Map<Object, Object> attributes = new Attributes();
        for (ManifestAttribute attribute : mainAttributes) {
            attributes.put(attribute.getKey(), attribute.getValue());
        }
        return attributes;
    }
}
