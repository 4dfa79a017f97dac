// Stand-in for the cloud account services (sign-in, identity, subscriptions and billing): the
// endpoint list, the identity-provider discovery, the token endpoints and the account's principal,
// order items, subscriptions, entitlements and resources, served as they are in the data folder.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;

class CloudServices {

	/** Seconds a token lives; ProlongToken renews it expires_in/3600 - 1 hours after issue. */
	private static final long EXPIRES_IN = 7200;

	/** The tokens issued, kept in memory only. */
	private static final Map<String, Issued> ACCESS_TOKENS = new ConcurrentHashMap<String, Issued>();
	private static final Map<String, String> REFRESH_TOKENS = new ConcurrentHashMap<String, String>();

	private final File data;
	private final String base;
	private final String notificationsLink;

	CloudServices(File data, String base, String notificationsLink) {
		this.data = data;
		this.base = base;
		this.notificationsLink = notificationsLink;
	}

	static boolean isIssued(String accessToken) {
		return accessToken != null && ACCESS_TOKENS.containsKey(accessToken);
	}

	/**
	 * @return false when the path is not one of the cloud services
	 */
	boolean handle(Request request, Response response, String path) throws IOException {
		String method = request.getMethod().getMethodString();
		if (path.equals("/endpoints")) {
			sendJson(response, 200, endpoints());
		} else if (path.equals("/auth")) {
			sendJson(response, 200, "{\"_links\":{\"auth:identity-providers\":[{\"href\":\"" + base + "/auth/identity-providers\"}]}}");
		} else if (path.equals("/auth/identity-providers")) {
			sendJson(response, 200, "{\"_embedded\":{\"auth:identity-providers\":[{\"_links\":{\"auth-oauth:ropc-myavid\":[{\"href\":\""
					+ base + "/auth/token\"}]}}]}}");
		} else if (path.equals("/auth/token") && method.equals("POST")) {
			token(request, response);
		} else if (path.equals("/auth/tokens/current")) {
			Issued issued = ACCESS_TOKENS.get(String.valueOf(accessToken(request)));
			if (issued == null) {
				sendError(response, 401, "unauthorized");
			} else if (method.equals("DELETE")) {
				ACCESS_TOKENS.remove(issued.accessToken);
				StandInServer.send(response, 204, "application/json", "");
			} else {
				sendJson(response, 200, issued.toJson());
			}
		} else if (path.equals("/push") && method.equals("POST")) {
			int clients = NotificationSocket.broadcast(StandInServer.body(request));
			sendJson(response, 200, "{\"clients\":" + clients + "}");
		} else if (path.equals("/compatibilities")) {
			sendFile(response, "compatibilities.json");
		} else if (path.equals("/issue")) {
			StandInServer.send(response, 200, "text/html", StandInServer.read(new File(data, "issue.html")));
		} else if (path.startsWith("/avid.account.sf/principals/") || path.startsWith("/avid.iam/principals/")
				|| path.startsWith("/avid.resource/") || path.startsWith("/avid.collaboration.messaging/")) {
			Issued issued = ACCESS_TOKENS.get(String.valueOf(accessToken(request)));
			if (issued == null)
				sendError(response, 401, "unauthorized");
			else
				account(request, response, path, issued);
		} else {
			return false;
		}
		return true;
	}

	private String endpoints() {
		String services = base + "{/serviceType}{;version,realm,region}{+path}";
		return "{\"_links\":{"
				+ "\"avid:auth\":{\"href\":\"" + base + "/auth\"},"
				+ "\"avid:services\":{\"href\":\"" + services + "\",\"templated\":true},"
				+ "\"avid-auth:token-current\":{\"href\":\"" + base + "/auth/tokens/current\"},"
				+ "\"avid:apis\":{\"href\":\"" + services + "\",\"templated\":true},"
				+ "\"avid:notifications\":{\"href\":\"" + notificationsLink + "\",\"templated\":true},"
				+ "\"avid:compatibilities\":{\"href\":\"" + base + "/compatibilities\"},"
				+ "\"avid:issue\":{\"href\":\"" + base + "/issue\"}}}";
	}

	/**
	 * The password grant (user of login.json) and the refresh grant, both for the client id and
	 * secret of login.json sent as Basic auth.
	 */
	private void token(Request request, Response response) throws IOException {
		JsonObject login = json("login.json").getAsJsonObject();
		String expected = login.get("clientId").getAsString() + ":" + login.get("clientSecret").getAsString();
		String authorization = request.getHeader("Authorization");
		String client = null;
		if (authorization != null && authorization.startsWith("Basic ")) {
			try {
				client = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				client = null;
			}
		}
		if (!expected.equals(client)) {
			sendJson(response, 401, "{\"error\":\"invalid_client\"}");
			return;
		}
		Map<String, String> form = StandInServer.parameters(StandInServer.body(request));
		JsonObject user = login.getAsJsonObject("user");
		String email = user.get("email").getAsString();
		String refreshToken;
		if ("password".equals(form.get("grant_type"))) {
			if (!email.equalsIgnoreCase(form.get("username")) || !user.get("password").getAsString().equals(form.get("password"))) {
				sendJson(response, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"wrong user name or password\"}");
				return;
			}
			refreshToken = UUID.randomUUID().toString();
			REFRESH_TOKENS.put(refreshToken, email);
		} else if ("refresh_token".equals(form.get("grant_type"))) {
			refreshToken = form.get("refresh_token");
			if (refreshToken == null || !REFRESH_TOKENS.containsKey(refreshToken)) {
				sendJson(response, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"unknown refresh token\"}");
				return;
			}
		} else {
			sendJson(response, 400, "{\"error\":\"unsupported_grant_type\"}");
			return;
		}
		Issued issued = new Issued(user.get("identityId").getAsString());
		ACCESS_TOKENS.put(issued.accessToken, issued);
		sendJson(response, 200, "{\"access_token\":\"" + issued.accessToken + "\",\"token_type\":\"Bearer\",\"expires_in\":"
				+ EXPIRES_IN + ",\"refresh_token\":\"" + refreshToken + "\",\"scope\":\"openid\"}");
	}

