/*
 * Starts its own program, connects a client through Accounts, logs in as the test user and waits
 * for an entitlement push naming subscription a0S-demo-editor-1 before any test runs. One test
 * asks for the entitlements to be sent again and inspects the pushes sent before the reply. The
 * other adds a subscription to the served data file, asks for a refresh and waits for it,
 * restoring the file even on failure. Both tests share one client and its list of received frames.
 */
package com.dratetro.fncservice.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratetro.fncservice.websocket.Program.FncClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The logged-in account's entitlements come from the stand-in's cloud services into the DB and the pushes. */
class EntitlementsIT {
	private static final String DEMO_PLUGIN = "{3A9C1E7B-5F2D-4B8A-A1C3-D4E5F6071829}";
	private static Program program;
	private static FncClient client;

	@BeforeAll
	static void start() throws Exception {
		program = Program.start();
		client = Accounts.client(program);
		// Only frames from this index on count, so pushes sent during start-up cannot satisfy the
		// wait.
		int from = client.received().size();
		// The login reply is the HTTP-style status as a string.
		assertEquals("200", client.data("product.login", "user=" + Accounts.USER + ",pwd=" + Accounts.PASSWORD));
		Accounts.after(client, from, frame -> frame.contains("<Subject>avid.entitlement.update</Subject>") && frame.contains("<Id>a0S-demo-editor-1</Id>"));
	}

	@AfterAll
	static void stop() throws Exception {
		program.stop();
	}

	@Test
	void subscriptionsOrderItemsFreeAndResoldEntitlementsAndBundledPluginsArePushedFromTheStore() throws Exception {
		List<String> pushes = Accounts.pushesAnswering(client, "fnc.product.sendEntitlementsBySocket", null);
		// Whitespace between tags is removed so the substring checks match whatever the
		// formatting.
		String entitlements = Accounts.last(pushes, "<Entitlement>").replaceAll(">\\s+<", "><");
		// Cuts from the subscription's Id to the end of its own Entitlement element, so the plugin
		// check cannot match another entitlement.
		String subscription = entitlements.substring(entitlements.indexOf("<Id>a0S-demo-editor-1</Id>"));
		subscription = subscription.substring(0, subscription.indexOf("</Entitlement>"));
		// the plugin bundled with the subscription is attached to it (no category, unlike the products of its own line)
		assertTrue(subscription.contains("<ProductCodeProductVersion><ProductCode>" + DEMO_PLUGIN + "</ProductCode>"), subscription);
		assertTrue(entitlements.contains("<Id>FreeEntitlement1</Id>"), entitlements);

		String account = Accounts.last(pushes, "<IsAuthenticated>");
		// The account push holds two B2B entitlement collections, carrying the two part numbers
		// checked next.
		assertEquals(2, Accounts.count(account, "<b2BEntitlementCollection>"), account);
		assertTrue(account.contains("<partNumber>DR-0001</partNumber>") && account.contains("<partNumber>DR-0002</partNumber>"), account);
		assertTrue(account.contains("<Sku>DP-0001</Sku>"), account);
	}

	@Test
	void aRefreshBringsTheCloudsNewSubscription() throws Exception {
		Path file = Program.standInData().resolve("subscriptions.json");
		byte[] original = Files.readAllBytes(file);
		try {
			JsonObject subscriptions = JsonParser.parseString(new String(original, StandardCharsets.UTF_8)).getAsJsonObject();
			JsonArray list = subscriptions.getAsJsonArray("response");
			// The new entry copies the first subscription and changes only its Id.
			JsonObject added = list.get(0).getAsJsonObject().deepCopy();
			added.addProperty("Id", "a0S-demo-editor-2");
			list.add(added);
			Files.write(file, subscriptions.toString().getBytes(StandardCharsets.UTF_8));

			// Frames from earlier tests are skipped by starting the search here.
			int from = client.received().size();
			assertEquals("true", client.data("fnc.product.entitlements", null));
			Accounts.after(client, from, frame -> frame.contains("<Subject>avid.entitlement.update</Subject>") && frame.contains("<Id>a0S-demo-editor-2</Id>"));
		} finally {
			// The original bytes go back so other tests reading the served data see the unchanged
			// file.
			Files.write(file, original);
		}
	}
}
