/*
 * JAXB-bound record of one product, mapped to a Product root element with one XML element per
 * field. The access type is NONE, so only annotated fields travel through XML and never the
 * accessors; a new field needs its own @XmlElement to appear. equals and hashCode both cover all
 * 31 fields, so a change to any field changes how the object behaves in hash-based collections.
 * toString gives a one-line form for logs.
 */
package com.dratetro.fncservice.common;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Product")
@XmlAccessorType(XmlAccessType.NONE)
public class Product {

    public static final String ROOT_ELEMENT_NAME = "Product";

    /**
     * Bound to the element ID; XML names are case-sensitive, so an element spelled Id would not
     * fill it. If the element is absent, the int stays 0.
     */
    @XmlElement(name = "ID")
    private int id;

    /**
     * Boolean elements use JAXB's xs:boolean parsing, which accepts true, false, 1 and 0; a
     * missing element leaves the field false.
     */
    @XmlElement(name = "Addition")
    private boolean addition;

    @XmlElement(name = "ProductCode")
    private String productCode;

    @XmlElement(name = "ProductName")
    private String productName;

    /**
     * The XML element is Version rather than the field name. The value is kept as raw text, with
     * no parsing or ordering logic here.
     */
    @XmlElement(name = "Version")
    private String fncVersion;

    /**
     * Likewise bound to VersionDisplayName rather than the field name.
     */
    @XmlElement(name = "VersionDisplayName")
    private String fncVersionDisplayName;

    /**
     * Plain text; nothing here limits which values are accepted.
     */
    @XmlElement(name = "OS")
    private String os;

    @XmlElement(name = "Language")
    private String language;

    @XmlElement(name = "Registered")
    private boolean registered;

    /**
     * The field is isDefault, its accessors are isDefault and setDefault, and its element is
     * IsDefault.
     */
    @XmlElement(name = "IsDefault")
    private boolean isDefault;

    /**
     * JAXB maps java.util.Date as an xs:dateTime value; a missing element leaves null.
     */
    @XmlElement(name = "TimeStamp")
    private Date timeStamp;

    @XmlElement(name = "AutoUpdate")
    private boolean autoUpdate;

    @XmlElement(name = "AutoInstall")
    private boolean autoInstall;

    /**
     * Held as a single string; any list structure inside it is not split here.
     */
    @XmlElement(name = "SupportedVersions")
    private String supportedVersions;

    @XmlElement(name = "AlwaysRefreshable")
    private boolean alwaysRefreshable;

    @XmlElement(name = "Category")
    private String category;

    /**
     * The dependency code and the dependency version below are independent strings; nothing here
     * requires them to be set together.
     */
    @XmlElement(name = "DependencyProductCode")
    private String dependencyProductCode;

    @XmlElement(name = "DependencyProductVersion")
    private String dependencyProductVersion;

    @XmlElement(name = "EntitlementId")
    private String entitlementId;

    @XmlElement(name = "BlockingInstallationProcess")
    private String blockingInstallationProcess;

    @XmlElement(name = "MacInstallerExecutable")
    private String macInstallerExecutable;

    /**
     * The Mac and Windows executables are separate fields; neither is tied to the os value in this
     * class.
     */
    @XmlElement(name = "WinInstallerExecutable")
    private String winInstallerExecutable;

    @XmlElement(name = "ExternalRefreshable")
    private boolean externalRefreshable;

    @XmlElement(name = "DependedProductLine")
    private String dependedProductLine;

    @XmlElement(name = "GenerateProdDef")
    private boolean generateProdDef;

    @XmlElement(name = "ProductUIName")
    private String productUIName;

    /**
     * The element is Is64Bits, and its accessors are is64Bits and setIs64Bits.
     */
    @XmlElement(name = "Is64Bits")
    private boolean is64Bits;

    @XmlElement(name = "RegistryPath")
    private String registryPath;

    @XmlElement(name = "BundleID")
    private String bundleID;

