/*
 * Tests the SSO side of the program. Clients connected on the root path send JSON request frames,
 * and the answers depend on the user agent and on whether that session is authorized. Setup starts
 * one program and logs the user in on a /context/fnc client, which also receives the XML pushes
 * that SSO requests trigger. SsoSupport.call matches each answer to its request by subject. One
 * test logs in again, which issues a new access token, so the test marked Order(1) runs before the
 * unmarked ones.
 */
package com.dratetro.fncservice.websocket;

import static com.dratetro.fncservice.websocket.SsoSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratetro.fncservice.websocket.Program.FncClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** SSO clients on ws://localhost:PORT/, with the stand-in's user logged in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SsoIT {
	/** A user agent that known_productlist.json and the stand-in's compatibilities.json both support. */
	private static final String AGENT = "DemoEditor/2:1";

	private static Program program;
	private static FncClient fnc;

	@BeforeAll
	static void logIn() throws Exception {
		program = Program.start();
		fnc = SsoSupport.logIn(program);
	}

	@AfterAll
	static void stop() throws Exception {
		program.stop();
	}

	@Test
	@Order(1) // before the second log-in
	void anAuthorizedClientGetsTheAccountsAnswers() throws Exception {
		FncClient sso = program.connect("/");
		// The empty last argument adds no data members beyond the component.
		JsonObject authorization = call(sso, "avid.everywhere.authorization", AGENT, "");
		assertEquals("response", authorization.get("type").getAsString());
		JsonObject data = authorization.getAsJsonObject("data");
		assertEquals("user@example.com", data.getAsJsonObject("identity").get("email").getAsString());
		JsonObject everywhere = data.getAsJsonObject("access").getAsJsonObject("everywhere");
		String token = everywhere.getAsJsonObject("tokens").get("accessToken").getAsString();
		// The token must be one the local server still accepts at /auth/tokens/current.
		assertTrue(SsoSupport.issued(token), token);
		assertEquals("http://localhost:" + Program.standInPort() + "/endpoints", everywhere.get("endpoints").getAsString());
		// the token's times as the stand-in issued them, in the program's form
		HttpURLConnection current = (HttpURLConnection) new URL("http://localhost:" + Program.standInPort() + "/auth/tokens/current").openConnection();
		current.setRequestProperty("Authorization", "Bearer " + token);
		// Reads createdAt from the entity that the server returns for this token.
		String issuedAt = JsonParser.parseReader(new InputStreamReader(current.getInputStream())).getAsJsonObject().getAsJsonObject("entity").get("createdAt").getAsString();
		// The server writes an offset (XXX), while the program writes a literal Z. So the expected
		// text is parsed and then re-formatted in the JVM's default zone before it is compared.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(issuedAt)),
				everywhere.getAsJsonObject("tokens").getAsJsonObject("iamToken").get("createdAt").getAsString());

		JsonObject entitlements = call(sso, "avid.everywhere.entitlements", AGENT, "");
		assertEquals("response", entitlements.get("type").getAsString());
		// the stand-in's subscriptions.json, as the log-in stored it
		assertEquals("a0S-demo-editor-1", entitlements.getAsJsonObject("data").getAsJsonObject("entitlements").getAsJsonObject("marketplace")
				.getAsJsonObject("subscriptions").getAsJsonObject("raw").getAsJsonArray("response").get(0).getAsJsonObject().get("Id").getAsString());

		String subscribe = "avid.everywhere.appmanager.productStateChanges";
		// Subscribing and then unsubscribing: each reply echoes the flag that was sent.
		assertTrue(call(sso, subscribe, AGENT, ",\"subscribe\":true").getAsJsonObject("data").get("subscribe").getAsBoolean());
		assertEquals(false, call(sso, subscribe, AGENT, ",\"subscribe\":false").getAsJsonObject("data").get("subscribe").getAsBoolean());

		assertTrue(call(sso, "avid.everywhere.appmanager.onlineState", AGENT, "").getAsJsonObject("data").get("isOnline").getAsBoolean());
		sso.close();
	}

	@Test
	void unsupportedAgentsAndUnauthorizedSessionsGetTheirErrorCodes() throws Exception {
		FncClient sso = program.connect("/");
		// A new session that has not asked for authorization gets 700 for entitlements.
		assertEquals("700", errorCode(call(sso, "avid.everywhere.entitlements", AGENT, "")));
		// a major version that neither list supports
		assertEquals("608", errorCode(call(sso, "avid.everywhere.authorization", "DemoEditor/3:0", "")));
		// the init data names the application as its own caller does, not as the SSO client's request did
		fnc.data("fnc.product.sendInitData", null);
		// Waiting for this push on fnc makes sure the init data has been handled before the
		// unknown agent is tried.
		fnc.next(text -> text.contains("application AppName is out of date"), 20);
		assertEquals("604", errorCode(call(sso, "avid.everywhere.authorization", "NoSuchEditor/1:0", "")));

		// an authorization holds for its own session only
		FncClient other = program.connect("/");
		// The other session's authorization does not carry over to sso, which still gets 700.
		assertEquals("response", call(other, "avid.everywhere.authorization", AGENT, "").get("type").getAsString());
		assertEquals("700", errorCode(call(sso, "avid.everywhere.appmanager.onlineState", AGENT, "")));
		sso.close();
		other.close();
	}

	@Test
	void aLinkMessageReachesTheFncClient() throws Exception {
		FncClient sso = program.connect("/");
		// The description and URL contain '&', which the XML push must escape as &amp;.
		SsoSupport.send(sso, "{\"type\":\"request\",\"subject\":\"avid.link.openPage\",\"data\":{\"description\":\"Offers & news\",\"url\":\"http://localhost/offers?a=1&b=2\"}}");
		// The request comes in on the SSO client, but the push goes to the fnc client.
		String push = fnc.next(text -> text.contains("<Subject>avid.link.genericNotification</Subject>"), 20);
		assertTrue(push.contains("<Type>avid.link.openPage</Type>"), push);
		assertTrue(push.contains("<description>Offers &amp; news</description><url>http://localhost/offers?a=1&amp;b=2</url>"), push);
		sso.close();
	}

	@Test
	void authorizedClientsGetTheBroadcastAfterALogIn() throws Exception {
		FncClient sso = program.connect("/");
		// Keeps the token from before the second log-in, to compare it with the broadcast one.
		String before = call(sso, "avid.everywhere.authorization", AGENT, "").getAsJsonObject("data").getAsJsonObject("access")
				.getAsJsonObject("everywhere").getAsJsonObject("tokens").get("accessToken").getAsString();
		// Logging in again on the same fnc client makes the program broadcast a new authorization
		// to the already authorized sso client.
		SsoSupport.logIn(fnc);
		JsonObject broadcast = SsoSupport.next(sso, "broadcast", "avid.everywhere.authorization", 30);
		String token = broadcast.getAsJsonObject("data").getAsJsonObject("access").getAsJsonObject("everywhere").getAsJsonObject("tokens")
				.get("accessToken").getAsString();
		assertNotEquals(before, token);
		assertTrue(SsoSupport.issued(token), token);
		sso.close();
	}

	/**
	 * Reads the code of the first errorSet entry; throws if the frame has no errorSet.
	 */
	private static String errorCode(JsonObject frame) {
		return frame.getAsJsonArray("errorSet").get(0).getAsJsonObject().get("errorCode").getAsString();
	}
}
