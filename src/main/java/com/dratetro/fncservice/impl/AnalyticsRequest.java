/*
 * Builds one analytics event and posts it as a URL-encoded form to the Google Analytics collect
 * endpoint. Callers set the tracking ID, the application name and the optional toggle, and may add
 * entries to the map returned by getCustomDimensionsAndMetricsMap. They then call sendRequest,
 * which calls formatRequest to assemble the fields. The client ID is recomputed from the local
 * host's hardware address on every send. Category, action, label and value are fixed constants, so
 * every event carries the same values for them.
 */
package com.dratetro.fncservice.impl;

import com.dratetro.fncservice.common.FTF.ToggleFeature;
import com.dratetro.fncservice.common.exceptions.ExceptionLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsRequest {
	
	private static final Logger LOGGER = LoggerFactory.getLogger( AnalyticsRequest.class );
	/**
	 * Optional; while it is null, sendRequest never dumps the sent fields.
	 */
	private ToggleFeature toggle = null;
	
	public ToggleFeature getToggle() {
		return toggle;
	}
	
	public void setToggle(ToggleFeature toggle) {
		this.toggle = toggle;
	}
	
	private static final String REQUEST_URL = "https://www.google-analytics.com/collect";
	private static final String VERSION = "1";
	private static final String UNDEFINED = "undefined";
	
	private String trackingId;
	private String applicationName;
	private String clientId;
	
	private static final String TYPE = "event";
	
	private static final String CATEGORY = UNDEFINED;
	
	private static final String ACTION = UNDEFINED;
	private static final String LABEL = UNDEFINED;
	private static final Integer VALUE = 0;
	
	/**
	 * The getter returns this map itself, so callers add extra fields here before sending. Nothing
	 * here clears it, so entries stay for later sends.
	 */
	private Map<String, String> customDimensionsAndMetricsMap = new HashMap<String, String>();
	
	public Integer getValue() {
		return VALUE;
	}
	
	public String getLabel() {
		return LABEL;
	}
	
	public String getCategory() {
		return CATEGORY;
	}

	public String getTrackingId() {
		return trackingId;
	}

	public void setTrackingId(String trackingId) {
		this.trackingId = trackingId;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public Map<String, String> getCustomDimensionsAndMetricsMap() {
		return customDimensionsAndMetricsMap;
	}
	
	/**
	 * Fixed fields come first in a set order, then custom entries in HashMap iteration order. A
	 * custom key equal to a fixed one, such as "tid", is added as a second field rather than
	 * replacing the first.
	 */
	private List<NameValuePair> formatRequest() {
		// Assigned only here, so clientId stays null until the first send.
		clientId = getUserId();
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("v", VERSION));
		parameters.add(new BasicNameValuePair("tid", trackingId));
		parameters.add(new BasicNameValuePair("cid", clientId));
		parameters.add(new BasicNameValuePair("t", TYPE));
		parameters.add(new BasicNameValuePair("ec", CATEGORY));
		parameters.add(new BasicNameValuePair("ea", ACTION));
		parameters.add(new BasicNameValuePair("el", LABEL));
		parameters.add(new BasicNameValuePair("ev", VALUE.toString()));
		parameters.add(new BasicNameValuePair("an", applicationName));
        for (Map.Entry<String, String> entry : customDimensionsAndMetricsMap.entrySet()) {
			parameters.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
		return parameters;
	}
	
	/**
	 * Formats each byte of the address as two uppercase hex digits joined by dashes, then strips
	 * the dashes: bytes 0x0A and 0x1B give "0A-1B" and then "0A1B". Any exception, including one
	 * from a null interface or a null address, falls back to "555".
	 */
	private String getUserId() {
		String userId = null;
		try {
			byte[] macAddressBytes = NetworkInterface.getByInetAddress(InetAddress.getLocalHost()).getHardwareAddress();
			StringBuilder macAddressBuilder = new StringBuilder();
			for (int i = 0; i < macAddressBytes.length; i++) {
			    macAddressBuilder.append(String.format("%02X%s", macAddressBytes[i], (i < macAddressBytes.length - 1) ? "-" : ""));		
			}
			String macAddress = macAddressBuilder.toString();
			userId = macAddress.replaceAll("-", "");
		} catch (Exception ex) {
			ExceptionLogger.logError(LOGGER, ex, "An error occured while getting MAC address. Client ID will be set as anonymous (555)");
			userId = "555";
		}
		return userId;
	}
	
	/**
	 * A new HTTP client is created and closed on each call. An IOException from execute propagates
	 * once the client is closed, so the dump below runs only after a send that did not throw. The
	 * response is closed at once; its status and body are not read.
	 */
	public void sendRequest() throws IOException {
		CloseableHttpClient httpClient = HttpClients.createDefault();
	    HttpPost postRequest = new HttpPost(REQUEST_URL);
	    List<NameValuePair> parameters = formatRequest();
		postRequest.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
		try {
			httpClient.execute(postRequest).close();
		} finally {
			httpClient.close();
		}
		if (toggle != null && toggle.FTFGetToggle("/Application Manager Helper/Dump Sent Analytics")) {
			LOGGER.info("**************************** Dump of sent analytics ****************************");
			LOGGER.info("URL: " + REQUEST_URL);
			for (NameValuePair nameValuePair : parameters) {
				LOGGER.info(nameValuePair.getName() + " " + nameValuePair.getValue());
			}
			LOGGER.info("************************ End of dump of sent analytics *************************");
		}
	}
}
