/*
 * Wraps an Entitlements object so JAXB marshals it as an Entitlement element, with the mapping on
 * the getter.
 */
package com.dratetro.fncservice.common.websocket;

import com.dratetro.fncservice.common.dto.responses.Entitlements;

import javax.xml.bind.annotation.XmlElement;

public class EntitlementContent {
	
	private Entitlements data;
	
	@XmlElement(name="Entitlement")
	public Entitlements getData() {
		return data;
	}

	public void setData(Entitlements data) {
		this.data = data;
	}

}
