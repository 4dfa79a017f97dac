/*
 * Declares ProductUpdate storage linked to FNC products by integer product id. Single and batch
 * inserts come in a plain form and a form that also takes the product id, the download URL can be
 * changed alone by update id, and deletion works per update, per product or for all rows. Two
 * queries cross the link: a count of updates for a product id and the Product list for a given
 * update id.
 */
package com.dratetro.fncservice.dao;

import com.dratetro.fncservice.common.Product;
import com.dratetro.fncservice.common.ProductUpdate;

import java.util.List;

/**
 * Contains all operations with ProductUpdates stored in database
 */
public interface ProductUpdateDao {

    void insert(ProductUpdate productUpdate);

    void insertWithClean(ProductUpdate productUpdate, int fncProductId);

    ProductUpdate findById(String productUpdateId);

    void updateDownloadUrlById(String productUpdateId, String downloadUrl);

    List<ProductUpdate> findByFncProductId(int fncProductId);

    List<ProductUpdate> findAll();

    void delete(ProductUpdate productUpdate);

    void deleteByFncProductId(int fncProductId);

    void deleteAll();

    void insertBatch(List<ProductUpdate> productUpdates);

    void insertBatchWithClean(List<ProductUpdate> productUpdates, int fncProductId);

    int getNumberOfUpdatesForProductId(int productId);

    List<Product> getFncProductsByProductUpdate(String productUpdateId);
}
