/*
 * Bean for one product update. It holds content fields such as title, URLs, dates, SKU and
 * metadata, client-side state such as the status, viewed, UI and downloaded flags, and the
 * Products linked to it. getClone copies every instance field into a fresh object of a chosen
 * subclass through reflection, so the copy leaves the subclass's own fields at their defaults.
 * equals and hashCode use the same set of fields, so updates can be stored in hash sets and used
 * as map keys.
 */
package com.dratetro.fncservice.common;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;

/**
 * One update of the PRODUCT_UPDATE table with the products it is linked to. No XmlAccessorType is
 * set here, so subclasses such as DtoUpdate are bound through their public getter and setter pairs
 * together with these.
 */
public class ProductUpdate {

    private String id;
    private boolean addition;
    private String title;
    private String downloadUrl;
    private String additionalInfoUrl;
    private String description;
    private Category category;
    private String installationInstructions;
    /**
     * Start, expire and end dates are strings, so equals compares them as text, and the same date
     * written in two formats counts as different.
     */
    private String startDate;
    private String expireDate;
    /**
     * Date is mutable and getTimeStamp returns this same instance, so a caller that changes it
     * changes this update.
     */
    private Date timeStamp;
    /**
     * A plain int with 0 as its default. equals and hashCode include it, so a status change makes
     * two otherwise equal updates differ.
     */
    private int statusOnClient;
    /**
     * Null in a filter means "any", so this flag is a Boolean.
     */
    private Boolean viewedByUser;
    /**
     * Changing uiUpdated or viewedByUser leaves hashCode unchanged, so these two may be set on an
     * update already stored in a HashSet or used as a HashMap key.
     */
    private boolean uiUpdated;
    /**
     * Unlike the other client flags, downloaded is part of equals and hashCode, so changing it on
     * an object already held in a hash set leaves it in the wrong bucket.
     */
    private boolean downloaded;
    private String sku;
    private String pid;
    private String mid;
    private String endDate;
    private String redemptionCode;
    private String productUpdateVersion;
    private String metadata;
    /**
     * Null until setProducts or the first addProduct call. equals and hashCode treat two null
     * lists as equal.
     */
    private Products products;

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

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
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

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public String getInstallationInstructions() {
        return installationInstructions;
    }

