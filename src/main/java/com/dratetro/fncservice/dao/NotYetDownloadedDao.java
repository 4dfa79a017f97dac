/*
 * Declares storage for NotYetDownloaded records and holds the SQL text, built from table and
 * column-name constants, so implementations share one set of statements. Rows belong to an account
 * through ACCOUNT_ID and can be read or deleted per account, or deleted by ID.
 */
package com.dratetro.fncservice.dao;

import com.dratetro.fncservice.common.dto.responses.NotYetDownloaded;

import java.util.List;

public interface NotYetDownloadedDao {

    String COMMA = ", ";

    /**
     * PLACE_HOLDER is appended directly after a column name, so ACCOUNT_ID + PLACE_HOLDER yields
     * the condition ACCOUNT_ID=?.
     */
    String PLACE_HOLDER = "=?";
    String PLACE_HOLDER_AND_COMMA = PLACE_HOLDER + COMMA;

    String TABLE_NAME = "ACCOUNT.NOTYETDOWNLOADED";

    String ID = "ID";
    String NAME = "NAME";
    String CODE = "CODE";
    String ACCOUNT_ID = "ACCOUNT_ID";

    /**
     * Expands to INSERT INTO ACCOUNT.NOTYETDOWNLOADED (NAME, CODE, ACCOUNT_ID) VALUES (?, ?, ?),
     * so parameters bind in that order and ID is not in the column list.
     */
    String INSERT_SQL = "INSERT INTO " + TABLE_NAME
            + " (" + NAME + COMMA + CODE + COMMA + ACCOUNT_ID + ") VALUES"
            + " (?" + COMMA + "?" + COMMA + "?)";

    String FIND_ALL = "SELECT * FROM " + TABLE_NAME;
    String FIND_BY_ACCOUNT_ID = "SELECT * FROM " + TABLE_NAME + " WHERE " + ACCOUNT_ID + PLACE_HOLDER;

    /**
     * Both delete statements filter on a single column, ID or ACCOUNT_ID, each bound to one
     * parameter.
     */
    String DELETE_BY_ID_SQL = "DELETE FROM " + TABLE_NAME + " WHERE " + ID + PLACE_HOLDER;

    String DELETE_BY_ACCOUNT_ID = "DELETE FROM " + TABLE_NAME + " WHERE " + ACCOUNT_ID + PLACE_HOLDER;

    void insert(NotYetDownloaded notYetDownloaded);

    void insertBatchWithCleanByAccountId(Long accountId, List<NotYetDownloaded> notYetDownloadedList);

    void update(NotYetDownloaded notYetDownloaded);

    List<NotYetDownloaded> findAll();

    List<NotYetDownloaded> findByAccountId(Long accountId);

    void deleteById(String id);

    void deleteByAccountId(Long accountId);
}
