/*
 * Obtains tokens from an upstream login endpoint and passes them to the entitlement service. At
 * startup, initAfterDatabaseInitialized reads the auth service URL from the links table, fetches
 * that document, follows its identity-providers link, and stores the token endpoint href in
 * address. login posts a password grant, while loginWithStoredData and renewTokenByRefreshToken
 * post a refresh grant. webLogin accepts tokens directly. All paths share the mutable fields
 * statusCode, content and the token fields, so the getters report whatever the most recent request
 * left. Failures are sent to the UI as XML socket notifications through the event publisher.
 */
package com.dratetro.upstream.service.impl;

import com.dratetro.fncservice.common.exceptions.ExceptionLogger;
import com.dratetro.fncservice.common.exceptions.OfflineModeException;
import com.dratetro.fncservice.common.json.JSONHandler;
import com.dratetro.fncservice.common.serialization.XmlClassSerializer;
import com.dratetro.fncservice.common.websocket.BasicSocketNotification;
import com.dratetro.fncservice.dao.UpstreamLinksDao;
import com.dratetro.fncservice.dao.entitie.UpstreamLinksEntity;
import com.dratetro.fncservice.dao.service.DatabaseUtils;
import com.dratetro.fncservice.event.SendMessageEvent;
import com.dratetro.fncservice.event.publisher.EventPublisher;
import com.dratetro.fncservice.service.impl.Base64;
import com.dratetro.upstream.service.EntitlementService;
import com.dratetro.upstream.service.LoginService;

import ice.net.URLNotFoundException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * As a Spring component this has singleton scope by default, so every caller shares one set of
 * token and status fields.
 */
@Component
public class LoginServiceImpl implements LoginService {

	public static final Logger logger = LoggerFactory.getLogger(LoginServiceImpl.class);

	@Autowired private DatabaseUtils databaseUtils;
	@Autowired private EntitlementService entitlementService;
	@Autowired private UpstreamLinksDao upstreamLinksDao;
	@Autowired private JSONHandler jsonHandler;
	@Autowired private EventPublisher eventPublisher;

	/**
	 * Token endpoint URL found by endpoint discovery; null until discovery succeeds. login and
	 * loginWithStoredData retry discovery while it is still null.
	 */
	private String address = null;

	/**
	 * Recomputed by checkInitializationStatus each time a config parameter or the refresh token is
	 * set.
	 */
	private boolean serviceInitialized = false;

	/**
	 * Discovery runs in three steps: links table, auth document, identity-provider document. Each
	 * step that fails sends a UI error with its own subtype and rethrows. OfflineModeException is
	 * rethrown with no UI error. If the final document has no matching link, address stays null
	 * and only a UI error is sent.
	 */
	public void initAfterDatabaseInitialized() throws OfflineModeException, URLNotFoundException {
		UpstreamLinksEntity avidAuthUpstreamLinksEntity = upstreamLinksDao.findByServiceName("avid:auth");
		String authUpstreamUrl;
		try {
			// A missing table entry shows up as a NullPointerException here, which is turned into
			// a UI error and URLNotFoundException.
			authUpstreamUrl = avidAuthUpstreamLinksEntity.getAddress();
		} catch (NullPointerException e) {
			AppManError error = new AppManError(ErrorType.ENDPOINTS_ERROR, ErrorSubtype.ENDPOINTS_ERROR_EVERYWHERE);
			error.setErrorInternalDescription("Error while getting endpoints");
			error.setErrorInternalId("ENDPOINTS_NOT_FOUND");
			sendErrorToUI(error);
			throw new URLNotFoundException("Couldn't find endpoints");
		}
		String avidAuthContent;
		try {
			avidAuthContent = get(authUpstreamUrl);
		} catch (OfflineModeException e) {
			throw e;
		} catch (URLNotFoundException notFound) {
			AppManError error = new AppManError(ErrorType.ENDPOINTS_ERROR, ErrorSubtype.ENDPOINTS_ERROR_AUTH);
			error.setErrorInternalDescription("Error while getting auth");
			error.setErrorInternalId("AUTH_NOT_FOUND");
			sendErrorToUI(error);
			throw notFound;
		}
		String identityProvidersUrl =  handleAuthResponse(avidAuthContent);
		try {
			// The shared content field is reused here, so it is overwritten by this response body.
			content = get(identityProvidersUrl);
		} catch (OfflineModeException e) {
			throw e;
		} catch (URLNotFoundException notFound) {
			AppManError error = new AppManError(ErrorType.ENDPOINTS_ERROR, ErrorSubtype.ENDPOINTS_ERROR_IDENTITY);
			error.setErrorInternalDescription("Error while getting identity providers");
			error.setErrorInternalId("IDENTITY_NOT_FOUND");
			sendErrorToUI(error);
			throw notFound;
		}
		address = handleIdentityProviderResponse(content);
		if(address==null) {
			AppManError error = new AppManError(ErrorType.ENDPOINTS_ERROR, ErrorSubtype.ENDPOINTS_ERROR_LOGIN);
			error.setErrorInternalDescription("Error while getting login service");
			error.setErrorInternalId("LOGIN_SERVICE_NOT_FOUND");
			sendErrorToUI(error);
		}
	}
	
