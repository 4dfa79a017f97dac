/*
 * Pairs a product's download status with its install status so both travel as one object.
 */
package com.dratetro.fncservice.common.dto;

public class UpdateInfoEntity {
    private ProductDownloadStatus downloadStatus;
    private ProductInstallStatus installStatus;

    /**
     * Both parts start as fresh default objects, so the getters return non-null until a setter is
     * given null.
     */
    public UpdateInfoEntity() {
        downloadStatus = new ProductDownloadStatus();
        installStatus = new ProductInstallStatus();
    }

    public ProductDownloadStatus getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(ProductDownloadStatus downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public ProductInstallStatus getInstallStatus() {
        return installStatus;
    }

    public void setInstallStatus(ProductInstallStatus installStatus) {
        this.installStatus = installStatus;
    }
}
