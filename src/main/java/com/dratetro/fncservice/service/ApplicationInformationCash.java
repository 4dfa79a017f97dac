/*
 * Declares a store of connection events that takes in new events and returns either the most
 * recent one or all of them.
 */
package com.dratetro.fncservice.service;

import com.dratetro.fncservice.common.FNCServiceConnectionEvent;

import java.util.List;

public interface ApplicationInformationCash {
    void propagateEvent(FNCServiceConnectionEvent event);
    FNCServiceConnectionEvent getLastEvent();
    List<FNCServiceConnectionEvent> getEvents();
}
