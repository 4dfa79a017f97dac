/*
 * Listener for MigrationsFinishedEvent, the last step of the migration chain; its handler body is
 * empty, so receiving the event changes nothing.
 */
package com.dratetro.fncservice.event.handler;

import com.dratetro.fncservice.dao.UpstreamLinksDao;
import com.dratetro.fncservice.event.MigrationsFinishedEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * MigrationsFinished handler
 */
@Component
public class MigrationsFinishedEventHandler implements ApplicationListener<MigrationsFinishedEvent> {

    @Autowired
    private UpstreamLinksDao upstreamLinksDao;


    @Override
    public void onApplicationEvent(MigrationsFinishedEvent event) {
    }

}