    public void setInstallationInstructions(String installationInstructions) {
        this.installationInstructions = installationInstructions;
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

    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getStatusOnClient() {
        return statusOnClient;
    }

    public void setStatusOnClient(int statusOnClient) {
        this.statusOnClient = statusOnClient;
    }

    /**
     * Returns null when the flag was never set, so assigning the result straight to a boolean
     * throws NullPointerException.
     */
    public Boolean isViewedByUser() {
        return viewedByUser;
    }

    public void setViewedByUser(Boolean viewedByUser) {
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

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getRedemptionCode() {
        return redemptionCode;
    }

    public void setRedemptionCode(String redemptionCode) {
        this.redemptionCode = redemptionCode;
    }

    public String getProductUpdateVersion() {
        return productUpdateVersion;
    }

    public void setProductUpdateVersion(String productUpdateVersion) {
        this.productUpdateVersion = productUpdateVersion;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public Products getProducts() {
        return products;
    }

    public void setProducts(Products products) {
        this.products = products;
    }

    /**
     * Creates the product list on the first call.
     */
    public void addProduct(Product product) {
        // An update whose products is still null does not equal one holding an empty Products, so
        // the first addProduct call changes equality even before any comparison of contents.
        if (products == null) {
            products = new Products();
        }
        products.add(product);
    }

    /**
     * Returns a new instance of clazz holding the same field values (the category and the product
     * list are shared, not copied). clazz needs a public no-argument constructor.
     */
    public <T extends ProductUpdate> T getClone(Class<T> clazz) throws IllegalAccessException, InstantiationException {
        // For an abstract clazz, newInstance throws InstantiationException, and an exception
        // thrown inside the constructor passes through unwrapped.
        T clone = clazz.newInstance();
        // Only the fields declared in ProductUpdate itself are walked, so a subclass's own fields
        // keep the values its constructor gave them. For example, cloning a subclass instance into
        // ProductUpdate.class keeps only the fields declared here.
        for (Field field : ProductUpdate.class.getDeclaredFields()) {
            // Static fields are skipped because they belong to the class, not to either instance.
            if (!Modifier.isStatic(field.getModifiers())) {
                // Needed because every field here is private; without it, field.get and field.set
                // throw IllegalAccessException.
                field.setAccessible(true);
                // timeStamp is shared as well, so changing that Date through either object changes
                // both.
                field.set(clone, field.get(this));
            }
        }
        return clone;
    }

    /**
     * Compares the update's content and its linked products; timeStamp (rewritten by every
     * scheduler pass) and the viewed/UI flags are left out.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The classes must match exactly, so a ProductUpdate never equals a clone of it made into
        // a subclass, even when every field is identical.
        if (o == null || getClass() != o.getClass()) return false;

        ProductUpdate that = (ProductUpdate) o;

        if (addition != that.addition) return false;
        if (statusOnClient != that.statusOnClient) return false;
        if (downloaded != that.downloaded) return false;
        // Each reference field counts two nulls as equal, and null against non-null as unequal.
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (title != null ? !title.equals(that.title) : that.title != null) return false;
        if (downloadUrl != null ? !downloadUrl.equals(that.downloadUrl) : that.downloadUrl != null) return false;
        if (additionalInfoUrl != null ? !additionalInfoUrl.equals(that.additionalInfoUrl) : that.additionalInfoUrl != null)
            return false;
        if (description != null ? !description.equals(that.description) : that.description != null) return false;
        if (category != null ? !category.equals(that.category) : that.category != null) return false;
        if (installationInstructions != null ? !installationInstructions.equals(that.installationInstructions) : that.installationInstructions != null)
            return false;
        if (startDate != null ? !startDate.equals(that.startDate) : that.startDate != null) return false;
        if (expireDate != null ? !expireDate.equals(that.expireDate) : that.expireDate != null) return false;
        if (sku != null ? !sku.equals(that.sku) : that.sku != null) return false;
        if (pid != null ? !pid.equals(that.pid) : that.pid != null) return false;
        if (mid != null ? !mid.equals(that.mid) : that.mid != null) return false;
        if (endDate != null ? !endDate.equals(that.endDate) : that.endDate != null) return false;
        if (redemptionCode != null ? !redemptionCode.equals(that.redemptionCode) : that.redemptionCode != null)
            return false;
        if (productUpdateVersion != null ? !productUpdateVersion.equals(that.productUpdateVersion) : that.productUpdateVersion != null)
            return false;
        if (metadata != null ? !metadata.equals(that.metadata) : that.metadata != null) return false;
        // Product lists are compared by Products' own equals, so the outcome depends on how that
        // class compares its elements.
        if (products != null ? !products.equals(that.products) : that.products != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses exactly the twenty fields that equals compares. Each step multiplies by 31 and adds
        // the next field's hash, with null or false counting as 0. For example, with everything
        // null, false or 0 except statusOnClient 1, the result is 0 up to expireDate, 1 after
        // statusOnClient and 31 after downloaded. It then keeps multiplying by 31 and wraps around
        // the int range, which is expected for a hash.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (addition ? 1 : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (downloadUrl != null ? downloadUrl.hashCode() : 0);
        result = 31 * result + (additionalInfoUrl != null ? additionalInfoUrl.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (category != null ? category.hashCode() : 0);
        result = 31 * result + (installationInstructions != null ? installationInstructions.hashCode() : 0);
        result = 31 * result + (startDate != null ? startDate.hashCode() : 0);
        result = 31 * result + (expireDate != null ? expireDate.hashCode() : 0);
        result = 31 * result + statusOnClient;
        result = 31 * result + (downloaded ? 1 : 0);
        result = 31 * result + (sku != null ? sku.hashCode() : 0);
        result = 31 * result + (pid != null ? pid.hashCode() : 0);
        result = 31 * result + (mid != null ? mid.hashCode() : 0);
        result = 31 * result + (endDate != null ? endDate.hashCode() : 0);
        result = 31 * result + (redemptionCode != null ? redemptionCode.hashCode() : 0);
        result = 31 * result + (productUpdateVersion != null ? productUpdateVersion.hashCode() : 0);
        result = 31 * result + (metadata != null ? metadata.hashCode() : 0);
        result = 31 * result + (products != null ? products.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints every field, including those equals ignores, through the toString of category and
        // products; a null category or a Category with a null name both print as null.
        return "ProductUpdate{" +
               "id='" + id + '\'' +
               ", addition=" + addition +
               ", title='" + title + '\'' +
               ", downloadUrl='" + downloadUrl + '\'' +
               ", additionalInfoUrl='" + additionalInfoUrl + '\'' +
               ", description='" + description + '\'' +
               ", category=" + category +
               ", installationInstructions='" + installationInstructions + '\'' +
               ", startDate='" + startDate + '\'' +
               ", expireDate='" + expireDate + '\'' +
               ", timeStamp=" + timeStamp +
               ", statusOnClient=" + statusOnClient +
               ", viewedByUser=" + viewedByUser +
               ", uiUpdated=" + uiUpdated +
               ", downloaded=" + downloaded +
               ", sku='" + sku + '\'' +
               ", pid='" + pid + '\'' +
               ", mid='" + mid + '\'' +
               ", endDate='" + endDate + '\'' +
               ", redemptionCode='" + redemptionCode + '\'' +
               ", productUpdateVersion='" + productUpdateVersion + '\'' +
               ", metadata='" + metadata + '\'' +
               ", products=" + products +
               '}';
    }
}
