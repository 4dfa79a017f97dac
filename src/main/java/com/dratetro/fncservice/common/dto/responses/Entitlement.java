/*
 * Holds one subscription entitlement as a JAXB bean that marshals to a SubscriptionViewModel XML
 * element, with the annotated getters taking their element names mostly from the string constants
 * declared here. Instances are filled either by one of the constructors or field by field through
 * the setters, and they carry two child collections plus an optional ProductCodeVersions holder.
 * Identity rests on id alone, because equals and hashCode ignore every other field. Two setters
 * depend on earlier state: setProductDetailCollection copies the current redemption code into each
 * detail, and addProductCodeVersions needs a ProductCodeVersions to have been set already.
 */
package com.dratetro.fncservice.common.dto.responses;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * DTO for a single subscription entitlement.
 */
@XmlRootElement(name = "SubscriptionViewModel")
public class Entitlement {

    public static final String  ACCESS_TOKEN_COOKIE_NAME        = "avidAccessToken";

    public static final String ID_FIELD                         = "Id";
    public static final String REDEMPTION_CODE_FIELD            = "RedemptionCode";
    public static final String AUTO_RENEW_FIELD                 = "AutoRenew";
    public static final String START_DATE_FIELD                 = "StartDate";
    public static final String END_DATE_FIELD                   = "EndDate";
    public static final String LEGACY_SYSTEM_ID_FIELD           = "LegacySystemId";
    public static final String NEXT_BILLING_DATE_FIELD          = "NextBillingDate";
    public static final String EXPIRATION_WARNING_FIELD         = "ExpirationWarning";
    public static final String PAYMENT_INFO_FIELD               = "PaymentInfo";
    public static final String CANCELLATION_DATE_FIELD          = "CancellationDate";
    public static final String TYPE_FIELD                       = "Type";
    public static final String TEMPLATE_TYPE_FIELD              = "TemplateType";
    public static final String SUBSCRIPTION_STATUS_FIELD        = "SubscriptionStatus";
    public static final String ICON_URL_FIELD                   = "IconUrl";
    public static final String CHANGE_URL_FIELD                 = "ChangeUrl";
    public static final String CAN_RENEW_FIELD                  = "CanRenew";
    public static final String CAN_CHANGE_FIELD                 = "CanChange";
    public static final String CAN_CHANGE_PAYMENT_FIELD         = "CanChangePayment";
    public static final String CAN_REDEEM_TO_DONGLE_FIELD       = "CanRedeemToDongle";
    public static final String PRODUCT_NAME_FIELD               = "ProductName";
    public static final String SYSTEM_ID_FIELD                  = "SystemId";
    public static final String NAME_FIELD                       = "Name";
    public static final String CURRENCY_ISO_CODE_FIELD          = "CURRENCY_ISO_CODE";
    /**
     * CREATED_DATE_FIELD is the element name on getCreatedDate, so that element is written as
     * CREATED_DATE, in upper case with an underscore, unlike the mixed-case names around it.
     */
    public static final String CREATED_DATE_FIELD               = "CREATED_DATE";
    public static final String ACCOUNT_ID_FIELD                 = "ACCOUNT_ID";
    public static final String INCLUDED_SUPPORT_CONTRACT        = "IncludedSupportContract";
    public static final String PRODUCT_LINE_FIELD               = "ProductLine";
    public static final String PRODUCT_DETAIL_FIELD             = "ProductDetail";
    public static final String MACHINE_NAME_FIELD               = "MachineName";
    public static final String ACTIVATION_ID_FIELD              = "ActivationId";
    public static final String SUBSCRIPTION_DURATION            = "SubscriptionDuration";
    public static final String PRODUCT_CODE_PRODUCT_VERSION_FIELDS      = "ProductCodeProductVersions";
    public static final String IS_ANY_PLUGINS_BUNDLED_FIELD     = "IsAnyPluginsBundled";
    public static final String SOFTWARE_UPGRADES_END_DATE_FIELD            = "SoftwareUpgradesEndDate";
    public static final String SOFTWARE_UPGRADE_SUBSCRIPTION_STATUS_FIELD       = "SoftwareUpgradeSubscriptionStatus";
    public static final String ISB2B_FIELD                      = "IsB2B";

