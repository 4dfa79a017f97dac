package com.dratetro.fncservice.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Marshals as a list root with one category element per entry. Access type NONE binds only the
 * annotated field. getCollection hands that same list object to the base class.
 */
@XmlRootElement(name = "list")
@XmlAccessorType(XmlAccessType.NONE)
public class Categories extends AbstractElementCollection<Category> {

    @XmlElement(name = "category")
    List<Category> categories = new ArrayList<Category>();

    @Override
    protected Collection<Category> getCollection() {
        return categories;
    }
}