	/** The calls made with the access token, for the identity it was issued to. */
	private void account(Request request, Response response, String path, Issued issued) throws IOException {
		String principal = "/avid.account.sf/principals/" + issued.identityId;
		if (path.equals("/avid.iam/principals/" + issued.identityId)) {
			JsonObject user = json("login.json").getAsJsonObject().getAsJsonObject("user");
			sendJson(response, 200, "{\"entity\":{\"id\":\"" + issued.identityId + "\",\"displayName\":\""
					+ user.get("displayName").getAsString() + "\"}}");
		} else if (path.equals(principal)) {
			sendFile(response, "principal.json");
		} else if (path.equals(principal + "/subscriptions")) {
			String filters = StandInServer.parameters(request.getQueryString()).get("filters");
			if (filters == null) {
				sendFile(response, "subscriptions.json");
			} else {
				// the subscriptions bundled with one: filters=[{"field":"parentSubscriptionId","operator":"=","value":"<id>"}]
				String parent = JsonParser.parseString(filters).getAsJsonArray().get(0).getAsJsonObject().get("value").getAsString();
				JsonElement bundled = json("bundled-plugins.json").getAsJsonObject().get(parent);
				sendJson(response, 200, bundled == null ? "{\"response\":[]}" : bundled.toString());
			}
		} else if (path.equals(principal + "/order-items")) {
			sendFile(response, "order-items.json");
		} else if (path.equals(principal + "/free-entitlements")) {
			sendFile(response, "free-entitlements.json");
		} else if (path.equals(principal + "/resold-entitlements")) {
			sendFile(response, "resold-entitlements.json");
		} else if (path.equals(principal + "/notifications/")) {
			// the subscription of the notification consumer
			sendJson(response, 200, "{}");
		} else if (path.equals("/avid.resource/entitlements")) {
			sendFile(response, "resource-entitlements.json");
		} else if (path.equals("/avid.resource/allocations")) {
			sendFile(response, "resource-allocations.json");
		} else if (path.equals("/avid.collaboration.messaging/contexts/messages/unreadCount")) {
			sendFile(response, "unread-count.json");
		} else if (!path.startsWith(principal + "/") && path.matches("/(avid.account.sf|avid.iam)/principals/[^/]+(/.*)?")) {
			// another identity's
			sendError(response, 403, "forbidden");
		} else {
			sendError(response, 404, "not_found");
		}
	}

	/** Bearer token of the Authorization headers (the program may send two), else a cookie value. */
	private static String accessToken(Request request) {
		for (String authorization : request.getHeaders("Authorization")) {
			if (authorization.startsWith("Bearer "))
				return authorization.substring(7).trim();
		}
		String cookies = request.getHeader("Cookie");
		if (cookies != null) {
			for (String cookie : cookies.split(";")) {
				String value = cookie.substring(cookie.indexOf('=') + 1).trim();
				if (ACCESS_TOKENS.containsKey(value))
					return value;
			}
		}
		return null;
	}

	private void sendFile(Response response, String name) throws IOException {
		sendJson(response, 200, StandInServer.read(new File(data, name)));
	}

	/** Error bodies carry "code" and "status", which the program reads from a failed call. */
	private static void sendError(Response response, int status, String code) throws IOException {
		sendJson(response, status, "{\"code\":\"" + code + "\",\"status\":\"" + status + "\"}");
	}

	private static void sendJson(Response response, int status, String json) throws IOException {
		StandInServer.sendJson(response, status, json);
	}

	private JsonElement json(String name) throws IOException {
		return JsonParser.parseString(StandInServer.read(new File(data, name)));
	}

	/** An access token issued and the identity it was issued to. */
	private static class Issued {
		final String id = UUID.randomUUID().toString();
		final String accessToken = UUID.randomUUID().toString();
		final String identityId;
		final Date createdAt = new Date();
		final Date expiresAt = new Date(createdAt.getTime() + EXPIRES_IN * 1000);

		Issued(String identityId) {
			this.identityId = identityId;
		}

		/** As IamToken.createIamTokenByJson reads it; times as xs:dateTime. */
		String toJson() {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
			JsonObject entity = new JsonObject();
			entity.addProperty("id", id);
			entity.addProperty("identityId", identityId);
			entity.addProperty("identityMasterRegion", "local");
			entity.addProperty("contextId", identityId);
			entity.addProperty("contextMasterRegion", "local");
			entity.addProperty("masterRegion", "local");
			entity.addProperty("createdAt", format.format(createdAt));
			entity.addProperty("updatedAt", format.format(createdAt));
			entity.addProperty("expiresAt", format.format(expiresAt));
			JsonObject token = new JsonObject();
			token.add("entity", entity);
			return token.toString();
		}
	}
}
