/*
 * Parses a JSON body once, in the constructor, into a flat map of top-level keys to string values,
 * which getValue then reads.
 */
package com.dratetro.fncservice.impl;

import com.dratetro.fncservice.common.exceptions.ExceptionLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlatformServiceResponse {
	
	private String response;
	private Map<String, String> responseMap;
	private final Logger logger = LoggerFactory.getLogger( PlatformServiceResponse.class );
	
	public PlatformServiceResponse(String serviceResponse) {
		responseMap = new HashMap<>();
		response = serviceResponse;
		parseResponse();
	}
	
	/**
	 * Returns null for an absent key and for a key whose JSON value is null. After a failed parse
	 * it returns null for every key.
	 */
	public String getValue(String key) {
		return responseMap.get(key);
	}
	
	/**
	 * Only top-level keys are read. A non-object body leaves the map empty. A non-string value
	 * is stored as its JSON text.
	 */
	private void parseResponse() {
		try {
			JSONParser parser = new JSONParser();
			JSONObject jsonObject = (JSONObject) parser.parse(response);
			for (Iterator<String> iterator = jsonObject.keySet().iterator(); iterator.hasNext();) {
	             String key = iterator.next();
	             Object value = jsonObject.get(key);
	             responseMap.put(key, value == null ? null : value.toString());
			}
		} catch (Exception ex) {
			// Parse failures are only logged, so the constructor does not throw for a bad body.
			ExceptionLogger.logError(logger, ex, "Error occurred while parsing platform service response");
		}
	}
}
