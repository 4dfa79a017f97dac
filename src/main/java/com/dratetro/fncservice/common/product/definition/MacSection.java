/*
 * Holds the Mac bundle identifier of a product's version info, which JAXB writes as a BundleID
 * element.
 */
package com.dratetro.fncservice.common.product.definition;

import javax.xml.bind.annotation.XmlElement;

public class MacSection {

    private String bundleId;

    public String getBundleId() {
        return bundleId;
    }

    @XmlElement(name="BundleID")
    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    @Override
    public String toString() {
        return "MacOs [bundleId=" + bundleId + "]";
    }
}
