package com.dratetro.fncservice.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratetro.fncservice.websocket.Program.FncClient;

import java.nio.file.Path;
import java.util.List;

/**
 * Steps the download and install tests share: a logged-in client whose scheduler pass brought Demo
 * Editor's update (stubs/data/notifications.json) into the database, a product-state client that
 * gets the download and install pushes, and waits on the update's status.
 */
final class UpdateSteps {
	static final String ID = "DE-1.1-update";

	private UpdateSteps() {
	}

	/** Logs the stand-in's user in and waits for the scheduler passes that store the update. */
	static FncClient loggedIn(Program program) throws Exception {
		FncClient client = program.connect();
		// Program.connect can return before the client's onOpen has run (Tyrus 1.0 counts the
		// handshake as done first): the first request is retried until the client can send
		Program.waitFor(() -> client.data("fnc.echo", null), 10);
		client.agreeKey();
		client.data("fnc.product.configurationParameters", "configParam1=standin-client");
		client.data("fnc.product.configurationParameters", "configParam2=standin-secret");
		Accounts.startedUp(program);
		assertEquals("200", client.data("product.login", "user=user@example.com,pwd=Passw0rd!"));
		// the passes after the start and the log-in still change the update (its SKU, the product's registration);
		// after two more the stored update stays as it is
		pass(client);
		pass(client);
		assertTrue(client.data("fnc.product.updateInfo.list", null).contains("<id>" + ID + "</id>"));
		return client;
	}

	/**
	 * fnc.product.entitlements wakes a scheduler pass; waits for the end of a pass that started after
	 * the call, so it read what the test changed before (a pass already running ends first, and its
	 * "done" push must not count). Frames come in the order they were sent, so a "started" push after
	 * the echo's reply is from a pass that began after it.
	 */
	static void pass(FncClient client) throws Exception {
		client.data("fnc.echo", null);
		int from = client.received().size();
		assertEquals("true", client.data("fnc.product.entitlements", null));
		Program.waitFor(() -> {
			List<String> frames = client.received();
			frames = frames.subList(from, frames.size());
			for (int i = 0; i < frames.size(); i++) {
				if (frames.get(i).contains("avid.database.update.started")) {
					return frames.subList(i, frames.size()).stream().anyMatch(frame -> frame.contains("avid.database.update.done"));
				}
			}
			return false;
		}, 60);
	}

	static long count(FncClient client, String text) throws Exception {
		return client.received().stream().filter(message -> message.contains(text)).count();
	}

	/** A client of ws://localhost:PORT/ subscribed to the product state changes (download and install pushes). */
	static FncClient productStateClient(Program program) throws Exception {
		FncClient client = program.connect("/");
		String component = "\"component\":{\"name\":\"test\",\"userAgent\":\"AppManagerCloudTestTool/1:0\"}";
		Program.waitFor(() -> {
			client.send("{\"type\":\"request\",\"subject\":\"avid.everywhere.authorization\",\"data\":{" + component + "}}");
			return true;
		}, 10);
		client.send("{\"type\":\"request\",\"subject\":\"avid.everywhere.appmanager.productStateChanges\",\"data\":{" + component
				+ ",\"subscribe\":true}}");
		client.next(message -> message.contains("\"subscribe\":true"), 30);
		return client;
	}

	/** Downloads the update and answers its progress once it has ended. */
	static String download(FncClient client) throws Exception {
		// the small file may be complete by the time the reply is written
		String reply = client.data("fnc.product.download", ID);
		assertTrue(String.valueOf(tag(reply, "Status")).matches("IN_PROGRESS|COMPLETED"), reply);
		return Program.waitFor(() -> {
			String progress = client.data("fnc.product.downloadProgress", ID);
			return progress.contains("<Status>IN_PROGRESS</Status>") ? null : progress;
		}, 60);
	}

	/** Waits for the install to end (completed, or an error) and checks that it completed without an error. */
	static void installCompleted(FncClient client) throws Exception {
		String status = Program.waitFor(() -> {
			String reply = client.data("fnc.product.installStatus", ID);
			return reply.contains("<ErrorCode>") || "COMPLETED".equals(tag(reply, "Status")) ? reply : null;
		}, 60);
		assertEquals("COMPLETED", tag(status, "Status"), status);
		assertNull(tag(status, "ErrorCode"), status);
	}

	/** The text of the first element of that name, or null. */
	static String tag(String xml, String name) {
		int start = xml.indexOf("<" + name + ">");
		return start < 0 ? null : xml.substring(start + name.length() + 2, xml.indexOf("</" + name + ">", start));
	}

	static Path folder(Program program, String name) {
		return program.home.resolve("Avid/AvidLink").resolve(name);
	}
}
