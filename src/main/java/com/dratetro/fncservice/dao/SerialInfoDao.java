/*
 * Declares storage for SerialInfo records and builds their SQL from table and column-name
 * constants. Each row stores a serial number, a display name and an SGBC_ID, and rows can be read
 * in bulk by SGBC_ID.
 */
package com.dratetro.fncservice.dao;

import com.dratetro.fncservice.common.dto.responses.b2b.SerialInfo;

import java.util.List;

public interface SerialInfoDao {

    String COMMA = ", ";

    String PLACE_HOLDER = "=?";
    String PLACE_HOLDER_AND_COMMA = PLACE_HOLDER + COMMA;

    String TABLE_NAME = "ACCOUNT.SERIAL_INFO";

    String ID = "ID";
    String SERIAL_NUMBER = "SERIAL_NUMBER";
    String SERIAL_DISPLAY_NAME = "SERIAL_DISPLAY_NAME";
    String SGBC_ID = "SGBC_ID";

    /**
     * Expands to INSERT INTO ACCOUNT.SERIAL_INFO (SERIAL_NUMBER, SERIAL_DISPLAY_NAME, SGBC_ID)
     * VALUES (?, ?, ?), so parameters bind in that order and ID is not written.
     */
    String INSERT_SQL = "INSERT INTO " + TABLE_NAME
            + " (" + SERIAL_NUMBER + COMMA + SERIAL_DISPLAY_NAME + COMMA + SGBC_ID + ") VALUES"
            + " (?" + COMMA + "?" + COMMA + "?)";

    /**
     * Yields SELECT * FROM ACCOUNT.SERIAL_INFO WHERE SGBC_ID=?, returning every row with that id.
     */
    String FIND_ALL_BY_SGBC_ID = "SELECT * FROM " + TABLE_NAME + " WHERE " + SGBC_ID + PLACE_HOLDER;

    void insert(SerialInfo serialInfo);

    void update(SerialInfo serialInfo);

    List<SerialInfo> findAll();

    List<SerialInfo> findSerialInfoBySerialsGroupedByCodeById(Long serialGroupedByCodeId);

    void deleteById(String id);
}
