/*
 * Describes one downloadable installer: a display name with OS and size, a download link, the OS
 * type and a family-installer flag. The getters for these four give the names of their XML
 * elements. The id and productDetailId properties carry no explicit element name.
 */
package com.dratetro.fncservice.common.dto.responses;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class ProductDownload {
    public static final String DOWNLOAD_LINK_FIELD = "DownloadLink";
    public static final String IS_FAMILY_INSTALLER_FIELD = "IsFamilyInstaller";
    public static final String NAME_WITH_OS_AND_SIZE_FIELD = "NameWithOSAndSize";
    public static final String OPERATING_SYSTEM_TYPE_FIELD = "OperatingSystemType";
    private Long id;
    private String nameWithOSAndSize;
    private String downloadLink;
    private String operatingSystemType;
    /**
     * A boxed Boolean, so the flag has three states: true, false, and null when not set.
     */
    private Boolean isFamilyInstaller;
    private Long productDetailId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @XmlElement(name = NAME_WITH_OS_AND_SIZE_FIELD)
    public String getNameWithOSAndSize() {
        return nameWithOSAndSize;
    }

    public void setNameWithOSAndSize(String nameWithOSAndSize) {
        this.nameWithOSAndSize = nameWithOSAndSize;
    }

    @XmlElement(name = DOWNLOAD_LINK_FIELD)
    public String getDownloadLink() {
        return downloadLink;
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }

    @XmlElement(name = OPERATING_SYSTEM_TYPE_FIELD)
    public String getOperatingSystemType() {
        return operatingSystemType;
    }

    public void setOperatingSystemType(String operatingSystemType) {
        this.operatingSystemType = operatingSystemType;
    }

    /**
     * The property comes from the getFamilyInstaller and setFamilyInstaller pair, and the
     * annotation renames its element to IsFamilyInstaller.
     */
    @XmlElement(name = IS_FAMILY_INSTALLER_FIELD)
    public Boolean getFamilyInstaller() {
        return isFamilyInstaller;
    }

    public void setFamilyInstaller(Boolean familyInstaller) {
        isFamilyInstaller = familyInstaller;
    }

    /**
     * Held as a Long like id, so it can be null, and no check ties it to any other object.
     */
    public Long getProductDetailId() {
        return productDetailId;
    }

    public void setProductDetailId(Long productDetailId) {
        this.productDetailId = productDetailId;
    }
}
