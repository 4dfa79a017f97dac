/*
 * Listens for SendMessageEvent and forwards its String payload through the outgoing message
 * interface, but only when the payload, notification type and notification subject are all
 * non-null; otherwise it logs an error and drops the event.
 */
package com.dratetro.fncservice.event.handler;

import com.dratetro.fncservice.common.websocket.OutgoingMessageInterface;
import com.dratetro.fncservice.event.SendMessageEvent;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class OnSendMessageBySocket implements ApplicationListener<SendMessageEvent> {

    /**
     * Assigned only through the setter, so it must be set before the first event arrives.
     */
    private OutgoingMessageInterface outgoingMessageInterface;
    public static final Logger logger = LoggerFactory.getLogger(OnSendMessageBySocket.class);

    public void setOutgoingMessageInterface(OutgoingMessageInterface outgoingMessageInterface) {
        this.outgoingMessageInterface = outgoingMessageInterface;
    }

    public void setAppManagerPortNumber(Integer appManagerPortNumber) {
    }

    @PostConstruct
    private void init() {

    }

    @Override
    public void onApplicationEvent(SendMessageEvent event) {
        // The payload must be a String, or this cast throws; events from
        // EventPublisher.publishError carry a type and subject, so they pass the check whenever
        // their data is non-null.
        String message = (String) event.getData();
        String messageType = event.getNotificationType();
        String messageSubject = event.getNotificationSubject();

        if (null != message && null != messageType && null != messageSubject) {
            outgoingMessageInterface.sendMessage(message);
        } else {
            logger.error("Can't send message to AppManager, message, messageType or messageSubject is null");
        }
    }
}
