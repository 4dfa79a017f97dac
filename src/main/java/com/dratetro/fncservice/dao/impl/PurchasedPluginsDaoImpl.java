/*
 * Stores and reads plugin purchases in the ACCOUNT.PURCHASED_PLUGINS table through the JDBC
 * template inherited from CommonDaoImpl, turning rows into PurchasedPluginsEntity objects either
 * with PurchasedPluginsMapper or by reading column maps by hand. insert works as an upsert: it
 * looks the SKU up with findBySku and then runs either INSERT_SQL or UPDATE_SQL.
 * purchasedPluginsSet does not read the table at all; it takes the plugin collection of the
 * account returned by the cached AccountDao and collects its SKUs. The two converters copy SKU,
 * product name and account id between the PurchasePlugin response type and the entity.
 */
package com.dratetro.fncservice.dao.impl;

import com.dratetro.fncservice.common.dto.responses.Account;
import com.dratetro.fncservice.common.dto.responses.PurchasePlugin;
import com.dratetro.fncservice.dao.AccountDao;
import com.dratetro.fncservice.dao.PurchasedPluginsDao;
import com.dratetro.fncservice.dao.entitie.PurchasedPluginsEntity;
import com.dratetro.fncservice.dao.mapper.PurchasedPluginsMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.springframework.stereotype.Repository;

@Repository
public class PurchasedPluginsDaoImpl extends CommonDaoImpl implements PurchasedPluginsDao {

    /**
     * Injected by bean name rather than by type; purchasedPluginsSet is the only method here that
     * uses it.
     */
    @Resource(name = "accountDaoCached")
    private AccountDao accountDao;

    public static final String COMMA = ", ";

    public static final String TABLE_NAME = "ACCOUNT.PURCHASED_PLUGINS";

    public static final String SELECT_ALL_SQL = "select * from " + TABLE_NAME;

    public static final String SELECT_BY_ACCOUNT_ID_SQL = SELECT_ALL_SQL + " WHERE ACCOUNT_ID=?";

    public static final String SELECT_BY_SKU_SQL = SELECT_ALL_SQL + " WHERE SKU=?";

    /**
     * The three placeholders take SKU, product name and account id in that order, the same order
     * insert passes them.
     */
    public static final String INSERT_SQL =
            "INSERT INTO " + TABLE_NAME + " (" +
                    "SKU" + COMMA +
                    "PRODUCT_NAME" +  COMMA +
                    "ACCOUNT_ID" +
                    " ) values (?, ?, ?)";

    /**
     * The first three placeholders set the columns and the fourth is the SKU matched in the WHERE
     * clause; insert passes the same SKU for both, so the key column is written back with its own
     * value.
     */
    public static final String UPDATE_SQL = "UPDATE " + TABLE_NAME + " SET " +
            "SKU" + " = ?,  " +
            "PRODUCT_NAME" + " " + " = ?,  " +
            "ACCOUNT_ID" + " = ?" + " " +
            "WHERE " + "SKU" + " = ?";

    @Override
    public void insert(PurchasedPluginsEntity purchasedPlugins) {
        // A null result means no row has this SKU, which selects INSERT; otherwise the existing
        // row is updated. For example, calling insert twice with SKU "A" inserts on the first call
        // and, on the second, overwrites that row's product name and account id.
        PurchasedPluginsEntity exists = findBySku(purchasedPlugins.getSku());
        if (exists == null) {
            getJdbcTemplate().update(INSERT_SQL,
                    purchasedPlugins.getSku(),
                    purchasedPlugins.getProductName(),
                    purchasedPlugins.getAccountId());
        } else {
            getJdbcTemplate().update(UPDATE_SQL,
                    purchasedPlugins.getSku(),
                    purchasedPlugins.getProductName(),
                    purchasedPlugins.getAccountId(),
                    purchasedPlugins.getSku());
        }
    }

    @Override
    public List<PurchasedPluginsEntity> findAll() {
        // The mapper builds one entity per row, and an empty table gives an empty list.
        List<PurchasedPluginsEntity> query = getJdbcTemplate().query(SELECT_ALL_SQL, new PurchasedPluginsMapper());
        return query;
    }