    protected String id;

    protected String redemptionCode;

    protected String paymentMethodNumber;

    /**
     * Starts as an empty list, so a new entitlement can be iterated without a null check;
     * setIncludedSupportContractCollection replaces this reference rather than copying into it.
     */
    protected Collection<IncludedSupportContract> includedSupportContractCollection = new ArrayList<IncludedSupportContract>();

    /**
     * Also starts empty, and no constructor touches it, so it stays empty until
     * setProductDetailCollection is called.
     */
    protected Collection<ProductDetail> productDetailCollection = new ArrayList<ProductDetail>();

    /**
     * Starts null and no constructor sets it, so calling addProductCodeVersions before
     * setProductCodeVersions throws NullPointerException.
     */
    protected ProductCodeVersions productCodeVersions ;


    /**
     * Flags are Boolean wrappers rather than primitives, so a field can be null when no value was
     * supplied; unboxing a null one into a boolean throws NullPointerException.
     */
    protected Boolean autoRenew;

    protected Boolean isB2B;

    /**
     * Dates are mutable java.util.Date objects, and the getters and setters pass the same instance
     * through without copying it.
     */
    protected Date startDate;

    protected Date endDate;

    protected String legacySystemId;

    protected String activationId;

    protected Date nextBillingDate;

    protected Integer expirationWarning;

    protected String paymentInfo;

    protected String productLine;

    protected Date cancellationDate;

    protected String renewalNeededSupportMyAvid;

    protected Integer templateType;

    protected String subscriptionStatus;

    protected String subscriptionDuration;

    protected String iconUrl;

    protected String changeUrl;

    protected String sfProductName;

    protected Boolean canRenew;

    protected Boolean canChange;

    protected Boolean canChangePayment;

    protected String paymentMethod;

    protected Boolean canRedeemToDongle;

    protected String productName;

    protected String storefront;

    protected String systemId;

    protected String name;

    protected String subscriptionType;

    protected String currencyIsoCode;

    protected Date createdDate;

    protected Boolean renewalNeeded;

    protected Date LastModifiedDate;

    protected Boolean isAnyPluginsBundled;

    protected Long accountId;

    protected String machineName;

    protected Date softwareUpgradesEndDate;

    protected String softwareUpgradeSubscriptionStatus;

    /**
     * No-argument constructor, which JAXB needs in order to create instances while unmarshalling;
     * all scalar fields stay null, and the two collections start empty.
     */
    public Entitlement() {
    }

    /**
     * Sets only name, currency code, creation date, account id and last-modified date; id stays
     * null, so this instance equals every other entitlement whose id is null.
     */
    public Entitlement(final String name, final String currencyIsoCode, final Date createdDate, final Long accountId, final Date lastModifiedDate) {
        this.name = name;
        this.currencyIsoCode = currencyIsoCode;
        this.createdDate = createdDate;
        this.accountId = accountId;
        LastModifiedDate = lastModifiedDate;
    }


    /**
     * Same as the five-argument form, except that it also sets id, which gives the instance its
     * identity for equals and hashCode.
     */
    public Entitlement(final String id, final String name, final String currencyIsoCode, final Date createdDate, final Long accountId, final Date lastModifiedDate) {
        this.id = id;
        this.name = name;
        this.currencyIsoCode = currencyIsoCode;
        this.createdDate = createdDate;
        this.accountId = accountId;
        LastModifiedDate = lastModifiedDate;

    }

