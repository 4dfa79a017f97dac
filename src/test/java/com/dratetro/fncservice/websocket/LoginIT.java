/*
 * Drives one program through its log-in paths over a single client: an access token with a shared
 * refresh token, the password, a stored refresh token, a storage parameter pair, the slave token
 * handed to the SSO socket, a changed user home, and a cloud that starts late. Tests share state
 * through their order: the refresh token caught in the password test is replayed by the next one,
 * and the user-home test needs a log-in left by earlier ones. Before each request a test notes the
 * frame count, so only frames arriving after it are searched. The last test launches its own
 * program and server process and stops both itself.
 */
package com.dratetro.fncservice.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratetro.fncservice.websocket.Program.FncClient;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Log in and out against the stand-in's cloud account services, tokens and their renewal.
 * The tests run in order on one program: the first needs a login service that has no refresh token yet.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoginIT {
	private static Program program;
	private static FncClient client;
	/**
	 * Set by the password log-in from the stored-data push and replayed by the stored-data log-in;
	 * it stays null if the password test did not run first.
	 */
	private static String refreshToken;

	@BeforeAll
	static void start() throws Exception {
		program = Program.start();
		// This client serves every test except the SSO one and the late-start one, which open
		// their own.
		client = Accounts.client(program);
	}

	@AfterAll
	static void stop() throws Exception {
		program.stop();
	}

	/** The token value pushed by fnc.product.sendEntitlementsBySocket: what the stored, authenticated account holds ("0" for none). */
	private static String storedToken() throws Exception {
		// Takes, among the frames gathered for this request, the last one with the token-update
		// subject, so a token pushed earlier in the session is not the one read.
		return Accounts.tag(Accounts.last(Accounts.pushesAnswering(client, "fnc.product.sendEntitlementsBySocket", null), "<Subject>avid.token.update</Subject>"), "value");
	}

	@Test
	@Order(1)
	void anAccessTokenLogsInTheSharedRefreshTokenRenewsItAndZeroLogsOut() throws Exception {
		// tokens[0] is sent as the access token and tokens[1] as the refresh token to share.
		String[] tokens = Accounts.issueTokens();
		assertEquals("false", client.data("fnc.renew_storage_param_access", null));

		// Counting frames first makes tokenPushed look only at pushes answering this log-in, not
		// at older token pushes.
		int from = client.received().size();
		assertEquals("true", client.data("fnc.accesstoken", tokens[0]));
		Accounts.tokenPushed(client, from, tokens[0]::equals);
		assertEquals(tokens[0], storedToken());

		// the prolongation waits for a refresh token; once shared it renews the stored token
		assertEquals("true", client.data("fnc.product.shareStoredData", tokens[1]));
		// Passes only once the stored token is neither the first access token nor "0", that is,
		// once it has been renewed; a failing read counts as not yet.
		Program.waitFor(() -> {
			String renewed = storedToken();
			return !renewed.equals(tokens[0]) && !renewed.equals("0");
		}, 30);
		assertEquals("true", client.data("fnc.renew_storage_param_access", null));

		from = client.received().size();
		// An access token of "0" logs out: the stored token becomes "0" and renewal access turns
		// false again.
		assertEquals("true", client.data("fnc.accesstoken", "0"));
		Accounts.tokenPushed(client, from, "0"::equals);
		assertEquals("0", storedToken());
		assertEquals("false", client.data("fnc.renew_storage_param_access", null));
	}

	@Test
	@Order(2)
	void thePasswordLogsInPushesTokenAndEntitlementsAndStoresTheAccountAWrongOneIsRefused() throws Exception {
		int from = client.received().size();
		// The wrong password gives "400" with no log-in; the right one gives "200", and the pushes
		// below are searched from before both.
		assertEquals("400", client.data("product.login", "user=" + Accounts.USER + ",pwd=wrong"));
		assertEquals("200", client.data("product.login", "user=" + Accounts.USER + ",pwd=" + Accounts.PASSWORD));

		// The stored-data push carries the user as KeyParam and the refresh token as ValueParam1.
		String stored = Accounts.after(client, from, frame -> frame.contains("<Subject>avid.stored_data</Subject>"));
		assertEquals(Accounts.USER, Accounts.tag(stored, "KeyParam"));
		refreshToken = Accounts.tag(stored, "ValueParam1");
		Accounts.tokenPushed(client, from, value -> !value.equals("0"));
		Accounts.after(client, from, frame -> frame.contains("<Subject>avid.entitlement.update</Subject>") && frame.contains("<Id>a0S-demo-editor-1</Id>"));

		// The account frame is the last answering push holding an IsAuthenticated tag.
		String account = Accounts.last(Accounts.pushesAnswering(client, "fnc.product.sendEntitlementsBySocket", null), "<IsAuthenticated>");
		assertTrue(account.contains("<IsAuthenticated>true</IsAuthenticated>"));
		assertTrue(account.contains("<Email>" + Accounts.USER + "</Email>"));
		assertTrue(account.contains("<City>Springfield</City>"));
	}

	@Test
	@Order(3)
	void theStoredRefreshTokenLogsInAnUnknownOneIsRefused() throws Exception {
		int from = client.received().size();
		assertEquals("200", client.data("product.loginWithStoredData", refreshToken));
		String stored = Accounts.after(client, from, frame -> frame.contains("<Subject>avid.stored_data</Subject>"));
		assertEquals(refreshToken, Accounts.tag(stored, "ValueParam1"));
		// A refresh token the server never issued gives "400".
		assertEquals("400", client.data("product.loginWithStoredData", "no-such-refresh-token"));
	}

	@Test
	@Order(4)
	void storageParamAndItsAccessLogInOnceBothHaveArrived() throws Exception {
		String[] tokens = Accounts.issueTokens();
		int from = client.received().size();
		// The storage parameter goes first and its access token second; the stored-data push
		// appears only after both, holding tokens[1].
		assertEquals("true", client.data("fnc.storageparam", tokens[1]));
		assertEquals("true", client.data("fnc.storageparamaccess", tokens[0]));
		String stored = Accounts.after(client, from, frame -> frame.contains("<Subject>avid.stored_data</Subject>"));
		assertEquals(tokens[1], Accounts.tag(stored, "ValueParam1"));
	}

	@Test
	@Order(5)
	void theAvidslaveTokenIsHandedToSsoClients() throws Exception {
		assertEquals("true", client.data("fnc.avidslavetoken", "slave-cookie-1"));
		// "/" is the SSO socket, where authorization requests are JSON rather than XML.
		FncClient sso = program.connect("/");
		// Each attempt sends a fresh authorization request and reads the first response after it;
		// a reply without the cookie gives false, so the request is repeated for up to 30 seconds.
		Program.waitFor(() -> {
			int from = sso.received().size();
			sso.send("{\"type\":\"request\",\"subject\":\"avid.everywhere.authorization\","
					+ "\"data\":{\"component\":{\"name\":\"test\",\"userAgent\":\"AppManagerCloudTestTool/1:0\"}}}");
			return Accounts.after(sso, from, frame -> frame.contains("\"type\":\"response\"")).contains("\".AVIDSLAVE\":{\"value\":\"slave-cookie-1\"}");
		}, 30);
		sso.close();
	}

	@Test
	@Order(6)
	void aChangedUserHomeDropsTheLogInTheSameHomeAgainIsNoChange() throws Exception {
		// Relies on the log-in left by the storage parameter test.
		assertNotEquals("0", storedToken());
		// The first new home answers "true" and logs out; the same home again answers "false" and
		// changes nothing.
		assertEquals("true", client.data("fnc.product.isCurrentUserChanged", "/home/first"));
		assertEquals("0", storedToken());
		assertEquals("false", client.data("fnc.product.isCurrentUserChanged", "/home/first"));
	}

	/** The start could not reach the cloud services, so the log-in address is unknown until the stored-data log-in resolves it. */
	@Test
	@Order(7)
	void theStoredRefreshTokenLogsInWhenTheCloudCameUpAfterTheStart() throws Exception {
		// Nothing listens on this free port yet, so the program's first try at the cloud services
		// fails.
		int late = Program.freePort();
		Path home = Files.createTempDirectory("allusers");
		Path resources = home.resolve("Avid/AvidLink/Resources");
		Files.createDirectories(resources);
		String list = new String(Files.readAllBytes(Path.of("target/classes/resources/known_productlist.json")), StandardCharsets.UTF_8);
		// Only the product list in this home is pointed at the late port.
		Files.write(resources.resolve("known_productlist.json"), list.replace("http://localhost:1800", "http://localhost:" + late).getBytes(StandardCharsets.UTF_8));
		Process process = Program.launch(home, "stdout.txt");
		Process standIn = null;
		try {
			// The WebSocket port is read from the log, which lacks the line until the server is
			// up, so the check gives null meanwhile.
			int port = Program.waitFor(() -> {
				Matcher matcher = Pattern.compile("WebSocket server using port (\\d+)").matcher(Program.log(home));
				return matcher.find() ? Integer.valueOf(matcher.group(1)) : null;
			}, 60);
			// Waiting for this log line proves the program has stalled on the URI before the
			// server starts.
			Program.waitFor(() -> Program.log(home).contains("Can't proceed until URI will be successfully retrieved"), 60);
			// The server runs in a separate JVM on the late port, using the same data folder as
			// the shared server, with output in standin.txt under the temporary home.
			standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/fncservice-1.0.0.jar:target/lib/*",
					"standin.StandInServer", String.valueOf(late), Program.standInData().toString()).redirectErrorStream(true)
					.redirectOutput(home.resolve("standin.txt").toFile()).start();
			Program.waitFor(() -> Program.isListening(late), 30);

			FncClient lateClient = new FncClient();
			// Connected by hand because no Program object wraps this process.
			ContainerProvider.getWebSocketContainer().connectToServer(lateClient, ClientEndpointConfig.Builder.create().build(),
					URI.create("ws://localhost:" + port + "/context/fnc"));
			// the Tyrus 1.0 client may run onOpen (which sets the session) after connectToServer has returned
			Program.waitFor(() -> lateClient.data("fnc.echo", null), 10);
			// Two configuration parameters are set before the log-in; their replies are not
			// checked.
			lateClient.data("fnc.product.configurationParameters", "configParam1=standin-client");
			lateClient.data("fnc.product.configurationParameters", "configParam2=standin-secret");
			// The refresh token is issued by the late server; "200" shows the stored-data log-in
			// has resolved the log-in address.
			assertEquals("200", lateClient.data("product.loginWithStoredData", Accounts.issueTokens(late)[1]));
		} finally {
			// standIn is still null when a wait fails before the server is started.
			if (standIn != null) {
				standIn.destroy();
			}
			process.destroy();
			// Waiting for exit keeps the process from outliving the test.
			process.waitFor();
		}
	}
}
