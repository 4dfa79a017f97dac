/*
 * Declares uploads of analytic and usage information: three boolean-returning operations and one
 * combined upload that takes a USAgent and an Analytics event.
 */
package com.dratetro.fncservice.common.service;

import com.dratetro.fncservice.common.json.Analytics;

import isus.USAgent;

public interface AnalyticInfoService {
    boolean uploadAnalyticInfoToServer();

    void uploadAnalyticAndUsageInfoToServer(final USAgent agent, String typeForGa, String onlyAppServerName, String clientName, final Analytics analyticsEvent);

    boolean uploadUsageInfoToServer();

    boolean putAppManagerAnalytics(final String typeRequest);
}
