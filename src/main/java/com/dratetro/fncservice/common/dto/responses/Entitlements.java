/*
 * Wraps a collection of Entitlement beans in an ArrayOfSubscriptionViewModel root element, and the
 * overridden getCollection writes each one as a SubscriptionViewModel element.
 */
package com.dratetro.fncservice.common.dto.responses;

import com.dratetro.fncservice.common.AbstractElementCollection;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ArrayOfSubscriptionViewModel")
public class Entitlements extends AbstractElementCollection<Entitlement> {

    /**
     * Starts empty; setEntitlements swaps in the caller's collection by reference, and
     * getCollection hands back that same live object.
     */
    Collection<Entitlement> collection = new ArrayList<>();

    public void setEntitlements(Collection<Entitlement> entitlements) {
        this.collection = entitlements;
    }

    @XmlElement(name = "SubscriptionViewModel")
    @Override
    public Collection<Entitlement> getCollection() {
        return collection;
    }
}
