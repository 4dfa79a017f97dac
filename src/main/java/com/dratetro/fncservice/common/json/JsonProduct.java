/*
 * Describes one product entry of the product list file: its identity, version, install and update
 * switches, dependency data and per-platform installer details. Gson fills it by field name when
 * JsonFile reads the file, so each field name is the JSON key, and a key missing from the file
 * leaves the field at its Java default of false or null. JsonProductListTool copies ten of these
 * values into a ProductForFncNotification. The flags, installer paths, registry, bundle,
 * dependency and product-definition fields are not part of that copy.
 */
package com.dratetro.fncservice.common.json;

public class JsonProduct {

    /**
     * If product inside of json file is added to previous it is set to true.
     */
    private boolean addition;

    /**
     * Product code.
     */
    private String productCode;

    /**
     * Product name.
     */
    private String productName;

    /**
     * Product FNC version.
     */
    private String fncVersion;

    /**
     * Product FNC version display name.
     */
    private String fncVersionDisplayName;

    /**
     * Product is default or not.
     */
    private boolean isDefault;

    /**
     * If auto update functionality is turned on.
     */
    private boolean autoUpdate;

    /**
     * If auto install functionality is turned on.
     */
    private boolean autoInstall;

    /**
     * Previous product code version.
     */
    private String supportedVersions;

    /**
     * Describes whether product will be updated or not.
     */
    private boolean alwaysRefreshable;

    /**
     * One of the FNC categories.
     */
    private String category;

    /**
     * Compatibility with another product lines.
     */
    private String dependedProductLine;

    /**
     * Related product code.
     */
    private String dependencyProductCode;

    /**
     * Related product version.
     */
    private String dependencyProductVersion;

    /**
     * Id of product entitlement.
     */
    private String entitlementID;

    /**
     * Kept as a String rather than a boolean. The accessors store and return it unchanged, without
     * parsing it.
     */
    private String blockingInstallationProcess;

    /**
     * Path to desired MacInstaller.
     */
    private String macInstallerExecutable;

    /**
     * Path to desired WinInstaller.
     */
    private String winInstallerExecutable;

    /**
     * Create or not product definition for this product.
     */
    private boolean generateProdDef;
    /**
     * Separate from productName. Only productName goes into notifications, so a change here does
     * not reach them.
     */
    private String productUIName;
    /**
     * The JSON key is is64Bits, taken from this field name. A file that uses any other key leaves
     * the value false.
     */
    private boolean is64Bits;
    /**
     * registryPath, bundleID and packageBundleID are stored exactly as read. No accessor here
     * checks their format or whether they are empty.
     */
    private String registryPath;
    private String bundleID;
    private String packageBundleID;

    /**
     * Gets depended product line.
     * @return Depended product line.
     */
    public String getDependedProductLine(){
        return dependedProductLine;
    }

    /**
     * Sets depended product line.
     * @param dependedProductLine Depended product line.
     */
    public void setDependedProductLine(String dependedProductLine) {
        this.dependedProductLine = dependedProductLine;
    }

    /**
     * The field has no default other than false, so a product whose file entry omits addition is
     * treated as not being an addition.
     */
    public void setAddition(boolean addition) {this.addition = addition;}

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setFncVersion(String fncVersion) {
        this.fncVersion = fncVersion;
    }

    public void setFncVersionDisplayName(String fncVersionDisplayName) { this.fncVersionDisplayName = fncVersionDisplayName; }

    public boolean isAddition() {return addition;}

    /**
     * The setter is named setDefault, but Gson ignores accessors and uses the field, so the JSON
     * key stays isDefault.
     */
    public void setDefault(boolean aDefault) {isDefault = aDefault;}

    public String getProductCode() {
        return productCode;
    }

    public String getProductName() {
        return productName;
    }

    public String getFncVersion() {
        return fncVersion;
    }

    public String getFncVersionDisplayName () {
        return fncVersionDisplayName;
    }

    public boolean isDefault() {
        return isDefault;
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

    /**
     * dependencyProductCode and dependencyProductVersion are set independently, and nothing here
     * requires one when the other is present.
     */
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

    /**
     * Spelled entitlementID here but entitlementId in ProductForFncNotification.
     * JsonProductListTool links the two, so renaming either accessor means updating that copy.
     */
    public String getEntitlementID() {
        return entitlementID;
    }

    public void setEntitlementID(String entitlementID) {
        this.entitlementID =  entitlementID;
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

    /**
     * Held as one String exactly as read. No splitting into separate versions happens in this
     * class.
     */
    public String getSupportedVersions() {
        return supportedVersions;
    }

    public void setSupportedVersions(String supportedVersions) {
        this.supportedVersions = supportedVersions;
    }

    /**
     * Defaults to false when the file omits the key, so no product definition is requested unless
     * the file says so.
     */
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
}
