package com.dratetro.upstream.service.impl;

import com.dratetro.fncservice.common.exceptions.ExceptionLogger;
import com.dratetro.fncservice.common.serialization.XmlClassSerializer;
import com.dratetro.fncservice.common.websocket.BasicSocketNotification;
import com.dratetro.fncservice.event.SendMessageEvent;
import com.dratetro.fncservice.event.publisher.EventPublisher;

import javax.xml.bind.annotation.XmlElement;

import org.slf4j.LoggerFactory;

/**
 * Helper singleton class for storing the current state of the Entitlement
 * Service and for transforming the current state into a message to send to UI.
 * 
 */
public class EntitlementServiceState {

	// Member constants
	private final String ENTITLEMENT_SERVER_COLUMN = "entitlementServer";
	private final String IS_SERVER_PRODUCTION_COLUMN = "isServerProduction";

	// Static instance, instance getter, private constructor for singleton
	// behavior
	private static EntitlementServiceState INSTANCE = null;

	// Member fields
	@XmlElement(name = ENTITLEMENT_SERVER_COLUMN)
	private String currentEntitlementServer;
	@XmlElement(name = IS_SERVER_PRODUCTION_COLUMN)
	private boolean isProductionService;
	// Reference to EntitlementService
	private EntitlementServiceImpl entitlementService;
	// Event publisher member field for sending messages to the UI
	private EventPublisher eventPublisher;

	private EntitlementServiceState() {
		// Private constructor for singleton behavior
	}

	public static EntitlementServiceState getInstance() {
		if (null == INSTANCE) {
			INSTANCE = new EntitlementServiceState();
		}
		return INSTANCE;
	}

	/**
	 * A null server makes the NullPointerException below. refreshEntitlementState catches it and
	 * resets the state.
	 */
	private boolean isServerProduction() throws NullPointerException {
		// Production means the domain is present and "aestg" is absent, ignoring case.
		return currentEntitlementServer.toLowerCase().contains("everywhere.vendor.example")
				&& !currentEntitlementServer.toLowerCase().contains("aestg");
	}

	public void setEntitlementService(final EntitlementServiceImpl service) {
		this.entitlementService = service;
	}

	public void setEventPublisher(final EventPublisher publisher) {
		this.eventPublisher = publisher;
	}

	/**
	 * With no service set, this does nothing and the last known state stays.
	 */
	private void refreshEntitlementState() {
		// Get the endpoints server - just the server, leave out the endpoints
		// string before the "/"
		if (null != entitlementService) {
			try {
				// Only the "/endpoints" suffix is removed. For example,
				// "host.everywhere.vendor.example/endpoints" becomes
				// "host.everywhere.vendor.example", which counts as production.
				this.currentEntitlementServer = entitlementService.getAvidEntitlementsServer().replace(
						"/endpoints", "");
				this.isProductionService = isServerProduction();
			} catch (NullPointerException ex) {
				// No usable server address: reset the state
				this.currentEntitlementServer = null;
				this.isProductionService = false;
			}
		}

	}

	/**
	 * The state is refreshed before every send. Nothing is published while no server address is
	 * known.
	 */
	public void sendCurrentStateToUi() {
		refreshEntitlementState();
		if (null != this.currentEntitlementServer) {
			// The singleton itself is the payload, so only its XmlElement fields reach the XML.
			try {
				// Create a notification message so it can be converted to XML
				BasicSocketNotification<EntitlementServiceState> tokenNotification = BasicSocketNotification
						.createNotification("appmanager_entitlementServiceState",
								"avid.appmanager.entitlementServiceState", this);
				String notificationXmlToSend = XmlClassSerializer.getXmlStringByClass(tokenNotification);

				// Publish the state message to the UI
				this.eventPublisher.publishEvent(SendMessageEvent.class, notificationXmlToSend,
						"appmanager_entitlementServiceState",
						"avid.appmanager.entitlementServiceState");
			} catch (Exception ex) {
				// Serialisation or publish failures, including an unset publisher, are logged and
				// not rethrown.
				ExceptionLogger.logError(LoggerFactory.getLogger(EntitlementServiceState.class), ex);
			}
		}
	}
}
