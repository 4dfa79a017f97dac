/*
 * Performs a single GET against the address given at construction and wraps the body in a
 * PlatformServiceResponse, which parses it as JSON. Any failure is logged and yields null instead
 * of an exception.
 */
package com.dratetro.fncservice.impl;

import com.dratetro.fncservice.common.exceptions.ExceptionLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlatformServiceRequest {
	
	private String serviceAddress;
	private final Logger logger = LoggerFactory.getLogger( PlatformServiceResponse.class );
	
	public PlatformServiceRequest(String address) {
		this.serviceAddress = address;
	}
	
	/**
	 * Returns null for a malformed URL, an I/O error or any status other than 200. The non-200
	 * case is thrown and caught locally, so it shares the same logging path.
	 */
	public PlatformServiceResponse sendRequest() {
		PlatformServiceResponse response = null;
		String getRequestAddress = serviceAddress;
		try {
			URL serviceUrl = new URL(getRequestAddress);
			HttpURLConnection connection = (HttpURLConnection) serviceUrl.openConnection();
			connection.setRequestMethod("GET");
			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) { 
				String responseLine;
				StringBuffer responseBuffer = new StringBuffer();
				try (BufferedReader responseReader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
				// Lines are appended without separators, so line breaks in the body are dropped.
				while ((responseLine = responseReader.readLine()) != null) {
					responseBuffer.append(responseLine);
				}
				}
				response = new PlatformServiceResponse(responseBuffer.toString());
			} else {
				throw new Exception("Invalid request, respose code: " + String.valueOf(responseCode)); 
			}
		} catch (Exception ex) {
			ExceptionLogger.logError(logger, ex, "Error occured while sending request to " + serviceAddress);
		}
        return response;
	}
}
