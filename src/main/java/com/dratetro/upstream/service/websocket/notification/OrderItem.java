/*
 * Holds the order-item fields of an entitlement event as plain strings, which
 * EntitlementNotification copies from the matching JSON keys. Every field starts as null and stays
 * null when its key is absent.
 */
package com.dratetro.upstream.service.websocket.notification;

/**
 * This class holds the content of a notification when the content type is ORDER-ITEM
 * 
 */
public class OrderItem extends Content {

	private String id;
	private String ccrzProductTypeC;
	private String ccrzProductNameC;
	/**
	 * This is the only field here that starts with a capital letter; getAvidProductTypeC and
	 * setAvidProductTypeC read and write it.
	 */
	private String AvidProductTypeC;
	private String ccrzOrderItemStatusC;
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getCcrzProductTypeC() {
		return ccrzProductTypeC;
	}
	
	public void setCcrzProductTypeC(String ccrzProductTypeC) {
		this.ccrzProductTypeC = ccrzProductTypeC;
	}
	
	public String getCcrzProductNameC() {
		return ccrzProductNameC;
	}
	
	public void setCcrzProductNameC(String ccrzProductNameC) {
		this.ccrzProductNameC = ccrzProductNameC;
	}
	
	public String getAvidProductTypeC() {
		return AvidProductTypeC;
	}
	
	public void setAvidProductTypeC(String avidProductTypeC) {
		AvidProductTypeC = avidProductTypeC;
	}
	
	public String getCcrzOrderItemStatusC() {
		return ccrzOrderItemStatusC;
	}
	
	public void setCcrzOrderItemStatusC(String ccrzOrderItemStatusC) {
		this.ccrzOrderItemStatusC = ccrzOrderItemStatusC;
	}
}
