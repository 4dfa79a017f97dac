/*
 * Marker event handled by Event3Handler, which prints one hundred numbered steps.
 */
package com.dratetro.fncservice.event;

public class Event3 extends AbstractApplicationEvent {
    public Event3(Object source) {
        super(source);
    }
}
