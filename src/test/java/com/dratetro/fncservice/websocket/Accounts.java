package com.dratetro.fncservice.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dratetro.fncservice.common.websocket.StringSocketNotification;
import com.dratetro.fncservice.websocket.Program.FncClient;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test helper for the log-in and entitlement jobs: the stand-in's user and a client that has handed over the client id and secret. */
final class Accounts {
	static final String USER = "user@example.com";
	static final String PASSWORD = "Passw0rd!";

	private Accounts() {
	}

	/**
	 * Waits until the scheduler has started up: on a home folder it has not seen before (every test's) it logs out the
	 * stored account, so a log-in before that is dropped. Its first pass begins with "Updating of json files...".
	 */
	static void startedUp(Program program) throws Exception {
		Program.waitFor(() -> Program.log(program.home).contains("Updating of json files..."), 60);
	}

	/** A client with an agreed key (pushes deciphered) that has sent configParam1/2, once the program has started up. */
	static FncClient client(Program program) throws Exception {
		startedUp(program);
		FncClient client = program.connect();
		client.agreeKey();
		client.data("fnc.product.configurationParameters", "configParam1=standin-client");
		client.data("fnc.product.configurationParameters", "configParam2=standin-secret");
		return client;
	}

	/** Asks the stand-in's token endpoint itself (as the web sign-in would) for {access token, refresh token}. */
	static String[] issueTokens() throws Exception {
		return issueTokens(Program.standInPort());
	}

	static String[] issueTokens(int standInPort) throws Exception {
		String basic = Base64.getEncoder().encodeToString("standin-client:standin-secret".getBytes(StandardCharsets.UTF_8));
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + standInPort + "/auth/token"))
				.header("Authorization", "Basic " + basic).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("grant_type=password&username=user%40example.com&password=Passw0rd%21")).build();
		String body = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(request, HttpResponse.BodyHandlers.ofString()).body();
		return new String[] {json(body, "access_token"), json(body, "refresh_token")};
	}

	/** The first frame (pushes deciphered) from index {@code from} on that the test accepts. */
	static String after(FncClient client, int from, Predicate<String> test) throws Exception {
		return Program.waitFor(() -> {
			List<String> frames = client.received();
			for (String frame : frames.subList(from, frames.size())) {
				if (test.test(frame)) {
					return frame;
				}
			}
			return null;
		}, 60);
	}

	/** The first token push (avid.token.update) from index {@code from} on whose value the test accepts. */
	static String tokenPushed(FncClient client, int from, Predicate<String> value) throws Exception {
		return tag(after(client, from, frame -> frame.contains("<Subject>avid.token.update</Subject>") && value.test(tag(frame, "value"))), "value");
	}

	/** The frames pushed while the program answered a request that pushes before it replies (the reply is not among them). */
	static List<String> pushesAnswering(FncClient client, String subject, String data) throws Exception {
		int from = client.received().size();
		StringSocketNotification reply = client.call(subject, data);
		assertEquals("true", reply.getData());
		List<String> frames = client.received();
		List<String> pushes = new ArrayList<String>();
		for (String frame : frames.subList(from, frames.size())) {
			if (frame.contains("<uuid>" + reply.getUuid() + "</uuid>")) {
				return pushes;
			}
			pushes.add(frame);
		}
		throw new AssertionError("no reply");
	}

	/** The last of the frames that contains the part. */
	static String last(List<String> frames, String part) {
		String found = null;
		for (String frame : frames) {
			if (frame.contains(part)) {
				found = frame;
			}
		}
		assertNotNull(found, part);
		return found;
	}

	static String tag(String xml, String name) {
		Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return matcher.find() ? matcher.group(1) : null;
	}

	static int count(String text, String part) {
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	private static String json(String body, String name) {
		Matcher matcher = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(body);
		return matcher.find() ? matcher.group(1) : null;
	}
}
