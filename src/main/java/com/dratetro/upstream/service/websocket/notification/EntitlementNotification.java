/*
 * Parses an entitlement event JSON into a subject plus a Data holder that carries the consumer id
 * and one Content item. The data object can hold an order-item or a subscription object. Whichever
 * is present is mapped field by field into an OrderItem or a SubscriptionItem through the two read
 * helpers, which return null for absent fields. Parse and date errors are thrown to the caller
 * rather than caught.
 */
package com.dratetro.upstream.service.websocket.notification;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class EntitlementNotification {
	
	private String subject;
	private Data data;
	
	public static EntitlementNotification createEntitlementNotification(String jsonString) throws Exception {
		EntitlementNotification entitlementNotification = new EntitlementNotification();
		Data data = new Data();
		Content content = null;
		
		JSONParser parser = new JSONParser();
		JSONObject json = (JSONObject)parser.parse(jsonString);
		String subject = readStringField(json, "subject");
		entitlementNotification.setSubject(subject);
		
        // The data object is required: if it is absent, the next read fails on a null object.
        JSONObject dataJson = (JSONObject) json.get("data");
        
		String consumerId = readStringField(dataJson, "consumerId");
		
		JSONObject orderItemJson = (JSONObject) dataJson.get("order-item");
		if (orderItemJson!=null) {
			content = new OrderItem();
		
			String id = readStringField(orderItemJson, "Id");
			String ccrzProductTypeC = readStringField(orderItemJson, "ccrz__ProductType__c");
			String ccrzProductNameC = readStringField(orderItemJson, "ccrz__Product_Name__c");
			String avidProductTypeC = readStringField(orderItemJson, "Avid_Product_Type__c");
			String ccrzOrderItemStatusC = readStringField(orderItemJson, "ccrz__OrderItemStatus__c");
		
			((OrderItem) content).setId(id);
			((OrderItem) content).setCcrzProductTypeC(ccrzProductTypeC);
			((OrderItem) content).setCcrzProductNameC(ccrzProductNameC);
			((OrderItem) content).setAvidProductTypeC(avidProductTypeC);
			((OrderItem) content).setCcrzOrderItemStatusC(ccrzOrderItemStatusC);
		}
		
		// Checked after the order item, so when both objects are present the subscription replaces
		// it as the content. When neither is present, the content is null.
		JSONObject subscriptionJson = (JSONObject) dataJson.get("subscription");
		if (subscriptionJson!=null) {
			content =  new SubscriptionItem();
			
			String id = readStringField(subscriptionJson, "Id");
			Date endDateC = readDateTimeField(subscriptionJson, "End_Date__c");
			String ownerSEmailC = readStringField(subscriptionJson, "Owner_s_Email__c");
			String subscriptionRTC = readStringField(subscriptionJson, "SubscriptionRT__c");
			Date startDateC = readDateTimeField(subscriptionJson, "Start_Date__c");
			String limitC = readStringField(subscriptionJson, "Limit__c");
			String subscriptionStatusC = readStringField(subscriptionJson, "Subscription_Status__c");

			((SubscriptionItem) content).setEndDateC(endDateC);
			((SubscriptionItem) content).setOwnerSEmailC(ownerSEmailC);
			((SubscriptionItem) content).setId(id);
			((SubscriptionItem) content).setSubscriptionRTC(subscriptionRTC);
			((SubscriptionItem) content).setStartDateC(startDateC);
			((SubscriptionItem) content).setLimitC(limitC);
			((SubscriptionItem) content).setSubscriptionStatusC(subscriptionStatusC);
		}
		data.setContent(content);
		data.setConsumerId(consumerId);
		entitlementNotification.setData(data);
		return entitlementNotification;
	}

	/**
	 * Any present value is rendered with toString, so numbers and booleans come back as their
	 * text. Absent keys and JSON nulls give null.
	 */
	public static String readStringField(JSONObject jsonObj, String fieldName) {
		String fieldAsStr = null;
		Object obj = jsonObj.get(fieldName);
		if (obj!=null) {
			fieldAsStr = obj.toString();
		}
		return fieldAsStr;
	}
	
	//Read a date time field and convert it to a java.util.date
	public static Date readDateTimeField(JSONObject jsonObj, String fieldName) throws Exception {
		Date date = null;
		Object dateAsObject = jsonObj.get(fieldName);
		
		if (dateAsObject!=null) {
			
			String dateAsString = dateAsObject.toString();
			// Besides a real null, the literal text null and the empty string also count as no
			// date.
			if ((dateAsString!=null) && 
					(!dateAsString.equalsIgnoreCase("null")) &&
							(!dateAsString.equalsIgnoreCase(""))) {
				
				// Expects a date and a time joined by T, with exactly one trailing character, such
				// as Z, after the milliseconds. That character is cut off and the rest is parsed
				// with the pattern below in the JVM's default time zone. A value with no T makes
				// the access to index 1 throw.
				String[] dateAndTime = dateAsString.split("T");
				String dateAndTimeAsString = dateAndTime[0] + " " + dateAndTime[1].substring(0,dateAndTime[1].length()-1);
				SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS");
				date = formatter.parse(dateAndTimeAsString);
			}
		}
		return date;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}
	
}
