/*
 * Builds a PurchasedPluginsEntity from the current result row, copying the SKU and product name as
 * strings and the account id as a long; JdbcTemplate calls mapRow once per row and collects the
 * returned entities.
 */
package com.dratetro.fncservice.dao.mapper;

import com.dratetro.fncservice.dao.entitie.PurchasedPluginsEntity;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Class convert result of query to purchased plugin.
 * 
 *
 */
public class PurchasedPluginsMapper implements RowMapper<PurchasedPluginsEntity> {
    @Override
    public PurchasedPluginsEntity mapRow(ResultSet rs, int rowNum) throws SQLException {
        PurchasedPluginsEntity purchasedPluginsEntity = new PurchasedPluginsEntity();
        purchasedPluginsEntity.setSku(rs.getString("SKU"));
        purchasedPluginsEntity.setProductName(rs.getString("PRODUCT_NAME"));
        // A NULL account id becomes 0.
        purchasedPluginsEntity.setAccountId(rs.getLong("ACCOUNT_ID"));
        return purchasedPluginsEntity;
    }
}
