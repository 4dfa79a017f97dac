/*
 * Holds one support contract included with an entitlement, as a JAXB type that Entitlement
 * marshals under its IncludedSupportContract elements. Two sets of constants name its data: the
 * *_FIELD values become XML element names through the annotated getters, and the upper-case
 * *_COLUMN values give one name per field, entitlementId included. Fields are filled only through
 * setters on the implicit no-argument constructor, and nothing here checks their values or defines
 * equality.
 */
package com.dratetro.fncservice.common.dto.responses;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class IncludedSupportContract {

    public static final String ID_FIELD                             = "Id";
    public static final String DESCRIPTION_FIELD                    = "Description";
    public static final String SUPPORT_NAME_FIELD                   = "SupportName";
    public static final String SUBSCRIPTION_STATUS_FIELD            = "SubscriptionStatus";
    /**
     * The element names are StartSupportDate and EndSupportDate, while the constants are called
     * START_DATE_SUPPORT_FIELD and END_DATE_SUPPORT_FIELD; the column constants below put the
     * words in the START_SUPPORT_DATE order instead.
     */
    public static final String START_DATE_SUPPORT_FIELD             = "StartSupportDate";
    public static final String END_DATE_SUPPORT_FIELD               = "EndSupportDate";
    public static final String CAN_CHANGE_FIELD                     = "CanChange";
    public static final String AUTO_RENEW_FIELD                     = "AutoRenew";

    public static final String ID_COLUMN                            = "ID";
    public static final String DESCRIPTION_COLUMN                   = "DESCRIPTION";
    public static final String CAN_CHANGE_COLUMN                    = "CAN_CHANGE";
    public static final String AUTO_RENEW_COLUMN                    = "AUTO_RENEW";
    public static final String START_SUPPORT_DATE_COLUMN            = "START_SUPPORT_DATE";
    public static final String END_SUPPORT_DATE_COLUMN              = "END_SUPPORT_DATE";
    /**
     * This is the column name for subscriptionSupportStatus, whose XML element is the shorter
     * SubscriptionStatus taken from SUBSCRIPTION_STATUS_FIELD.
     */
    public static final String SUBSCRIPTION_SUPPORT_STATUS_COLUMN   = "SUBSCRIPTION_SUPPORT_STATUS";
    public static final String SUPPORT_NAME_COLUMN                  = "SUPPORT_NAME";
    /**
     * entitlementId has a column constant but no element-name constant to go with it.
     */
    public static final String ENTITLEMENT_ID_COLUMN                = "ENTITLEMENT_ID";

    private String id;

    /**
     * The field name is capitalised, but its accessors are getDescription/setDescription, and the
     * element name comes from DESCRIPTION_FIELD.
     */
    private String Description;

    private Boolean canChange;

    private Boolean autoRenew;

    private Date startSupportDate;

    private Date endSupportDate;

    private String subscriptionSupportStatus;

    private String supportName;

    private String entitlementId;

    @XmlElement(name = START_DATE_SUPPORT_FIELD)
    public Date getStartSupportDate() {
        return startSupportDate;
    }

    public void setStartSupportDate(Date startSupportDate) {
        this.startSupportDate = startSupportDate;
    }

    @XmlElement(name = END_DATE_SUPPORT_FIELD)
    public Date getEndSupportDate() {
        return endSupportDate;
    }

    public void setEndSupportDate(Date endSupportDate) {
        this.endSupportDate = endSupportDate;
    }

    /**
     * The getter name differs from the element it writes: getSubscriptionSupportStatus produces
     * SubscriptionStatus, the same element name that Entitlement uses for its own status.
     */
    @XmlElement(name = SUBSCRIPTION_STATUS_FIELD)
    public String getSubscriptionSupportStatus() {
        return subscriptionSupportStatus;
    }

    public void setSubscriptionSupportStatus(String subscriptionSupportStatus) {
        this.subscriptionSupportStatus = subscriptionSupportStatus;
    }

    @XmlElement(name = SUPPORT_NAME_FIELD)
    public String getSupportName() {
        return supportName;
    }

    public void setSupportName(String supportName) {
        this.supportName = supportName;
    }

    @XmlElement(name = ID_FIELD)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @XmlElement(name = DESCRIPTION_FIELD)
    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    @XmlElement(name = CAN_CHANGE_FIELD)
    public Boolean getCanChange() {
        return canChange;
    }

    public void setCanChange(Boolean canChange) {
        this.canChange = canChange;
    }

    @XmlElement(name = AUTO_RENEW_FIELD)
    public Boolean getAutoRenew() {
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
}
