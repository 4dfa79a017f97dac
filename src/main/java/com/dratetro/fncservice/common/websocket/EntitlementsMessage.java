/*
 * Message body pairing a Component and an Identity with a RawEntitlements payload. Each part can
 * be set directly or built by its create method. The create method stores a new empty object in
 * the field, replacing any earlier one, and returns it for the caller to fill in.
 */
package com.dratetro.fncservice.common.websocket;

public class EntitlementsMessage {
	private Component component;
	private Identity identity;
	private RawEntitlements entitlements;

	public Component getComponent() {
		return component;
	}

	public void setComponent(Component component) {
		this.component = component;
	}

	public Identity getIdentity() {
		return identity;
	}

	public void setIdentity(Identity identity) {
		this.identity = identity;
	}

	public RawEntitlements getEntitlements() {
		return entitlements;
	}

	public void setEntitlements(RawEntitlements entitlements) {
		this.entitlements = entitlements;
	}
	
	public Component createComponent() {
		component = new Component();
		return component;
	}
	
	public Identity createIdentity() {
		identity = new Identity();
		return identity;
	}
	
	public RawEntitlements createEntitlements() {
		entitlements = new RawEntitlements();
		return entitlements;
	}
}
