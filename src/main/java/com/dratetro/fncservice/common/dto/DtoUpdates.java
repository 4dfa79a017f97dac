/*
 * JAXB root holding DtoUpdate items, each written as a ProductUpdate element inside a
 * ProductUpdate root; getCollection returns the live list to AbstractElementCollection.
 */
package com.dratetro.fncservice.common.dto;

import com.dratetro.fncservice.common.AbstractElementCollection;
import com.dratetro.fncservice.common.dto.responses.DtoUpdate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Dto Updates
 *
 */
@XmlRootElement(name = "ProductUpdate")
public class DtoUpdates extends AbstractElementCollection<DtoUpdate>{

    @XmlElement(name = "ProductUpdate")
    List<DtoUpdate> collection = new ArrayList<>();

    @Override
    protected Collection<DtoUpdate> getCollection() {
        return collection;
    }
}
