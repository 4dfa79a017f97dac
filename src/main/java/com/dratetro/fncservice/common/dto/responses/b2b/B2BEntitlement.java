/*
 * Holds one resold entitlement as text fields plus its list of code groups, filled and read
 * through plain accessors with no logic of its own. The id is the entitlement's own key, which
 * SerialsGroupedByCode's b2bId points back to, and accountId ties it to the account. Both are
 * Longs and stay null until a caller sets them.
 */
package com.dratetro.fncservice.common.dto.responses.b2b;

import java.util.List;

/**
 * A resold (B2B) entitlement of the account, from the resold-entitlements response; stored in
 * ACCOUNT.B2B_ENTITLEMENTS with its serials groups.
 */
public class B2BEntitlement {

	private Long id;
	private String systemId;
	private String programName;
	private String productName;
	private String productId;
	private String productDownload;
	private String partNumber;
	private String activationCode;
	private Long accountId;
	/**
	 * Starts null, not empty, so code reading it must allow for null. The setter keeps the given
	 * list itself rather than a copy, so later changes to that list show here.
	 */
	private List<SerialsGroupedByCode> serialsGroupedByCodes;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public String getProgramName() {
		return programName;
	}

	public void setProgramName(String programName) {
		this.programName = programName;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductDownload() {
		return productDownload;
	}

	public void setProductDownload(String productDownload) {
		this.productDownload = productDownload;
	}

	public String getPartNumber() {
		return partNumber;
	}

	public void setPartNumber(String partNumber) {
		this.partNumber = partNumber;
	}

	public String getActivationCode() {
		return activationCode;
	}

	public void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}

	public Long getAccountId() {
		return accountId;
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	public List<SerialsGroupedByCode> getSerialsGroupedByCodes() {
		return serialsGroupedByCodes;
	}

	public void setSerialsGroupedByCodes(List<SerialsGroupedByCode> serialsGroupedByCodes) {
		this.serialsGroupedByCodes = serialsGroupedByCodes;
	}
}
