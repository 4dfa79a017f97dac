/*
 * Holds one entitlement row as a mutable bean. Public string constants give the table name
 * ACCOUNT.ENTITLEMENT, the alias ae and a column name for each scalar field, with spellings that
 * match the field names. An instance is filled by one of three constructors or field by field
 * through the setters, and each getter returns the stored value as it is, which is null for
 * anything never set. An entitlement also owns a list of IncludedSupportContractEntity objects
 * that starts empty and grows one contract at a time. Identity rests only on id: equals and
 * hashCode ignore every other field, so hashed collections treat two instances with the same id as
 * one.
 */
package com.dratetro.fncservice.dao.entitie;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class EntitlementEntity {

    public static final String TABLE_NAME = "ACCOUNT.ENTITLEMENT";
    public static final String ALIAS_TABLE_NAME = "ae";

    /**
     * Each column constant lines up with one scalar field by spelling, for example
     * SOFTWARE_UPGRADES_END_DATE with softwareUpgradesEndDate and ISB2B with isB2B. When a field
     * is added or renamed, its constant has to be changed with it to keep the pairs matching.
     */
    public static final String ID_COLUMN = "ID";
    public static final String REDEMPTION_CODE_COLUMN = "REDEMPTION_CODE";
    public static final String AUTO_RENEW_COLUMN = "AUTO_RENEW";
    public static final String START_DATE_COLUMN = "START_DATE";
    public static final String END_DATE_COLUMN = "END_DATE";
    public static final String LEGACY_SYSTEM_ID_COLUMN = "LEGACY_SYSTEM_ID";
    public static final String NEXT_BILLING_DATE_COLUMN = "NEXT_BILLING_DATE";
    public static final String EXPIRATION_WARNING_COLUMN = "EXPIRATION_WARNING";
    public static final String PAYMENT_INFO_COLUMN = "PAYMENT_INFO";
    public static final String CANCELLATION_DATE_COLUMN = "CANCELLATION_DATE";
    public static final String TEMPLATE_TYPE_COLUMN = "TEMPLATE_TYPE";
    public static final String SUBSCRIPTION_STATUS_COLUMN = "SUBSCRIPTION_STATUS";
    public static final String ICON_URL_COLUMN = "ICON_URL";
    public static final String CHANGE_URL_COLUMN = "CHANGE_URL";
    public static final String CAN_RENEW_COLUMN = "CAN_RENEW";
    public static final String CAN_CHANGE_COLUMN = "CAN_CHANGE";
    public static final String CAN_CHANGE_PAYMENT_COLUMN = "CAN_CHANGE_PAYMENT";
    public static final String CAN_REDEEM_TO_DONGLE_COLUMN = "CAN_REDEEM_TO_DONGLE";
    public static final String PRODUCT_NAME_COLUMN = "PRODUCT_NAME";
    public static final String SYSTEM_ID_COLUMN = "SYSTEM_ID";
    public static final String NAME_COLUMN = "NAME";
    public static final String CURRENCY_ISO_CODE_COLUMN = "CURRENCY_ISO_CODE";
    public static final String CREATED_DATE_COLUMN = "CREATED_DATE";
    public static final String ACCOUNT_ID_COLUMN = "ACCOUNT_ID";
    public static final String LAST_MODIFIED_DATE_COLUMN = "LAST_MODIFIED_DATE";
    public static final String PRODUCT_LINE_COLUMN = "PRODUCT_LINE";
    public static final String MACHINE_NAME_COLUMN = "MACHINE_NAME";
    public static final String ACTIVATION_ID_COLUMN = "ACTIVATION_ID";
    public static final String SUBSCRIPTION_TYPE_COLUMN = "SUBSCRIPTION_TYPE";
    public static final String SUBSCRIPTION_DURATION_COLUMN = "SUBSCRIPTION_DURATION";
    public static final String SOFTWARE_UPGRADES_END_DATE_COLUMN = "SOFTWARE_UPGRADES_END_DATE";
    public static final String SOFTWARE_UPGRADE_SUBSCRIPTION_STATUS_COLUMN = "SOFTWARE_UPGRADE_SUBSCRIPTION_STATUS";
    public static final String ISB2B_COLUMN = "ISB2B";

    /**
     * The fields are protected, so subclasses can read and write them directly without going
     * through the setters. Every field has a wrapper or reference type, so each one starts as null
     * until it is set.
     */
    protected String id;
    protected String redemptionCode;
    protected Boolean autoRenew;
    protected Date startDate;
    protected Date endDate;
    protected String legacySystemId;
    protected Date nextBillingDate;
    protected Integer expirationWarning;
    protected String paymentInfo;
    protected String productLine;
    protected Date cancellationDate;
    protected String subscriptionDuration;
    protected Integer templateType;
    protected String subscriptionStatus;
    protected String iconUrl;
    protected String changeUrl;
    protected Boolean canRenew;
    protected Boolean canChange;
    protected Boolean canChangePayment;
    protected Boolean canRedeemToDongle;
    protected String productName;
    protected String systemId;
    protected String name;
    protected String currencyIsoCode;
    protected Date createdDate;
    /**
     * This field is capitalised, unlike its neighbours. Because it differs from the lowercase
     * parameter lastModifiedDate, the constructors and the setter assign it without a this.
     * prefix.
     */
    protected Date LastModifiedDate;
    protected Long accountId;
    protected String machineName;
    protected String subscriptionType;
    protected String activationId;
    protected Date softwareUpgradesEndDate;
    protected String softwareUpgradeSubscriptionStatus;
    /**
     * This field is read and written through getB2B and setB2B, while the field name itself keeps
     * the is prefix.
     */
    protected Boolean isB2B;

    /**
     * The list starts as an empty ArrayList, so addIncludedSupportContractToCollection works on a
     * new instance without calling a setter first. None of the constructors change it.
     */
    protected Collection<IncludedSupportContractEntity> includedSupportContractEntityCollection = new ArrayList<>();

    /**
     * Leaves every scalar field null and the contract list empty, so the caller fills the instance
     * through the setters.
     */
    public EntitlementEntity() {
    }

    /**
     * Sets only these five fields and leaves id null. Since equals treats two null ids as equal,
     * all instances built this way compare equal to one another until setId runs. Here accountId
     * comes before lastModifiedDate.
     */
    public EntitlementEntity(String name, String currencyIsoCode, Date createdDate, Long accountId, Date lastModifiedDate) {
        this.name = name;
        this.currencyIsoCode = currencyIsoCode;
        this.createdDate = createdDate;
        this.accountId = accountId;
        LastModifiedDate = lastModifiedDate;
    }

    /**
     * Works like the five-argument form but takes id first, so the instance has its equality key
     * from the start.
     */
    public EntitlementEntity(String id, String name, String currencyIsoCode, Date createdDate, Long accountId, Date lastModifiedDate) {
        this.id = id;
        this.name = name;
        this.currencyIsoCode = currencyIsoCode;
        this.createdDate = createdDate;
        this.accountId = accountId;
        LastModifiedDate = lastModifiedDate;
    }

    /**
     * Fills every scalar field except productLine, machineName, subscriptionType and activationId,
     * which stay null until their setters run. Here lastModifiedDate comes before accountId, the
     * reverse of the shorter constructors. Runs of parameters with the same type, such as the four
     * Booleans from canRenew to canRedeemToDongle or subscriptionStatus, iconUrl and changeUrl,
     * still compile if two are swapped, so the argument order must match exactly.
     */
    public EntitlementEntity(String id, String redemptionCode, Boolean autoRenew, Date startDate, Date endDate, String legacySystemId, Date nextBillingDate, Integer expirationWarning, String paymentInfo, Date cancellationDate, String subscriptionDuration, Integer templateType, String subscriptionStatus, String iconUrl, String changeUrl, Boolean canRenew, Boolean canChange, Boolean canChangePayment, Boolean canRedeemToDongle, String productName, String systemId, String name, String currencyIsoCode, Date createdDate, Date lastModifiedDate, Long accountId, Date softwareUpgradesEndDate, String softwareUpgradeSubscriptionStatus, Boolean isB2B) {
        this.id = id;
        this.redemptionCode = redemptionCode;
        this.autoRenew = autoRenew;
        this.startDate = startDate;
        this.endDate = endDate;
        this.legacySystemId = legacySystemId;
        this.nextBillingDate = nextBillingDate;
        this.expirationWarning = expirationWarning;
        this.paymentInfo = paymentInfo;
        this.cancellationDate = cancellationDate;
        this.subscriptionDuration = subscriptionDuration;
        this.templateType = templateType;
        this.subscriptionStatus = subscriptionStatus;
        this.iconUrl = iconUrl;
        this.changeUrl = changeUrl;
        this.canRenew = canRenew;
        this.canChange = canChange;
        this.canChangePayment = canChangePayment;
        this.canRedeemToDongle = canRedeemToDongle;
        this.productName = productName;
        this.systemId = systemId;
        this.name = name;
        this.currencyIsoCode = currencyIsoCode;
        this.createdDate = createdDate;
        LastModifiedDate = lastModifiedDate;
        this.accountId = accountId;
        this.softwareUpgradesEndDate = softwareUpgradesEndDate;
        this.softwareUpgradeSubscriptionStatus = softwareUpgradeSubscriptionStatus;
        this.isB2B = isB2B;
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

    public String getCurrencyIsoCode() {
        return currencyIsoCode;
    }

    public void setCurrencyIsoCode(String currencyIsoCode) {
        this.currencyIsoCode = currencyIsoCode;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    /**
     * Returns the capitalised LastModifiedDate field, while the getter and setter use the usual
     * property name lastModifiedDate.
     */
    public Date getLastModifiedDate() {
        return LastModifiedDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        LastModifiedDate = lastModifiedDate;
    }

    public String getRedemptionCode() {
        return redemptionCode;
    }

    public void setRedemptionCode(String redemptionCode) {
        this.redemptionCode = redemptionCode;
    }

    /**
     * Returns the Boolean wrapper, which is null if it was never set, so unboxing it straight into
     * a boolean would throw a NullPointerException.
     */
    public Boolean getAutoRenew() {
        return autoRenew;
    }

    public void setAutoRenew(Boolean autoRenew) {
        this.autoRenew = autoRenew;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getLegacySystemId() {
        return legacySystemId;
    }

    public void setLegacySystemId(String legacySystemId) {
        this.legacySystemId = legacySystemId;
    }

    public Date getNextBillingDate() {
        return nextBillingDate;
    }

    public void setNextBillingDate(Date nextBillingDate) {
        this.nextBillingDate = nextBillingDate;
    }

    /**
     * The value is an Integer, so null (not set) and 0 are separate states.
     */
    public Integer getExpirationWarning() {
        return expirationWarning;
    }

    public void setExpirationWarning(Integer expirationWarning) {
        this.expirationWarning = expirationWarning;
    }

    public String getPaymentInfo() {
        return paymentInfo;
    }

    public void setPaymentInfo(String paymentInfo) {
        this.paymentInfo = paymentInfo;
    }

    public String getProductLine() {
        return productLine;
    }

    public void setProductLine(String productLine) {
        this.productLine = productLine;
    }

    public Date getCancellationDate() {
        return cancellationDate;
    }

    public void setCancellationDate(Date cancellationDate) {
        this.cancellationDate = cancellationDate;
    }

    public String getSubscriptionDuration() {
        return subscriptionDuration;
    }

    public void setSubscriptionDuration(String subscriptionDuration) {
        this.subscriptionDuration = subscriptionDuration;
    }

    public Integer getTemplateType() {
        return templateType;
    }

    public void setTemplateType(Integer templateType) {
        this.templateType = templateType;
    }

    public String getSubscriptionStatus() {
        return subscriptionStatus;
    }

    public void setSubscriptionStatus(String subscriptionStatus) {
        this.subscriptionStatus = subscriptionStatus;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getChangeUrl() {
        return changeUrl;
    }

    public void setChangeUrl(String changeUrl) {
        this.changeUrl = changeUrl;
    }

    public Boolean getCanRenew() {
        return canRenew;
    }

    public void setCanRenew(Boolean canRenew) {
        this.canRenew = canRenew;
    }

    public Boolean getCanChange() {
        return canChange;
    }

    public void setCanChange(Boolean canChange) {
        this.canChange = canChange;
    }

    public Boolean getCanChangePayment() {
        return canChangePayment;
    }

    public void setCanChangePayment(Boolean canChangePayment) {
        this.canChangePayment = canChangePayment;
    }

    public Boolean getCanRedeemToDongle() {
        return canRedeemToDongle;
    }

    public void setCanRedeemToDongle(Boolean canRedeemToDongle) {
        this.canRedeemToDongle = canRedeemToDongle;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getMachineName() {
        return machineName;
    }

    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    public String getActivationId() {
        return activationId;
    }

    public void setActivationId(String activationId) {
        this.activationId = activationId;
    }

    public String getSubscriptionType() {
        return subscriptionType;
    }

    public void setSubscriptionType(String subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    public Date getSoftwareUpgradesEndDate() {
        return softwareUpgradesEndDate;
    }

    public void setSoftwareUpgradesEndDate(Date softwareUpgradesEndDate) {
        this.softwareUpgradesEndDate = softwareUpgradesEndDate;
    }

    public String getSoftwareUpgradeSubscriptionStatus() {
        return softwareUpgradeSubscriptionStatus;
    }

    public void setSoftwareUpgradeSubscriptionStatus(String softwareUpgradeSubscriptionStatus) {
        this.softwareUpgradeSubscriptionStatus = softwareUpgradeSubscriptionStatus;
    }

    public Boolean getB2B() {
        return isB2B;
    }

    public void setB2B(Boolean b2B) {
        isB2B = b2B;
    }

    /**
     * Returns the stored collection itself, not a copy, so anything the caller adds or removes
     * changes this entity's list directly.
     */
    public Collection<IncludedSupportContractEntity> getIncludedSupportContractEntityCollection() {
        return includedSupportContractEntityCollection;
    }

    /**
     * Stores the given collection itself, and later calls to
     * addIncludedSupportContractToCollection add into that same object. Passing null makes those
     * later calls throw a NullPointerException.
     */
    public void setIncludedSupportContractEntityCollection(Collection<IncludedSupportContractEntity> includedSupportContractEntityCollection) {
        this.includedSupportContractEntityCollection = includedSupportContractEntityCollection;
    }

    /**
     * Appends to the current collection without checking for duplicates, so with the initial
     * ArrayList the same contract added twice is stored twice. The contract's entitlementId is
     * left as it is.
     */
    public void addIncludedSupportContractToCollection(IncludedSupportContractEntity includedSupportContractEntity) {
        this.includedSupportContractEntityCollection.add(includedSupportContractEntity);
    }

    /**
     * Compares only id, and an instance of a subclass passes the instanceof check. For example,
     * two instances with id "E1" but different names are equal, and two with null ids are also
     * equal, but a null id against "E1" is not.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EntitlementEntity)) return false;

        EntitlementEntity that = (EntitlementEntity) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;

        return true;
    }

    /**
     * Hashes id alone to match equals, and returns 0 for a null id, so every instance without an
     * id lands in the same bucket.
     */
    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Prints only id, name, currencyIsoCode, createdDate, accountId and LastModifiedDate, leaving
     * out the other fields and the contract list. The dates appear in Date.toString form.
     */
    @Override
    public String toString() {
        return "EntitlementEntity{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", currencyIsoCode='" + currencyIsoCode + '\'' +
                ", createdDate=" + createdDate +
                ", accountId=" + accountId +
                ", LastModifiedDate=" + LastModifiedDate +
                '}';
    }
}
