/*
 * Declares ProductMessage storage tied to FNC products by integer product id. Single and batch
 * inserts each have a variant that also receives that product id, and messages can be found or
 * deleted per message or per product.
 */
package com.dratetro.fncservice.dao;

import com.dratetro.fncservice.common.ProductMessage;

import java.util.List;

public interface ProductMessageDao {
    void insert(ProductMessage productMessage);

    void insertWithClean(ProductMessage productMessage, int fncProductId);

    ProductMessage findById(String messageId);

    List<ProductMessage> findByFncProductId(int fncProductId);

    List<ProductMessage> findAll();

    void delete(ProductMessage productMessage);

    void deleteByFncProductId(int fncProductId);

    void insertBatch(List<ProductMessage> productMessages);

    void insertBatchWithClean(List<ProductMessage> productMessages, int fncProductId);

    void updateAllMessagesAsViewedByUser();
}