    /**
     * Sets every scalar field except machineName, subscriptionType and isAnyPluginsBundled, and
     * leaves the collections empty and productCodeVersions null. Long runs of adjacent String and
     * Boolean parameters mean that swapping two of them still compiles. Here lastModifiedDate
     * comes before accountId, which is the reverse of the order in the shorter constructors.
     */
    public Entitlement(
            final String id,
            final String redemptionCode,
            final String storefront,
            final Boolean renewalNeeded,
            final String activationId,
            final String paymentMethod,
            final String renewalNeededSupportMyAvid,
            final String sfProductName,
            final String paymentMethodNumber,
            final String subscriptionDuration,
            final Boolean autoRenew,
            final Boolean isB2B,
            final Date startDate,
            final Date endDate,
            final String legacySystemId,
            final Date nextBillingDate,
            final Integer expirationWarning,
            final String paymentInfo,
            final String productLine,
            final Date cancellationDate,
            final Integer templateType,
            final String subscriptionStatus,
            final String iconUrl,
            final String changeUrl,
            final Boolean canRenew,
            final Boolean canChange,
            final Boolean canChangePayment,
            final Boolean canRedeemToDongle,
            final String productName,
            final String systemId,
            final String name,
            final String currencyIsoCode,
            final Date createdDate,
            final Date lastModifiedDate,
            final Long accountId,
            final Date softwareUpgradesEndDate,
            final String softwareUpgradeSubscriptionStatus
            ) {

        this.id = id;
        this.redemptionCode = redemptionCode;
        this.paymentMethodNumber = paymentMethodNumber;
        this.autoRenew = autoRenew;
        this.isB2B = isB2B;
        this.startDate = startDate;
        this.endDate = endDate;
        this.legacySystemId = legacySystemId;
        this.sfProductName = sfProductName;
        this.renewalNeeded = renewalNeeded;
        this.renewalNeededSupportMyAvid = renewalNeededSupportMyAvid;
        this.nextBillingDate = nextBillingDate;
        this.subscriptionDuration = subscriptionDuration;
        this.expirationWarning = expirationWarning;
        this.paymentInfo = paymentInfo;
        this.productLine = productLine;
        this.paymentMethod = paymentMethod;
        this.cancellationDate = cancellationDate;
        this.templateType = templateType;
        this.subscriptionStatus = subscriptionStatus;
        this.iconUrl = iconUrl;
        this.storefront = storefront;
        this.changeUrl = changeUrl;
        this.canRenew = canRenew;
        this.canChange = canChange;
        this.canChangePayment = canChangePayment;
        this.canRedeemToDongle = canRedeemToDongle;
        this.productName = productName;
        this.systemId = systemId;
        this.activationId = activationId;
        this.name = name;
        this.currencyIsoCode = currencyIsoCode;
        this.createdDate = createdDate;
        this.LastModifiedDate = lastModifiedDate;
        this.accountId = accountId;
        this.softwareUpgradesEndDate = softwareUpgradesEndDate;
        this.softwareUpgradeSubscriptionStatus = softwareUpgradeSubscriptionStatus;

    }

    /**
     * This value is the only key for equals and hashCode, so changing it through setId on an
     * object already held in a hash-based collection leaves the object filed under its old hash.
     */
    @XmlElement(name = ID_FIELD)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSubscriptionType() {
        return subscriptionType;
    }

