/*
 * Holds a product definition's license folder name, which JAXB writes as a LicenseFolderName
 * element through the annotated setter; a null value leaves the element out.
 */
package com.dratetro.fncservice.common.product.definition;

import javax.xml.bind.annotation.XmlElement;

public class ElfSection {

    private String licenseFolderName;

    public String getLicenseFolderName() {
        return licenseFolderName;
    }

    @XmlElement(name="LicenseFolderName")
    public void setLicenseFolderName(String licenseFolderName) {
        this.licenseFolderName = licenseFolderName;
    }

    @Override
    public String toString() {
        return "ElfSection{" +
                "licenseFolderName='" + licenseFolderName + '\'' +
                '}';
    }
}
