/*
 * Sends one JSON POST that registers a consumer id with an identity. The setters only store
 * values, so callers must set uuid, identity id, URL and cookie, then call setData, then call
 * subscribe. Success is judged by the status code alone, and a feature toggle decides whether
 * success is logged.
 */
package com.dratetro.upstream.service.websocket.subscribe;

import com.dratetro.fncservice.common.FTF.ToggleFeature;
import com.dratetro.fncservice.common.exceptions.ExceptionLogger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subscribes a notifications consumer (the consumer id of the ready notification) to the
 * notifications of a principal: POSTs {"consumerId": uuid, "identityId": identityId} as JSON to
 * the principal's notifications address, with the token as bearer and as cookie. Failures are
 * logged, not thrown.
 */
public class SubscribeByRest {

	public static final Logger logger = LoggerFactory.getLogger(SubscribeByRest.class);

	/**
	 * The toggle is consulted only after a successful call.
	 */
	private ToggleFeature toggleFeature;

	private String uuid;

	private String identityId;

	private String url;

	private String cookieName;

	private String cookieValue;

	/**
	 * Stays null until setData runs. A null body makes StringEntity throw, which is caught in
	 * subscribe and logged with status -1.
	 */
	private String data;

	public SubscribeByRest(ToggleFeature toggleFeature) {
		this.toggleFeature = toggleFeature;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setIdentityId(String identityId) {
		this.identityId = identityId;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public void setCookieName(String cookieName) {
		this.cookieName = cookieName;
	}

	public void setCookieValue(String cookieValue) {
		this.cookieValue = cookieValue;
	}

	/**
	 * Builds the request body from the uuid and identity id set before.
	 */
	public void setData() {
		// The keys go into a JSONObject, so their order in the body is not fixed. A null uuid or
		// identity id is written as JSON null.
		JSONObject json = new JSONObject();
		json.put("consumerId", uuid);
		json.put("identityId", identityId);
		data = json.toJSONString();
	}

	public void subscribe() {
		// -1 means no response arrived. It falls into the error branch below, so a transport
		// failure is logged twice: once by ExceptionLogger and once with code -1.
		int statusCode = -1;
		String responseString = "";
		// Try-with-resources closes the client after the body has been read inside the block.
		try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
			HttpPost post = new HttpPost(url);

			post.addHeader("Accept", "application/json");
			// The same token value is sent both as the bearer token and as the cookie value.
			post.addHeader("Authorization", "Bearer " + cookieValue);
			post.addHeader("Cookie", cookieName + "=" + cookieValue);
			post.setEntity(new StringEntity(data, ContentType.APPLICATION_JSON));

			HttpResponse response = client.execute(post);
			statusCode = response.getStatusLine().getStatusCode();
			if (response.getEntity() != null) {
				responseString = EntityUtils.toString(response.getEntity());
			}
		} catch (Exception e) {
			ExceptionLogger.logError(logger, e);
		}

		// Any 2xx code counts as success. Example: 204 with no body is a success, and
		// responseString stays "".
		if (statusCode < 200 || statusCode >= 300) {
			logger.error("Can't subscribe to notifications by REST. Error code from server " + statusCode + ", response " + "\"" + responseString + "\"");
		} else if (toggleFeature.FTFGetToggle("/Application Manager/My Avid API Extended Logging")) {
			logger.info("Subscribed to notifications by REST: " + responseString);
		}
	}
}
