/*
 * Starts the application's event chain when a Spring context is refreshed. It publishes
 * MigrationsEvent and then ScheduleStartEvent through EventPublisher, passing only the event
 * classes, so migration handling is requested before scheduling.
 */
package com.dratetro.fncservice.event.handler;

import com.dratetro.fncservice.event.MigrationsEvent;
import com.dratetro.fncservice.event.ScheduleStartEvent;
import com.dratetro.fncservice.event.publisher.EventPublisher;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

/**
 * On application start, we will start migrations
 */
@Component
public class CStartEventHandler implements ApplicationListener<ContextRefreshedEvent> {
    public static final Logger logger = LoggerFactory.getLogger(CStartEventHandler.class);

    @Autowired
    EventPublisher eventPublisher;

    @PostConstruct
    public void init() {
        logger.info("CStartEventHandler bean has been created");
    }

    /**
     * ContextRefreshedEvent fires again on each refresh, including child contexts, so both events
     * can be published more than once.
     */
    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        logger.info("Application Started");
        logger.info("Starting Migrations");
        eventPublisher.publishEvent(MigrationsEvent.class);
        logger.info("Starting Schedules");
        eventPublisher.publishEvent(ScheduleStartEvent.class);
    }
}
