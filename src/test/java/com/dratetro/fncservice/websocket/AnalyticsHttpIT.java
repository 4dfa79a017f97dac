/*
 * Starts a dedicated program whose registry query reports the consent value as 0x1, then drives
 * the /rest/fnc analytics endpoints over HTTP/1.1. The static get and post helpers send the
 * requests, and json and xml first assert status 200 and the exact content type, then parse the
 * body into a JSONObject or, via JAXB, an InfoContainer. The tests post info in one format and
 * read it back in the other, post arrays, check the codes and texts for bad requests, and compare
 * with the shared program that lacks the setting. start must run first, since every URL is built
 * from base.
 */
package com.dratetro.fncservice.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratetro.fncservice.common.dto.InfoContainer;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import javax.xml.bind.JAXBContext;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Analytics over HTTP on WebSocketServer's own Grizzly handler. The program stores posted
 * info only while AllowCollectSystemAndUsageData is set, which it reads with "REG QUERY ... /v NAME"
 * (the REG stand-in in stubs/bin); this class starts its own program with that value set to 0x1.
 */
class AnalyticsHttpIT {
	/** The product of the built-in known_productlist.json / analytics.json, braces URL-encoded. */
	private static final String LISTED = "%7B8E0B4C2A-1D3F-4A5B-9C6D-7E8F9A0B1C2D%7D";
	/**
	 * One client for all requests, pinned to HTTP/1.1 instead of letting it try HTTP/2.
	 */
	private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	private static Program program;
	private static String base;

	@BeforeAll
	static void start() throws Exception {
		// The argument is the query output line this program gets back; the last test uses the
		// shared program, which was not given it.
		program = Program.start("    AllowCollectSystemAndUsageData    REG_DWORD    0x1");
		base = "http://localhost:" + program.port + "/rest/fnc";
		// Fails the whole class early if the setting was not picked up, instead of every test
		// failing later on storage.
		assertEquals("true", get(base + "/allowCollectSystemAndUsageData").body());
	}

	@AfterAll
	static void stop() throws Exception {
		program.stop();
	}

