package com.dratetro.fncservice.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dratetro.fncservice.websocket.Program.FncClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Support for SsoIT and CloudNotificationsIT: the log-in of the stand-in's user and the SSO frames. */
final class SsoSupport {

	private SsoSupport() {
	}

	/** A /context/fnc client (key agreed) on which the stand-in's user has logged in. */
	static FncClient logIn(Program program) throws Exception {
		FncClient fnc = program.connect();
		// once the session is open
		Program.waitFor(() -> fnc.data("fnc.echo", null), 10);
		fnc.agreeKey();
		Accounts.startedUp(program);
		logIn(fnc);
		return fnc;
	}

	/** Logs the stand-in's user in on the client (the program pushes to its latest /context/fnc client only). */
	static void logIn(FncClient fnc) throws Exception {
		JsonObject login = JsonParser.parseString(Files.readString(Program.standInData().resolve("login.json"))).getAsJsonObject();
		JsonObject user = login.getAsJsonObject("user");
		fnc.data("fnc.product.configurationParameters", "configParam1=" + login.get("clientId").getAsString());
		fnc.data("fnc.product.configurationParameters", "configParam2=" + login.get("clientSecret").getAsString());
		assertEquals("200", fnc.data("product.login", "user=" + user.get("email").getAsString() + ",pwd=" + user.get("password").getAsString()));
	}

	/** An SSO request frame from the component "demo" with the user agent, and data members given as JSON text. */
	static String request(String subject, String userAgent, String moreData) {
		return "{\"type\":\"request\",\"subject\":\"" + subject + "\",\"data\":{\"component\":{\"name\":\"demo\",\"userAgent\":\"" + userAgent
				+ "\"}" + moreData + "}}";
	}

	/** The next SSO frame of the type and subject, parsed. */
	static JsonObject next(FncClient client, String type, String subject, int seconds) throws Exception {
		String frame = client.next(text -> text.startsWith("{") && JsonParser.parseString(text).getAsJsonObject().get("type").getAsString().equals(type)
				&& JsonParser.parseString(text).getAsJsonObject().get("subject").getAsString().equals(subject), seconds);
		return JsonParser.parseString(frame).getAsJsonObject();
	}

	/** Sends a request and answers the first frame of its subject that comes after it. */
	static JsonObject call(FncClient client, String subject, String userAgent, String moreData) throws Exception {
		int before = ofSubject(client, subject).size();
		send(client, request(subject, userAgent, moreData));
		return JsonParser.parseString(Program.waitFor(() -> {
			List<String> frames = ofSubject(client, subject);
			return frames.size() > before ? frames.get(before) : null;
		}, 20)).getAsJsonObject();
	}

	/** Sends the frame once the client's session is open (a Tyrus 1.0 client may get onOpen after connectToServer returned). */
	static void send(FncClient client, String frame) throws Exception {
		Program.waitFor(() -> {
			client.send(frame);
			return true;
		}, 10);
	}

	private static List<String> ofSubject(FncClient client, String subject) throws Exception {
		List<String> frames = new ArrayList<String>();
		for (String frame : client.received()) {
			if (frame.contains("\"subject\":\"" + subject + "\"")) {
				frames.add(frame);
			}
		}
		return frames;
	}

	/** Whether the stand-in issued the access token and still knows it. */
	static boolean issued(String accessToken) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + Program.standInPort() + "/auth/tokens/current").openConnection();
		connection.setRequestProperty("Authorization", "Bearer " + accessToken);
		return connection.getResponseCode() == 200;
	}

	/** POSTs the message to the stand-in's notification socket; answers the number of clients it went to. */
	static int push(String message) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + Program.standInPort() + "/push").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
		try (InputStream in = connection.getInputStream()) {
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("clients").getAsInt();
		}
	}
}
