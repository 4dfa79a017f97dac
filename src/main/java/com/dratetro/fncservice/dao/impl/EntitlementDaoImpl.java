/*
 * Stores and reads entitlement rows in the ACCOUNT.ENTITLEMENT table through the inherited JDBC
 * template and update helper, and converts between the entity form and the response DTO form,
 * including each entitlement's included support contracts. Writes bind entity getters
 * positionally, so each parameter array's order must match its SQL column list. The joined query
 * folds several rows per entitlement into one entity that holds its contracts. The two product-set
 * methods read the authenticated account from the injected cached account DAO, not from this
 * table, and turn its entitlements into whitespace-free product line names.
 */
package com.dratetro.fncservice.dao.impl;

import com.dratetro.fncservice.common.dto.responses.Account;
import com.dratetro.fncservice.common.dto.responses.Entitlement;
import com.dratetro.fncservice.common.dto.responses.IncludedSupportContract;
import com.dratetro.fncservice.dao.AccountDao;
import com.dratetro.fncservice.dao.EntitlementDao;
import com.dratetro.fncservice.dao.entitie.EntitlementEntity;
import com.dratetro.fncservice.dao.entitie.IncludedSupportContractEntity;
import com.dratetro.fncservice.dao.mapper.EntitlementMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Repository;

@Repository
public class EntitlementDaoImpl extends CommonDaoImpl implements EntitlementDao{
    
    /**
     * Account lookup bean injected by the name accountDaoCached; it is used only by
     * entitledProductSet and entitledNotExpiredProductSet to get the authenticated account and its
     * entitlements.
     */
    @Resource(name = "accountDaoCached")
    private AccountDao accountDao;


