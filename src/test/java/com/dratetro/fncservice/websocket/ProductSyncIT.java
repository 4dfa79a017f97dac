package com.dratetro.fncservice.websocket;

import static com.dratetro.fncservice.websocket.SyncSupport.EDITOR;
import static com.dratetro.fncservice.websocket.SyncSupport.PLUGIN;
import static com.dratetro.fncservice.websocket.SyncSupport.array;
import static com.dratetro.fncservice.websocket.SyncSupport.entries;
import static com.dratetro.fncservice.websocket.SyncSupport.messages;
import static com.dratetro.fncservice.websocket.SyncSupport.notification;
import static com.dratetro.fncservice.websocket.SyncSupport.updates;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratetro.fncservice.websocket.Program.FncClient;
import com.google.gson.JsonObject;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The scheduler's pass, woken through fnc.product.entitlements, takes the stand-in's newer
 * product list, registers the products with the update agent, stores the updates and messages the
 * stand-in lists for them, drops those it no longer lists, and pushes the refresh.
 */
class ProductSyncIT {
	private static final String TOOLS = "{5B7D9F1A-2C4E-4F60-8A1B-C3D5E7F90A2B}";
	private static Program program;
	private static FncClient client;
	private static String listed;

	@BeforeAll
	static void start() throws Exception {
		listed = new String(Files.readAllBytes(SyncSupport.notificationsFile()), "UTF-8");
		program = Program.start();
		client = program.connect();
		client.agreeKey();
		Accounts.startedUp(program);
		SyncSupport.logIn(client);
	}

	@AfterAll
	static void stop() throws Exception {
		Files.write(SyncSupport.notificationsFile(), listed.getBytes("UTF-8"));
		SyncSupport.unpublish();
		program.stop();
	}

	@Test
	void aWokenPassTakesTheNewerListAndStoresAndDropsWhatTheStandInLists() throws Exception {
		JsonObject list = SyncSupport.productList("1.1");
		JsonObject tools = SyncSupport.product(list, EDITOR).deepCopy();
		tools.addProperty("productCode", TOOLS);
		tools.addProperty("productName", "Demo Tools");
		list.getAsJsonArray("products").add(tools);
		SyncSupport.publish(list);
		JsonObject notifications = SyncSupport.notifications();
		// an update limited to helper versions (AM_VERSIONS) is stored only if the running helper is in the range
		JsonObject fits = notification("update", "DT-fits-update");
		fits.addProperty("NP_DESCRIPTION", "For this helper <AM_VERSIONS \"[1.0,)\">");
		JsonObject tooNew = notification("update", "DT-too-new-update");
		tooNew.addProperty("NP_DESCRIPTION", "For later helpers <AM_VERSIONS \"[99.0,)\">");
		notifications.add(TOOLS, array(notification("update", "DT-1.1-update"), notification("message", "DT-news"), fits, tooNew));
		// the plugin is not always refreshable: it is polled because the user's order item entitles it
		notifications.add(PLUGIN, array(notification("update", "DP-2.2-update")));
		SyncSupport.listNotifications(notifications);
		int frames = client.received().size();

		assertEquals("true", client.data("fnc.product.entitlements", null));
		Program.waitFor(() -> entries(updates(client), "updateInfo", "DT-1.1-update").size() == 1
				&& entries(updates(client), "updateInfo", "DP-2.2-update").size() == 1
				&& entries(messages(client), "messageInfo", "DT-news").size() == 1, 60);
		assertTrue(entries(updates(client), "updateInfo", "DT-1.1-update").get(0).contains("<productName>Demo Tools</productName>"));
		assertEquals(1, entries(updates(client), "updateInfo", "DT-fits-update").size());
		assertEquals(0, entries(updates(client), "updateInfo", "DT-too-new-update").size());
		assertTrue(Files.exists(program.home.resolve("Avid/AvidLink/Cache/5B7D9F1A2C4E4F608A1BC3D5E7F90A2B.properties")));
		SyncSupport.awaitPush(client, frames, "avid.database.update.done");

		// the stand-in stops listing the editor's update and the tools' message and limited updates
		notifications.getAsJsonArray(EDITOR).remove(0);
		notifications.add(TOOLS, array(notification("update", "DT-1.1-update")));
		SyncSupport.listNotifications(notifications);
		assertEquals("true", client.data("fnc.product.entitlements", null));
		Program.waitFor(() -> entries(updates(client), "updateInfo", "DE-1.1-update").isEmpty()
				&& entries(messages(client), "messageInfo", "DT-news").isEmpty(), 60);
		String updates = updates(client);
		assertEquals(1, entries(updates, "updateInfo", "DT-1.1-update").size());
		assertEquals(1, entries(updates, "updateInfo", "DP-2.2-update").size());
		assertEquals(1, entries(messages(client), "messageInfo", "DE-welcome-message").size());
	}
}
