/*
 * Binds a name/value pair through the annotated getters. Under the default JAXB mapping, a null
 * name or value leaves its element out of the XML.
 */
package com.dratetro.fncservice.common.websocket;

import javax.xml.bind.annotation.XmlElement;

/**
 * One service link: the service name and its address.
 */
public class UpstreamLinks {
	private String name;
	private String value;

	@XmlElement(name = "Name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlElement(name = "Value")
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
