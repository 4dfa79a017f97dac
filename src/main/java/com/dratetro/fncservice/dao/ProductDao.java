/*
 * Products are addressed either by numeric id or by product code plus FNC version, and can also be
 * found by depended product line, by entitlement id, or through an Entitlement's order items and
 * free entitlements. A product code alone returns a Products value, while code and version
 * together return a single Product. A separate group of methods reads and updates
 * ExternalRefreshableProduct entries keyed by product code and entitlement id, including their
 * enabled flag.
 */
package com.dratetro.fncservice.dao;

import com.dratetro.fncservice.common.Product;
import com.dratetro.fncservice.common.Products;
import com.dratetro.fncservice.common.dto.ExternalRefreshableProduct;
import com.dratetro.fncservice.common.dto.responses.Entitlement;

import java.util.Collection;
import java.util.List;

/**
 * Contains all operations with Products stored in database
 */
public interface ProductDao {
    void insert(Product fncProductBean);

    Product findById(int fncProductId);

    Collection<Product> findProductByDependedProductLine(String productLine);

    Collection<Product> findProductByEntitlementId(String entitlementId);

    Collection<Product> findProductByOrderItemsAndFreeEntitlements(Entitlement entitlement);

    Product findByProductCodeAndFncVersion(String productCode, String fncVersion);

    Products findByProductCode(String productCode);

    Products findAll();

    void deleteById(int fncProductId);

    void deleteByProductCodeAndFncVersion(String productCode, String fncVersion);

    void insertBatch(Products products);

    ExternalRefreshableProduct findExternalRefreshableProduct(String productCode, String entitlementId);

    List<ExternalRefreshableProduct> findAllExternalRefreshableProducts();

    List<ExternalRefreshableProduct> findExternalRefreshableProductsByEntitlementId(String entitlementId);

    void updateExternalRefreshableProductStatus(ExternalRefreshableProduct externalRefreshableProduct);

    /**
     * Overload of the status update that takes the key fields and the new enabled value directly
     * instead of a whole ExternalRefreshableProduct.
     */
    void updateExternalRefreshableProductStatus(String productCode, String entitlementId,
                                                boolean enabled);

    void updateProductByGenerateProdDef(Product product, boolean isEnabled);

    void updateAutoButtonEnabled(Product product, boolean enabled);
}
