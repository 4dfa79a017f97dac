/*
 * Helpers for the product-sync tests, which edit files the local server serves and then read the
 * program's XML list answers. A product list is taken from the built known_productlist.json,
 * pointed at the server's port, given a version, and written where the server offers newer lists.
 * Notifications are read from and written back to notifications.json as a whole. The entries
 * helpers cut updateInfo or messageInfo elements out of a reply with a regex, and awaitPush checks
 * only frames received after a given count.
 */
package com.dratetro.fncservice.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dratetro.fncservice.websocket.Program.FncClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/** What the product-sync tests share: log-in, the stand-in's product lists and notifications, the listed items. */
final class SyncSupport {
	static final String EDITOR = "{8E0B4C2A-1D3F-4A5B-9C6D-7E8F9A0B1C2D}";
	static final String PLUGIN = "{3A9C1E7B-5F2D-4B8A-A1C3-D4E5F6071829}";

	private SyncSupport() {
	}

	/** Client id, secret and user of stubs/data/login.json. */
	static void logIn(FncClient client) throws Exception {
		// The path is relative to the working directory of the test run.
		JsonObject login = json(Path.of("stubs/data/login.json"));
		JsonObject user = login.getAsJsonObject("user");
		client.data("fnc.product.configurationParameters", "configParam1=" + login.get("clientId").getAsString());
		client.data("fnc.product.configurationParameters", "configParam2=" + login.get("clientSecret").getAsString());
		assertEquals("200", client.data("product.login", "user=" + user.get("email").getAsString() + ",pwd=" + user.get("password").getAsString()));
	}

	/** The built-in product list as the program's Resources folder holds it (pointed at the stand-in), with the given version. */
	static JsonObject productList(String version) throws Exception {
		// Needs the build to have copied the resources into target/classes first.
		String text = new String(Files.readAllBytes(Path.of("target/classes/resources/known_productlist.json")), StandardCharsets.UTF_8);
		JsonObject list = JsonParser.parseString(text.replace("http://localhost:1800", "http://localhost:" + Program.standInPort())).getAsJsonObject();
		// The version, e.g. "1.5", later decides where publish writes the file.
		list.addProperty("version", version);
		return list;
	}

	/**
	 * A linear search by productCode that returns the object inside the list, so edits to it
	 * change the list. Throws IllegalArgumentException naming the code when no product matches.
	 */
	static JsonObject product(JsonObject list, String code) {
		for (int i = 0; i < list.getAsJsonArray("products").size(); i++) {
			JsonObject product = list.getAsJsonArray("products").get(i).getAsJsonObject();
			if (product.get("productCode").getAsString().equals(code)) {
				return product;
			}
		}
		throw new IllegalArgumentException(code);
	}

	/** Offers the list as the newer one the stand-in serves (files/major/major.minor/known_productlist.json). */
	static void publish(JsonObject list) throws Exception {
		// Needs at least major.minor: "1.5" gives files/1/1.5/known_productlist.json, and a
		// version without a dot throws ArrayIndexOutOfBoundsException.
		String[] version = list.get("version").getAsString().split("\\.");
		Path file = Program.standInData().resolve("files/" + version[0] + "/" + version[0] + "." + version[1] + "/known_productlist.json");
		Files.createDirectories(file.getParent());
		Files.write(file, list.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Removes the newer product lists again. */
	static void unpublish() throws Exception {
		// Deletes only major version 1; lists published under another major stay.
		FileUtils.deleteDirectory(Program.standInData().resolve("files/1").toFile());
	}

	static Path notificationsFile() throws Exception {
		return Program.standInData().resolve("notifications.json");
	}

	static JsonObject notifications() throws Exception {
		return json(notificationsFile());
	}

	static void listNotifications(JsonObject notifications) throws Exception {
		// Overwrites the whole file, so callers pass the complete notifications object.
		Files.write(notificationsFile(), notifications.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** An update or message in the update agent's notification form. */
	static JsonObject notification(String kind, String id) {
		JsonObject notification = new JsonObject();
		notification.addProperty("kind", kind);
		notification.addProperty("NP_ID", id);
		notification.addProperty("NP_TITLE", "Title of " + id);
		notification.addProperty("NP_DESCRIPTION", "Description of " + id);
		// Any kind other than "update" gets the Message category.
		notification.addProperty("NP_CATEGORY", kind.equals("update") ? "Update" : "Message");
		// ${base} stays literal in the URL; nothing here replaces it.
		notification.addProperty("NP_DOWNLOAD_URL", "${base}/downloads/" + id + ".zip");
		notification.addProperty("NP_START_DATE", "2026-01-01");
		notification.addProperty("NP_EXPIRE_DATE", "2030-12-31");
		return notification;
	}

	static JsonArray array(JsonObject... items) {
		JsonArray array = new JsonArray();
		for (JsonObject item : items) {
			array.add(item);
		}
		return array;
	}

	/** The entries (updateInfo or messageInfo elements) of a list answer. */
	static List<String> entries(String list, String element) {
		List<String> entries = new ArrayList<String>();
		// Non-greedy with DOTALL, so each element is matched separately even across lines. A
		// nested element of the same name would end the match early.
		Matcher matcher = Pattern.compile("<" + element + ">.*?</" + element + ">", Pattern.DOTALL).matcher(list);
		while (matcher.find()) {
			entries.add(matcher.group());
		}
		return entries;
	}

	/** The listed entries with the given id. */
	static List<String> entries(String list, String element, String id) {
		List<String> found = new ArrayList<String>();
		for (String entry : entries(list, element)) {
			// Matches only an exact <id> element text, so one id does not match another that
			// merely contains it.
			if (entry.contains("<id>" + id + "</id>")) {
				found.add(entry);
			}
		}
		return found;
	}

	/** Waits for a push with the subject among the frames received after the first ones. */
	static void awaitPush(FncClient client, int after, String subject) throws Exception {
		Program.waitFor(() -> {
			List<String> frames = client.received();
			// Frames before index after are skipped. after must not exceed the received count, or
			// subList throws.
			return frames.subList(after, frames.size()).stream().anyMatch(frame -> frame.contains("<Subject>" + subject + "</Subject>"));
		}, 60);
	}

	static String updates(FncClient client) throws Exception {
		return client.data("fnc.product.updateInfo.list", null);
	}

	static String messages(FncClient client) throws Exception {
		return client.data("fnc.product.messageInfo.list", null);
	}

	private static JsonObject json(Path file) throws Exception {
		// Decodes as UTF-8 and requires a JSON object at the top level.
		return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
	}
}
