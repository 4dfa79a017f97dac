/*
 * Marker event that CStartEventHandler publishes right after MigrationsEvent; toString yields the
 * simple class name.
 */
package com.dratetro.fncservice.event;

/**
 * Start scheduling event
 */
public class ScheduleStartEvent extends AbstractApplicationEvent {
    public ScheduleStartEvent(Object source) {
        super(source);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
