/*
 * Event type whose constructor only hands its source object to the superclass.
 */
package com.dratetro.upstream.service.event;

import com.dratetro.fncservice.event.AbstractApplicationEvent;

public class SubscribeUpdatesEvent extends AbstractApplicationEvent {

	public SubscribeUpdatesEvent(Object source) {
		super(source);
	}

}
