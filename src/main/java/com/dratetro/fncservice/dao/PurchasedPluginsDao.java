/*
 * Declares storage for purchased plugin entities, read all, per account or by SKU, with
 * purchasedPluginsSet returning its strings as a Set without duplicates.
 */
package com.dratetro.fncservice.dao;

import com.dratetro.fncservice.dao.entitie.PurchasedPluginsEntity;

import java.util.List;
import java.util.Set;

public interface PurchasedPluginsDao {
    void insert(PurchasedPluginsEntity purchasedPlugin);
    List<PurchasedPluginsEntity> findAll();
    List<PurchasedPluginsEntity> findByAccountId(Long accountId);
    PurchasedPluginsEntity findBySku(String sku);

    Set<String> purchasedPluginsSet();
}
