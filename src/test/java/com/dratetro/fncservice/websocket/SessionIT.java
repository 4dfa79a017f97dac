/*
 * Starts one program for the whole class, and each test opens a fresh /context/fnc client so that
 * it is the live one when used. The tests cover key agreement followed by the pushed init data,
 * online-state broadcasts to SSO subscribers, a restart counter tied to the boot time, analytics
 * and usage pairs read back over REST, and the closing of connections from a host that is not
 * localhost. Replies are read through FncClient.data, which fails on an error reply, and pushes
 * through next, which searches every frame received so far.
 */
package com.dratetro.fncservice.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratetro.fncservice.websocket.Program.FncClient;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 2, 3, 4, 12, 13 and 14 on /context/fnc, and a refused (non-localhost) connection, on a
 * program of this class's own. The socket has one live client: the last localhost one.
 */
class SessionIT {
	private static Program program;

	@BeforeAll
	static void start() throws Exception {
		program = Program.start();
	}

	@AfterAll
	static void stop() throws Exception {
		program.stop();
	}

	/**
	 * next scans from the first frame received, so an earlier push with the same subject also
	 * matches; waits up to 30 seconds.
	 */
	private static String push(FncClient client, String subject) throws Exception {
		return client.next(message -> message.contains("<Subject>" + subject + "</Subject>"), 30);
	}

	@Test
	void connectionStatusIsTrue() throws Exception {
		assertEquals("true", program.connect("/context/fnc").data("fnc.connectionStatus", null));
	}

	@Test
	void sessionSetupPushesTheInitDataEncipheredWithTheAgreedKey() throws Exception {
		FncClient client = program.connect("/context/fnc");
		// Without the agreed key, plain returns an enciphered push unchanged, so it would start
		// with "<Encrypted>" rather than "<?xml".
		client.agreeKey();
		// The program's own port is confirmed with "true"; text that is not a port gives "false".
		assertEquals("true", client.data("fnc.product.confirmSocketPort", String.valueOf(program.port)));
		assertEquals("false", client.data("fnc.product.confirmSocketPort", "abc"));
		assertEquals("true", client.data("fnc.product.setSessionId", "session-1"));
		assertTrue(push(client, "avid.database.update.done").startsWith("<?xml"));

		assertEquals("true", client.data("fnc.product.sendInitData", null));
		assertTrue(push(client, "avid.knownProductListDetails.info").contains("<productCode>{8E0B4C2A-1D3F-4A5B-9C6D-7E8F9A0B1C2D}</productCode>"));
		// The URI points at the port of the server that Program.standInPort started.
		assertTrue(push(client, "avid.uri.update").contains("<Value>ws://localhost:" + Program.standInPort() + "/socket{?consumer}</Value>"));
		// nobody is logged in: the token is "0", and neither entitlements nor the not-yet-downloaded list follow
		String token = push(client, "avid.token.update");
		assertTrue(token.contains("<value>0</value>") && token.contains("Token is empty or invalidate"), token);
		// Waiting for the finishing push first makes the absence check below cover the whole init
		// sequence.
		push(client, "avid.sendInitData.finished");
		assertFalse(client.received().stream().anyMatch(message -> message.contains("<Subject>avid.entitlement.update</Subject>")
				|| message.contains("<Subject>fnc.product.NotYetDownloaded</Subject>")));
	}

	@Test
	void onlineStateIsBroadcastToProductStateSubscribers() throws Exception {
		FncClient client = program.connect("/context/fnc");
		FncClient sso = program.connect("/");
		String component = "{\"component\":{\"name\":\"test\",\"userAgent\":\"AppManagerCloudTestTool/1:0\"}";
		// The authorization request goes before the subscription request on the same socket.
		sso.send("{\"type\":\"request\",\"subject\":\"avid.everywhere.authorization\",\"data\":" + component + "}}");
		sso.send("{\"type\":\"request\",\"subject\":\"avid.everywhere.appmanager.productStateChanges\",\"data\":" + component + ",\"subscribe\":true}}");
		// Waiting for the subscription's answer ensures the broadcasts below go to a subscribed
		// socket.
		sso.next(message -> message.contains("\"subject\":\"avid.everywhere.appmanager.productStateChanges\""), 30);

		assertEquals("true", client.data("avid.everywhere.appmanager.onlineState", "false"));
		sso.next(message -> message.equals("{\"type\":\"broadcast\",\"subject\":\"avid.everywhere.appmanager.onlineState\",\"data\":{\"isOnline\":false}}"), 30);
		// "TRUE" in capitals still gives isOnline true, so the value is read without regard to
		// case.
		assertEquals("true", client.data("avid.everywhere.appmanager.onlineState", "TRUE"));
		sso.next(message -> message.equals("{\"type\":\"broadcast\",\"subject\":\"avid.everywhere.appmanager.onlineState\",\"data\":{\"isOnline\":true}}"), 30);
		sso.close();
	}

