/*
 * Turns one row of an entitlement query result into a new EntitlementEntity, reading each column
 * by its label into the matching setter. JdbcTemplate calls mapRow once per row with the cursor
 * already on that row, so the method only reads the ResultSet and never advances it. Every label
 * read here must be in the query's select list, or the driver throws SQLException.
 */
package com.dratetro.fncservice.dao.mapper;

import com.dratetro.fncservice.dao.entitie.EntitlementEntity;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Class convert result of query to entitlement.
 * 
 *
 */
public class EntitlementMapper implements RowMapper<EntitlementEntity> {

    /**
     * rowNum is ignored; the entity depends only on the current row's values.
     */
    @Override
    public EntitlementEntity mapRow(ResultSet rs, int rowNum) throws SQLException {
        EntitlementEntity entitlementEntity = new EntitlementEntity();

        entitlementEntity.setId(rs.getString("ID"));
        entitlementEntity.setRedemptionCode(rs.getString("REDEMPTION_CODE"));
        // getBoolean yields false for SQL NULL, so a NULL here or in the CAN_ flags below reads
        // the same as a stored false.
        entitlementEntity.setAutoRenew(rs.getBoolean("AUTO_RENEW"));
        entitlementEntity.setStartDate(rs.getDate("START_DATE"));
        entitlementEntity.setEndDate(rs.getDate("END_DATE"));
        entitlementEntity.setLegacySystemId(rs.getString("LEGACY_SYSTEM_ID"));
        entitlementEntity.setNextBillingDate(rs.getDate("NEXT_BILLING_DATE"));
        // getInt yields 0 for NULL, as does TEMPLATE_TYPE; the getDate and getString columns yield
        // null instead.
        entitlementEntity.setExpirationWarning(rs.getInt("EXPIRATION_WARNING"));
        entitlementEntity.setPaymentInfo(rs.getString("PAYMENT_INFO"));
        entitlementEntity.setCancellationDate(rs.getDate("CANCELLATION_DATE"));
        entitlementEntity.setSubscriptionDuration(rs.getString("SUBSCRIPTION_DURATION"));
        entitlementEntity.setTemplateType(rs.getInt("TEMPLATE_TYPE"));
        entitlementEntity.setSubscriptionStatus(rs.getString("SUBSCRIPTION_STATUS"));
        entitlementEntity.setIconUrl(rs.getString("ICON_URL"));
        entitlementEntity.setChangeUrl(rs.getString("CHANGE_URL"));
        entitlementEntity.setCanRenew(rs.getBoolean("CAN_RENEW"));
        entitlementEntity.setCanChange(rs.getBoolean("CAN_CHANGE"));
        entitlementEntity.setCanChangePayment(rs.getBoolean("CAN_CHANGE_PAYMENT"));
        entitlementEntity.setCanRedeemToDongle(rs.getBoolean("CAN_REDEEM_TO_DONGLE"));
        entitlementEntity.setProductName(rs.getString("PRODUCT_NAME"));
        entitlementEntity.setSystemId(rs.getString("SYSTEM_ID"));
        entitlementEntity.setName(rs.getString("NAME"));
        entitlementEntity.setCurrencyIsoCode(rs.getString("CURRENCY_ISO_CODE"));
        entitlementEntity.setCreatedDate(rs.getDate("CREATED_DATE"));
        // getLong turns a NULL account id into 0.
        entitlementEntity.setAccountId(rs.getLong("ACCOUNT_ID"));

        entitlementEntity.setLastModifiedDate(rs.getDate("LAST_MODIFIED_DATE"));
        entitlementEntity.setProductLine(rs.getString("PRODUCT_LINE"));

        return entitlementEntity;
    }

}
