/*
 * Builds one RowEntitlementsEntity per result row, a keyed value tied to an account id;
 * JdbcTemplate supplies each row in turn and gathers the returned objects.
 */
package com.dratetro.fncservice.dao.mapper;

import com.dratetro.fncservice.dao.entitie.RowEntitlementsEntity;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps entitlement data from database from query with JDBC Template.
 */
public class RowEntitlementsMapper implements RowMapper<RowEntitlementsEntity> {

    @Override
    public RowEntitlementsEntity mapRow(ResultSet rs, int rowNum) throws SQLException {
        RowEntitlementsEntity rowEntitlementsEntity = new RowEntitlementsEntity();

        rowEntitlementsEntity.setId(rs.getLong("ID"));
        // The entity's key comes from the NAME column, so the query must select NAME for the key
        // to be filled.
        rowEntitlementsEntity.setKey(rs.getString("NAME"));
        rowEntitlementsEntity.setValue(rs.getString("VALUE"));
        rowEntitlementsEntity.setAccountId(rs.getLong("ACCOUNT_ID"));

        return rowEntitlementsEntity;
    }
}
