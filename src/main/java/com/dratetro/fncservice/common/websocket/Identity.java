package com.dratetro.fncservice.common.websocket;

/**
 * The user identity of an SSO message. Gson fills the fields by name, so each field name is the
 * JSON key.
 */
public class Identity {
	private String id;
	private String alias;
	private String email;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
