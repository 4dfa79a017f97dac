/*
 * Declares ProductDownloadStatus storage keyed by a string product id; insert takes the product
 * name separately from the status object.
 */
package com.dratetro.fncservice.dao;

import com.dratetro.fncservice.common.dto.ProductDownloadStatus;

import java.util.List;

/**
 * Contains all operations with ProductDownloadStatus stored in database
 */
public interface ProductDownloadStatusDao {

    void insert(ProductDownloadStatus productDownloadStatus, String productName);

    ProductDownloadStatus findById(String productId);

    List<ProductDownloadStatus> findAll();

    void deleteById(String productId);
}
