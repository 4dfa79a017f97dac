/*
 * Holds the subscription fields of an entitlement event, which EntitlementNotification fills from
 * the matching JSON keys. All fields are null until set and stay null when a key is absent.
 */
package com.dratetro.upstream.service.websocket.notification;

import java.util.Date;

/**
 * This class holds the content of a notification when the content type is SUBSCRIPTION
 * 
 */
public class SubscriptionItem extends Content {
	private String id;
	/**
	 * The two dates arrive already parsed by readDateTimeField. They are null when the source
	 * value was missing, empty or the text null.
	 */
	private Date endDateC;
	private String ownerSEmailC;
	private String subscriptionRTC;
	private Date startDateC;
	/**
	 * Kept as text even if the JSON held a number, because it is read with readStringField.
	 */
	private String limitC;
	private String subscriptionStatusC;
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public Date getEndDateC() {
		return endDateC;
	}
	
	public void setEndDateC(Date endDateC) {
		this.endDateC = endDateC;
	}

	public String getOwnerSEmailC() {
		return ownerSEmailC;
	}
	
	public void setOwnerSEmailC(String ownerSEmailC) {
		this.ownerSEmailC = ownerSEmailC;
	}
	
	public String getSubscriptionRTC() {
		return subscriptionRTC;
	}
	
	public void setSubscriptionRTC(String subscriptionRTC) {
		this.subscriptionRTC = subscriptionRTC;
	}
	
	public Date getStartDateC() {
		return startDateC;
	}
	
	public void setStartDateC(Date startDateC) {
		this.startDateC = startDateC;
	}
	
	public String getLimitC() {
		return limitC;
	}
	
	public void setLimitC(String limitC) {
		this.limitC = limitC;
	}
	
	public String getSubscriptionStatusC() {
		return subscriptionStatusC;
	}
	
	public void setSubscriptionStatusC(String subscriptionStatusC) {
		this.subscriptionStatusC = subscriptionStatusC;
	}
}