	@Test
	void restartRequiredCountsEachSetUntilTheBootTimeChanges() throws Exception {
		// the net stand-in reads the boot time from the file that Program.launch names in NET_BOOT_TIME
		Path bootTime = program.home.resolve("boot-time.txt");
		Files.writeString(bootTime, "12/01/2026 08:00:00 AM");
		FncClient client = program.connect("/context/fnc");
		// Each set raises the count by one, starting from 0; writing a different boot time resets
		// it to 0.
		assertEquals("0", client.data("fnc.product.isRestartRequired", null));
		assertEquals("restartRequired has been set to true", client.data("fnc.product.setRestartRequired", null));
		assertEquals("1", client.data("fnc.product.isRestartRequired", null));
		client.data("fnc.product.setRestartRequired", null);
		assertEquals("2", client.data("fnc.product.isRestartRequired", null));
		Files.writeString(bootTime, "12/02/2026 09:30:00 AM");
		assertEquals("0", client.data("fnc.product.isRestartRequired", null));
	}

	@Test
	void analyticsAndUsagePairsAreStoredInTheAppManagerProfile() throws Exception {
		FncClient client = program.connect("/context/fnc");
		assertEquals("true", client.data("product.analytics", "<Data><AnalyticsItem><Key>view</Key><Value>list</Value></AnalyticsItem>"
				+ "<AnalyticsItem><Key>theme</Key><Value>dark</Value></AnalyticsItem></Data>"));
		// a pair without a key is refused; the others are still stored
		assertEquals("false", client.data("product.analytics", "<Data><AnalyticsItem><Key>theme</Key><Value>light</Value></AnalyticsItem>"
				+ "<AnalyticsItem><Key></Key><Value>x</Value></AnalyticsItem></Data>"));
		// A usage pair needs both key and value: the frame without a value gives "false".
		assertEquals("true", client.data("product.usage", "<Data><key>open</key><value>3</value></Data>"));
		assertEquals("false", client.data("product.usage", "<Data><key>open</key></Data>"));

		// The stored profile is read back over plain HTTP/1.1 on the program's WebSocket port; the
		// braces and the space in the path are percent-encoded.
		HttpResponse<String> info = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(HttpRequest.newBuilder(URI.create(
				"http://localhost:" + program.port + "/rest/fnc/product/%7BD1245AA9-3299-0245-1CC7-603D4DE332AA%7D/profile/avid%20data/info")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, info.statusCode(), info.body());
		JSONObject stored = (JSONObject) new JSONParser().parse(info.body());
		// theme holds "light", so the second call's valid pair replaced the first one's value
		// while the keyless pair was dropped; usage holds only the complete pair.
		assertEquals(Map.of("view", "list", "theme", "light"), stored.get("analyticsInfo"));
		assertEquals(List.of(Map.of("action", "open", "value", "3")), stored.get("usageInfo"));

		// their URLs are set only behind the absent native toggle library, so both answer ""
		assertEquals(List.of("", ""), List.of(client.data("avid.appmanager.userInfo", "<ShowPrompt>true</ShowPrompt>"),
				client.data("avid.appmanager.autoRenewToggle", "<Data><SubscriptionId>S-1</SubscriptionId><AutoRenew>true</AutoRenew></Data>")));
	}

	@Test
	void aRefusedConnectionIsClosedAndTheLiveClientKeepsItsReplies() throws Exception {
		FncClient live = program.connect("/context/fnc");
		// One count for each of the two refused connections.
		CountDownLatch closed = new CountDownLatch(2);
		// The same endpoint object serves both connections, so each close counts the latch down
		// once.
		Endpoint refused = new Endpoint() {
			@Override
			public void onOpen(Session session, EndpointConfig config) {
			}

			@Override
			public void onClose(Session session, CloseReason closeReason) {
				closed.countDown();
			}
		};
		// Host header 127.0.0.1:PORT is not localhost on /context/fnc, nor 127.0.0.2:PORT on the SSO socket
		ContainerProvider.getWebSocketContainer().connectToServer(refused, ClientEndpointConfig.Builder.create().build(),
				URI.create("ws://127.0.0.1:" + program.port + "/context/fnc"));
		ContainerProvider.getWebSocketContainer().connectToServer(refused, ClientEndpointConfig.Builder.create().build(),
				URI.create("ws://127.0.0.2:" + program.port + "/"));
		// Both refused connections must be closed by the program within 10 seconds.
		assertTrue(closed.await(10, TimeUnit.SECONDS));

		// The live client still gets its reply after the refusals, and a new localhost connection
		// works as well.
		assertEquals("Fnc service works.", live.data("fnc.echo", null));
		assertEquals("Fnc service works.", program.connect("/context/fnc").data("fnc.echo", null));
	}
}
