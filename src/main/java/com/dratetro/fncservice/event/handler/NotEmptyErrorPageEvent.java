/*
 * Event whose payload OnCheckingErrorPage casts to String before starting its error page polling
 * thread.
 */
package com.dratetro.fncservice.event.handler;

import com.dratetro.fncservice.event.AbstractApplicationEvent;

/**
 * ON SEEING ERROR PAGE EVENT
 */
public class NotEmptyErrorPageEvent extends AbstractApplicationEvent {
    public NotEmptyErrorPageEvent(Object source) {
        super(source);
    }
}
