/*
 * Message body with a Component, an Identity and a nullable Boolean online flag.
 */
package com.dratetro.fncservice.common.websocket;

public class OnlineState {
	private Component component;
	private Identity identity;
	private Boolean isOnline;
	
	public OnlineState() {
		
	}
	
	/**
	 * Sets only the flag; component and identity stay null until set or created, and the
	 * no-argument form leaves the flag null too.
	 */
	public OnlineState(Boolean isOnline) {
		this.isOnline = isOnline;
	}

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

	public Boolean getIsOnline() {
		return isOnline;
	}

	public void setIsOnline(Boolean isOnline) {
		this.isOnline = isOnline;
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
