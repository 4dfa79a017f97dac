/*
 * Declares callbacks for the message kinds a websocket subscriber can send, one method per kind.
 * Every callback except the marketing one returns a SocketNotificationError to its caller.
 */
package com.dratetro.fncservice.service.websocket;

import com.dratetro.fncservice.common.exceptions.SocketNotificationError;
import com.dratetro.fncservice.common.websocket.AuthorizationMessage;
import com.dratetro.fncservice.common.websocket.BasicSocketNotification;
import com.dratetro.fncservice.common.websocket.EntitlementsMessage;
import com.dratetro.fncservice.common.websocket.OnlineState;
import com.dratetro.fncservice.common.websocket.ProductStateChanges;

public interface SubscriberListener {

	public SocketNotificationError onSubscriberRequestedAuthorization(BasicSocketNotification<AuthorizationMessage> message);

	public SocketNotificationError onSubscriberSendAuthorizationResponse(BasicSocketNotification<AuthorizationMessage> message);

	public SocketNotificationError onSubscriberRequestedEntitlements(BasicSocketNotification<EntitlementsMessage> message);

	/**
	 * Unlike the other callbacks, this one also receives a flag telling whether the connection is
	 * private.
	 */
	public SocketNotificationError onSubscriberRequestedProductStateChanges(BasicSocketNotification<ProductStateChanges> message,
			Boolean isConnectionPrivate);

	public SocketNotificationError onSubscriberRequestedOnlineState(BasicSocketNotification<OnlineState> message);

	/**
	 * Marketing requests arrive as a raw JSON string rather than a typed notification, and no
	 * error result is returned.
	 */
	public void onSubscriberRequestedMarketing(String json);

	/**
	 * Checks a client user-agent string rather than handling a message, and reports the outcome as
	 * a SocketNotificationError like the handlers.
	 */
	public SocketNotificationError isUserAgentSupported(String userAgent);

}
