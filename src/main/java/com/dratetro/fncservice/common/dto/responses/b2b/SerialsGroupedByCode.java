package com.dratetro.fncservice.common.dto.responses.b2b;

import java.util.List;

/**
 * The serials of a resold entitlement that share one part number and code, from its
 * SerialsGroupedByCodes array; stored in ACCOUNT.SERIALS_GROUPED_BY_CODES, where B2B_ID points to
 * the entitlement.
 */
public class SerialsGroupedByCode {

	private Long id;
	private String partNumber;
	private String code;
	private Long b2bId;
	private List<SerialInfo> serialInfos;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getPartNumber() {
		return partNumber;
	}

	public void setPartNumber(String partNumber) {
		this.partNumber = partNumber;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Long getB2bId() {
		return b2bId;
	}

	public void setB2bId(Long b2bId) {
		this.b2bId = b2bId;
	}

	public List<SerialInfo> getSerialInfos() {
		return serialInfos;
	}

	public void setSerialInfos(List<SerialInfo> serialInfos) {
		this.serialInfos = serialInfos;
	}
}
