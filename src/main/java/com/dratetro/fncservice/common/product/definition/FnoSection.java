/*
 * Holds the FNO part of an entitlement: feature name, feature version, floating flag, product
 * codes and a product name. JAXB writes the first four as child elements in propOrder order. The
 * product name is written as a ProductName attribute, which is why it is missing from propOrder.
 */
package com.dratetro.fncservice.common.product.definition;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"featureName", "featureVersion", "needFloating","productCodes"})
public class FnoSection {

    private String featureName;
    private String featureVersion;
    // Kept as a string and written exactly as set; ProductDefinitionFile's stub uses "No".
    private String needFloating;
    private String productName;
    // ProductCodesSection has no fields, so a non-null value is written as an empty ProductCodes
    // element.
    private ProductCodesSection productCodes;

    public String getFeatureName() {
        return featureName;
    }

    @XmlElement(name = "FeatureName")
    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    public String getFeatureVersion() {
        return featureVersion;
    }

    @XmlElement(name = "FeatureVersion")
    public void setFeatureVersion(String featureVersion) {
        this.featureVersion = featureVersion;
    }

    public String getNeedFloating() {
        return needFloating;
    }

    @XmlElement(name = "NeedFloating")
    public void setNeedFloating(String needFloating) {
        this.needFloating = needFloating;
    }

    public String getProductName() {
        return productName;
    }

    public ProductCodesSection getProductCodes() {
        return productCodes;
    }

    @XmlElement(name = "ProductCodes")
    public void setProductCodes(ProductCodesSection productCodes) {
        this.productCodes = productCodes;
    }

    // Maps to an attribute on the FNO element, not a child element; any new element property, by
    // contrast, must also be added to propOrder.
    @XmlAttribute(name = "ProductName")
    public void setProductName(String productName) {
        this.productName = productName;
    }

    @Override
    public String toString() {
        // productCodes is not included in this text.
        return "FnoSection{" +
                "featureName='" + featureName + '\'' +
                ", featureVersion='" + featureVersion + '\'' +
                ", needFloating='" + needFloating + '\'' +
                ", productName='" + productName + '\'' +
                '}';
    }
}
