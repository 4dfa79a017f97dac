/*
 * Message body with a Component, an Identity and a subscribe flag. The create methods store a new
 * empty part, replacing any earlier one, and return it.
 */
package com.dratetro.fncservice.common.websocket;

public class ProductStateChanges {
	private Component component;
	private Identity identity;
	private Boolean subscribe;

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

	/**
	 * Boxed Boolean, so this returns null while the flag was never set.
	 */
	public Boolean getSubscribe() {
		return subscribe;
	}

	public void setSubscribe(Boolean subscribe) {
		this.subscribe = subscribe;
	}
	
	public Component createComponent() {
		component = new Component();
		return component;
	}
	
	public Identity createIdentity() {
		identity = new Identity();
		return identity;
	}
}