    public void setSubscriptionType(String subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    public Boolean getRenewalNeeded() {
        return renewalNeeded;
    }

    public void setRenewalNeeded(Boolean renewalNeeded) {
        this.renewalNeeded = renewalNeeded;
    }

    public String getStorefront() {
        return storefront;
    }

    public void setStorefront(String storefront) {
        this.storefront = storefront;
    }

    public String getSfProductName() {
        return sfProductName;
    }

    public void setSfProductName(String sfProductName) {
        this.sfProductName = sfProductName;
    }

    @XmlElement(name = ACTIVATION_ID_FIELD)
    public String getActivationId() {
        return activationId;
    }

    public void setActivationId(String activationId) {
        this.activationId = activationId;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getRenewalNeededSupportMyAvid() {
        return renewalNeededSupportMyAvid;
    }

    public void setRenewalNeededSupportMyAvid(String renewalNeededSupportMyAvid) {
        this.renewalNeededSupportMyAvid = renewalNeededSupportMyAvid;
    }

    @XmlElement(name = SUBSCRIPTION_DURATION)
    public String getSubscriptionDuration() {
        return subscriptionDuration;
    }

    public void setSubscriptionDuration(String subscriptionDuration) {
        this.subscriptionDuration = subscriptionDuration;
    }

    public String getPaymentMethodNumber() {
        return paymentMethodNumber;
    }

    public void setPaymentMethodNumber(String paymentMethodNumber) {
        this.paymentMethodNumber = paymentMethodNumber;
    }

    @XmlElement(name = NAME_FIELD)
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

    @XmlElement(name = CREATED_DATE_FIELD)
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

    public Date getLastModifiedDate() {
        return LastModifiedDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        LastModifiedDate = lastModifiedDate;
    }

    /**
     * The literal has the same value as IS_ANY_PLUGINS_BUNDLED_FIELD but does not reference it, so
     * changing that constant leaves this element name as it is. The accessor pair drops the "is"
     * prefix that the field name keeps.
     */
    @XmlElement(name = "IsAnyPluginsBundled")
    public Boolean getAnyPluginsBundled() {
        return isAnyPluginsBundled;
    }

    public void setAnyPluginsBundled(Boolean anyPluginsBundled) {
        isAnyPluginsBundled = anyPluginsBundled;
    }

    @XmlElement(name = REDEMPTION_CODE_FIELD)
    public String getRedemptionCode() {
        return redemptionCode;
    }

    /**
     * Set this before calling setProductDetailCollection: the code is copied into product details
     * only during that call, so a later change here does not reach details already attached.
     */
    public void setRedemptionCode(String redemptionCode) {
        this.redemptionCode = redemptionCode;
    }

    @XmlElement(name = AUTO_RENEW_FIELD)
    public Boolean getAutoRenew() {
        return autoRenew;
    }

    public void setAutoRenew(Boolean autoRenew) {
        this.autoRenew = autoRenew;
    }

    @XmlElement(name = START_DATE_FIELD)
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    @XmlElement(name = END_DATE_FIELD)
    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    @XmlElement(name = LEGACY_SYSTEM_ID_FIELD)
    public String getLegacySystemId() {
        return legacySystemId;
    }

    public void setLegacySystemId(String legacySystemId) {
        this.legacySystemId = legacySystemId;
    }

    @XmlElement(name = NEXT_BILLING_DATE_FIELD)
    public Date getNextBillingDate() {
        return nextBillingDate;
    }

    public void setNextBillingDate(Date nextBillingDate) {
        this.nextBillingDate = nextBillingDate;
    }

    @XmlElement(name = EXPIRATION_WARNING_FIELD)
    public Integer getExpirationWarning() {
        return expirationWarning;
    }

    public void setExpirationWarning(Integer expirationWarning) {
        this.expirationWarning = expirationWarning;
    }

    @XmlElement(name = PAYMENT_INFO_FIELD)
    public String getPaymentInfo() {
        return paymentInfo;
    }

    public void setPaymentInfo(String paymentInfo) {
        this.paymentInfo = paymentInfo;
    }

    @XmlElement(name = PRODUCT_LINE_FIELD)
    public String getProductLine() {
        return productLine;
    }

    public void setProductLine(String productLine) {
        this.productLine = productLine;
    }

    @XmlElement(name = CANCELLATION_DATE_FIELD)
    public Date getCancellationDate() {
        return cancellationDate;
    }

    public void setCancellationDate(Date cancellationDate) {
        this.cancellationDate = cancellationDate;
    }

    @XmlElement(name = TEMPLATE_TYPE_FIELD)
    public Integer getTemplateType() {
        return templateType;
    }

    public void setTemplateType(Integer templateType) {
        this.templateType = templateType;
    }

    @XmlElement(name = SUBSCRIPTION_STATUS_FIELD)
    public String getSubscriptionStatus() {
        return subscriptionStatus;
    }

    public void setSubscriptionStatus(String subscriptionStatus) {
        this.subscriptionStatus = subscriptionStatus;
    }

    @XmlElement(name = ICON_URL_FIELD)
    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    @XmlElement(name = CHANGE_URL_FIELD)
    public String getChangeUrl() {
        return changeUrl;
    }

    public void setChangeUrl(String changeUrl) {
        this.changeUrl = changeUrl;
    }

    @XmlElement(name = CAN_RENEW_FIELD)
    public Boolean getCanRenew() {
        return canRenew;
    }

    public void setCanRenew(Boolean canRenew) {
        this.canRenew = canRenew;
    }

    @XmlElement(name = CAN_CHANGE_FIELD)
    public Boolean getCanChange() {
        return canChange;
    }

    public void setCanChange(Boolean canChange) {
        this.canChange = canChange;
    }

    @XmlElement(name = CAN_CHANGE_PAYMENT_FIELD)
    public Boolean getCanChangePayment() {
        return canChangePayment;
    }

    public void setCanChangePayment(Boolean canChangePayment) {
        this.canChangePayment = canChangePayment;
    }

    @XmlElement(name = CAN_REDEEM_TO_DONGLE_FIELD)
    public Boolean getCanRedeemToDongle() {
        return canRedeemToDongle;
    }

    public void setCanRedeemToDongle(Boolean canRedeemToDongle) {
        this.canRedeemToDongle = canRedeemToDongle;
    }

    @XmlElement(name = PRODUCT_NAME_FIELD)
    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    @XmlElement(name = SYSTEM_ID_FIELD)
    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    @XmlElement(name = MACHINE_NAME_FIELD)
    public String getMachineName() {
        return machineName;
    }

    public void setMachineName(final String machineName) {
        this.machineName = machineName;
    }

    @XmlElement(name = SOFTWARE_UPGRADES_END_DATE_FIELD)
    public Date getSoftwareUpgradesEndDate() {
        return softwareUpgradesEndDate;
    }

    /**
     * The parameter has a different name from the field, but its value goes unchanged into
     * softwareUpgradesEndDate.
     */
    public void setSoftwareUpgradesEndDate(Date softwareUpgradeExpiresDate) {
        this.softwareUpgradesEndDate = softwareUpgradeExpiresDate;
    }

    @XmlElement(name = SOFTWARE_UPGRADE_SUBSCRIPTION_STATUS_FIELD)
    public String getSoftwareUpgradeSubscriptionStatus() {
        return softwareUpgradeSubscriptionStatus;
    }

    public void setSoftwareUpgradeSubscriptionStatus(String softwareUpgradeSubscriptionStatus) {
        this.softwareUpgradeSubscriptionStatus = softwareUpgradeSubscriptionStatus;
    }

    /**
     * The accessors drop the "is" of the isB2B field, while the explicit element name IsB2B comes
     * from ISB2B_FIELD.
     */
    @XmlElement(name = ISB2B_FIELD)
    public Boolean getB2B() {
        return isB2B;
    }

    public void setB2B(Boolean b2B) {
        isB2B = b2B;
    }

    @Override
    public boolean equals(final Object o) {
        // The same reference is equal at once, and instanceof returns false for null while also
        // accepting subclasses of Entitlement.
        if (this == o) return true;
        if (!(o instanceof Entitlement)) return false;

        final Entitlement that = (Entitlement) o;

        // This is a null-safe id comparison: two null ids count as equal, while a null id and a
        // non-null one do not. Example: entitlements with id "S1" and names "A" and "B" are equal,
        // because nothing beyond id is compared.
        if (id != null ? !id.equals(that.id) : that.id != null) return false;

        return true;
    }

    /**
     * Returns the live collection, not a copy, so a caller that adds to it changes this
     * entitlement.
     */
    @XmlElement(name = INCLUDED_SUPPORT_CONTRACT)
    public Collection<IncludedSupportContract> getIncludedSupportContractCollection() {
        return includedSupportContractCollection;
    }

    /**
     * Keeps the caller's collection by reference; passing null replaces the empty default, and the
     * getter then returns null.
     */
    public void setIncludedSupportContractCollection(final Collection<IncludedSupportContract> includedSupportContractCollection) {
        this.includedSupportContractCollection = includedSupportContractCollection;
    }

    @XmlElement(name = PRODUCT_DETAIL_FIELD)
    public Collection<ProductDetail> getProductDetailCollection() {
        return productDetailCollection;
    }

    // Each product detail takes over this entitlement's redemption code.
    public void setProductDetailCollection(final Collection<ProductDetail> productDetailCollection) {
        // The loop writes into the caller's ProductDetail objects themselves and runs before the
        // field is assigned, so a null argument throws NullPointerException and leaves the
        // previous collection in place. A null redemption code is passed to each detail as null.
        for(ProductDetail productDetail:  productDetailCollection)  {
            productDetail.setRedemptionCode(this.redemptionCode);
        }
        this.productDetailCollection = productDetailCollection;
    }

    @XmlElement(name = PRODUCT_CODE_PRODUCT_VERSION_FIELDS)
    public ProductCodeVersions getProductCodeVersions() {
        return productCodeVersions;
    }

    public void setProductCodeVersions(final ProductCodeVersions productCodeVersions) {
        this.productCodeVersions = productCodeVersions;
    }

    /**
     * Delegates to the holder stored by setProductCodeVersions and creates nothing here, so that
     * setter must run first.
     */
    public void addProductCodeVersions(final Collection<ProductCodeVersion> productCodeVersionCollection) {
        productCodeVersions.addCollectionToProductCodeVersion(productCodeVersionCollection);
    }

    @Override
    public int hashCode() {
        // Hashes id only, matching equals, and gives 0 for a null id, so all entitlements without
        // an id fall into one bucket and a HashSet keeps at most one of them.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Prints most scalar fields, but leaves out the collections, productCodeVersions,
        // storefront, paymentMethod, paymentMethodNumber, activationId, subscriptionType,
        // renewalNeeded and isAnyPluginsBundled.
        return "Entitlement{" +
                "id='" + id + '\'' +
                ", redemptionCode='" + redemptionCode + '\'' +
                ", autoRenew=" + autoRenew +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                ", legacySystemId='" + legacySystemId + '\'' +
                ", nextBillingDate=" + nextBillingDate +
                ", expirationWarning=" + expirationWarning +
                ", paymentInfo='" + paymentInfo + '\'' +
                ", productLine='" + productLine + '\'' +
                ", cancellationDate=" + cancellationDate +
                ", subscriptionDuration=" + subscriptionDuration +
                ", templateType=" + templateType +
                ", subscriptionStatus=" + subscriptionStatus +
                ", iconUrl='" + iconUrl + '\'' +
                ", changeUrl='" + changeUrl + '\'' +
                ", canRenew=" + canRenew +
                ", canChange=" + canChange +
                ", canChangePayment=" + canChangePayment +
                ", canRedeemToDongle=" + canRedeemToDongle +
                ", productName='" + productName + '\'' +
                ", systemId='" + systemId + '\'' +
                ", name='" + name + '\'' +
                ", currencyIsoCode='" + currencyIsoCode + '\'' +
                ", createdDate=" + createdDate +
                ", LastModifiedDate=" + LastModifiedDate +
                ", accountId=" + accountId +
                ", machineName=" + machineName +
                ", softwareUpgradesEndDate=" + softwareUpgradesEndDate +
                ", softwareUpgradeSubscriptionStatus=" + softwareUpgradeSubscriptionStatus +
                ", isB2B=" + isB2B +
                '}';
    }
}
