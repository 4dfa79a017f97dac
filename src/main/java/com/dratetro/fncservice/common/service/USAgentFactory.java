/*
 * Declares a factory for registered USAgent objects and holds a settable notification server URL.
 */
package com.dratetro.fncservice.common.service;

import isus.USAgent;

public interface USAgentFactory {
	USAgent getRegisteredUSAgent(String token, String guid, String urlserver);

	String getNotificationServerUrl();

	void setNotificationServerUrl(String notificationServer);
}
