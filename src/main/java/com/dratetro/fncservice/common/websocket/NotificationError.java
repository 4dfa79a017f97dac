package com.dratetro.fncservice.common.websocket;

import java.util.Map;

import javax.xml.bind.annotation.XmlType;

/**
 * One error entry of a notification. JAXB and Gson both use the property names, so the elements
 * and keys are errorCode, errorDescription, moreInfo and params. Unset values are left out.
 */
@XmlType(propOrder = {"errorCode", "errorDescription", "moreInfo", "params"})
public class NotificationError {
	private String errorCode;
	private String errorDescription;
	private String moreInfo;
	private Map<String, String> params;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}

	public String getMoreInfo() {
		return moreInfo;
	}

	public void setMoreInfo(String moreInfo) {
		this.moreInfo = moreInfo;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}
}
