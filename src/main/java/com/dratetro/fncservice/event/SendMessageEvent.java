/*
 * Published by OnCheckingErrorPage together with serialized notification XML and its type and
 * subject.
 */
package com.dratetro.fncservice.event;

/**
 * Send message event
 */
public class SendMessageEvent extends AbstractApplicationEvent {
    public SendMessageEvent(Object source) {
        super(source);
    }
}
