/*
 * Wraps a list of ProductUpdateInfo records as the productUpdateInfoList XML root, with equality
 * and hashing delegated to that list.
 */
package com.dratetro.fncservice.common;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "productUpdateInfoList")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ProductUpdateInfoList {
    public static final String ROOT_ELEMENT_NAME = "productUpdateInfoList";

    /**
     * Starts empty rather than null, so addUpdateInfo works on a fresh instance. After
     * setUpdateInfo(null), addUpdateInfo throws NullPointerException.
     */
    private List<ProductUpdateInfo> updateInfo = new ArrayList<ProductUpdateInfo>();

    public List<ProductUpdateInfo> getUpdateInfo() {
        return updateInfo;
    }

    /**
     * Stores the caller's list itself, so later addUpdateInfo calls also change that list.
     */
    public void setUpdateInfo(List<ProductUpdateInfo> updateInfoList) {
        this.updateInfo = updateInfoList;
    }

    public void addUpdateInfo(ProductUpdateInfo productUpdateInfo) {
        this.updateInfo.add(productUpdateInfo);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProductUpdateInfoList that = (ProductUpdateInfoList) o;

        // List equality is element-wise and order-sensitive, so the same records in another order
        // make two wrappers unequal.
        if (updateInfo != null ? !updateInfo.equals(that.updateInfo) : that.updateInfo != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return updateInfo != null ? updateInfo.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "ProductUpdateInfoList{" +
                "updateInfoList=" + updateInfo +
                '}';
    }
}
