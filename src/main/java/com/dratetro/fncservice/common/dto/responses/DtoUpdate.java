/*
 * ProductUpdate extended with the download status of that update, bound to XML under the same
 * ProductUpdate root name.
 */
package com.dratetro.fncservice.common.dto.responses;

import com.dratetro.fncservice.common.ProductUpdate;
import com.dratetro.fncservice.common.dto.ProductDownloadStatus;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * DTO object that represents product update with its download status
 */
@XmlRootElement(name = "ProductUpdate")
public class DtoUpdate extends ProductUpdate implements Cloneable {
    /**
     * Starts null and is protected, so subclasses can read or replace it directly.
     */
    protected ProductDownloadStatus productDownloadStatus;
    
    public ProductDownloadStatus getProductDownloadStatus() {
        return productDownloadStatus;
    }

    public void setProductDownloadStatus(ProductDownloadStatus productDownloadStatus) {
        this.productDownloadStatus = productDownloadStatus;
    }   
}
