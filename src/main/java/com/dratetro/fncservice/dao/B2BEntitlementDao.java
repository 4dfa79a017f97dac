/*
 * Holds the SQL text for the ACCOUNT.B2B_ENTITLEMENTS table and declares its CRUD operations.
 * Statements are built at compile time by joining column-name constants with comma and "=?"
 * placeholder constants, so renaming a column constant changes every statement that uses it.
 */
package com.dratetro.fncservice.dao;

import com.dratetro.fncservice.common.dto.responses.b2b.B2BEntitlement;

import java.util.List;
import java.util.Set;

public interface B2BEntitlementDao {
	
    static final String COMMA = ", ";
    /**
     * Appended straight after a column name, giving for example "WHERE ACCOUNT_ID=?" in
     * FIND_BY_ACCOUNT_ID.
     */
    static final String PLACE_HOLDER = "=?";
    static final String PLACE_HOLDER_AND_COMMA = "=?, ";

	static final String TABLE_NAME = "ACCOUNT.B2B_ENTITLEMENTS";
	static final String ID = "ID";
	static final String SYSTEM_ID = "SYSTEM_ID";
	static final String PROGRAM_NAME = "PROGRAM_NAME";
	static final String PRODUCT_NAME = "PRODUCT_NAME";
	static final String PRODUCT_ID = "PRODUCT_ID";
	static final String PRODUCT_DOWNLOAD = "PRODUCT_DOWNLOAD";
	static final String PART_NUMBER = "PART_NUMBER";
	static final String ACTIVATION_CODE = "ACTIVATION_CODE";
	static final String ACCOUNT_ID = "ACCOUNT_ID";
	
	/**
	 * Lists eight columns with eight placeholders, binding SYSTEM_ID at index 1 through ACCOUNT_ID
	 * at index 8; ID is not in the list, so this statement never sets it.
	 */
	static final String INSERT_SQL = "INSERT INTO " + TABLE_NAME + " ("
			+  SYSTEM_ID + COMMA
			+  PROGRAM_NAME + COMMA
			+  PRODUCT_NAME + COMMA
			+  PRODUCT_ID + COMMA
			+  PRODUCT_DOWNLOAD + COMMA
			+  PART_NUMBER + COMMA
			+  ACTIVATION_CODE + COMMA
			+  ACCOUNT_ID + ") " +
	  "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
	
	static final String FIND_ALL = "SELECT * FROM " + TABLE_NAME;
	
	static final String FIND_BY_ACCOUNT_ID = "SELECT * FROM " + TABLE_NAME + " WHERE " + ACCOUNT_ID + PLACE_HOLDER;
	
	/**
	 * Binds the row ID as its one parameter; deleteById takes that ID as a String, while account
	 * lookups take a Long.
	 */
	static final String DELETE_BY_ID_SQL = "DELETE FROM " + TABLE_NAME + " WHERE " + ID + PLACE_HOLDER;
	
	/**
	 * Removes every B2B entitlement row of one account with a single bound parameter.
	 */
	public static final String DELETE_BY_ACCOUNT_ID = "DELETE FROM " +  TABLE_NAME +  " WHERE " + ACCOUNT_ID + PLACE_HOLDER;

	void insert(B2BEntitlement b2bEntitlement);
	void update(B2BEntitlement b2bEntitlement);
	List<B2BEntitlement> findAll();
	List<B2BEntitlement> findByAccountId(Long accaountId);
	/**
	 * Returns a Set, so duplicate part numbers collapse to one entry.
	 */
	Set<String> partNumbersSet();

	void deleteById(String id);
	void deleteByAccountId(Long accountId);

}