    @XmlElement(name = "PackageBundleID")
    private String packageBundleID;

    /**
     * This is the only field with a non-default starting value. It starts true, and JAXB builds
     * the object through the implicit no-arg constructor, so a missing AutoButtonEnabled element
     * leaves it true. An explicit false in the XML overrides it.
     */
    @XmlElement(name = "AutoButtonEnabled")
    private boolean autoButtonEnabled = true;

    /**
     * Accessors read and write fields directly, with no validation or copying, and JAXB never
     * calls them because of the NONE access type.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isAddition() {
        return addition;
    }

    public void setAddition(boolean addition) {
        this.addition = addition;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getFncVersion() {
        return fncVersion;
    }

    public void setFncVersion(String fncVersion) {
        this.fncVersion = fncVersion;
    }

    public String getFncVersionDisplayName() {
        return fncVersionDisplayName;
    }

    public void setFncVersionDisplayName(String fncVersionDisplayName) {
        this.fncVersionDisplayName = fncVersionDisplayName;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * The parameter is named aDefault because isDefault is already the field name; the value is
     * assigned directly.
     */
    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    /**
     * Returns the stored Date object itself, so changing it through this reference also changes
     * this product's equals and hashCode results.
     */
    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public boolean isAutoInstall() {
        return autoInstall;
    }

    public void setAutoInstall(boolean autoInstall) {
        this.autoInstall = autoInstall;
    }

    public boolean isAlwaysRefreshable() {
        return alwaysRefreshable;
    }