    @Override
    public void insert(EntitlementEntity entitlementEntity) {
        // Values are bound by position, so entry N fills the Nth column named in the INSERT below;
        // 33 values for 33 placeholders. Adding or moving a column means editing both lists in the
        // same order, or values land in the wrong columns. NAME, CURRENCY_ISO_CODE, CREATED_DATE
        // and LAST_MODIFIED_DATE are written here but not by update(EntitlementEntity), so they
        // keep their inserted values.
        Object[] params = { entitlementEntity.getId(),
                            entitlementEntity.getRedemptionCode(),
                            entitlementEntity.getAutoRenew(),
                            entitlementEntity.getStartDate(),
                            entitlementEntity.getEndDate(),
                            entitlementEntity.getLegacySystemId(),
                            entitlementEntity.getNextBillingDate(),
                            entitlementEntity.getExpirationWarning(),
                            entitlementEntity.getPaymentInfo(),
                            entitlementEntity.getProductLine(),
                            entitlementEntity.getCancellationDate(),
                            entitlementEntity.getSubscriptionDuration(),
                            entitlementEntity.getTemplateType(),
                            entitlementEntity.getSubscriptionStatus(),
                            entitlementEntity.getIconUrl(),
                            entitlementEntity.getChangeUrl(),
                            entitlementEntity.getCanRenew(),
                            entitlementEntity.getCanChange(),
                            entitlementEntity.getCanChangePayment(),
                            entitlementEntity.getCanRedeemToDongle(),
                            entitlementEntity.getProductName(),
                            entitlementEntity.getSystemId(),
                            entitlementEntity.getName(),
                            entitlementEntity.getCurrencyIsoCode(),
                            entitlementEntity.getCreatedDate(),
                            entitlementEntity.getAccountId(),
                            entitlementEntity.getLastModifiedDate(),
                            entitlementEntity.getMachineName(),
                            entitlementEntity.getSubscriptionType(),
                            entitlementEntity.getActivationId(),
                            entitlementEntity.getSoftwareUpgradesEndDate(),
                            entitlementEntity.getSoftwareUpgradeSubscriptionStatus(),
                            entitlementEntity.getB2B()
                            };
        // Passes the SQL and parameter array to the inherited update helper, which runs the
        // statement.
        update(
                "INSERT INTO ACCOUNT.ENTITLEMENT (ID, REDEMPTION_CODE, AUTO_RENEW, START_DATE, END_DATE, LEGACY_SYSTEM_ID, NEXT_BILLING_DATE, EXPIRATION_WARNING, PAYMENT_INFO, PRODUCT_LINE, CANCELLATION_DATE, SUBSCRIPTION_DURATION, TEMPLATE_TYPE, SUBSCRIPTION_STATUS, ICON_URL, CHANGE_URL, CAN_RENEW, CAN_CHANGE, CAN_CHANGE_PAYMENT, CAN_REDEEM_TO_DONGLE, PRODUCT_NAME, SYSTEM_ID, NAME, CURRENCY_ISO_CODE, CREATED_DATE, ACCOUNT_ID, LAST_MODIFIED_DATE, MACHINE_NAME, SUBSCRIPTION_TYPE, ACTIVATION_ID, SOFTWARE_UPGRADES_END_DATE, SOFTWARE_UPGRADE_SUBSCRIPTION_STATUS, ISB2B) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                params);
    }

    
    @Override
    public void update(EntitlementEntity entitlementEntity) {
        // 28 SET values followed by the ID for the WHERE clause, 29 in total, matching the
        // placeholder order of the statement below. ACTIVATION_ID comes before SUBSCRIPTION_TYPE
        // here, unlike in insert, because the SET list has that order.
        Object[] params = { 
                            entitlementEntity.getRedemptionCode(),
                            entitlementEntity.getAutoRenew(),
                            entitlementEntity.getStartDate(),
                            entitlementEntity.getEndDate(),
                            entitlementEntity.getLegacySystemId(),
                            entitlementEntity.getNextBillingDate(),
                            entitlementEntity.getExpirationWarning(),
                            entitlementEntity.getPaymentInfo(),
                            entitlementEntity.getProductLine(),
                            entitlementEntity.getCancellationDate(),
                            entitlementEntity.getSubscriptionDuration(),
                            entitlementEntity.getTemplateType(),
                            entitlementEntity.getSubscriptionStatus(),
                            entitlementEntity.getIconUrl(),
                            entitlementEntity.getChangeUrl(),
                            entitlementEntity.getCanRenew(),
                            entitlementEntity.getCanChange(),
                            entitlementEntity.getCanChangePayment(),
                            entitlementEntity.getCanRedeemToDongle(),
                            entitlementEntity.getProductName(),
                            entitlementEntity.getSystemId(),
                            entitlementEntity.getAccountId(),
                            entitlementEntity.getMachineName(),
                            entitlementEntity.getActivationId(),
                            entitlementEntity.getSubscriptionType(),
                            entitlementEntity.getSoftwareUpgradesEndDate(),
                            entitlementEntity.getSoftwareUpgradeSubscriptionStatus(),
                            entitlementEntity.getB2B(),
                            entitlementEntity.getId()
        };
        // Every listed column is overwritten, so a null getter writes NULL rather than keeping the
        // stored value. A missing ID updates no rows.
        update("UPDATE ACCOUNT.ENTITLEMENT SET " + 
                        "REDEMPTION_CODE=?, AUTO_RENEW=?, START_DATE=?, " + 
                        "END_DATE=?, LEGACY_SYSTEM_ID=?, NEXT_BILLING_DATE=?," + 
                        " EXPIRATION_WARNING=?, PAYMENT_INFO=?, PRODUCT_LINE=?," + 
                        " CANCELLATION_DATE=?, SUBSCRIPTION_DURATION=?, TEMPLATE_TYPE=?," + 
                        " SUBSCRIPTION_STATUS=?, ICON_URL=?, CHANGE_URL=?, CAN_RENEW=?," + 
                        " CAN_CHANGE=?, CAN_CHANGE_PAYMENT=?, CAN_REDEEM_TO_DONGLE=?," + 
                        " PRODUCT_NAME=?, SYSTEM_ID=?," + 
                        " ACCOUNT_ID=?, MACHINE_NAME=?, ACTIVATION_ID=?, SUBSCRIPTION_TYPE=?," + 
                        " SOFTWARE_UPGRADES_END_DATE=?, SOFTWARE_UPGRADE_SUBSCRIPTION_STATUS=?, " + 
                        "ISB2B=? WHERE ID=?",
                params);
        
    }

    
    
    @Override
    public List<EntitlementEntity> findAll() {
        // EntitlementMapper turns each row into an entity; with no rows the result is an empty
        // list.
        List<EntitlementEntity> query = getJdbcTemplate().query(
             "SELECT * FROM ACCOUNT.ENTITLEMENT",
            new EntitlementMapper());
        
        return query;
    }

    
    
    @Override
    public List<EntitlementEntity> findByAccountId(Long id) {
        // The account id is the single bound parameter; an account with no entitlements yields an
        // empty list, not null.
        List<EntitlementEntity> query = getJdbcTemplate().query(
                "SELECT * FROM ACCOUNT.ENTITLEMENT WHERE ACCOUNT_ID=?",
               new EntitlementMapper(),id);
           
           return query;
    }
    
    
    @Override
    public void deleteById(String id) {
        // Deleting an ID that does not exist changes no rows and does not fail.
        getJdbcTemplate().update("DELETE FROM ACCOUNT.ENTITLEMENT WHERE ID=?",
                id);
        
    }
    
    
    @Override
    public List<EntitlementEntity>findEntitlementsWithIncludedSupportContractByAccountId(Long accountId) {
        
        // The account id is the only bind parameter of the joined query below.
        Object[] params = { accountId };
        
        // Joined rows: one entitlement may appear several times, once per included support contract
        ResultSetExtractor<List<EntitlementEntity>> resultSetExtractor = new ResultSetExtractor<List<EntitlementEntity>>() {
            
            @Override
            public List<EntitlementEntity> extractData(ResultSet rs) throws SQLException, DataAccessException {
                
                // Keyed by entitlement ID so repeated rows for the same entitlement reuse one
                // entity. Because this is a HashMap, the returned list does not keep the row order
                // of the SQL result.
                Map<String, EntitlementEntity> map = new HashMap<>();
                EntitlementEntity entitlementEntity = null;
                while(rs.next()) {
                    // The first row seen for an ID fills all entitlement fields; later rows with
                    // that ID only add a contract. Entitlement columns on later rows are ignored.
                    String id = rs.getString("Id");
                    entitlementEntity = map.get(id);
                    if(entitlementEntity==null){
                        entitlementEntity = new EntitlementEntity();
                        entitlementEntity.setId(id);
                        entitlementEntity.setRedemptionCode(rs.getString("REDEMPTION_CODE"));
                        // JDBC getBoolean, getInt and getLong return false or 0 for SQL NULL, so a
                        // NULL flag, warning, template type or account id reads as false or 0
                        // here.
                        entitlementEntity.setAutoRenew(rs.getBoolean("AUTO_RENEW"));
                        entitlementEntity.setStartDate(rs.getDate("START_DATE"));
                        entitlementEntity.setEndDate(rs.getDate("END_DATE"));
                        entitlementEntity.setLegacySystemId(rs.getString("LEGACY_SYSTEM_ID"));
                        entitlementEntity.setNextBillingDate(rs.getDate("NEXT_BILLING_DATE"));
                        entitlementEntity.setExpirationWarning(rs.getInt("EXPIRATION_WARNING"));
                        entitlementEntity.setPaymentInfo(rs.getString("PAYMENT_INFO"));
                        entitlementEntity.setProductLine(rs.getString("PRODUCT_LINE"));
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
                        entitlementEntity.setAccountId(rs.getLong("ACCOUNT_ID"));
                        entitlementEntity.setMachineName(rs.getString("MACHINE_NAME"));
                        entitlementEntity.setSubscriptionType(rs.getString("SUBSCRIPTION_TYPE"));
                        entitlementEntity.setActivationId(rs.getString("ACTIVATION_ID"));
                        entitlementEntity.setSoftwareUpgradesEndDate(rs.getDate("SOFTWARE_UPGRADES_END_DATE"));
                        entitlementEntity.setSoftwareUpgradeSubscriptionStatus(rs.getString("SOFTWARE_UPGRADE_SUBSCRIPTION_STATUS"));
                        entitlementEntity.setB2B(rs.getBoolean("ISB2B"));
                        
                        map.put(id, entitlementEntity);
                    }  
                    
                
                    
                    // A null contract ID marks a row with no contract, so the entitlement is kept
                    // with no contract added. Example: rows (E1,C1), (E1,C2), (E2,null) give two
                    // entities, E1 with contracts C1 and C2 and E2 with none.
                    String includedSupportContractId = rs.getString(IncludedSupportContractEntity.ALIAS_ID_FIELD);
                    if (includedSupportContractId!=null){
                        IncludedSupportContractEntity includedSupportContractEntity = new IncludedSupportContractEntity();
                        includedSupportContractEntity.setId(includedSupportContractId);
                        includedSupportContractEntity.setName(rs.getString(IncludedSupportContractEntity.SUPPORT_NAME_COLUMN));
                        includedSupportContractEntity.setDescription(rs.getString(IncludedSupportContractEntity.DESCRIPTION_COLUMN));
                        includedSupportContractEntity.setSubscriptionStatus(rs.getString(IncludedSupportContractEntity.SUBSCRIPTION_SUPPORT_STATUS_COLUMN));
                        includedSupportContractEntity.setStartSupportDate(rs.getDate(IncludedSupportContractEntity.START_SUPPORT_DATE_COLUMN));
                        includedSupportContractEntity.setEndSupportDate(rs.getDate(IncludedSupportContractEntity.END_SUPPORT_DATE_COLUMN));
                        includedSupportContractEntity.setCanChange(rs.getBoolean(IncludedSupportContractEntity.CAN_CHANGE_COLUMN));
                        includedSupportContractEntity.setAutoRenew(rs.getBoolean(IncludedSupportContractEntity.AUTO_RENEW_COLUMN));
                        
                        // Links the contract to the entitlement by the ID of the current row, not
                        // by any contract-side column.
                        includedSupportContractEntity.setEntitlementId(id);
                        // Each non-null contract row is appended, so a contract returned on two
                        // rows is added twice.
                        entitlementEntity.addIncludedSupportContractToCollection(includedSupportContractEntity);
                    }                    
                  
                }
                
                return new ArrayList<EntitlementEntity>(map.values());
            }
        };
        // The SQL constant is inherited and must return the entitlement columns plus the contract
        // alias columns read above, filtered by a single account id parameter.
        return getJdbcTemplate().query(SELECT_ENTITLEMENTS_WITH_INCLUDED_SUPPORT_CONTRACT, resultSetExtractor, params);

    }
    
    
    @Override
    public EntitlementEntity findById(String id) {
        EntitlementEntity query;
        try {
            // queryForObject expects exactly one row. Zero rows raise
            // EmptyResultDataAccessException, handled below; more than one row raises a different
            // exception that is not caught and reaches the caller.
            query = getJdbcTemplate().queryForObject(
                 "SELECT * FROM ACCOUNT.ENTITLEMENT WHERE ID=?",
                new EntitlementMapper(), id);
        } catch (EmptyResultDataAccessException e) {
            // An unknown ID gives null instead of an exception, so callers must check for null.
            query = null;
        }
        
        return query;
    }
    
    
    @Override
    public EntitlementEntity convertEntitlementToEntitlementEntity(Entitlement entitlement){
        
         // Builds a new entity from the DTO field by field; only the fields set below are carried
         // over.
         EntitlementEntity entitlementEntity = new EntitlementEntity();
    
         entitlementEntity.setAccountId(entitlement.getAccountId());
         entitlementEntity.setAutoRenew(entitlement.getAutoRenew());
         entitlementEntity.setCanChange(entitlement.getCanChange());
         entitlementEntity.setCanChangePayment(entitlement.getCanChangePayment());
         entitlementEntity.setCanRedeemToDongle(entitlement.getCanRedeemToDongle());
         entitlementEntity.setCanRenew(entitlement.getCanRenew());
         entitlementEntity.setCancellationDate(entitlement.getCancellationDate());
         entitlementEntity.setChangeUrl(entitlement.getChangeUrl());
         entitlementEntity.setEndDate(entitlement.getEndDate());
         entitlementEntity.setExpirationWarning(entitlement.getExpirationWarning());
         entitlementEntity.setIconUrl(entitlement.getIconUrl());
         entitlementEntity.setId(entitlement.getId());
         entitlementEntity.setLegacySystemId(entitlement.getLegacySystemId());
         entitlementEntity.setPaymentInfo(entitlement.getPaymentInfo());
         entitlementEntity.setProductLine(entitlement.getProductLine());
         entitlementEntity.setProductName(entitlement.getProductName());
         entitlementEntity.setRedemptionCode(entitlement.getRedemptionCode());
         entitlementEntity.setStartDate(entitlement.getStartDate());
         entitlementEntity.setSystemId(entitlement.getSystemId());
         entitlementEntity.setSubscriptionDuration(entitlement.getSubscriptionDuration());
         entitlementEntity.setSubscriptionType(entitlement.getSubscriptionType());
         entitlementEntity.setActivationId(entitlement.getActivationId());
         entitlementEntity.setMachineName(entitlement.getMachineName());
         entitlementEntity.setSubscriptionStatus(entitlement.getSubscriptionStatus());
         entitlementEntity.setSoftwareUpgradesEndDate(entitlement.getSoftwareUpgradesEndDate());
         entitlementEntity.setSoftwareUpgradeSubscriptionStatus(entitlement.getSoftwareUpgradeSubscriptionStatus());
         entitlementEntity.setB2B(entitlement.getB2B());
         entitlementEntity.setNextBillingDate(entitlement.getNextBillingDate());
         
         
         // Contracts are copied into a new list. The DTO's contract collection must be non-null,
         // because it is iterated directly.
         Collection<IncludedSupportContractEntity> includedSupportContractEntityCollection = new ArrayList<>();
         Collection<IncludedSupportContract> includedSupportContractCollection = entitlement.getIncludedSupportContractCollection();
         
         for (IncludedSupportContract includedSupportContract : includedSupportContractCollection){
             IncludedSupportContractEntity includedSupportContractEntity = new IncludedSupportContractEntity();
             includedSupportContractEntity.setId(includedSupportContract.getId());
             // The DTO's support name and support status map to the entity's name and subscription
             // status, the same pairing that the reverse conversion applies.
             includedSupportContractEntity.setName(includedSupportContract.getSupportName());
             includedSupportContractEntity.setAutoRenew(includedSupportContract.getAutoRenew());
             includedSupportContractEntity.setCanChange(includedSupportContract.getCanChange());
             includedSupportContractEntity.setDescription(includedSupportContract.getDescription());
             includedSupportContractEntity.setSubscriptionStatus(includedSupportContract.getSubscriptionSupportStatus());
             includedSupportContractEntity.setStartSupportDate(includedSupportContract.getStartSupportDate());
             includedSupportContractEntity.setEndSupportDate(includedSupportContract.getEndSupportDate());
             // The contract keeps the entitlement id from the DTO and is not reset to the parent
             // entitlement's id.
             includedSupportContractEntity.setEntitlementId(includedSupportContract.getEntitlementId());
             includedSupportContractEntityCollection.add(includedSupportContractEntity);
         }
         entitlementEntity.setIncludedSupportContractEntityCollection(includedSupportContractEntityCollection);

         
         return entitlementEntity;
        
    }
    
    
    @Override
    public Entitlement convertEntitlementEntityToEntitlement(EntitlementEntity entitlementEntity){
        
        // Reverse of convertEntitlementToEntitlementEntity: copies the entity fields into a new
        // DTO, including template type and next billing date.
        Entitlement entitlement = new Entitlement();
        
        entitlement.setId(entitlementEntity.getId());
        entitlement.setRedemptionCode(entitlementEntity.getRedemptionCode());
        entitlement.setAutoRenew(entitlementEntity.getAutoRenew());
        entitlement.setStartDate(entitlementEntity.getStartDate());
        entitlement.setEndDate(entitlementEntity.getEndDate());
        entitlement.setLegacySystemId(entitlementEntity.getLegacySystemId());
        entitlement.setNextBillingDate(entitlementEntity.getNextBillingDate());
        entitlement.setExpirationWarning(entitlementEntity.getExpirationWarning());
        entitlement.setPaymentInfo(entitlementEntity.getPaymentInfo());
        entitlement.setProductLine(entitlementEntity.getProductLine());
        entitlement.setCancellationDate(entitlementEntity.getCancellationDate());
        entitlement.setSubscriptionDuration(entitlementEntity.getSubscriptionDuration());
        entitlement.setTemplateType(entitlementEntity.getTemplateType());
        entitlement.setSubscriptionStatus(entitlementEntity.getSubscriptionStatus());
        entitlement.setIconUrl(entitlementEntity.getIconUrl());
        entitlement.setChangeUrl(entitlementEntity.getChangeUrl());
        entitlement.setCanRenew(entitlementEntity.getCanRenew());
        entitlement.setCanChange(entitlementEntity.getCanChange());
        entitlement.setCanChangePayment(entitlementEntity.getCanChangePayment());
        entitlement.setCanRedeemToDongle(entitlementEntity.getCanRedeemToDongle());
        entitlement.setProductName(entitlementEntity.getProductName());
        entitlement.setSystemId(entitlementEntity.getSystemId());
        entitlement.setAccountId(entitlementEntity.getAccountId());
        entitlement.setMachineName(entitlementEntity.getMachineName());
        entitlement.setSubscriptionType(entitlementEntity.getSubscriptionType());
        entitlement.setActivationId(entitlementEntity.getActivationId());
        entitlement.setSoftwareUpgradesEndDate(entitlementEntity.getSoftwareUpgradesEndDate());
        entitlement.setSoftwareUpgradeSubscriptionStatus(entitlementEntity.getSoftwareUpgradeSubscriptionStatus());
        entitlement.setB2B(entitlementEntity.getB2B());
        
        // The entity's contract collection must be non-null, because it is iterated without a
        // check.
        Collection<IncludedSupportContractEntity> includedSupportContractEntities = entitlementEntity.getIncludedSupportContractEntityCollection();
        Collection<IncludedSupportContract> includedSupportContracts = new ArrayList<>();
        
        for (IncludedSupportContractEntity includedSupportContractEntity : includedSupportContractEntities){
            IncludedSupportContract includedSupportContract = new IncludedSupportContract();
            includedSupportContract.setId(includedSupportContractEntity.getId());
            includedSupportContract.setSupportName(includedSupportContractEntity.getName());
            includedSupportContract.setDescription(includedSupportContractEntity.getDescription());
            includedSupportContract.setSubscriptionSupportStatus(includedSupportContractEntity.getSubscriptionStatus());
            includedSupportContract.setStartSupportDate(includedSupportContractEntity.getStartSupportDate());
            includedSupportContract.setEndSupportDate(includedSupportContractEntity.getEndSupportDate());
            // The entity exposes these two flags through is-style getters, while the DTO uses
            // setters of the same names.
            includedSupportContract.setCanChange(includedSupportContractEntity.isCanChange());
            includedSupportContract.setAutoRenew(includedSupportContractEntity.isAutoRenew());
            includedSupportContract.setEntitlementId(includedSupportContractEntity.getEntitlementId());
            includedSupportContracts.add(includedSupportContract);
        }
        
        entitlement.setIncludedSupportContractCollection(includedSupportContracts);
        
        return entitlement;
    }
    
    /**
     * Converts each DTO in iteration order with convertEntitlementToEntitlementEntity; an empty
     * input gives an empty list. This method is not part of the interface contract marked by
     * Override.
     */
    public List<EntitlementEntity> convertEntitlementToEntitlementEntities(Collection<Entitlement> entitlementCollection) {
        List<EntitlementEntity> entitlementEntityList = new ArrayList<EntitlementEntity>();
        
        for(Entitlement entitlement : entitlementCollection)
            entitlementEntityList.add(this.convertEntitlementToEntitlementEntity(entitlement));
        
        return entitlementEntityList;
    }
    
    
    @Override
    public Set<String> entitledProductSet() {
        // Collects distinct normalized product lines. Because the catch below returns this same
        // set, a failure part way through returns the lines gathered so far.
        Set<String> productSet = new HashSet<String>();
        
        try {
            // With no authenticated account the result is an empty set rather than an error.
            Account account = accountDao.findAuthenticated();
            if (account == null) {
                return productSet;
            }
            
            // The DTOs are converted to entities only to read the product line. Any entitlement
            // whose contract collection is null makes that conversion throw, and the catch then
            // returns an empty set.
            List<EntitlementEntity> entitlementEntities = convertEntitlementToEntitlementEntities(account.getEntitlementCollection());
            
            if ((entitlementEntities!=null)&&(entitlementEntities.size() > 0)) {
                for (EntitlementEntity entitlementEntity : entitlementEntities) {
                    // Trims, then removes every whitespace character, so " Pro Audio " becomes
                    // "ProAudio". Two entitlements on the same line add one entry, and a null
                    // product line throws into the catch.
                    String productLine = entitlementEntity.getProductLine().trim();
                    productLine = productLine.replaceAll("\\s", "");
                    productSet.add(productLine);
                }
            }
            return productSet;
        }
        catch(Exception e) {
            e.printStackTrace();
            return productSet;
        }
    }
    
    
    @Override
    public Set<String> entitledNotExpiredProductSet() {
        // Same normalized product lines as entitledProductSet, filtered to entitlements still
        // active or still covered by an included support contract. On failure, the lines gathered
        // before it are returned.
        Set<String> productSet = new HashSet<String>();
        
        try {
            Account account = accountDao.findAuthenticated();
            if (account == null) {
                return productSet;
            }
            
            // Works on the DTOs directly, with no entity conversion, so the contracts are read
            // from the DTO collection.
            Collection<Entitlement> entitlementEntities = account.getEntitlementCollection();
            
            if ((entitlementEntities!=null)&&(entitlementEntities.size() > 0)) {
                for (Entitlement entitlementEntity : entitlementEntities) {
                    // Uses the time at each iteration, so entitlements checked in the same call
                    // may compare against slightly different instants.
                    Date currentDate = new Date();
                    long subscriptionEndDateMsc = entitlementEntity.getEndDate().getTime();
                    // 259200000 ms is 3 × 24 × 60 × 60 × 1000, a three-day grace after the end
                    // date. Example: an entitlement that ended two days ago still counts; one that
                    // ended four days ago counts only if a contract is still running.
                    subscriptionEndDateMsc = subscriptionEndDateMsc + 259200000;       // +3 days
                    // The product line is normalized before the date check, so a null product line
                    // throws into the catch even if the entitlement would be excluded.
                    String productLine = null;
                    productLine = entitlementEntity.getProductLine().trim();
                    productLine = productLine.replaceAll("\\s", "");
                    // The comparison is strict: at exactly end date plus three days the
                    // entitlement is treated as expired.
                    if (currentDate.getTime() < subscriptionEndDateMsc) {
                        productSet.add(productLine);
                    } else {
                        // Fallback for expired entitlements: the product counts if any included
                        // contract ends after now, with no grace period. The loop stops at the
                        // first such contract because the set already holds the line.
                        Collection<IncludedSupportContract> supportContracts = entitlementEntity.getIncludedSupportContractCollection();
                        for (IncludedSupportContract currEntity : supportContracts) {
                            // A null end support date, or a null contract collection, throws and
                            // is handled by the catch below.
                            if (currentDate.getTime() < currEntity.getEndSupportDate().getTime()) {
                                productSet.add(productLine);
                                break;
                            }
                        }
                    }
                    
                    
                }
            }
            return productSet;
        }
        catch(Exception e) {
            // As in entitledProductSet, the exception is printed and the partial set is returned
            // instead of an error.
            e.printStackTrace();
            return productSet;
        }
    }
    
}
