/*
 * Holds the ten product values that go into a notification. JsonProductListTool fills each
 * instance from one JsonProduct, so this class and that copy step change together.
 */
package com.dratetro.fncservice.common.json;

public class ProductForFncNotification {

    /**
     * Product code.
     */
    private String productCode;

    /**
     * Product version.
     */
    private String fncVersion;

    /**
     * Product version for displaying.
     */
    private String fncVersionDisplayName;

    /**
     * Product ability to update.
     */
    private boolean isAlwaysRefreshable;

    /**
     * Product category.
     */
    private String category;

    /**
     * Product autoInstall.
     */
    private boolean autoInstall;

    /**
     * Product autoUpdate.
     */
    private boolean autoUpdate;

    /**
     * Default product name to displaying.
     */
    private String productName;

    /**
     * Depended product line.
     */
    private String dependedProductLine;

    /**
     * Entitlement id.
     */
    private String entitlementId;

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    /**
     * fncVersion and fncVersionDisplayName are copied separately from JsonProduct, and nothing
     * keeps them consistent with each other.
     */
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

    /**
     * The getter reads the isAlwaysRefreshable field. Both setAlwaysRefreshable and
     * setIsAlwaysRefreshable write that same field, so whichever runs last wins.
     */
    public boolean isAlwaysRefreshable() {
        return isAlwaysRefreshable;
    }

    /**
     * JsonProductListTool uses this setter, passing the value of JsonProduct.isAlwaysRefreshable.
     */
    public void setAlwaysRefreshable(boolean alwaysRefreshable) {
        isAlwaysRefreshable = alwaysRefreshable;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Spelled entitlementId here, while the source JsonProduct uses entitlementID. The value is
     * passed across unchanged, including null.
     */
    public String getEntitlementId() {
        return entitlementId;
    }

    public void setEntitlementId(String entitlementId) {
        this.entitlementId = entitlementId;
    }

    /**
     * Writes the same field as setAlwaysRefreshable. It is a second name for the same operation
     * and keeps no extra state.
     */
    public void setIsAlwaysRefreshable(boolean isAlwaysRefreshable) {
        this.isAlwaysRefreshable = isAlwaysRefreshable;
    }

    public boolean isAutoInstall() {
        return autoInstall;
    }

    public void setAutoInstall(boolean autoInstall) {
        this.autoInstall = autoInstall;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    /**
     * Receives JsonProduct.productName, not productUIName, so this is the default name and not the
     * UI-specific one.
     */
    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    /**
     * Copied straight from JsonProduct.getDependedProductLine. It stays null when the product
     * entry had no such key in the file.
     */
    public String getDependedProductLine() {
        return dependedProductLine;
    }

    public void setDependedProductLine(String dependedProductLine) {
        this.dependedProductLine = dependedProductLine;
    }

}
