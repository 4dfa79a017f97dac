/*
 * Marker event that starts schema migrations; CStartEventHandler publishes it on context refresh.
 */
package com.dratetro.fncservice.event;

/**
 * Migrations event
 */
public class MigrationsEvent extends AbstractApplicationEvent {
    public MigrationsEvent(Object source) {
        super(source);
    }

}
