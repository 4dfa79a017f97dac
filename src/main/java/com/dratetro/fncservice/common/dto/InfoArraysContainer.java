/*
 * JAXB root holding InfoArrayPair entries, each written as a Pair element; the getter returns the
 * live list, the setter swaps the reference, and only the annotated field is mapped.
 */
package com.dratetro.fncservice.common.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "InfoArraysContainer")
@XmlAccessorType(XmlAccessType.NONE)
public class InfoArraysContainer {

    @XmlElement(name = "Pair")
    private List<InfoArrayPair> listPairs = new ArrayList<>();

    public List<InfoArrayPair> getListPairs() {
        return listPairs;
    }

    public void setListPairs(final List<InfoArrayPair> listPairs) {
        this.listPairs = listPairs;
    }
}
