/*
 * Holds the SQL for ACCOUNT.ENTITLEMENT and declares operations on EntitlementEntity rows, plus
 * conversion between the Entitlement response DTO and the entity. Inserts write every listed
 * column, while updates rewrite only part of them, matched by ID. A joined query adds any included
 * support contracts, with that table's names taken from constants on
 * IncludedSupportContractEntity. Statements bind parameters by position, so any change to a column
 * list must keep the entity binding code in the same order.
 */
package com.dratetro.fncservice.dao;

import com.dratetro.fncservice.common.dto.responses.Entitlement;
import com.dratetro.fncservice.dao.entitie.EntitlementEntity;
import com.dratetro.fncservice.dao.entitie.IncludedSupportContractEntity;

import java.util.List;
import java.util.Set;

public interface EntitlementDao {

    static final String COMMA = ", ";
    static final String PLACE_HOLDER = "=?";
    static final String PLACE_HOLDER_AND_COMMA = "=?, ";
	
	static final String SELECT_ALL_SQL = "SELECT * FROM ACCOUNT.ENTITLEMENT";
	/**
	 * PLACE_HOLDER turns this into "WHERE ACCOUNT_ID=?".
	 */
	static final String SELECT_BY_ACCOUNT_ID_SQL = "SELECT * FROM ACCOUNT.ENTITLEMENT WHERE ACCOUNT_ID" + PLACE_HOLDER;
	static final String SELECT_BY_ID_SQL = "SELECT * FROM ACCOUNT.ENTITLEMENT WHERE ID=?";
	
	static final String DELETE_BY_ID_SQL = "DELETE FROM ACCOUNT.ENTITLEMENT WHERE ID=?";
	/**
	 * Thirty-three columns with one placeholder each, so bind index 1 is ID and index 33 is ISB2B;
	 * the binding order must follow this list exactly.
	 */
	static final String INSERT_SQL = "INSERT INTO ACCOUNT.ENTITLEMENT ("
			+ "ID, REDEMPTION_CODE, AUTO_RENEW, START_DATE, END_DATE, LEGACY_SYSTEM_ID, NEXT_BILLING_DATE, "
			+ "EXPIRATION_WARNING, PAYMENT_INFO, PRODUCT_LINE, CANCELLATION_DATE, SUBSCRIPTION_DURATION, "
			+ "TEMPLATE_TYPE, SUBSCRIPTION_STATUS, ICON_URL, CHANGE_URL, CAN_RENEW, CAN_CHANGE, "
			+ "CAN_CHANGE_PAYMENT, CAN_REDEEM_TO_DONGLE, PRODUCT_NAME, SYSTEM_ID, NAME, CURRENCY_ISO_CODE, "
			+ "CREATED_DATE, ACCOUNT_ID, LAST_MODIFIED_DATE, MACHINE_NAME, SUBSCRIPTION_TYPE, ACTIVATION_ID, "
			+ "SOFTWARE_UPGRADES_END_DATE, SOFTWARE_UPGRADE_SUBSCRIPTION_STATUS, ISB2B) " +
      "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	
	/**
	 * Sets 28 columns and then binds ID as parameter 29 in the WHERE clause. NAME,
	 * CURRENCY_ISO_CODE, CREATED_DATE and LAST_MODIFIED_DATE are not set, so an update leaves
	 * those stored values as they are. The order differs from INSERT_SQL (ACCOUNT_ID comes before
	 * MACHINE_NAME, ACTIVATION_ID before SUBSCRIPTION_TYPE), so the insert binding code cannot be
	 * reused as is.
	 */
	static final String UPDATE_SQL = "UPDATE ACCOUNT.ENTITLEMENT SET " +
			"REDEMPTION_CODE=?, AUTO_RENEW=?, START_DATE=?, END_DATE=?, LEGACY_SYSTEM_ID=?, " +
			"NEXT_BILLING_DATE=?, EXPIRATION_WARNING=?, PAYMENT_INFO=?, PRODUCT_LINE=?, " +
			"CANCELLATION_DATE=?, SUBSCRIPTION_DURATION=?, TEMPLATE_TYPE=?, SUBSCRIPTION_STATUS=?, " +
			"ICON_URL=?, CHANGE_URL=?, CAN_RENEW=?, CAN_CHANGE=?, CAN_CHANGE_PAYMENT=?, " +
			"CAN_REDEEM_TO_DONGLE=?, PRODUCT_NAME=?, SYSTEM_ID=?, ACCOUNT_ID=?, MACHINE_NAME=?, " +
			"ACTIVATION_ID=?, SUBSCRIPTION_TYPE=?, SOFTWARE_UPGRADES_END_DATE=?, " +
			"SOFTWARE_UPGRADE_SUBSCRIPTION_STATUS=?, ISB2B=?" +
			" WHERE ID" + PLACE_HOLDER;
	
