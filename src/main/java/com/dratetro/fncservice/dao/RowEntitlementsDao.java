/*
 * Declares storage for name/value RowEntitlementsEntity rows in ACCOUNT.ROW_ENTITLEMENTS, each
 * tied to an account, and holds the SQL implementations bind. The conversion methods let callers
 * move between the RowEntitlements DTO and the stored entity through the DAO itself.
 */
package com.dratetro.fncservice.dao;

import com.dratetro.fncservice.common.dto.responses.RowEntitlements;
import com.dratetro.fncservice.dao.entitie.RowEntitlementsEntity;

import java.util.List;

public interface RowEntitlementsDao {

    String COMMA = ", ";

    String PLACE_HOLDER = "=?";
    String PLACE_HOLDER_AND_COMMA = "=?, ";

    String SELECT_ALL_SQL = "SELECT * FROM ACCOUNT.ROW_ENTITLEMENTS";
    /**
     * Filters on the row ID column; per-account filtering is done by SELECT_BY_ACCOUNT_ID.
     */
    String SELECT_BY_ACCOUNT_ID_SQL = "SELECT * FROM ACCOUNT.ROW_ENTITLEMENTS WHERE ID=?";
    /**
     * Parameters bind as NAME, VALUE, ACCOUNT_ID; ID is not in the column list.
     */
    String INSERT_SQL = "INSERT INTO ACCOUNT.ROW_ENTITLEMENTS (NAME, VALUE, ACCOUNT_ID)" +
            " VALUES (?, ?, ?)";
    /**
     * Binds NAME, VALUE, then the row ID; ACCOUNT_ID is not in the SET list, so an update never
     * moves a row to another account.
     */
    String UPDATE_SQL = "UPDATE ACCOUNT.ROW_ENTITLEMENTS SET NAME=?, VALUE=? WHERE ID=?";

    String SELECT_BY_ACCOUNT_ID = "SELECT * FROM ACCOUNT.ROW_ENTITLEMENTS WHERE ACCOUNT_ID=?";
    /**
     * Binds the account id first and then the NAME value, matching the argument order of
     * findByAccountIdAndKey.
     */
    String SELECT_BY_ACCOUNT_ID_AND_KEY = "SELECT * FROM ACCOUNT.ROW_ENTITLEMENTS WHERE ACCOUNT_ID=? and NAME=?";

    int insert(RowEntitlementsEntity rowEntitlement);

    void update(RowEntitlementsEntity rowEntitlement);

    List<RowEntitlementsEntity> findAll();

    RowEntitlementsEntity findById(Long rowEntitlementId);

    List<RowEntitlementsEntity> findByAccountId(Long accountId);

    RowEntitlementsEntity findByAccountIdAndKey(Long accountId, String key);

    RowEntitlementsEntity convertRowEntitlementToRowEntitlementEntity(RowEntitlements rowEntitlement);

    RowEntitlements convertRowEntitlementEntityToRowEntitlement(RowEntitlementsEntity rowEntitlementEntity);
}
