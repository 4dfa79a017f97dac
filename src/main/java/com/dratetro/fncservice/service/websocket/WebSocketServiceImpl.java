/*
 * Spring service that implements WebSocketService by passing every call to WSHandler's static
 * methods, so all instances and all sessions share one handler state. The lifecycle callbacks
 * reach onConnect, onText and onClose, and the notification and registration methods go to their
 * same-named static counterparts.
 */
package com.dratetro.fncservice.service.websocket;

import com.dratetro.fncservice.common.websocket.BasicSocketNotification;

import java.util.ArrayList;
import java.util.List;

import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.springframework.stereotype.Service;

@Service
public class WebSocketServiceImpl implements WebSocketService {

    /**
     * Static, and getUpdateProductCodeList returns the list itself, so anything a caller adds is
     * seen by every later caller. Nothing in this class writes to it.
     */
    private static List<String> updateProductCodeList = new ArrayList<String>();


    @Override
    public void onOpen(Session session, EndpointConfig config) {
        WSHandler.onConnect(session);
    }

    @Override
    public void onClose(Session session, CloseReason closeReason) {

        // Unpacks the CloseReason into its numeric close code and reason phrase, the form
        // WSHandler.onClose takes.
        WSHandler.onClose(session, closeReason.getCloseCode().getCode(), closeReason.getReasonPhrase());
    }

    @Override
    public void onError(Session session, Throwable thr) {
    }


    @Override
    public void onText(Session session, String message) {

        WSHandler.onText(session, message);
    }

    @Override
    public void addNotificationListenerForProduct(WebSocketListener notificationListener, String productName) {
        WSHandler.addNotificationListenerForProduct(notificationListener, productName);
    }

    public static List<String> getUpdateProductCodeList() {
        return updateProductCodeList;
    }

    @Override
    public <T> void notifyAllSubscribes(BasicSocketNotification<T> message) {
        WSHandler.notifyAllSubscribes(message);
    }

    @Override
    public <T> void notifyAllProductStateChangesSubscribes(BasicSocketNotification<T> message) {
        WSHandler.notifyAllProductStateChangesSubscribes(message);
    }

    @Override
    public <T> void notifySubscriberWithProductName(BasicSocketNotification<T> message, String productName) {
        WSHandler.notifySubscriberWithProductName(message, productName);
    }

	@Override
	public void registerSubscriberListener(SubscriberListener subscriberListener) {
		WSHandler.registerSubscriberListener(subscriberListener);
	}
}
