/*
 * Holds one product update merged with the product it belongs to, as a flat JAXB-bound record
 * whose XML root is product_update_info and whose elements come from getter/setter pairs, because
 * access is PROPERTY. populateWithProductAndProductUpdate fills all 31 fields in one pass. It
 * takes update-specific state, such as id, title, dates and the viewed and downloaded flags, from
 * the ProductUpdate. It takes identity, packaging and installation details from the Product.
 * equals, hashCode and toString each cover the same 31 fields, so two records are equal only when
 * every copied or set value matches.
 */
package com.dratetro.fncservice.common;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Using the constant keeps the annotation and the public ROOT_ELEMENT_NAME on the same text.
 */
@XmlRootElement(name = ProductUpdateInfo.ROOT_ELEMENT_NAME)
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ProductUpdateInfo {
    public static final String ROOT_ELEMENT_NAME = "product_update_info";

    /**
     * These fields are plain bean state with no validation. Any reference may be null and booleans
     * default to false. JAXB leaves a null reference out of the XML it writes.
     */
    private String id;
    private boolean addition;
    private String title;
    private String additionalInfoUrl;
    private String description;
    /**
     * Taken from the ProductUpdate and compared through Category's own equals and hashCode. It is
     * a different value from structuredCategory.
     */
    private Category category;
    /**
     * Start and expiry are kept as text, so equals compares them character by character rather
     * than as points in time.
     */
    private String startDate;
    private String expireDate;
    private boolean viewedByUser;
    private boolean uiUpdated;
    private boolean downloaded;
    /**
     * Copied from the ProductUpdate and compared with Date.equals, so two records match only when
     * their millisecond values agree.
     */
    private Date timeStamp;
    /**
     * Holds the Product's category string, whereas category holds the update's Category object.
     * populateWithProductAndProductUpdate fills the two from different sources.
     */
    private String structuredCategory;
    private String blockingInstallationProcess;
    private boolean isAlwaysRefreshable;
    private boolean isExternalRefreshable;
    private String productUpdateVersion;
    private String metadata;
    private boolean generateProdDef;
    private String productUIName;
    /**
     * Backing field written by both setIs64Bits and the private set64Bits.
     */
    private boolean is64Bits;
    private String registryPath;
    private String bundleID;
    private String packageBundleID;
    private boolean autoButtonEnabled;

    /**
     * From productCode down to dependencyProductVersion, these fields describe the owning Product
     * rather than the update, and populateWithProductAndProductUpdate fills them from it.
     */
    private String productCode;
    private String fncVersion;
    private String productName;
    private boolean isDefault;
    private String dependencyProductCode;
    private String dependencyProductVersion;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isAddition() {
        return addition;
    }

    public void setAddition(boolean addition) {
        this.addition = addition;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAdditionalInfoUrl() {
        return additionalInfoUrl;
    }

    public void setAdditionalInfoUrl(String additionalInfoUrl) {
        this.additionalInfoUrl = additionalInfoUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getProductUpdateVersion() { return productUpdateVersion; }

    public void setProductUpdateVersion(String productUpdateVersion) { this.productUpdateVersion = productUpdateVersion; }

    public String getMetadata() { return metadata; }

    public void setMetadata(String metadata) { this.metadata = metadata; }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public boolean isViewedByUser() {
        return viewedByUser;
    }

    public void setViewedByUser(boolean viewedByUser) {
        this.viewedByUser = viewedByUser;
    }

    public boolean isUiUpdated() {
        return uiUpdated;
    }

    public void setUiUpdated(boolean uiUpdated) {
        this.uiUpdated = uiUpdated;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getFncVersion() {
        return fncVersion;
    }

    public void setFncVersion(String fncVersion) {
        this.fncVersion = fncVersion;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    /**
     * Under bean naming, isDefault() and setDefault form the property "default", so the XML
     * element is named default, not isDefault.
     */
    public boolean isDefault() {
        return isDefault;
    }

    public String getDependencyProductCode() {
        return dependencyProductCode;
    }

    public String getDependencyProductVersion() {
        return dependencyProductVersion;
    }

    public void setDependencyProductCode(String dependencyProductCode) {
        this.dependencyProductCode = dependencyProductCode;
    }

    public void setDependencyProductVersion(String dependencyProductVersion) {
        this.dependencyProductVersion = dependencyProductVersion;
    }

    public String getStructuredCategory() {
        return structuredCategory;
    }

    public void setStructuredCategory(String structuredCategory) {
        this.structuredCategory = structuredCategory;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public String getBlockingInstallationProcess() {
        return blockingInstallationProcess;
    }

    public void setBlockingInstallationProcess(String blockingInstallationProcess) {
        this.blockingInstallationProcess = blockingInstallationProcess;
    }

    /**
     * isAlwaysRefreshable() and setAlwaysRefreshable form the property alwaysRefreshable, so the
     * XML element drops the field's "is" prefix. externalRefreshable below is named the same way.
     */
    public boolean isAlwaysRefreshable() {
        return isAlwaysRefreshable;
    }

    public void setAlwaysRefreshable(boolean alwaysRefreshable) {
        isAlwaysRefreshable = alwaysRefreshable;
    }

    public boolean isExternalRefreshable() {
        return isExternalRefreshable;
    }

    public void setExternalRefreshable(boolean externalRefreshable) {
        isExternalRefreshable = externalRefreshable;
    }

    public boolean isGenerateProdDef() {
        return generateProdDef;
    }

    public void setGenerateProdDef(boolean generateProdDef) {
        this.generateProdDef = generateProdDef;
    }

    public String getProductUIName() {
        return productUIName;
    }

    public void setProductUIName(String productUIName) {
        this.productUIName = productUIName;
    }

    /**
     * Under bean naming, is64Bits() reads as a getter for a property called 64Bits, so this
     * annotation is what gives the element its is64Bits name. setIs64Bits does not pair with this
     * getter as a bean property.
     */
    @XmlElement(name = "is64Bits")
    public boolean is64Bits() {
        return is64Bits;
    }

    /**
     * Writes the same field as the private set64Bits and is the entry point for Java callers.
     */
    public void setIs64Bits(boolean is64Bits) {
        this.is64Bits = is64Bits;
    }

    /**
     * Setter of property "64Bits", paired with is64Bits(), so JAXB can read the is64Bits element.
     */
    private void set64Bits(boolean is64Bits) {
        this.is64Bits = is64Bits;
    }

    public String getRegistryPath() {
        return registryPath;
    }

    public void setRegistryPath(String registryPath) {
        this.registryPath = registryPath;
    }

    public String getBundleID() {
        return bundleID;
    }

    public void setBundleID(String bundleID) {
        this.bundleID = bundleID;
    }

    public String getPackageBundleID() {
        return packageBundleID;
    }

    public void setPackageBundleID(String packageBundleID) {
        this.packageBundleID = packageBundleID;
    }

    /**
     * The element name starts with a capital A, unlike the autoButtonEnabled that bean naming
     * would give, so XML on either side must use that exact case.
     */
    @XmlElement(name = "AutoButtonEnabled")
    public boolean isAutoButtonEnabled() {
        return autoButtonEnabled;
    }

    public void setAutoButtonEnabled(boolean autoButtonEnabled) {
        this.autoButtonEnabled = autoButtonEnabled;
    }

    /**
     * Overwrites all 31 fields, so earlier values, including ones set through setters, are lost.
     * Both arguments must be non-null. A null productUpdate fails on the first assignment. A null
     * product fails at product.isDefault() after addition and downloaded have already been
     * replaced, which leaves the record half updated.
     */
    public void populateWithProductAndProductUpdate(Product product, ProductUpdate productUpdate) {
        this.addition = productUpdate.isAddition();
        this.downloaded = productUpdate.isDownloaded();
        this.isDefault = product.isDefault();
        this.uiUpdated = productUpdate.isUiUpdated();
        this.viewedByUser = productUpdate.isViewedByUser();

        // Reference fields take whatever the getters return, so this record points at those same
        // objects, such as the update's Category and Date.
        this.additionalInfoUrl = productUpdate.getAdditionalInfoUrl();
        this.category = productUpdate.getCategory();
        this.description = productUpdate.getDescription();
        this.expireDate = productUpdate.getExpireDate();
        this.fncVersion = product.getFncVersion();
        this.id = productUpdate.getId();
        this.productCode = product.getProductCode();
        this.productName = product.getProductName();
        this.dependencyProductCode = product.getDependencyProductCode();
        this.dependencyProductVersion = product.getDependencyProductVersion();
        this.startDate = productUpdate.getStartDate();
        this.timeStamp = productUpdate.getTimeStamp();
        // structuredCategory comes from the Product's getCategory(), not from the update's
        // Category assigned above.
        this.structuredCategory = product.getCategory();
        this.title = productUpdate.getTitle();
        this.blockingInstallationProcess = product.getBlockingInstallationProcess();
        this.isAlwaysRefreshable = product.isAlwaysRefreshable();
        this.isExternalRefreshable = product.isExternalRefreshable();
        this.productUpdateVersion = productUpdate.getProductUpdateVersion();
        this.metadata = productUpdate.getMetadata();
        this.generateProdDef = product.isGenerateProdDef();
        this.productUIName = product.getProductUIName();
        this.is64Bits = product.is64Bits();
        this.registryPath = product.getRegistryPath();
        this.bundleID = product.getBundleID();
        this.packageBundleID = product.getPackageBundleID();
        this.autoButtonEnabled = product.isAutoButtonEnabled();
    }

    /**
     * The identity check comes first, then an exact-class check, so a subclass instance never
     * equals a ProductUpdateInfo. Each reference field uses the null-safe pattern: two nulls count
     * as equal, and one null against a value does not. The first differing field returns false, so
     * field order only affects speed.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProductUpdateInfo that = (ProductUpdateInfo) o;

        if (addition != that.addition) return false;
        if (downloaded != that.downloaded) return false;
        if (isDefault != that.isDefault) return false;
        if (uiUpdated != that.uiUpdated) return false;
        if (viewedByUser != that.viewedByUser) return false;
        if (additionalInfoUrl != null ? !additionalInfoUrl.equals(that.additionalInfoUrl) : that.additionalInfoUrl != null)
            return false;
        if (category != null ? !category.equals(that.category) : that.category != null) return false;
        if (dependencyProductCode != null ? !dependencyProductCode.equals(that.dependencyProductCode) : that.dependencyProductCode != null)
            return false;
        if (dependencyProductVersion != null ? !dependencyProductVersion.equals(that.dependencyProductVersion) : that.dependencyProductVersion != null)
            return false;
        if (description != null ? !description.equals(that.description) : that.description != null) return false;
        if (expireDate != null ? !expireDate.equals(that.expireDate) : that.expireDate != null) return false;
        if (fncVersion != null ? !fncVersion.equals(that.fncVersion) : that.fncVersion != null) return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (productCode != null ? !productCode.equals(that.productCode) : that.productCode != null) return false;
        if (productName != null ? !productName.equals(that.productName) : that.productName != null) return false;
        if (startDate != null ? !startDate.equals(that.startDate) : that.startDate != null) return false;
        if (structuredCategory != null ? !structuredCategory.equals(that.structuredCategory) : that.structuredCategory != null)
            return false;
        if (timeStamp != null ? !timeStamp.equals(that.timeStamp) : that.timeStamp != null) return false;
        if (title != null ? !title.equals(that.title) : that.title != null) return false;
        if (blockingInstallationProcess != null ? !blockingInstallationProcess.equals(that.blockingInstallationProcess) : that.blockingInstallationProcess != null)
            return false;
        if (generateProdDef != that.generateProdDef) return false;
        if (productUIName != null ? !productUIName.equals(that.productUIName) : that.productUIName != null)
            return false;
        if(is64Bits != that.is64Bits) return false;
        if(registryPath != null ? !registryPath.equals(that.registryPath) : that.registryPath != null) return false;
        if(bundleID != null ? !bundleID.equals(that.bundleID) : that.bundleID != null) return false;
        if(packageBundleID != null ? !packageBundleID.equals(that.packageBundleID) : that.packageBundleID != null) return false;
        if(autoButtonEnabled != that.autoButtonEnabled) return false;
        if (this.isAlwaysRefreshable != that.isAlwaysRefreshable) return false;
        if (this.isExternalRefreshable != that.isExternalRefreshable) return false;
        if (productUpdateVersion != null ? !productUpdateVersion.equals(that.productUpdateVersion) : that.productUpdateVersion != null) return false;
        if (metadata != null ? !metadata.equals(that.metadata) : that.metadata != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the same 31 fields as equals with the multiply-by-31 scheme, where nulls add 0 and
        // booleans add 1 or 0. For example, id "a" (hash 97) and addition true give 31*97+1 = 3008
        // after the second step, and int overflow later simply wraps. Every field feeds the hash,
        // so any setter call changes it. An instance must not be mutated while it is a key in a
        // hash-based collection.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (addition ? 1 : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (additionalInfoUrl != null ? additionalInfoUrl.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (category != null ? category.hashCode() : 0);
        result = 31 * result + (startDate != null ? startDate.hashCode() : 0);
        result = 31 * result + (expireDate != null ? expireDate.hashCode() : 0);
        result = 31 * result + (viewedByUser ? 1 : 0);
        result = 31 * result + (uiUpdated ? 1 : 0);
        result = 31 * result + (downloaded ? 1 : 0);
        result = 31 * result + (timeStamp != null ? timeStamp.hashCode() : 0);
        result = 31 * result + (structuredCategory != null ? structuredCategory.hashCode() : 0);
        result = 31 * result + (productCode != null ? productCode.hashCode() : 0);
        result = 31 * result + (fncVersion != null ? fncVersion.hashCode() : 0);
        result = 31 * result + (productName != null ? productName.hashCode() : 0);
        result = 31 * result + (isDefault ? 1 : 0);
        result = 31 * result + (dependencyProductCode != null ? dependencyProductCode.hashCode() : 0);
        result = 31 * result + (dependencyProductVersion != null ? dependencyProductVersion.hashCode() : 0);
        result = 31 * result + (blockingInstallationProcess != null ? blockingInstallationProcess.hashCode() : 0);
        result = 31 * result + (generateProdDef ? 1 : 0);
        result = 31 * result + (productUIName != null ? productUIName.hashCode() : 0);
        result = 31 * result + (is64Bits ? 1 : 0);
        result = 31 * result + (registryPath != null ? registryPath.hashCode() : 0);
        result = 31 * result + (bundleID != null ? bundleID.hashCode() : 0);
        result = 31 * result + (packageBundleID != null ? packageBundleID.hashCode() : 0);
        result = 31 * result + (autoButtonEnabled ? 1 : 0);
        result = 31 * result + (isAlwaysRefreshable ? 1 : 0);
        result = 31 * result + (isExternalRefreshable ? 1 : 0);
        result = 31 * result + (productUpdateVersion != null ? productUpdateVersion.hashCode() : 0);
        result = 31 * result + (metadata != null ? metadata.hashCode() : 0);

        return result;
    }

    @Override
    public String toString() {
        // Prints every field for logging, including description and metadata in full. Null fields
        // print as null.
        return "ProductUpdateInfo{" +
               "id='" + id + '\'' +
               ", addition=" + addition +
               ", title='" + title + '\'' +
               ", additionalInfoUrl='" + additionalInfoUrl + '\'' +
               ", description='" + description + '\'' +
               ", category=" + category +
               ", startDate='" + startDate + '\'' +
               ", expireDate='" + expireDate + '\'' +
               ", viewedByUser=" + viewedByUser +
               ", uiUpdated=" + uiUpdated +
               ", downloaded=" + downloaded +
               ", timeStamp=" + timeStamp +
               ", structuredCategory='" + structuredCategory + '\'' +
               ", productCode='" + productCode + '\'' +
               ", fncVersion='" + fncVersion + '\'' +
               ", productName='" + productName + '\'' +
               ", isDefault=" + isDefault +
               ", dependencyProductCode='" + dependencyProductCode + '\'' +
               ", dependencyProductVersion='" + dependencyProductVersion + '\'' +
               ", blockingInstallationProcess='" + blockingInstallationProcess + '\'' +
               ", generateProdDef='" + generateProdDef + '\'' +
               ", productUIName='" + productUIName + '\'' +
               ", is64Bits='" + is64Bits + '\'' +
               ", registryPath='" + registryPath + '\'' +
               ", bundleID='" + bundleID + '\'' +
               ", packageBundleID='" + packageBundleID + '\'' +
               ", autoButtonEnabled='" + autoButtonEnabled + '\'' +
               ", isAlwaysRefreshable='" + isAlwaysRefreshable + '\'' +
               ", isExternalRefreshable='" + isExternalRefreshable + '\'' +
               ", productUpdateVersion='" + productUpdateVersion + '\'' +
               ", metadata='" + metadata + '\'' +
               '}';
    }
}