	/**
	 * Logs the description, wraps the error in a notification, serializes it to XML and publishes
	 * it. Any exception is caught and logged, so reporting never interrupts the caller's own error
	 * handling.
	 */
	private void sendErrorToUI(AppManError error) {
		try {
			logger.warn(error.getErrorInternalDescription());
			BasicSocketNotification<AppManError> tokenNotification =
					BasicSocketNotification.createNotification("appmanager_error", "avid.appmanager.error", error);
			String notificationXmlToSend = XmlClassSerializer.getXmlStringByClass(tokenNotification);
			eventPublisher.publishError(SendMessageEvent.class, notificationXmlToSend);
		} catch (Exception e) {
			ExceptionLogger.logError(logger, e);
		}
	}
	/**
	 * Refreshes service addresses from the cached data, then reruns discovery. Every exception,
	 * including offline mode, is only logged, so callers go on with address possibly still null.
	 */
	private void rereadEndpoints() {
		try {
			entitlementService.fetchDatabaseServiceAddresses(databaseUtils.getCachedFnc());
			initAfterDatabaseInitialized();
		} catch (Exception ex) {
			logger.warn("An error occured while trying to regain endpoints" + ex.getMessage());
		}
	}
	
	@Override
	public String login(String data) throws OfflineModeException {
		if(data!=null && data.length()>0) {
			if(address == null) {
				rereadEndpoints();
			}
			// A limit of 2 keeps any later commas inside the password part.
			String[] dataParts = data.split(",",2);
			// Input with no comma gives a single part, so the method returns "500" without
			// contacting the server.
			if(dataParts.length!=2) {
				AppManError error = new AppManError(ErrorType.LOGIN_ERROR, ErrorSubtype.LOGIN_ERROR_LOGIN);
				error.setErrorInternalDescription("Login notification too short");
				error.setErrorInternalId("LOGIN_DATA_INVALID");
				error.setErrorServerId("500");
				sendErrorToUI(error);
				return Integer.toString(500);
			}
			String login = getLogin(dataParts);
			String password = getPassword(dataParts);
			try {
				List<NameValuePair> parameters = new ArrayList<NameValuePair>();
				parameters.add(new BasicNameValuePair("grant_type", "password"));
				parameters.add(new BasicNameValuePair("username", login));
				parameters.add(new BasicNameValuePair("password", password));
				
				// post sets statusCode to 500 before sending, then sets it to the real status. On
				// 2xx it stores the tokens parsed from the body. A URLNotFoundException from post
				// is caught below and only logged, so the method then returns "500".
				int code = post(address, parameters);
				if(code >= 200 && code < 300) {
					String accessToken = getAccessToken();
					String refreshToken = getRefreshToken();
					entitlementService.updateAccountAndEntitlementsByNewAccessToken(accessToken, refreshToken);
				}
			} catch(OfflineModeException e) {
				// Offline mode is rethrown so the caller can react to it. Every other failure is
				// reduced to the status code.
				throw e;
			} catch(Exception e) {
				logger.error(e.getMessage(), e);
			} 
	
			// Returns whatever statusCode the last request left. If post() fails before a reply
			// arrives, this is 500.
			return Integer.toString(statusCode);
		} else { 
			AppManError error = new AppManError(ErrorType.LOGIN_ERROR, ErrorSubtype.LOGIN_ERROR_LOGIN);
			error.setErrorInternalDescription("Login notification null or empty");
			error.setErrorInternalId("LOGIN_DATA_INVALID");
			error.setErrorServerId("500");
			sendErrorToUI(error);
			return Integer.toString(500);
		}
	}

