/*
 * Finishes login service setup once the database is ready: on DatabaseServicesEvent it runs the
 * login service's post-database initialization, and if that throws anything it asks the
 * entitlement service to postpone that initialization until online.
 */
package com.dratetro.fncservice.event.handler;

import com.dratetro.fncservice.event.DatabaseServicesEvent;
import com.dratetro.upstream.service.EntitlementService;
import com.dratetro.upstream.service.impl.LoginServiceImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class DatabaseServicesEventHandler implements ApplicationListener<DatabaseServicesEvent> {
    public static final Logger logger = LoggerFactory.getLogger(DatabaseServicesEventHandler.class);

    @Autowired
    private LoginServiceImpl loginServiceImpl;

    @Autowired
    private EntitlementService entitlementService;

    @Override
    public void onApplicationEvent(DatabaseServicesEvent event) {
        try {
            loginServiceImpl.initAfterDatabaseInitialized();
        } catch (Exception e) {
            entitlementService.postponeLoginServiceInitializationUntilOnline();
        }
    }

}
