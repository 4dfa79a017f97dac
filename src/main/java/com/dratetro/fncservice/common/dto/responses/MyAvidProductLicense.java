/*
 * Holds a license end date and a redemption code as raw strings. The date is never parsed, so any
 * format passes through unchanged and null is allowed.
 */
package com.dratetro.fncservice.common.dto.responses;

public class MyAvidProductLicense {
    public static final String END_DATE_FIELD = "EndDate";
    public static final String AVID_REDEMPTION_CODE_FIELD = "AvidRedemptionCode";

    private String endDate;
    private String avidRedemptionCode;

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getAvidRedemptionCode() {
        return avidRedemptionCode;
    }

    public void setAvidRedemptionCode(String avidRedemptionCode) {
        this.avidRedemptionCode = avidRedemptionCode;
    }
}
