/*
 * Keeps an in-memory log of service connection events in arrival order. Each event is stamped with
 * its end time as it arrives. When a successful event arrives, the optional cleanup service is
 * asked to clean up old downloads.
 */
package com.dratetro.fncservice.common.service.impl;

import com.dratetro.fncservice.common.FNCServiceConnectionEvent;
import com.dratetro.fncservice.common.service.CleanupService;
import com.dratetro.fncservice.service.ApplicationInformationCash;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ApplicationInformationCashImpl implements ApplicationInformationCash {
    /**
     * Marked optional. Without a CleanupService bean the field stays null, and successful events
     * skip the cleanup.
     */
    @Autowired(required=false)
    private CleanupService cleanupService;
    /**
     * The synchronized wrapper makes each single add, get or size call atomic across threads.
     */
    private List<FNCServiceConnectionEvent> connectionEvents = Collections.synchronizedList(new ArrayList<FNCServiceConnectionEvent>());

    @Override
    public void propagateEvent(FNCServiceConnectionEvent fncServiceConnectionEvent){
        fncServiceConnectionEvent.setEndTimeInMS(System.currentTimeMillis());
        connectionEvents.add(fncServiceConnectionEvent);
        // equals is called on the result, so an event with a null result throws
        // NullPointerException, and it does so after the event has already been added to the list.
        if(fncServiceConnectionEvent.getConnectionResult().equals(FNCServiceConnectionEvent.ConnectionResult.SUCCESSFUL) && cleanupService != null){
            cleanupService.cleanupDownloads();
        }
    }

    @Override
    public FNCServiceConnectionEvent getLastEvent(){
        // isEmpty, size and get are separate calls, each locked on its own, not as one step.
        if(!connectionEvents.isEmpty()) {
            return connectionEvents.get(connectionEvents.size() - 1);
        }
        return null;
    }

    @Override
    public List<FNCServiceConnectionEvent> getEvents() {
        // Returns the live list, not a copy. Iterating it is only covered by its locking when done
        // inside a block synchronized on the list.
        return connectionEvents;
    }

    /**
     * Lets the cleanup service be set without autowiring.
     */
    public void setCleanupService(CleanupService cleanupService) {
        this.cleanupService = cleanupService;
    }
}
