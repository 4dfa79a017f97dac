package com.dratetro.upstream.service.websocket.notification;

/**
 * The data part of an upstream entitlement notification: the consumer id it was sent to and its
 * content, an OrderItem or a SubscriptionItem, or null when the message holds neither.
 */
public class Data {

	private String consumerId;
	private Content content;

	public String getConsumerId() {
		return consumerId;
	}

	public void setConsumerId(String consumerId) {
		this.consumerId = consumerId;
	}

	public Content getContent() {
		return content;
	}

	public void setContent(Content content) {
		this.content = content;
	}
}
