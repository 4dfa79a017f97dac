/*
 * Declares storage for ProductDownload records, each linked to a product detail through
 * PRODUCT_DETAIL_ID, and holds the column names implementations use. Every method declares throws
 * Exception, so callers must handle checked failures.
 */
package com.dratetro.fncservice.dao;

import com.dratetro.fncservice.common.dto.responses.ProductDownload;

import java.util.Collection;

public interface ProductDownloadDao {

    /**
     * Column names for a download row: its id, a label combining name, OS and size, the link, the
     * OS type, a family-installer flag, and the owning product detail id.
     */
    String ID_FIELD = "ID";
    String NAME_WITH_OS_AND_SIZE_FIELD = "NAME_WITH_OS_AND_SIZE";
    String DOWNLOAD_LINK_FIELD = "DOWNLOAD_LINK";
    String OPERATING_SYSTEM_TYPE_FIELD = "OPERATING_SYSTEM_TYPE";
    String IS_FAMILY_INSTALLER_FIELD = "IS_FAMILY_INSTALLER";
    String PRODUCT_DETAIL_ID_FIELD = "PRODUCT_DETAIL_ID";

    void insert(ProductDownload productDownload) throws Exception;

    Collection<ProductDownload> findAll() throws Exception;

    ProductDownload findById(Long productDownloadId) throws Exception;

    Collection<ProductDownload> findByProductDetailId(Long productDetailId) throws Exception;

    ProductDownload findByAllFieldsByProductDetailId(ProductDownload productDownload) throws Exception;
}
