/*
 * Marker event with no state beyond the base payload and notification fields; toString returns the
 * simple class name.
 */
package com.dratetro.fncservice.event;

/**
 * Token accepted event
 */
public class TokenAcceptedEvent extends AbstractApplicationEvent {
    public TokenAcceptedEvent(Object source) {
        super(source);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