	/**
	 * LEFT JOIN keeps entitlements that have no support contract, as one row whose contract
	 * columns are null. An entitlement with two contracts comes back as two rows, so callers must
	 * group rows by ae.ID. The contract's own ID column is renamed with AS to the alias field, so
	 * it does not clash with ae.ID in the result set. The entitlement columns match those written
	 * by UPDATE_SQL plus ID, so the four columns UPDATE_SQL skips are not read here.
	 */
	static final String SELECT_ENTITLEMENTS_WITH_INCLUDED_SUPPORT_CONTRACT =
			"SELECT " +
			"ae.ID, " +
			"ae.REDEMPTION_CODE, " +
			"ae.AUTO_RENEW, " +
			"ae.START_DATE, " +
			"ae.END_DATE, " +
			"ae.LEGACY_SYSTEM_ID, " +
			"ae.NEXT_BILLING_DATE, " +
			"ae.EXPIRATION_WARNING, " +
			"ae.PAYMENT_INFO, " +
			"ae.PRODUCT_LINE, " +
			"ae.CANCELLATION_DATE, " +
			"ae.SUBSCRIPTION_DURATION, " +
			"ae.TEMPLATE_TYPE, " +
			"ae.SUBSCRIPTION_STATUS, " +
			"ae.ICON_URL, " +
			"ae.CHANGE_URL, " +
			"ae.CAN_RENEW, " +
			"ae.CAN_CHANGE, " +
			"ae.CAN_CHANGE_PAYMENT, " +
			"ae.CAN_REDEEM_TO_DONGLE, " +
			"ae.PRODUCT_NAME, " +
			"ae.SYSTEM_ID, " +
			"ae.ACCOUNT_ID, " +
			"ae.MACHINE_NAME, " +
			"ae.ACTIVATION_ID, " +
			"ae.SUBSCRIPTION_TYPE, " +
			"ae.SOFTWARE_UPGRADES_END_DATE, " +
			"ae.SOFTWARE_UPGRADE_SUBSCRIPTION_STATUS, " +
			"ae.ISB2B, " +
			
			IncludedSupportContractEntity.ALIAS_TABLE_NAME + "." + IncludedSupportContractEntity.ID_COLUMN + " AS " +
			IncludedSupportContractEntity.ALIAS_ID_FIELD + ", " +
			IncludedSupportContractEntity.ALIAS_TABLE_NAME + "." + IncludedSupportContractEntity.SUPPORT_NAME_COLUMN + ", " +
			IncludedSupportContractEntity.ALIAS_TABLE_NAME + "." + IncludedSupportContractEntity.DESCRIPTION_COLUMN + ", " +
			IncludedSupportContractEntity.ALIAS_TABLE_NAME + "." + IncludedSupportContractEntity.SUBSCRIPTION_SUPPORT_STATUS_COLUMN + ", " +
			IncludedSupportContractEntity.ALIAS_TABLE_NAME + "." + IncludedSupportContractEntity.START_SUPPORT_DATE_COLUMN + ", " +
			IncludedSupportContractEntity.ALIAS_TABLE_NAME + "." + IncludedSupportContractEntity.END_SUPPORT_DATE_COLUMN + ", " +
			IncludedSupportContractEntity.ALIAS_TABLE_NAME + "." + IncludedSupportContractEntity.CAN_CHANGE_COLUMN + ", " +
			IncludedSupportContractEntity.ALIAS_TABLE_NAME + "." + IncludedSupportContractEntity.AUTO_RENEW_COLUMN + ", " +
			IncludedSupportContractEntity.ALIAS_TABLE_NAME + "." + IncludedSupportContractEntity.ENTITLEMENT_ID_COLUMN +
			
			" FROM ACCOUNT.ENTITLEMENT ae" +
			" LEFT JOIN " + IncludedSupportContractEntity.TABLE_NAME + " " + IncludedSupportContractEntity.ALIAS_TABLE_NAME +
			" ON ae.ID" +
			" = " + IncludedSupportContractEntity.ALIAS_TABLE_NAME + "." + IncludedSupportContractEntity.ENTITLEMENT_ID_COLUMN +
			" WHERE ae.ACCOUNT_ID = ?";

	void insert(EntitlementEntity entitlement);
	void update(EntitlementEntity entitlement);
	List<EntitlementEntity> findAll();
	List<EntitlementEntity> findByAccountId(Long accaountId);
	void deleteById(String id);
	List<EntitlementEntity> findEntitlementsWithIncludedSupportContractByAccountId(Long accaountId);
	EntitlementEntity findById(String entitlementId);
	/**
	 * The two set methods return Set values, so duplicate entries collapse to one.
	 */
	Set<String> entitledProductSet() ;
	Set<String> entitledNotExpiredProductSet();
	/**
	 * These two methods let callers move between the response DTO and the stored entity, so the
	 * other DAO methods work only with entities.
	 */
	EntitlementEntity convertEntitlementToEntitlementEntity(Entitlement entitlement);
	Entitlement convertEntitlementEntityToEntitlement(EntitlementEntity entitlementEntity);

}
