package com.dratetro.fncservice.websocket;

import static com.dratetro.fncservice.websocket.SsoSupport.call;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratetro.fncservice.websocket.Program.FncClient;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * After the log-in the program listens on the stand-in's notification socket; messages POSTed to the
 * stand-in's /push reach it.
 */
class CloudNotificationsIT {
	private static final String AGENT = "DemoEditor/2:1";
	private static final String PURCHASE = "avid.everywhere.appmanager.purchase";

	private static Program program;
	private static FncClient fnc;
	/** An SSO client subscribed to product state changes: the program forwards entitlement messages to it. */
	private static FncClient sso;

	@BeforeAll
	static void logIn() throws Exception {
		program = Program.start();
		fnc = SsoSupport.logIn(program);
		sso = program.connect("/");
		call(sso, "avid.everywhere.authorization", AGENT, "");
		call(sso, "avid.everywhere.appmanager.productStateChanges", AGENT, ",\"subscribe\":true");
		// a message without order or subscription: forwarded once the program's socket is open
		String hello = "{\"subject\":\"avid.notification.hello\",\"data\":{}}";
		Program.waitFor(() -> {
			SsoSupport.push(hello);
			return forwarded(hello, 1);
		}, 30);
	}

	@AfterAll
	static void stop() throws Exception {
		program.stop();
	}

	@Test
	void subscriptionAndOrderMessagesAreForwardedAndRefreshTheEntitlements() throws Exception {
		Path subscriptions = Program.standInData().resolve("subscriptions.json");
		String original = Files.readString(subscriptions);
		try {
			Files.writeString(subscriptions, original.replace("DEMO-REDEMPTION-0001", "DEMO-REDEMPTION-0002"), StandardCharsets.UTF_8);
			String subscription = "{\"subject\":\"avid.notification.subscription\",\"data\":{\"consumerId\":\"c1\",\"subscription\":{\"Id\":\"a0S-demo-editor-1\","
					+ "\"Start_Date__c\":\"2026-01-01T10:00:00.000Z\",\"End_Date__c\":\"2031-12-31T10:00:00.000Z\",\"Subscription_Status__c\":\"Active\"}}}";
			String order = "{\"subject\":\"avid.notification.order\",\"data\":{\"consumerId\":\"c1\",\"order-item\":{\"Id\":\"oi-2\","
					+ "\"ccrz__Product_Name__c\":\"Demo Plugin\",\"ccrz__OrderItemStatus__c\":\"Completed\"}}}";
			SsoSupport.push(subscription);
			assertTrue(forwarded(subscription, 10));
			SsoSupport.push(order);
			assertTrue(forwarded(order, 10));
			// the refresh comes 15 s after the last such message
			fnc.next(text -> text.contains("<Subject>avid.entitlement.update</Subject>") && text.contains("DEMO-REDEMPTION-0002"), 60);
		} finally {
			Files.writeString(subscriptions, original, StandardCharsets.UTF_8);
		}
	}

	@Test
	void aLinkMessageReachesTheFncClientAndACollaborationMessageDoesNotWithTheTogglesOff() throws Exception {
		SsoSupport.push("{\"subject\":\"avid.collaboration.messaging\",\"data\":{\"event\":\"message_created\","
				+ "\"createdBy\":{\"identityId\":\"someone-else\",\"contextId\":\"c1\"},\"message\":{\"text\":\"Hello\"}}}");
		SsoSupport.push("{\"subject\":\"avid.link.offer\",\"data\":{\"description\":\"New <offer>\",\"url\":\"http://localhost/offer?a=1&b=2\"}}");
		String push = fnc.next(text -> text.contains("<Type>avid.link.offer</Type>"), 20);
		assertTrue(push.contains("<Subject>avid.link.genericNotification</Subject>"), push);
		assertTrue(push.contains("<description>New &lt;offer&gt;</description><url>http://localhost/offer?a=1&amp;b=2</url>"), push);
		// the messages are handled in order: the chat notification would have come first
		assertFalse(fnc.received().stream().anyMatch(text -> text.contains("avid.appmanager.chatNotification")));
	}

	/** Whether the SSO client got the message as the program forwards it, within the seconds. */
	private static boolean forwarded(String message, int seconds) throws Exception {
		try {
			sso.next(text -> text.contains("\"subject\":\"" + PURCHASE + "\"")
					&& message.equals(JsonParser.parseString(text).getAsJsonObject().get("data").getAsString()), seconds);
			return true;
		} catch (AssertionError e) {
			return false;
		}
	}
}
