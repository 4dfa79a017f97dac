package com.dratetro.fncservice.common.websocket;

/**
 * The sending component of an SSO message. Gson fills the fields by name, so each field name is
 * the JSON key.
 */
public class Component {
	private String id;
	private String name;
	private String userAgent;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
}
