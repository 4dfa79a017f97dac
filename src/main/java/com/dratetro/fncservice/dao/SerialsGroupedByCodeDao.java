/*
 * Declares storage for SerialsGroupedByCode records and builds their SQL from table and
 * column-name constants. Each row holds a part number, a code and a B2B_ID, and rows are read in
 * bulk by B2B_ID.
 */
package com.dratetro.fncservice.dao;

import com.dratetro.fncservice.common.dto.responses.b2b.SerialsGroupedByCode;

import java.util.List;

public interface SerialsGroupedByCodeDao {

    String COMMA = ", ";

    String PLACE_HOLDER = "=?";
    String PLACE_HOLDER_AND_COMMA = PLACE_HOLDER + COMMA;

    String TABLE_NAME = "ACCOUNT.SERIALS_GROUPED_BY_CODES";

    String ID = "ID";
    String PART_NUMBER = "PART_NUMBER";
    String CODE = "CODE";
    String B2B_ID = "B2B_ID";

    /**
     * Expands to INSERT INTO ACCOUNT.SERIALS_GROUPED_BY_CODES (PART_NUMBER, CODE, B2B_ID) VALUES
     * (?, ?, ?), so parameters bind in that order and ID is not written.
     */
    String INSERT_SQL = "INSERT INTO " + TABLE_NAME
            + " (" + PART_NUMBER + COMMA + CODE + COMMA + B2B_ID + ") VALUES"
            + " (?" + COMMA + "?" + COMMA + "?)";

    /**
     * Yields SELECT * FROM ACCOUNT.SERIALS_GROUPED_BY_CODES WHERE B2B_ID=?, returning every row
     * with that id.
     */
    String FIND_ALL_BY_ENTITLEMENT_ID = "SELECT * FROM " + TABLE_NAME + " WHERE " + B2B_ID + PLACE_HOLDER;

    void insert(SerialsGroupedByCode serialsGroupedByCode);

    void update(SerialsGroupedByCode serialsGroupedByCode);

    List<SerialsGroupedByCode> findAll();

    List<SerialsGroupedByCode> findByB2BEntitlementId(Long entitlementId);

    void deleteById(String id);
}
