/*
 * Marker event that DatabaseServicesEventHandler answers by initializing the login service.
 */
package com.dratetro.fncservice.event;

public class DatabaseServicesEvent extends AbstractApplicationEvent {
    public DatabaseServicesEvent(Object source) {
        super(source);
    }
}
