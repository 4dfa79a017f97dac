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
 * The answer to an install request: the install status of an update and the products it is for,
 * each written as a Product element.
 */
@XmlRootElement(name = "InstallStatus")
@XmlAccessorType(XmlAccessType.NONE)
public class InstallStatus {

    @XmlElement(name = "Status")
    private Status status;

    @XmlElement(name = "Product")
    private List<Product> products = new ArrayList<Product>();

    public InstallStatus() {
    }

    public InstallStatus(final Status status, final Product product) {
        this.status = status;
        this.products.add(product);
    }

    public InstallStatus(final Status status, final Products products) {
        this.status = status;
        this.products.addAll(products.getList());
    }
}
