package com.dratetro.fncservice.common.dto.responses;

/**
 * One download offered by MyAvid for the current OS, from a subscription's or a downloadable
 * product's Downloads array, or from the updated secured links. All values are kept as text. The
 * product code is wrapped in braces, as in the local product list.
 */
public class MyAvidSubscriptionDownload {

    private String id;
    private String productCode;
    private String version;
    private String description;
    private String size;
    private String operatingSystemType;
    private String downloadLink;
    private String installerName;
    private String metadata;
    /**
     * The end date of the subscription's license; null for a downloadable product.
     */
    private String endDate;
    private String redemptionCode;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setOperatingSystemType(String operatingSystemType) {
        this.operatingSystemType = operatingSystemType;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }

    public void setInstallerName(String installerName) {
        this.installerName = installerName;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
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

    /**
     * Logged by the scheduler when it turns a download into an update.
     */
    @Override
    public String toString() {
        return "MyAvidSubscriptionDownload{" +
                "id='" + id + '\'' +
                ", productCode='" + productCode + '\'' +
                ", version='" + version + '\'' +
                ", description='" + description + '\'' +
                ", size='" + size + '\'' +
                ", operatingSystemType='" + operatingSystemType + '\'' +
                ", downloadLink='" + downloadLink + '\'' +
                ", installerName='" + installerName + '\'' +
                ", metadata='" + metadata + '\'' +
                ", endDate='" + endDate + '\'' +
                ", redemptionCode='" + redemptionCode + '\'' +
                '}';
    }
}
