package com.dratetro.fncservice.common.dto.responses;

import com.dratetro.fncservice.common.Product;
import com.dratetro.fncservice.common.Products;
import com.dratetro.fncservice.common.dto.Status;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The answer to a download request: the download status of an update and the products it is for,
 * each written as a Product element.
 */
@XmlRootElement(name = "DownloadStatus")
@XmlAccessorType(XmlAccessType.NONE)
public class DownloadStatus {

    @XmlElement(name = "Status")
    private Status status;

    @XmlElement(name = "Product")
    private List<Product> products = new ArrayList<Product>();

    public DownloadStatus() {
    }

    public DownloadStatus(final Status status, final Product product) {
        this.status = status;
        this.products.add(product);
    }

    public DownloadStatus(final Status status, final Products products) {
        this.status = status;
        this.products.addAll(products.getList());
    }
}