	@Override
	public String webLogin(String storageParamAccess, String storageParam) {
		try {
			this.accessToken = storageParamAccess;
			this.refreshToken = storageParam;
			statusCode = 200;
			String accessToken = getAccessToken();
			String refreshToken = getRefreshToken();
			entitlementService.updateAccountAndEntitlementsByNewAccessToken(accessToken, refreshToken);
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		} 

		return Integer.toString(statusCode);
	}

	@Override
	public String loginWithStoredData(String storedData) throws OfflineModeException {
		if(address == null) {
			rereadEndpoints();
		}
		this.refreshToken = storedData;
		// The returned code is not used; the check below reads the same statusCode field that the
		// renewal set.
		renewTokenByRefreshToken();
		if(statusCode >= 200 && statusCode < 300) {
			try {
				String accessToken = getAccessToken();
				String refreshToken = getRefreshToken();
				entitlementService.updateAccountAndEntitlementsByNewAccessToken(accessToken, refreshToken);
			} catch(Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

		return Integer.toString(statusCode);
	}

	@Override
	public int renewTokenByRefreshToken() throws OfflineModeException {
		try {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("grant_type", "refresh_token"));
			parameters.add(new BasicNameValuePair("refresh_token", refreshToken));

			int code = postRenewToken(address, parameters);
			if(code >= 200 && code < 300)  {
				getAccessToken();
			}
		} catch(OfflineModeException e) {
			throw e;
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		} 
		return statusCode;
	}

	/**
	 * Parses the auth document and scans the "_links" map. Object-valued entries are read and then
	 * ignored. For the identity-providers array, the href of its first element is returned. The
	 * result is null if the key is absent, the array is empty or parsing fails. Example:
	 * {"_links":{"auth:identity-providers":[{"href":"U1"},{"href":"U2"}]}} gives "U1". Only
	 * ParseException is caught; exceptions from casts or a missing member reach the caller.
	 */
	private String handleAuthResponse(String content) {
		try {
			JSONObject json = (JSONObject) new JSONParser().parse(content);
			JSONObject _links = (JSONObject) json.get("_links");
			Set<String> set = _links.keySet();
			Iterator<String> iter = set.iterator();
			while(iter.hasNext()) {
				String key = iter.next();
				Object jsonObject = _links.get(key);
				if (jsonObject instanceof JSONObject) {
					JSONObject jsonObj = (JSONObject) _links.get(key);
					jsonHandler.readStringField(jsonObj, "href");
				} else if (jsonObject instanceof JSONArray) {
					JSONArray jsonArray = (JSONArray) _links.get(key);
					//take first element for "auth:identity-providers" key
					if(key.equals("auth:identity-providers") ) {
						// The return inside the loop means only index 0 is ever read.
						for(int i = 0; i < jsonArray.size(); ++i) {
							JSONObject jsonObj = (JSONObject) jsonArray.get(i);
							return jsonHandler.readStringField(jsonObj, "href");
						}
					}
				}
			}
			return null;
		} catch (ParseException e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Scans "_embedded". For each object in an array-valued entry, it looks in that object's
	 * "_links" map for one fixed key and returns the href of the first element of the array stored
	 * there. The result is null when no entry has that key or parsing fails.
	 */
	private String handleIdentityProviderResponse(String content) {
		try {
			JSONObject json = (JSONObject) new JSONParser().parse(content);
			JSONObject _links = (JSONObject) json.get("_embedded");
			Set<String> set = _links.keySet();
			Iterator<String> iter = set.iterator();
			while(iter.hasNext()) {
				String key = iter.next();
				Object jsonObject = _links.get(key);
				if (jsonObject instanceof JSONObject) {
					JSONObject jsonObj = (JSONObject) _links.get(key);
					jsonHandler.readStringField(jsonObj, "href");
				} else if (jsonObject instanceof JSONArray) {
					JSONArray jsonArray = (JSONArray) _links.get(key);
					for(int i = 0; i < jsonArray.size(); ++i) {
						JSONObject jsonObj = (JSONObject) jsonArray.get(i);
						jsonObj = (JSONObject) jsonObj.get("_links");
						// Reassigning key does not affect the outer iteration, because the
						// iterator already produced this key.
						key = "auth-oauth:ropc-myavid";
						Set<String> keys = jsonObj.keySet();
						// Comparing each key is the same as a direct lookup; the first match
						// returns at once.
						for(String k : keys) {
							if(k.equals(key)) {
								JSONArray ja = (JSONArray) jsonObj.get(key);
								for(int j = 0; j < ja.size(); ++j) {
									JSONObject jObj = (JSONObject) ja.get(j);
									return jsonHandler.readStringField(jObj, "href");
								}
							}	
						}
					}
				}

			}
			return null;
		} catch (ParseException e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Returns the text after the first '=' in the first part, so "name=a=b" gives "a=b". The
	 * result is null when the part contains no '='.
	 */
	private String getLogin(String[] dataParts) {
		if (dataParts == null) {
			logger.error("Error occurred during parsing of first parameter of login notification (input data is null)");
			return null;
		}
		String[] substrings = dataParts[0].split("=",2);
		if(substrings==null || substrings.length!=2 || substrings[1]==null) {
			logger.error("Error occurred during parsing of first parameter of login notification (can't parse)");
			return null;
		}
		return substrings[1];
	}

	/**
	 * Same rule on the second part. login only calls this after confirming there are exactly two
	 * parts.
	 */
	private String getPassword(String[] dataParts) {
		if (dataParts == null) {
			logger.error("Error occurred during parsing of second parameter of login notification (input data is null)");
			return null;
		}
		String[] substrings = dataParts[1].split("=",2);
		if(substrings==null || substrings.length!=2 || substrings[1]==null) {
			logger.error("Error occurred during parsing of second parameter of login notification (can't parse)");
			return null;
		}
		return substrings[1];
	}

	/**
	 * Starts at -500 until the first request. It is shared by every request and returned by login,
	 * renewal and getStatusCode.
	 */
	private int statusCode = -500;
	/**
	 * Raw body of the last HTTP response, with its lines joined without separators. get also
	 * writes here, and after a status above 300 it holds that status number as text.
	 */
	private String content;
	/**
	 * Along with the next four fields, holds values from the last successful token response, or
	 * values set directly by webLogin and setStoredData.
	 */
	private String accessToken;
	private String expiresIn;
	private String tokenType;
	private String refreshToken;
	private String scope;
	/**
	 * configParam1 and configParam2 are joined with ':' and Base64-encoded into the Basic
	 * Authorization header of every token post.
	 */
	private String configParam1;
	private String configParam2;

	/**
	 * synchronized keeps this and postRenewToken from running at once on this instance, though the
	 * getters read the same fields without locking. A non-2xx reply returns its status without
	 * throwing. UnknownHostException becomes OfflineModeException. Any other failure, including a
	 * token body that fails to parse, sends a UI error and throws URLNotFoundException.
	 */
	private synchronized int post(String address, List<NameValuePair> parameters) throws OfflineModeException, URLNotFoundException {
		BufferedReader rd = null;
		CloseableHttpClient client = null;
		try {
			// Preset so that a failure before a reply arrives leaves 500 in the shared field.
			statusCode = 500;

			String base64Encode = Base64.encode((configParam1 + ":" + configParam2).getBytes());

			client = HttpClientBuilder.create().build();
			HttpPost post = new HttpPost(address);
			post.addHeader("Authorization", "Basic " + base64Encode);
			post.addHeader("Content-Type", "application/x-www-form-urlencoded");
			post.setEntity(new UrlEncodedFormEntity(parameters));
			HttpResponse response = client.execute(post);
			statusCode = response.getStatusLine().getStatusCode();
			logger.info(Integer.toString(statusCode));
			// readLine drops line breaks; JSON parsing does not depend on them.
			rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer result = new StringBuffer();
			String line = "";
			while ((line = rd.readLine()) != null) {
				result.append(line);
			}
			content = result.toString();
			if(statusCode >= 200 && statusCode < 300) {
				// handleContent also recomputes the initialization flag, because the refresh token
				// may have changed.
				handleContent();
			} 
		} catch (UnknownHostException e) {
			AppManError error = new AppManError(ErrorType.ENDPOINTS_ERROR, ErrorSubtype.ENDPOINTS_ERROR_LOGIN);
			error.setErrorInternalDescription("Error while getting login service");
			error.setErrorInternalId("LOGIN_SERVICE_NOT_FOUND");
			throw new OfflineModeException();
		} catch(Exception e) {
			e.printStackTrace();
			AppManError error = new AppManError(ErrorType.ENDPOINTS_ERROR, ErrorSubtype.ENDPOINTS_ERROR_LOGIN);
			error.setErrorInternalDescription("Error while getting login service");
			error.setErrorInternalId("LOGIN_SERVICE_NOT_FOUND");
			sendErrorToUI(error);
			throw new URLNotFoundException("Login Service not found");
		} finally {
			try {
				if(rd != null) {
					rd.close();
				}
				if(client != null) {
					client.close();
				}
			} catch (Exception ex) {
				ExceptionLogger.logError(logger, ex);
			}
		}
		return statusCode;
	}

	/**
	 * Same request as post, with two differences. statusCode is not preset, and any failure other
	 * than an unknown host sets it to 500 and returns instead of throwing.
	 */
	private synchronized int postRenewToken(String address, List<NameValuePair> parameters) throws Exception, OfflineModeException {
		BufferedReader rd = null;
		CloseableHttpClient client = null;
		try {

			String base64Encode = Base64.encode((configParam1 + ":" + configParam2).getBytes());

			client = HttpClientBuilder.create().build();
			HttpPost post = new HttpPost(address);
			post.addHeader("Authorization", "Basic " + base64Encode);
			post.addHeader("Content-Type", "application/x-www-form-urlencoded");
			post.setEntity(new UrlEncodedFormEntity(parameters));
			HttpResponse response = client.execute(post);
			statusCode = response.getStatusLine().getStatusCode();
			logger.info(Integer.toString(statusCode));
			rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer result = new StringBuffer();
			String line = "";
			while ((line = rd.readLine()) != null) {
				result.append(line);
			}
			content = result.toString();
			if(statusCode >= 200 && statusCode < 300) {
				// Only the access-related fields are replaced; the stored refresh token stays as
				// it was.
				handleTokenRenewContent();
			} 
		} catch (UnknownHostException e) {
			throw new OfflineModeException();
		} catch(Exception e) {
			e.printStackTrace();
			statusCode = 500;
		} finally {
			try {
				if(rd != null) {
					rd.close();
				}
				if(client != null) {
					client.close();
				}
			} catch (Exception ex) {
				ExceptionLogger.logError(logger, ex);
			}
		}
		return statusCode;
	}

	/**
	 * Throws URLNotFoundException on a status above 300, after overwriting the shared content field
	 * with the status number, so 300 itself is still treated as a body.
	 */
	private String get(String url) throws OfflineModeException, URLNotFoundException {
		BufferedReader rd = null;
		CloseableHttpClient client = null;
		try {
			client = HttpClientBuilder.create().build();
			HttpGet get = new HttpGet(url);
			get.addHeader("Content-Type", "application/json");
			get.addHeader("Accept", "application/json");
			// The status is checked only after the whole body has been read into content.
			HttpResponse response = client.execute(get);
			rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer result = new StringBuffer();
			String line = "";
			while ((line = rd.readLine()) != null) {
				result.append(line);
			}
			content = result.toString();
			int statusCode = response.getStatusLine().getStatusCode();
			if(statusCode > 300) {
				content = Integer.toString(statusCode);
				throw new URLNotFoundException("Couldn't find given url");
			}
			return result.toString();
		} catch (UnknownHostException e) {
			// An unresolvable host is reported as offline mode instead of a missing URL.
			throw new OfflineModeException();
		} catch (Exception e) {
			ExceptionLogger.logError(logger, e);
			throw new URLNotFoundException("Couldn't find given url");
		} finally {
			try {
				if(rd != null) {
					rd.close();
				}
				if(client != null) {
					client.close();
				}
			} catch (Exception ex) {
				ExceptionLogger.logError(logger, ex);
			}
		}
	}

	/**
	 * Parses the body that post has just stored in content. Parse errors propagate to post and
	 * become URLNotFoundException there.
	 */
	private void handleContent() throws Exception {
		JSONObject json = (JSONObject) new JSONParser().parse(content);

		accessToken = jsonHandler.readStringField(json, "access_token");
		expiresIn = jsonHandler.readStringField(json, "expires_in");
		tokenType = jsonHandler.readStringField(json, "token_type");
		refreshToken = jsonHandler.readStringField(json, "refresh_token");
		scope = jsonHandler.readStringField(json, "scope");
		
		checkInitializationStatus();
	}
	
	/**
	 * Unlike handleContent, this reads no refresh_token and does not recompute the initialization
	 * flag.
	 */
	private void handleTokenRenewContent() throws Exception {
		JSONObject json = (JSONObject) new JSONParser().parse(content);

		accessToken = jsonHandler.readStringField(json, "access_token");
		expiresIn = jsonHandler.readStringField(json, "expires_in");
		tokenType = jsonHandler.readStringField(json, "token_type");
		scope = jsonHandler.readStringField(json, "scope");
	}


	/**
	 * These getters return the shared fields as the last request or setter left them, whichever
	 * caller triggered it.
	 */
	@Override
	public int getStatusCode() {
		return statusCode;
	}

	@Override
	public String getContent() {
		return content;
	}

	@Override
	public String getAccessToken() {
		return accessToken;
	}

	@Override
	public String getExpiresIn() {
		return expiresIn;
	}

	@Override
	public String getRefreshToken() {
		return refreshToken;
	}

	@Override
	public String getScope() {
		return scope;
	}
	
	/**
	 * Each setter recomputes the flag right away, so the setters can be called in any order.
	 */
	@Override
	public void setConfigParam1(String configParam1) {
		this.configParam1 = configParam1;
		checkInitializationStatus();
	}

	@Override
	public void setConfigParam2(String configParam2) {
		this.configParam2 = configParam2;
		checkInitializationStatus();
	}

	@Override
	public void setStoredData(String storedData) {
		refreshToken = storedData;
		checkInitializationStatus();
	}
	
	/**
	 * True only when both config parameters and the refresh token are non-null and non-empty. For
	 * example, "a", "" and "t" give false.
	 */
	private void checkInitializationStatus() {
		if(configParam1 != null && !configParam1.isEmpty() && 
		   configParam2 != null && !configParam2.isEmpty() &&
		   refreshToken != null && !refreshToken.isEmpty()) {
				serviceInitialized = true;
		} else {
			serviceInitialized = false;
		}
	}


	@Override
	public boolean isServiceInitialized() {
		return serviceInitialized;
	}


}
