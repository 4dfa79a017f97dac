/*
 * Holds the Windows details of a product's version info: a 64-bit flag and a registry path. Both
 * are kept as strings and written by JAXB as Is64Bits and RegistryPath elements.
 */
package com.dratetro.fncservice.common.product.definition;

import javax.xml.bind.annotation.XmlElement;

public class WindowsSection {

    /**
     * No propOrder is declared here, so the order of these two elements is left to JAXB.
     */
    private String is64Bits;
    private String registryPath;

    public String getIs64Bits() {
        return is64Bits;
    }

    @XmlElement(name="Is64Bits")
    public void setIs64Bits(String is64Bits) {
        this.is64Bits = is64Bits;
    }

    public String getRegistryPath() {
        return registryPath;
    }

    @XmlElement(name="RegistryPath")
    public void setRegistryPath(String registryPath) {
        this.registryPath = registryPath;
    }

    @Override
    public String toString() {
        return "WindowsOs [is64Bits=" + is64Bits + ", registryPath=" + registryPath + "]";
    }
}