	static HttpResponse<String> get(String url) throws Exception {
		return HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<String> post(String url, String type, String body) throws Exception {
		return HTTP.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", type)
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * An absent header gives an empty string, so the equality checks report a mismatch instead of
	 * throwing.
	 */
	static String type(HttpResponse<String> response) {
		return response.headers().firstValue("Content-Type").orElse("");
	}

	/**
	 * The body is the assertion message, so a non-200 reply shows the server's error text; a
	 * charset suffix on the reply type would fail the exact match.
	 */
	static JSONObject json(HttpResponse<String> response) throws Exception {
		assertEquals(200, response.statusCode(), response.body());
		assertEquals("application/json", type(response));
		return (JSONObject) new JSONParser().parse(response.body());
	}

	/**
	 * The reply must have InfoContainer as its root element, or the cast fails.
	 */
	static InfoContainer xml(HttpResponse<String> response) throws Exception {
		assertEquals(200, response.statusCode(), response.body());
		assertEquals("application/xml", type(response));
		return (InfoContainer) JAXBContext.newInstance(InfoContainer.class).createUnmarshaller().unmarshal(new StringReader(response.body()));
	}

	@Test
	void infoPostedAsJsonAndXmlIsStoredAndReadBackInTheOtherForm() throws Exception {
		// The path is product code, profile name, then the info endpoint.
		String url = base + "/product/" + LISTED + "/profile/default.usage_and_system_info/info";
		assertEquals("true", get(base + "/allowCollectSystemAndUsageData").body());

		JSONObject stored = json(post(url, "application/json", "{\"InfoContainer\":{\"analyticsInfo\":{\"pair\":["
				+ "{\"Key\":\"language\",\"Value\":\"en\"},{\"Key\":\"os\",\"Value\":\"linux\"}]},"
				+ "\"usageInfo\":{\"pair\":[{\"Key\":\"open\",\"Value\":\"1\"}]}}}"));
		// The JSON reply flattens the pair list into a plain map of Key to Value.
		assertEquals(Map.of("language", "en", "os", "linux"), stored.get("analyticsInfo"));

		// The request type may carry a charset. This post merges into what the JSON post stored:
		// os changes from linux to win, build is added and language stays, giving three entries.
		InfoContainer fromXml = xml(post(url, "application/xml; charset=UTF-8", "<InfoContainer><analyticsInfo>"
				+ "<pair><Key>os</Key><Value>win</Value></pair><pair><Key>build</Key><Value>7</Value></pair></analyticsInfo>"
				+ "<usageInfo><pair><Key>save</Key><Value>2</Value></pair></usageInfo></InfoContainer>"));
		assertEquals(Map.of("language", "en", "os", "win", "build", "7"), fromXml.getAnalyticsInfo());
		// Usage entries are appended, not replaced: one from each post gives 2.
		assertEquals(2, fromXml.getUsageInfo().size());

		// Read back as JSON, usage entries are objects with action and value, in posting order,
		// open then save.
		JSONObject read = json(get(url));
		assertEquals(Map.of("language", "en", "os", "win", "build", "7"), read.get("analyticsInfo"));
		JSONArray usage = (JSONArray) read.get("usageInfo");
		assertEquals(Map.of("action", "open", "value", "1"), usage.get(0));
		assertEquals(Map.of("action", "save", "value", "2"), usage.get(1));
	}

	@Test
	void infoArraysStoreEachValueUnderItsKeyForAnyProductCode() throws Exception {
		// A product code that is not in the built-in lists is still accepted by infoArrays.
		String url = base + "/product/UNLISTED-CODE/profile/features/infoArrays";
		// The null array element is dropped: three elements, two stored.
		JSONObject fromJson = json(post(url, "application/json",
				"{\"InfoArraysContainer\":{\"Pair\":[{\"Key\":\"tools\",\"Value\":[\"trim\",null,\"blur\"]}]}}"));
		Map<?, ?> analytics = (Map<?, ?>) fromJson.get("analyticsInfo");
		assertEquals(2, analytics.size());
		assertTrue(analytics.values().containsAll(java.util.List.of("trim", "blur")));
		// Each array value gets its own key starting with the pair's key and an underscore; the
		// rest of the key is not checked.
		assertTrue(analytics.keySet().stream().allMatch(key -> key.toString().startsWith("tools_")), analytics.toString());

		InfoContainer fromXml = xml(post(url, "application/xml",
				"<InfoArraysContainer><Pair><Key>tools</Key><Value>crop</Value></Pair></InfoArraysContainer>"));
		// The second post adds crop beside trim and blur, so 3 in total; earlier values are kept.
		assertEquals(3, fromXml.getAnalyticsInfo().size());
		assertTrue(fromXml.getAnalyticsInfo().values().containsAll(java.util.List.of("trim", "blur", "crop")));
		// infoArrays writes into the same data the info endpoint reads.
		assertEquals(fromXml.getAnalyticsInfo(), json(get(base + "/product/UNLISTED-CODE/profile/features/info")).get("analyticsInfo"));
	}

	@Test
	void badRequestsGetTheHandlersAnswersAndStoreNothing() throws Exception {
		// Only this first post is valid; it creates profile p for BAD, so the later read shows
		// that the refused posts stored nothing.
		String url = base + "/product/BAD/profile/p/info";
		assertEquals(200, post(url, "application/json", "{\"InfoContainer\":{\"analyticsInfo\":{\"pair\":[{\"Key\":\"k\",\"Value\":\"v\"}]}}}").statusCode());

		// Unparsable JSON gets 500, while valid JSON without the InfoContainer root gets 400.
		assertEquals(500, post(url, "application/json", "not json").statusCode());
		assertEquals(400, post(url, "application/json", "{\"analyticsInfo\":{}}").statusCode());
		assertEquals(500, post(url, "application/xml", "<InfoContainer><analyticsInfo>").statusCode());
		// a value holding a \\uNNNN sequence is refused
		assertEquals(500, post(url, "application/json", "{\"InfoContainer\":{\"analyticsInfo\":{\"pair\":[{\"Key\":\"k\",\"Value\":\"\\\\u2018\"}]}}}").statusCode());
		// After all the refused posts, only the first pair remains.
		assertEquals(Map.of("k", "v"), json(get(url)).get("analyticsInfo"));

		HttpResponse<String> unknown = get(base + "/product/BAD/profile/nope/info");
		assertEquals(500, unknown.statusCode());
		// An unknown profile is a 500 with this message as the plain body.
		assertEquals("Cant find profile nope for productCode BAD", unknown.body());
		// An unknown last path segment gives 400 for GET and POST alike.
		assertEquals(400, get(base + "/product/BAD/profile/p/other").statusCode());
		assertEquals(400, post(base + "/product/BAD/profile/p/other", "application/json", "{}").statusCode());
		HttpResponse<String> put = HTTP.send(HttpRequest.newBuilder(URI.create(url)).PUT(HttpRequest.BodyPublishers.ofString("{}")).build(),
				HttpResponse.BodyHandlers.ofString());
		// PUT is answered with 405 and this fixed text.
		assertEquals(405, put.statusCode());
		assertEquals("HTTP request method not supported", put.body());
		HttpResponse<String> shortUrl = get(base + "/product/BAD");
		// A path that ends after the product code gives 404.
		assertEquals(404, shortUrl.statusCode());
		assertEquals("Can't handle URL and parameters", shortUrl.body());
	}

	@Test
	void withoutTheSettingNothingIsStored() throws Exception {
		// The shared program was started without the setting, so here the flag reads false.
		String url = "http://localhost:" + Program.shared().port + "/rest/fnc";
		assertEquals("false", get(url + "/allowCollectSystemAndUsageData").body());
		HttpResponse<String> response = post(url + "/product/NOCONSENT/profile/p/info", "application/xml",
				"<InfoContainer><analyticsInfo><pair><Key>k</Key><Value>v</Value></pair></analyticsInfo></InfoContainer>");
		// The refusal reads the same as for an unknown profile, since nothing was stored for
		// NOCONSENT.
		assertEquals(500, response.statusCode());
		assertEquals("Cant find profile p for productCode NOCONSENT", response.body());
	}
}
