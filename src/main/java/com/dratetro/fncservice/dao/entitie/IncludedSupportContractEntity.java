/*
 * Holds one included support contract as a mutable bean that refers to an entitlement through its
 * entitlementId string. Static strings give the table name ACCOUNT.INCLUDED_SUPPORT_CONTRACT, the
 * alias ai and the column names, plus ALIAS_ID_FIELD as a separate name for the id. Equality and
 * hashing use id alone, in the same way as EntitlementEntity.
 */
package com.dratetro.fncservice.dao.entitie;

import java.util.Date;

public class IncludedSupportContractEntity {
    public static String TABLE_NAME = "ACCOUNT.INCLUDED_SUPPORT_CONTRACT";
    public static String ALIAS_TABLE_NAME = "ai";

    public static String ID_COLUMN = "ID";
    /**
     * Unlike the other constants, this one holds a camel-case identifier rather than an upper-case
     * column name.
     */
    public static String ALIAS_ID_FIELD = "includedSupportContractEntityId";
    public static String SUPPORT_NAME_COLUMN = "SUPPORT_NAME";
    public static String DESCRIPTION_COLUMN = "DESCRIPTION";
    public static String SUBSCRIPTION_SUPPORT_STATUS_COLUMN = "SUBSCRIPTION_SUPPORT_STATUS";
    public static String START_SUPPORT_DATE_COLUMN = "START_SUPPORT_DATE";
    public static String END_SUPPORT_DATE_COLUMN = "END_SUPPORT_DATE";
    public static String CAN_CHANGE_COLUMN = "CAN_CHANGE";
    public static String AUTO_RENEW_COLUMN = "AUTO_RENEW";
    public static String ENTITLEMENT_ID_COLUMN = "ENTITLEMENT_ID";

    private String id;
    /**
     * The fields name and subscriptionStatus are spelled differently from the nearest column
     * constants, SUPPORT_NAME and SUBSCRIPTION_SUPPORT_STATUS.
     */
    private String name;
    private String description;
    private String subscriptionStatus;
    private Date startSupportDate;
    private Date endSupportDate;
    private Boolean canChange;
    private Boolean autoRenew;
    /**
     * This is a plain string link back to an entitlement.
     * EntitlementEntity.addIncludedSupportContractToCollection does not set it, so it must be set
     * here on its own.
     */
    private String entitlementId;

    public IncludedSupportContractEntity() {
    }

    /**
     * Sets every field. startSupportDate and endSupportDate are adjacent Dates and canChange and
     * autoRenew are adjacent Booleans, so swapping either pair still compiles.
     */
    public IncludedSupportContractEntity(String id, String name, String description, String subscriptionStatus, Date startSupportDate, Date endSupportDate, Boolean canChange, Boolean autoRenew, String entitlementId) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.subscriptionStatus = subscriptionStatus;
        this.startSupportDate = startSupportDate;
        this.endSupportDate = endSupportDate;
        this.canChange = canChange;
        this.autoRenew = autoRenew;
        this.entitlementId = entitlementId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSubscriptionStatus() {
        return subscriptionStatus;
    }

    public void setSubscriptionStatus(String subscriptionStatus) {
        this.subscriptionStatus = subscriptionStatus;
    }

    public Date getStartSupportDate() {
        return startSupportDate;
    }

    public void setStartSupportDate(Date startSupportDate) {
        this.startSupportDate = startSupportDate;
    }

    public Date getEndSupportDate() {
        return endSupportDate;
    }

    public void setEndSupportDate(Date endSupportDate) {
        this.endSupportDate = endSupportDate;
    }

    /**
     * This getter has an is prefix but returns the Boolean wrapper, which is null when the value
     * was never set.
     */
    public Boolean isCanChange() {
        return canChange;
    }

    public void setCanChange(Boolean canChange) {
        this.canChange = canChange;
    }

    public Boolean isAutoRenew() {
        return autoRenew;
    }

    public void setAutoRenew(Boolean autoRenew) {
        this.autoRenew = autoRenew;
    }

    public String getEntitlementId() {
        return entitlementId;
    }

    public void setEntitlementId(String entitlementId) {
        this.entitlementId = entitlementId;
    }

    /**
     * Two contracts are equal when their ids match or are both null. Every other field is ignored,
     * including entitlementId, so contracts with the same id under two different entitlements
     * still compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IncludedSupportContractEntity)) return false;

        IncludedSupportContractEntity that = (IncludedSupportContractEntity) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Returns 0 for a null id, which keeps it consistent with equals.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Labels the support dates as startDate and endDate in the output, not by their field
        // names.
        return "IncludedSupportContractEntity{" + "id=" + id + "," + "name=" + name + "," + "description=" + description + "," + "subscriptionStatus=" + subscriptionStatus + "," + "startDate=" + startSupportDate + "," + "endDate=" + endSupportDate + "," + "canChange=" + canChange + "," + "autoRenew=" + autoRenew + "," + "entitlementId=" + entitlementId + "]";
    }
}
