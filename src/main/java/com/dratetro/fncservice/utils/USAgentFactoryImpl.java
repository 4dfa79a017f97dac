/*
 * Spring factory that builds USAgent objects whose product base directory is the application cache
 * directory, either left unregistered or registered with product, version, language, notification
 * server URL and instance. Overloads that do not take a URL use the notificationServerUrl field.
 * That field is set only through its setter, so it is null until setNotificationServerUrl is
 * called.
 */
package com.dratetro.fncservice.utils;

import com.dratetro.fncservice.common.service.ApplicationResources;
import com.dratetro.fncservice.common.service.USAgentFactory;

import isus.USAgent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class USAgentFactoryImpl implements USAgentFactory {
	public static final Logger logger = LoggerFactory.getLogger(USAgentFactoryImpl.class);
	/**
	 * These defaults are used by getDefaultRegisteredUSAgent and fill the missing arguments in the
	 * shorter overloads.
	 */
	public static final String DEFAULT_PRODUCT_CODE = "{3595DCF8-90E8-7D84-536B-6B8A1C8CC308}";
	public static final String DEFAULT_VERSION = "1.0.0";
	public static final String DEFAULT_LANGUAGE_ID = "1033";
	private String notificationServerUrl;
	public static final String DEFAULT_INSTANCE = "InstallInstance";

	@Autowired
	private ApplicationResources applicationResources;
	
	/**
	 * "Clean" means unregistered, with only the base directory set. Every registering method in
	 * this class starts from it, except registerUSAgent, which works on an agent the caller
	 * supplies.
	 */
	public USAgent getCleanUSAgent() {
		USAgent usAgent = new USAgent();
		usAgent.setProductBaseDir(this.applicationResources.getCacheDirectory());
		return usAgent;
	}

	public USAgent getDefaultRegisteredUSAgent() {
		logger.info("Create default USAgent...");
		return getRegisteredUSAgent(DEFAULT_PRODUCT_CODE, DEFAULT_VERSION, DEFAULT_LANGUAGE_ID, this.notificationServerUrl, DEFAULT_INSTANCE);
	}
	
	public USAgent getRegisteredUSAgent(String productCode, String version, String languageID, String notificationServerURL, String instance) {
		USAgent usAgent = getCleanUSAgent();
		usAgent.register(productCode, version, languageID, notificationServerURL, instance);
		return usAgent;
	}

	/**
	 * Uses the injected server URL field, unlike the three-argument overload, which takes the URL
	 * from its caller.
	 */
	public USAgent getRegisteredUSAgent(String productCode, String version) {
		USAgent usAgent = getCleanUSAgent();
		usAgent.register(productCode, version, DEFAULT_LANGUAGE_ID,
				this.notificationServerUrl, DEFAULT_INSTANCE);
		return usAgent;
	}
	
	@Override
	public USAgent getRegisteredUSAgent(String productCode, String version, String notificationServerUrl) {
		USAgent usAgent = getCleanUSAgent();
		usAgent.register(productCode, version, DEFAULT_LANGUAGE_ID,
				notificationServerUrl, DEFAULT_INSTANCE);
		return usAgent;
	}

	/**
	 * Registers an agent the caller already holds and leaves its base directory as it was.
	 */
	public void registerUSAgent(USAgent usAgent, String productCode, String version) {
		usAgent.register(productCode, version, DEFAULT_LANGUAGE_ID, this.notificationServerUrl, DEFAULT_INSTANCE);
	}
	
	public void setApplicationResources(ApplicationResources applicationResources) {
		this.applicationResources = applicationResources;
	}
	
	@Override
	public String getNotificationServerUrl() {
		return notificationServerUrl;
	}

	@Override
	public void setNotificationServerUrl(String notificationServerUrl) {
		this.notificationServerUrl = notificationServerUrl;
	}
}
