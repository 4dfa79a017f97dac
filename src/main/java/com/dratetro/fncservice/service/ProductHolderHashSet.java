/*
 * A set of product holders that can also add, create or look up a holder by product code and
 * version.
 */
package com.dratetro.fncservice.service;

import com.dratetro.fncservice.utils.ProductHolder;

import java.util.Set;

public interface ProductHolderHashSet extends Set<ProductHolder> {

    boolean add(String productCode, String version);

    ProductHolder create(String productCode, String version);

    ProductHolder get(String productCode, String version);

}