    @Override
    public List<PurchasedPluginsEntity> findByAccountId(Long id) {
        // The id is bound to ACCOUNT_ID, so every purchase recorded for that account is returned.
        List<PurchasedPluginsEntity> query = getJdbcTemplate().query(SELECT_BY_ACCOUNT_ID_SQL, new PurchasedPluginsMapper(), id);
        return query;
    }

    @Override
    public PurchasedPluginsEntity findBySku(String sku) {
        PurchasedPluginsEntity purchasedPluginsEntity = new PurchasedPluginsEntity();

        Object[] objects = {sku};
        // Only the first returned row is read, so if several rows share a SKU the rest are
        // ignored.
        List<Map<String, Object>> rows = queryForList(SELECT_BY_SKU_SQL, objects );
        if (rows != null && rows.size() >= 1) {
            purchasedPluginsEntity.setSku((String)rows.get(0).get("SKU"));
            purchasedPluginsEntity.setProductName((String)rows.get(0).get("PRODUCT_NAME"));
            // The cast expects the driver to return ACCOUNT_ID as a Long; any other numeric type
            // throws ClassCastException here.
            purchasedPluginsEntity.setAccountId((Long) rows.get(0).get("ACCOUNT_ID"));
        } else {
            // Returning null for "not found" is what insert relies on to choose between INSERT and
            // UPDATE.
            return null;
        }
        return purchasedPluginsEntity;
    }

    /**
     * Copies the three fields of each PurchasePlugin into a new entity, keeping the iteration
     * order; a null collection throws NullPointerException at the loop.
     */
    private List<PurchasedPluginsEntity> convertPurchasePluginCollectionToPurchasedPluginsEntityList(Collection<PurchasePlugin> purchasePluginCollection) {
        List<PurchasedPluginsEntity> purchasedPluginsEntityList = new ArrayList<PurchasedPluginsEntity>();
        for (PurchasePlugin purchasePlugin : purchasePluginCollection) {
            PurchasedPluginsEntity purchasedPluginsEntity = new PurchasedPluginsEntity();
            purchasedPluginsEntity.setAccountId(purchasePlugin.getAccountId());
            purchasedPluginsEntity.setProductName(purchasePlugin.getProductName());
            purchasedPluginsEntity.setSku(purchasePlugin.getSku());
            purchasedPluginsEntityList.add(purchasedPluginsEntity);
        }
        return purchasedPluginsEntityList;
    }

    /**
     * The reverse of the private converter; it is public and static, so callers can use it without
     * a DAO instance.
     */
    public static Collection<PurchasePlugin> convertPurchasedPluginsEntityListToPurchasePluginCollection(List<PurchasedPluginsEntity> purchasedPluginsEntityList) {
        Collection<PurchasePlugin> purchasePluginCollection = new ArrayList<PurchasePlugin>();
        for (PurchasedPluginsEntity purchasedPluginsEntity : purchasedPluginsEntityList) {
            PurchasePlugin purchasePlugin = new PurchasePlugin();
            purchasePlugin.setAccountId(purchasedPluginsEntity.getAccountId());
            purchasePlugin.setProductName(purchasedPluginsEntity.getProductName());
            purchasePlugin.setSku(purchasedPluginsEntity.getSku());
            purchasePluginCollection.add(purchasePlugin);
        }
        return purchasePluginCollection;
    }

    @Override
    public Set<String> purchasedPluginsSet() {
        // Being a set, duplicate SKUs on the account appear once.
        Set<String> purchasedPluginsSet = new HashSet<String>();
        Account account = null;
        try {
            account = accountDao.findAuthenticated();
            if (account == null) {
                // No authenticated account gives an empty set rather than null.
                return purchasedPluginsSet;
            }
            // If the account's plugin collection is null, the converter throws and the catch below
            // returns the empty set.
            List<PurchasedPluginsEntity> purchasedPluginsEntities = convertPurchasePluginCollectionToPurchasedPluginsEntityList(account.getPurchasePluginCollection());
            if (purchasedPluginsEntities != null && purchasedPluginsEntities.size() > 0) {
                for (PurchasedPluginsEntity purchasedPluginsEntity : purchasedPluginsEntities) {
                    String partCode = purchasedPluginsEntity.getSku();
                    purchasedPluginsSet.add(partCode);
                }
            }
        } catch (Exception e) {
            // Every exception is printed and swallowed, so callers get the SKUs gathered before
            // the failure, usually none.
            e.printStackTrace();
        }
        return purchasedPluginsSet;
    }
}