    public void setAlwaysRefreshable(boolean alwaysRefreshable) {
        this.alwaysRefreshable = alwaysRefreshable;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDependencyProductCode() {
        return dependencyProductCode;
    }

    public void setDependencyProductCode(String dependencyProductCode) {
        this.dependencyProductCode = dependencyProductCode;
    }

    public String getDependencyProductVersion() {
        return dependencyProductVersion;
    }

    public void setDependencyProductVersion(String dependencyProductVersion) {
        this.dependencyProductVersion = dependencyProductVersion;
    }

    public String getEntitlementId() {
        return entitlementId;
    }

    public void setEntitlementId(String entitlementId) {
        this.entitlementId = entitlementId;
    }

    public String getBlockingInstallationProcess() {
        return blockingInstallationProcess;
    }

    public void setBlockingInstallationProcess(String blockingInstallationProcess) {
        this.blockingInstallationProcess = blockingInstallationProcess;
    }

    public String getMacInstallerExecutable() {
        return macInstallerExecutable;
    }

    public void setMacInstallerExecutable(String macInstallerExecutable) {
        this.macInstallerExecutable = macInstallerExecutable;
    }

    public String getWinInstallerExecutable() {
        return winInstallerExecutable;
    }

    public void setWinInstallerExecutable(String winInstallerExecutable) {
        this.winInstallerExecutable = winInstallerExecutable;
    }

    public boolean isExternalRefreshable() {
        return externalRefreshable;
    }

    public void setExternalRefreshable(boolean externalRefreshable) {
        this.externalRefreshable = externalRefreshable;
    }

    public String getSupportedVersions() {
        return supportedVersions;
    }

    public void setSupportedVersions(String supportedVersions) {
        this.supportedVersions = supportedVersions;
    }
    
    public String getDependedProductLine() {
        return dependedProductLine;
    }

    public void setDependedProductLine(String dependedProductLine) {
        this.dependedProductLine = dependedProductLine;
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

    public boolean is64Bits() {
        return is64Bits;
    }

    public void setIs64Bits(boolean is64Bits) {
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

    public boolean isAutoButtonEnabled() {
        return autoButtonEnabled;
    }

    public void setAutoButtonEnabled(boolean autoButtonEnabled) {
        this.autoButtonEnabled = autoButtonEnabled;
    }

    /**
     * Compares the same 31 fields that hashCode mixes. The cheap boolean and int checks come
     * first, so many mismatches return early. Each String and Date uses a null-safe test in which
     * two nulls match. A new field must be added here, in hashCode and in toString.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        Product product = (Product) o;

        if(addition != product.addition)
            return false;
        if(autoUpdate != product.autoUpdate)
            return false;
        if(autoInstall != product.autoInstall)
            return false;
        // Null-safe pattern: if this side is null, the other must be null too; otherwise
        // String.equals decides.
        if(supportedVersions != null ? !supportedVersions.equals(product.supportedVersions) : product.supportedVersions != null)
            return false;
        if(id != product.id)
            return false;
        if(isDefault != product.isDefault)
            return false;
        if(registered != product.registered)
            return false;
        if(fncVersion != null ? !fncVersion.equals(product.fncVersion) : product.fncVersion != null)
            return false;
        if(fncVersionDisplayName != null ? !fncVersionDisplayName.equals(product.fncVersionDisplayName) : product.fncVersionDisplayName != null)
            return false;
        if(language != null ? !language.equals(product.language) : product.language != null)
            return false;
        if(os != null ? !os.equals(product.os) : product.os != null)
            return false;
        if(productCode != null ? !productCode.equals(product.productCode) : product.productCode != null)
            return false;
        if(productName != null ? !productName.equals(product.productName) : product.productName != null)
            return false;
        // Date.equals compares millisecond values, so two distinct Date objects for the same
        // instant are equal.
        if(timeStamp != null ? !timeStamp.equals(product.timeStamp) : product.timeStamp != null)
            return false;
        if(alwaysRefreshable != product.alwaysRefreshable)
            return false;
        if(category != null ? !category.equals(product.category) : product.category != null)
            return false;
        if(dependencyProductCode != null ? !dependencyProductCode.equals(product.dependencyProductCode) : product.dependencyProductCode != null)
            return false;
        if(dependencyProductVersion != null ? !dependencyProductVersion.equals(product.dependencyProductVersion) : product.dependencyProductVersion != null)
            return false;
        if(entitlementId != null ? !entitlementId.equals(product.entitlementId) : product.entitlementId != null)
            return false;
        if(blockingInstallationProcess != null ? !blockingInstallationProcess.equals(product.blockingInstallationProcess) : product.blockingInstallationProcess != null)
            return false;
        if(generateProdDef != product.generateProdDef)
            return false;
        if(productUIName != null ? !productUIName.equals(product.productUIName) : product.productUIName != null)
            return false;
        if(is64Bits != product.is64Bits)
            return false;
        if(registryPath != null ? !registryPath.equals(product.registryPath) : product.registryPath != null)
            return false;
        if(bundleID != null ? !bundleID.equals(product.bundleID) : product.bundleID != null)
            return false;
        if(packageBundleID != null ? !packageBundleID.equals(product.packageBundleID) : product.packageBundleID != null)
            return false;
        if(autoButtonEnabled != product.autoButtonEnabled)
            return false;
        if(macInstallerExecutable != null ? !macInstallerExecutable.equals(product.macInstallerExecutable) : product.macInstallerExecutable != null)
            return false;
        if(winInstallerExecutable != null ? !winInstallerExecutable.equals(product.winInstallerExecutable) : product.winInstallerExecutable != null)
            return false;
        if(externalRefreshable != product.externalRefreshable)
            return false;
        if(dependedProductLine != null ? !dependedProductLine.equals(product.dependedProductLine) : product.dependedProductLine != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier chain seeded with id. For example, id 5 and addition true
        // give 31 * 5 + 1 = 156, and a null productCode then gives 156 * 31 + 0 = 4836. The int
        // arithmetic wraps on overflow, which still yields a valid hash.
        int result = id;
        // Each boolean adds 1 for true and 0 for false after the multiply.
        result = 31 * result + (addition ? 1 : 0);
        result = 31 * result + (productCode != null ? productCode.hashCode() : 0);
        result = 31 * result + (productName != null ? productName.hashCode() : 0);
        result = 31 * result + (fncVersion != null ? fncVersion.hashCode() : 0);
        result = 31 * result + (fncVersionDisplayName != null ? fncVersionDisplayName.hashCode() : 0);
        result = 31 * result + (os != null ? os.hashCode() : 0);
        result = 31 * result + (language != null ? language.hashCode() : 0);
        result = 31 * result + (registered ? 1 : 0);
        result = 31 * result + (isDefault ? 1 : 0);
        // Date.hashCode is derived from its millisecond value, which keeps it consistent with the
        // timeStamp check in equals.
        result = 31 * result + (timeStamp != null ? timeStamp.hashCode() : 0);
        result = 31 * result + (autoUpdate ? 1 : 0);
        result = 31 * result + (autoInstall ? 1 : 0);
        result = 31 * result + (supportedVersions != null ? supportedVersions.hashCode() : 0);
        result = 31 * result + (alwaysRefreshable ? 1: 0);
        result = 31 * result + (category != null ? category.hashCode() : 0);
        result = 31 * result + (dependencyProductCode != null ? dependencyProductCode.hashCode() : 0);
        result = 31 * result + (dependencyProductVersion != null ? dependencyProductVersion.hashCode() : 0);
        result = 31 * result + (entitlementId != null ? entitlementId.hashCode() : 0);
        result = 31 * result + (blockingInstallationProcess != null ? blockingInstallationProcess.hashCode() : 0);
        result = 31 * result + (generateProdDef ? 1: 0);
        result = 31 * result + (productUIName != null ? productUIName.hashCode() : 0);
        result = 31 * result + (is64Bits ? 1: 0);
        result = 31 * result + (registryPath != null ? registryPath.hashCode() : 0);
        result = 31 * result + (bundleID != null ? bundleID.hashCode() : 0);
        result = 31 * result + (packageBundleID != null ? packageBundleID.hashCode() : 0);
        result = 31 * result + (autoButtonEnabled ? 1: 0);
        result = 31 * result + (macInstallerExecutable != null ? macInstallerExecutable.hashCode() : 0);
        result = 31 * result + (winInstallerExecutable != null ? winInstallerExecutable.hashCode() : 0);
        result = 31 * result + (externalRefreshable ? 1: 0);
        result = 31 * result + (dependedProductLine != null ? dependedProductLine.hashCode() : 0);

        return result;
    }

    @Override
    public String toString() {
        // The first six string fields are wrapped in single quotes, so a null there prints as
        // 'null'; later strings print bare, as null.
        return "Product" +
                "{id=" + id +
                ", addition=" + addition +
                ", productCode='" + productCode + '\'' +
                ", productName='" + productName + '\'' +
                ", fncVersion='" + fncVersion + '\'' +
                ", fncVersionDisplayName='" + fncVersionDisplayName + '\'' +
                ", os='" + os + '\'' +
                ", language='" + language + '\'' +
                ", registered=" + registered +
                ", isDefault=" + isDefault +
                ", timeStamp=" + timeStamp +
                ", autoUpdate=" + autoUpdate +
                ", autoInstall=" + autoInstall +
                ", supportedVersions=" + supportedVersions +
                ", alwaysRefreshable=" + alwaysRefreshable +
                ", category=" + category +
                ", dependencyProductCode=" + dependencyProductCode +
                ", dependencyProductVersion=" + dependencyProductVersion +
                ", entitlementId=" + entitlementId +
                ", blockingInstallationProcess=" + blockingInstallationProcess +
                ", generateProdDef=" + generateProdDef +
                ", productUIName=" + productUIName +
                ", is64Bits=" + is64Bits +
                ", registryPath=" + registryPath +
                ", bundleID=" + bundleID +
                ", packageBundleID=" + packageBundleID +
                ", autoButtonEnabled=" + autoButtonEnabled +
                ", macInstallerExecutable=" + macInstallerExecutable +
                ", winInstallerExecutable=" + winInstallerExecutable +
                ", externalRefreshable=" + externalRefreshable + '}';
    }
}
