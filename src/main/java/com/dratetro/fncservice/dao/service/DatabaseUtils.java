package com.dratetro.fncservice.dao.service;

import com.dratetro.fncservice.common.json.Analytics;
import com.dratetro.fncservice.common.json.Fnc;

/**
 * Provides representation of fnc:fnc response and fnc:fnc:analytics response for application.
 * 
 *
 */
public interface DatabaseUtils {

    /**
     * Defines current database state.
     * 
     * @return current database state.
     */
    String getDatabaseState();

    /**
     * Generates response representation of fnc:fnc.
     * 
     * @return - {@link Fnc}
     */
    Fnc generateFnc();

    /**
     * Generates response representation of fnc:fnc:analytics.
     * 
     * @return - {@link Analytics}
     */
    Analytics generateAnalytics();

    /**
     * Returns object FNC from database.
     * 
     * @return - {@link Fnc}
     */
    Fnc generateFncFromDatabase();

    /**
     * Generates FNC object from cache.
     * 
     * @return - {@link Fnc}
     */
    Fnc getCachedFnc();
}
