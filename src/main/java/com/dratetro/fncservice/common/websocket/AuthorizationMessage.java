/*
 * Message body carrying a Component, an Identity and an Access tree. Each part can be set directly
 * or created empty by its create method, which stores the new object and returns it for filling
 * in. Creating a part again discards the previous one.
 */
package com.dratetro.fncservice.common.websocket;

public class AuthorizationMessage {
	private Component component;
	private Identity identity;
	private Access access;

	public Component getComponent() {
		return component;
	}

	public void setComponent(Component component) {
		this.component = component;
	}

	public Component createComponent() {
		component = new Component();
		return component;
	}

	public Identity getIdentity() {
		return identity;
	}

	public void setIdentity(Identity identity) {
		this.identity = identity;
	}

	public Identity createIdentity() {
		identity = new Identity();
		return identity;
	}

	public Access getAccess() {
		return access;
	}

	public void setAccess(Access access) {
		this.access = access;
	}

	public Access createAccess() {
		access = new Access();
		return access;
	}
}
