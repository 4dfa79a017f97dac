/*
 * Declares ProductGroup storage addressed by integer id or by name, with separate name lookups for
 * product groups and addition groups, plus listing and batch insert.
 */
package com.dratetro.fncservice.dao;

import com.dratetro.fncservice.common.ProductGroup;

import java.util.List;

/**
 * Contains all operations with ProductGroups stored in database
 */
public interface ProductGroupDao {

    void insert(ProductGroup productGroup);

    ProductGroup findById(int productGroupId);

    ProductGroup findProductGroupByName(String name);

    ProductGroup findAdditionGroupByName(String name);

    List<ProductGroup> findAll();

    void insertBatch(List<ProductGroup> productGroups);
}
