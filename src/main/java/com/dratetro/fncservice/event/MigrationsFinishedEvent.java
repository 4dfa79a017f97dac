/*
 * Published by MigrationsEventHandler once migration handling completes without throwing.
 */
package com.dratetro.fncservice.event;

/**
 * Migrations Finished event
 */
public class MigrationsFinishedEvent extends AbstractApplicationEvent {
    public MigrationsFinishedEvent(Object source) {
        super(source);
    }
}
