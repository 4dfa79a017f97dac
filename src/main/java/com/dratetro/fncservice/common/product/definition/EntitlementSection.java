/*
 * Pairs the FNC and FNO parts of one product entitlement, which JAXB writes as FNC then FNO
 * elements and leaves out when null.
 */
package com.dratetro.fncservice.common.product.definition;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The names are bean property names taken from the accessor pairs, so renaming a getter or setter
 * means updating this list.
 */
@XmlType(propOrder = { "fncSection", "fnoSection"})
public class EntitlementSection {

    private FncSection fncSection;
    private FnoSection fnoSection;

    public FncSection getFncSection() {
        return fncSection;
    }

    @XmlElement(name="FNC")
    public void setFncSection(FncSection fncSection) {
        this.fncSection = fncSection;
    }

    public FnoSection getFnoSection() {
        return fnoSection;
    }

    @XmlElement(name="FNO")
    public void setFnoSection(FnoSection fnoSection) {
        this.fnoSection = fnoSection;
    }

    @Override
    public String toString() {
        return "EntitlementSection{" +
                "fncSection=" + fncSection +
                ", fnoSection=" + fnoSection +
                '}';
    }
}
