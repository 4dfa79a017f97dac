/*
 * Marker event whose toString override returns the same simple class name as its base.
 */
package com.dratetro.fncservice.event;

public class Event1 extends AbstractApplicationEvent {
    public Event1(Object source) {
        super(source);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
