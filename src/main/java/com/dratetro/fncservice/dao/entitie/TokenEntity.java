/*
 * Holds one token record as a mutable bean: a name, a value and a refresh string, the creation,
 * expiry and update times, the owning account id, and identity, IAM token and context identifiers
 * with their master regions. Public constants give a column name for each field. Equality and
 * hashing come from Object, so two instances with the same id are unequal unless they are the same
 * object.
 */
package com.dratetro.fncservice.dao.entitie;

import java.util.Date;

public class TokenEntity {

    public static final String ID_COLUMN = "ID";
    public static final String NAME_COLUMN = "NAME";
    public static final String VALUE_COLUMN = "VALUE";
    public static final String REFRESH_COLUMN  = "REFRESH";
    public static final String CREATED_TIME_COLUMN  = "CREATED_TIME";
    public static final String EXPIRED_TIME_COLUMN  = "EXPIRED_TIME";
    public static final String ACCOUNT_ID_COLUMN  = "ACCOUNT_ID";
    /**
     * The matching field is spelled updateTime, with accessors getUpdateTime and setUpdateTime,
     * not updatedTime.
     */
    public static final String UPDATED_TIME_COLUMN  = "UPDATED_TIME";
    public static final String IDENTITY_ID_COLUMN  = "IDENTITY_ID";
    public static final String IDENTITY_MASTER_REGION_COLUMN  = "IDENTITY_MASTER_REGION";
    public static final String IAM_TOKEN_ID_COLUMN  = "IAM_TOKEN_ID";
    public static final String CONTEXT_ID_COLUMN  = "CONTEXT_ID";
    public static final String CONTEXT_MASTER_REGION_COLUMN  = "CONTEXT_MASTER_REGION";
    public static final String MASTER_REGION_COLUMN  = "MASTER_REGION";

    /**
     * This is the only field the full constructor leaves unset, so it stays null until setId is
     * called.
     */
    private Long id;

    /**
     * Name, Value and Refresh are capitalised. Their lowercase constructor and setter parameters
     * are different identifiers, so they are assigned without a this. prefix.
     */
    private String Name;

    private String Value;

    private String Refresh;

    private Date createdTime;

    private Date expiredTime;

    private Date updateTime;

    private Long accountId;

    private String identityId;

    private String identityMasterRegion;

    private String iamTokenId;

    private String contextId;

    private String contextMasterRegion;

    private String masterRegion;

    public TokenEntity() {
    }

    /**
     * Takes every field except id. The parameter order follows neither the field order nor the
     * constant order, and accountId comes last. The three Strings name, value and refresh, the
     * three Dates after them, and the six Strings from identityId to masterRegion all still
     * compile if two are swapped, so the argument order must match exactly.
     */
    public TokenEntity(String name, String value, String refresh, Date createdTime, Date expiredTime, Date updateTime, String identityId, String identityMasterRegion, String iamTokenId, String contextId, String contextMasterRegion, String masterRegion, Long accountId) {
        Name = name;
        Value = value;
        Refresh = refresh;
        this.createdTime = createdTime;
        this.expiredTime = expiredTime;
        this.updateTime = updateTime;
        this.identityId = identityId;
        this.identityMasterRegion = identityMasterRegion;
        this.iamTokenId = iamTokenId;
        this.contextId = contextId;
        this.contextMasterRegion = contextMasterRegion;
        this.masterRegion = masterRegion;
        this.accountId = accountId;
    }

    /**
     * Returns the Long wrapper, which is null until it is set, so unboxing it to a long before
     * then throws a NullPointerException.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getValue() {
        return Value;
    }

    public void setValue(String value) {
        Value = value;
    }

    public String getRefresh() {
        return Refresh;
    }

    public void setRefresh(String refresh) {
        Refresh = refresh;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public Date getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(Date expiredTime) {
        this.expiredTime = expiredTime;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public String getIdentityId() {
        return identityId;
    }

    public void setIdentityId(String identityId) {
        this.identityId = identityId;
    }

    public String getIdentityMasterRegion() {
        return identityMasterRegion;
    }

    public void setIdentityMasterRegion(String identityMasterRegion) {
        this.identityMasterRegion = identityMasterRegion;
    }

    public String getIamTokenId() {
        return iamTokenId;
    }

    public void setIamTokenId(String iamTokenId) {
        this.iamTokenId = iamTokenId;
    }

    public String getContextId() {
        return contextId;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

    public String getContextMasterRegion() {
        return contextMasterRegion;
    }

    public void setContextMasterRegion(String contextMasterRegion) {
        this.contextMasterRegion = contextMasterRegion;
    }

    public String getMasterRegion() {
        return masterRegion;
    }

    public void setMasterRegion(String masterRegion) {
        this.masterRegion = masterRegion;
    }
}
