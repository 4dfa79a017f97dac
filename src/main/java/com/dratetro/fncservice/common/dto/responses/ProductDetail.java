/*
 * Describes one product for XML output: id, name, redemption code and machine name, plus three
 * child lists for downloads, serial number descriptors and product code versions. Each child list
 * is nested in its own wrapper element, for example Downloads containing ProductDownload items.
 * The download and serial lists start empty, while the version list starts null.
 */
package com.dratetro.fncservice.common.dto.responses;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class ProductDetail {
    public static final String NAME_FIELD = "Name";
    public static final String DOWNLOADS_WRAPPER = "Downloads";
    public static final String SERIAL_NUMBERS_WRAPPER = "SerialNumbers";

    public static final String DOWNLOADS_FIELD = "ProductDownload";
    public static final String SERIAL_NUMBERS_FIELD = "SerialNumberDescriptor";
    public static final String REDEMPTION_CODE_FIELD = "redemptionCode";
    public static final String PRODUCT_CODE_VERSION_FIELD = "productCodeVersion";
    public static final String PRODUCT_CODE_VERSION_WRAPPER = "productCodeVersions";

    public static final String MACHINE_NAME_FIELD = "MachineName";

    private Long id;
    private String name;
    /**
     * Initialised empty, so a fresh detail writes an empty Downloads wrapper instead of omitting
     * it. The serial number list below behaves the same way.
     */
    private Collection<ProductDownload> productDownloadCollection = new ArrayList<ProductDownload>();
    private Collection<SerialNumberDescriptor> serialNumberDescriptorCollection = new ArrayList<SerialNumberDescriptor>();
    private String redemptionCode;
    private String machineName;
    /**
     * Left null by default, and JAXB writes no productCodeVersions wrapper for a null collection.
     * The element therefore appears only after the setter supplies a collection, even an empty
     * one.
     */
    private Collection<ProductCodeVersion> productCodeVersionCollection;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @XmlElement(name = NAME_FIELD)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The two annotations nest the output: SerialNumbers wraps one SerialNumberDescriptor element
     * per entry. For example, two entries yield one wrapper holding two children.
     */
    @XmlElementWrapper(name = SERIAL_NUMBERS_WRAPPER)
    @XmlElement(name = SERIAL_NUMBERS_FIELD)
    public Collection<SerialNumberDescriptor> getSerialNumberDescriptorCollection() {
        return serialNumberDescriptorCollection;
    }

    public void setSerialNumberDescriptorCollection(Collection<SerialNumberDescriptor> serialNumberDescriptorCollection) {
        this.serialNumberDescriptorCollection = serialNumberDescriptorCollection;
    }

    @XmlElementWrapper(name = DOWNLOADS_WRAPPER)
    @XmlElement(name = DOWNLOADS_FIELD)
    public Collection<ProductDownload> getProductDownloadCollection() {
        return productDownloadCollection;
    }

    public void setProductDownloadCollection(Collection<ProductDownload> productDownloadCollection) {
        this.productDownloadCollection = productDownloadCollection;
    }

    public String getRedemptionCode() {
        return redemptionCode;
    }

    public void setRedemptionCode(String redemptionCode) {
        this.redemptionCode = redemptionCode;
    }

    @XmlElement(name = MACHINE_NAME_FIELD)
    public String getMachineName() {
        return machineName;
    }

    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    @XmlElementWrapper(name = PRODUCT_CODE_VERSION_WRAPPER)
    @XmlElement(name = PRODUCT_CODE_VERSION_FIELD)
    public Collection<ProductCodeVersion> getProductCodeVersionCollection() {
        return productCodeVersionCollection;
    }

    public void setProductCodeVersionCollection(Collection<ProductCodeVersion> productCodeVersionCollection) {
        this.productCodeVersionCollection = productCodeVersionCollection;
    }
}
