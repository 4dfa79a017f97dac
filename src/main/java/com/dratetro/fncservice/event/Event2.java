/*
 * Marker event handled by Event2Handler; toString gives the simple class name.
 */
package com.dratetro.fncservice.event;

public class Event2 extends AbstractApplicationEvent {
    public Event2(Object source) {
        super(source);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
