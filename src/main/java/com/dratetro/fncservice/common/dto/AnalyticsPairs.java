/*
 * JAXB type holding a list of InfoPair, each written as a pair element; with access type NONE,
 * only the annotated field is mapped.
 */
package com.dratetro.fncservice.common.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public class AnalyticsPairs {

    @XmlElement(name = "pair")
    private List<InfoPair> pairs = new ArrayList<>();

    public List<InfoPair> getPairs() {
        return pairs;
    }

    public void setPairs(final List<InfoPair> pairs) {
        this.pairs = pairs;
    }
}
