/*
 * Reacts to TokenAcceptedEvent by writing a start entry and a finish entry to the log; nothing
 * happens between the two messages, and the event's content is never read.
 */
package com.dratetro.fncservice.event.handler;

import com.dratetro.fncservice.event.TokenAcceptedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class TokenAcceptedEventHandler implements ApplicationListener<TokenAcceptedEvent> {

    private static final Logger LOGGER = LoggerFactory.getLogger(TokenAcceptedEventHandler.class);

    @Override
    public void onApplicationEvent(TokenAcceptedEvent event) {
        LOGGER.info("Start token delivery");

        LOGGER.info("Token delivery finished");
    }

}
