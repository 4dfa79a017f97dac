/*
 * Wraps an UpstreamLinksCollection so that it is written as a child element named URI of whatever
 * element holds this content.
 */
package com.dratetro.fncservice.common.websocket;

import javax.xml.bind.annotation.XmlElement;

public class UpstreamLinksContent{
	/**
	 * Null until setData is called; no default collection is made.
	 */
	private UpstreamLinksCollection data;
	
	public UpstreamLinksContent() {
	}
	
	@XmlElement(name = "URI")  
	public UpstreamLinksCollection getData() {
		return data;
	}
	
	public void setData(UpstreamLinksCollection result) {
		this.data = result;
	}
}
