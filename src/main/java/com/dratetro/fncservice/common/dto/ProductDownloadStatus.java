/*
 * JAXB root describing download progress: percent done, total size, transfer rate, status, errors,
 * target file path and an MD5 hex string. equals and hashCode both cover all seven fields, so two
 * reports with the same contents compare equal and hash alike.
 */
package com.dratetro.fncservice.common.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Product DownloadStatus
 *
 */
@XmlRootElement(name = "DownloadProgress")
@XmlAccessorType(XmlAccessType.NONE)
public class ProductDownloadStatus {

    /**
     * Boxed numbers stay null until set, and JAXB then leaves their elements out of the XML.
     */
    @XmlElement(name = "DonePercents")
    private Integer donePercents;

    @XmlElement(name = "TotalSize")
    private Long totalSize;

    @XmlElement(name = "TransferRate")
    private Integer transferRate;

    /**
     * Defaults to NOT_STARTED, so a fresh object has a non-null status unless one is set to null.
     */
    @XmlElement(name = "Status")
    private Status status = Status.NOT_STARTED;

    /**
     * Errors have only a getter: callers add to this live list, which starts empty.
     */
    @XmlElement(name = "Error")
    private List<ErrorEntity> errors = new ArrayList<>();

    @XmlElement(name = "FilePath")
    private String updateFilePath;

    @XmlElement(name = "md5Hex")
    private String md5Hex;

    public ProductDownloadStatus() {}

    /**
     * Leaves errors empty and the file path and MD5 unset; the status passed in replaces the
     * default, even when it is null.
     */
    public ProductDownloadStatus(final Integer donePercents, final Long totalSize, final Integer transferRate,
                                 final Status status) {
        this.donePercents = donePercents;
        this.totalSize = totalSize;
        this.transferRate = transferRate;
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(final Status status) {
        this.status = status;
    }

    public Integer getTransferRate() {
        return transferRate;
    }

    public void setTransferRate(final Integer transferRate) {
        this.transferRate = transferRate;
    }

    public Integer getDonePercents() {
        return donePercents;
    }

    public void setDonePercents(final Integer donePercents) {
        this.donePercents = donePercents;
    }

    public Long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(final Long totalSize) {
        this.totalSize = totalSize;
    }

    public List<ErrorEntity> getErrors() {
        return errors;
    }

    public String getUpdateFilePath() {
        return updateFilePath;
    }

    public void setUpdateFilePath(final String updateFilePath) {
        this.updateFilePath = updateFilePath;
    }

    public String getMd5Hex() {
        return md5Hex;
    }

    public void setMd5Hex(final String md5Hex) {
        this.md5Hex = md5Hex;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ProductDownloadStatus that = (ProductDownloadStatus) o;

        if (donePercents != null ? !donePercents.equals(that.donePercents) : that.donePercents != null) return false;
        if (errors != null ? !errors.equals(that.errors) : that.errors != null) return false;
        if (status != that.status) return false;
        if (totalSize != null ? !totalSize.equals(that.totalSize) : that.totalSize != null) return false;
        if (transferRate != null ? !transferRate.equals(that.transferRate) : that.transferRate != null) return false;
        if (updateFilePath != null ? !updateFilePath.equals(that.updateFilePath) : that.updateFilePath != null) return false;
        if (md5Hex != null ? !md5Hex.equals(that.md5Hex) : that.md5Hex != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = donePercents != null ? donePercents.hashCode() : 0;
        result = 31 * result + (totalSize != null ? totalSize.hashCode() : 0);
        result = 31 * result + (transferRate != null ? transferRate.hashCode() : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        result = 31 * result + (errors != null ? errors.hashCode() : 0);
        result = 31 * result + (updateFilePath != null ? updateFilePath.hashCode() : 0);
        result = 31 * result + (md5Hex != null ? md5Hex.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ProductDownloadStatus{" +
                "donePercents=" + donePercents +
                ", totalSize=" + totalSize +
                ", transferRate=" + transferRate +
                ", status=" + status +
                ", errors=" + errors +
                ", updateFilePath='" + updateFilePath + '\'' +
                ", md5Hex='" + md5Hex + '\'' +
                '}';
    }
}
