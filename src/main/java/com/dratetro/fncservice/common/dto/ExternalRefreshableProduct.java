package com.dratetro.fncservice.common.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A product with its external refreshable flag. Element names follow Product, so "Version" maps
 * to fncVersion.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class ExternalRefreshableProduct {

    /**
     * FNC_PRODUCT id; filled from the database only.
     */
    private int fncProductId;

    @XmlElement(name = "ProductCode")
    private String productCode;

    @XmlElement(name = "Version")
    private String fncVersion;

    @XmlElement(name = "EntitlementId")
    private String entitlementId;

    @XmlElement(name = "ExternalRefreshable")
    private boolean externalRefreshable;

    /**
     * Filled from the database only.
     */
    private String category;

    public int getFncProductId() {
        return fncProductId;
    }

    public void setFncProductId(final int fncProductId) {
        this.fncProductId = fncProductId;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(final String productCode) {
        this.productCode = productCode;
    }

    public String getFncVersion() {
        return fncVersion;
    }

    public void setFncVersion(final String fncVersion) {
        this.fncVersion = fncVersion;
    }

    public String getEntitlementId() {
        return entitlementId;
    }

    public void setEntitlementId(final String entitlementId) {
        this.entitlementId = entitlementId;
    }

    public boolean isExternalRefreshable() {
        return externalRefreshable;
    }

    public void setExternalRefreshable(final boolean externalRefreshable) {
        this.externalRefreshable = externalRefreshable;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(final String category) {
        this.category = category;
    }

    /**
     * Identity is product code and version, the key the flag is stored under, so the same product
     * read twice from the database gives equal objects. The flag is left out, because it changes
     * while the object sits in a set.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ExternalRefreshableProduct that = (ExternalRefreshableProduct) o;

        if (productCode != null ? !productCode.equals(that.productCode) : that.productCode != null) return false;
        if (fncVersion != null ? !fncVersion.equals(that.fncVersion) : that.fncVersion != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = productCode != null ? productCode.hashCode() : 0;
        result = 31 * result + (fncVersion != null ? fncVersion.hashCode() : 0);
        return result;
    }
}
