/*
 * Declares storage for ProductDetail records, found by name, by name and a string account id, or
 * by redemption code. Every method declares throws Exception, so callers must catch or propagate
 * checked failures.
 */
package com.dratetro.fncservice.dao;

import com.dratetro.fncservice.common.dto.responses.ProductDetail;

import java.util.Collection;

public interface ProductDetailDao {

    void insert(ProductDetail productDetail) throws Exception;

    Collection<ProductDetail> findAll() throws Exception;

    ProductDetail findByName(String productName) throws Exception;

    ProductDetail findByNameAndByAccountId(String productName, String accountId) throws Exception;

    Collection<ProductDetail> findByRedemptionCode(String redemptionCode) throws Exception;
}
