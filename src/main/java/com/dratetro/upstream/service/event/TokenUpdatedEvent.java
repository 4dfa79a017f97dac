/*
 * Event type carrying a source object; SubscriptionListener reacts to it by opening a
 * notifications web socket.
 */
package com.dratetro.upstream.service.event;

import com.dratetro.fncservice.event.AbstractApplicationEvent;

public class TokenUpdatedEvent extends AbstractApplicationEvent {

	public TokenUpdatedEvent(Object source) {
		super(source);
	}

}
