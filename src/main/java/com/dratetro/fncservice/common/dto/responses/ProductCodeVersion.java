/*
 * Carries one product's identifying details as plain strings, to be written to XML under the
 * element names held in the *_FIELD constants. It has no logic: callers fill it through the
 * setters, and JAXB reads it back through the annotated getters. Each element name is fixed by its
 * constant, so renaming a constant renames the element that readers of the XML see.
 */
package com.dratetro.fncservice.common.dto.responses;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A product of the local product list that an entitlement or product detail covers, written to the
 * UI inside ProductCodeProductVersions or productCodeVersions. Fields left unset are not written.
 */
@XmlType
public class ProductCodeVersion {
    /**
     * These are XML element names only; nothing in this class parses JSON with them.
     */
    public static final String PRODUCT_CODE_FIELD = "ProductCode";
    public static final String PRODUCT_VERSION_FIELD = "ProductVersion";
    public static final String PRODUCT_NAME_FIELD = "ProductName";
    public static final String FNC_VERSION_DISPLAY_NAME_FIELD = "FncVersionDisplayName";
    public static final String DEPENDED_PRODUCT_LINE_FIELD = "DependedProductLine";
    public static final String CATEGORY_FIELD = "Category";

    /**
     * Every value is kept as text, so a version such as "1.2.0" is neither parsed nor compared
     * here; callers that sort or match versions must do it themselves.
     */
    private String productCode;
    private String productVersion;
    private String productName;
    private String fncVersionDisplayName;
    private String dependedProductLine;
    private String category;

    @XmlElement(name = PRODUCT_CODE_FIELD)
    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    @XmlElement(name = PRODUCT_VERSION_FIELD)
    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    @XmlElement(name = PRODUCT_NAME_FIELD)
    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    @XmlElement(name = FNC_VERSION_DISPLAY_NAME_FIELD)
    public String getFncVersionDisplayName() {
        return fncVersionDisplayName;
    }

    public void setFncVersionDisplayName(String fncVersionDisplayName) {
        this.fncVersionDisplayName = fncVersionDisplayName;
    }

    @XmlElement(name = DEPENDED_PRODUCT_LINE_FIELD)
    public String getDependedProductLine() {
        return dependedProductLine;
    }

    public void setDependedProductLine(String dependedProductLine) {
        this.dependedProductLine = dependedProductLine;
    }

    @XmlElement(name = CATEGORY_FIELD)
    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
