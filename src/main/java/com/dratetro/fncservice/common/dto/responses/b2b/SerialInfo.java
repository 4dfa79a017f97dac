package com.dratetro.fncservice.common.dto.responses.b2b;

/**
 * One serial of a resold entitlement's code group, from the group's SerialInfos array; stored in
 * ACCOUNT.SERIAL_INFO, where SGBC_ID points to its group.
 */
public class SerialInfo {

	private Long id;
	private String serialNumber;
	private String serialDisplayName;
	private Long sgbcId;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getSerialDisplayName() {
		return serialDisplayName;
	}

	public void setSerialDisplayName(String serialDisplayName) {
		this.serialDisplayName = serialDisplayName;
	}

	public Long getSgbcId() {
		return sgbcId;
	}

	public void setSgbcId(Long sgbcId) {
		this.sgbcId = sgbcId;
	}
}
