/*
 * Declares the websocket endpoint's lifecycle callbacks, along with operations that register
 * product listeners and the subscriber listener and push notifications to authorized clients.
 * Client messages come in through onText, and the notify methods push messages out.
 */
package com.dratetro.fncservice.service.websocket;

import com.dratetro.fncservice.common.websocket.BasicSocketNotification;

import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import org.eclipse.jetty.websocket.api.WebSocketListener;

public interface WebSocketService {

    public void onOpen(Session session, EndpointConfig config);

    public void onClose(Session session, CloseReason closeReason);

    public void onError(Session session, Throwable thr);

    public void onText(Session session, String message);

    public void addNotificationListenerForProduct(WebSocketListener notificationListener, String productName);

    public <T> void notifyAllSubscribes(BasicSocketNotification<T> message);

    public <T> void notifyAllProductStateChangesSubscribes(BasicSocketNotification<T> message);

    public <T> void notifySubscriberWithProductName(BasicSocketNotification<T> message, String productName);

	public void registerSubscriberListener(SubscriberListener subscriberListener);
}
