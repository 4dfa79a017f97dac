package com.dratetro.upstream.service.impl;

import com.dratetro.fncservice.common.BundledPlugin;
import com.dratetro.fncservice.common.FTF.ToggleFeature;
import com.dratetro.fncservice.common.FncProfile;
import com.dratetro.fncservice.common.UsageInfo;
import com.dratetro.fncservice.common.dto.responses.Account;
import com.dratetro.fncservice.common.dto.responses.CollaborationContext;
import com.dratetro.fncservice.common.dto.responses.CollaborationIdentity;
import com.dratetro.fncservice.common.dto.responses.MyAvidAccountResourcesAllocation;
import com.dratetro.fncservice.common.dto.responses.Token;
import com.dratetro.fncservice.common.exceptions.ExceptionLogger;
import com.dratetro.fncservice.common.exceptions.OfflineModeException;
import com.dratetro.fncservice.common.json.JsonProductListTool;
import com.dratetro.fncservice.common.service.ScheduleBean;
import com.dratetro.fncservice.dao.AccountDao;
import com.dratetro.fncservice.dao.AvidCookieDao;
import com.dratetro.fncservice.dao.B2BEntitlementDao;
import com.dratetro.fncservice.dao.BundledPluginsDao;
import com.dratetro.fncservice.dao.EntitlementDao;
import com.dratetro.fncservice.dao.FncProfileDao;
import com.dratetro.fncservice.dao.MarketplaceCookieDao;
import com.dratetro.fncservice.dao.ProductDao;
import com.dratetro.fncservice.dao.PurchasedPluginsDao;
import com.dratetro.fncservice.dao.RowEntitlementsDao;
import com.dratetro.fncservice.dao.TokenDao;
import com.dratetro.fncservice.dao.UpstreamLinksDao;
import com.dratetro.fncservice.dao.UserAgentDao;
import com.dratetro.fncservice.dao.service.DatabaseUtils;
import com.dratetro.fncservice.event.DatabaseServicesEvent;
import com.dratetro.fncservice.event.publisher.EventPublisher;
import com.dratetro.fncservice.service.websocket.WebSocketService;
import com.dratetro.upstream.service.EntitlementService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EntitlementServiceImpl implements EntitlementService {

	public static final Logger logger = LoggerFactory.getLogger(EntitlementServiceImpl.class);
	
	public String upstreamUrl;

	// used for getting account from DB
	@Resource(name="accountDaoCached")
	private AccountDao accountDao;

	// used for getting token from DB
	@Autowired
	private TokenDao tokenDao;
	
	@Autowired 
	private AvidCookieDao avidCookieDao;
	
	@Autowired private MarketplaceCookieDao marketplaceCookieDao; 

	@Autowired
	EventPublisher eventPublisher;
	
	@Autowired
	private DatabaseUtils databaseUtils;
	
	@Autowired
	private PurchasedPluginsDao purchasedPluginsDao;
	
	@Autowired
	private ScheduleBean scheduleBean;
	
	// to retrieve Product List items from DB
	@Autowired
	private ProductDao productDao;
	
	// to subscribe to websocket messages
	@Autowired 
	private WebSocketService webSocketService;
	
	@Autowired
	private ProlongToken prolongToken;
	
	@Autowired
	private BundledPluginsDao bundledPluginsDao;
	
	@Autowired
	private RowEntitlementsDao rowEntitlementsDao;
	
	@Autowired
	private UpstreamLinksDao upstreamLinksDao;

	@Autowired
	private UserAgentDao userAgentDao;

	@Autowired
	private ToggleFeature toggleFeature;
	
	@Autowired
	private JsonProductListTool jsonProductListTool;
	
	@Autowired
	private EntitlementDao entitlementDao;
	
	@Autowired
	private B2BEntitlementDao b2BEntitlementDao;
	
	@Autowired
	private FncProfileDao fncProfileDao;
	
	private boolean isOnlineState = true;	
	private boolean waitingForOnlineToRetrieveServiceURIs = false;
	private boolean waitingForOnlineToInitLoginService = false;
	
	@Override
	public ToggleFeature getToggleFeature() {
		return toggleFeature;
	}
	
	private List<BundledPlugin> freeEntitlementBundlePlugins;
	
	public static final String TOKEN_CURRENT_NAME = "avid-auth:token-current";
	
	private String avidEntitlementServer = null;
	
	// registered with the WebSocket service in init()
	private EntitlementServiceSubscriberListener subscriberListener = new EntitlementServiceSubscriberListener();
	
	private DateFormat formatter = null;
	
	private Set<String> cloudUsupportedProducts;
	private Set<String> appManagerUnsupportedProducts;
	
	private ItemsPostponedUntilAccountCreated accountPostponedItems = null;
	private String updateSecuredLinksUrl;
	private String updateProfileURL;
	private String autoRenewToggleUrl;
	private Map<String, CollaborationContext> collaborationContextIDMap = new HashMap<String, CollaborationContext>();

	private Map<String, CollaborationIdentity> collaborationIdentityMap = new HashMap<String, CollaborationIdentity>();
	
	private Map<String, MyAvidAccountResourcesAllocation> myAvidAccountResourcesAllocationMap 
					= new HashMap<String, MyAvidAccountResourcesAllocation>();
	
	private String myAvidUserInfoDetailsString = null;

	private String avidNotificationConsumerId;
                                              
	@Override
	public void postponeLoginServiceInitializationUntilOnline() {
		waitingForOnlineToInitLoginService = true;
	}
	
	@Override
	public void setOnlineState(boolean isOnlineState) {
		this.isOnlineState = isOnlineState;
		// Each follow-up runs only if its waiting flag was set earlier. This method does not clear
		// either flag, and failures are only logged.
		if (isOnlineState && waitingForOnlineToRetrieveServiceURIs) {
			try {
				sendServiceURIsBySocket();
			} catch (Exception e) {
				logger.error("Online state is true, but still can't retrieve service URIs");
			}
		}
		if (isOnlineState && waitingForOnlineToInitLoginService) {
			try {
				eventPublisher.publishEvent(DatabaseServicesEvent.class);
			} catch (Exception e) {
				logger.error("Online state is true, but still can't init login service");
			}
		}
	}

	@Override
	public String getAvidNotificationConsumerId() {
		return avidNotificationConsumerId;
	}

	@Override
	public void setAvidNotificationConsumerId(String avidNotificationConsumerId) {
		this.avidNotificationConsumerId = avidNotificationConsumerId;
	}
	
	@Override
	public boolean isOnlineState() {
		return isOnlineState;
	}
	
	/**
	 * Entries are keyed as "code,version", e.g. product "A" version "2" is stored as "A,2". Remove
	 * must build the same key.
	 */
	public void addCloudUnsupportedProduct(String productCode, String version) {
		if (cloudUsupportedProducts == null)
			cloudUsupportedProducts = new HashSet<String>();
		String combinedCodeVersion = productCode + "," + version;
		combinedCodeVersion.replace(" ", "");
		cloudUsupportedProducts.add(combinedCodeVersion);
	}
	
	public void removeFromCloudUnsupportedProducts(String productCode, String version) {
		if (cloudUsupportedProducts != null) {
			String combinedCodeVersion = productCode + "," + version;
			combinedCodeVersion.replace(" ", "");
			if (cloudUsupportedProducts.contains(combinedCodeVersion))
				cloudUsupportedProducts.remove(combinedCodeVersion);
		}
	}
	
	public void addAppManagerUnsupportedProducts(String productCode, String version) {
		if (appManagerUnsupportedProducts == null)
			appManagerUnsupportedProducts = new HashSet<String>();
		String combinedCodeVersion = productCode + "," + version;
		combinedCodeVersion.replace(" ", "");
		appManagerUnsupportedProducts.add(combinedCodeVersion);
	}
	
	public void removeFromAppManagerUnsupportedProducts(String productCode, String version) {
		if (appManagerUnsupportedProducts != null) {
			String combinedCodeVersion = productCode + "," + version;
			combinedCodeVersion.replace(" ", "");
			if (appManagerUnsupportedProducts.contains(combinedCodeVersion))
				appManagerUnsupportedProducts.remove(combinedCodeVersion);
		}
	}

	@Override
	public String getAvidEntitlementsServer() {
		// Resolved once and cached. Later changes to the stored server are not picked up.
		if (avidEntitlementServer == null) {
			avidEntitlementServer = databaseUtils.generateFnc().getAvidEntitlementsServer();
			// Appends a trailing slash if it is missing, so relative paths can be appended
			// directly.
			if (!avidEntitlementServer.endsWith("/")) // for the case when the trailing slash is missing
				avidEntitlementServer += "/";
		}

		return avidEntitlementServer;
	}
	
	@PostConstruct
	public void init() {
		// Reads the server from the database during bean initialization, so databaseUtils must be
		// usable at startup.
		upstreamUrl = getAvidEntitlementsServer();
		webSocketService.registerSubscriberListener(subscriberListener);
		// This formatter is not thread-safe, so any shared use needs external synchronization.
		formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.Ms'Z'");
		
		// let's construct list of items postponed until Account is created 
		accountPostponedItems = new ItemsPostponedUntilAccountCreated(avidCookieDao);
	}

	public void setAccountDao(AccountDao accountDao) {
		this.accountDao = accountDao;
	}

	public AvidCookieDao getAvidCookieDao() {
		return avidCookieDao;
	}

	public MarketplaceCookieDao getMarketplaceCookieDao() {
		return marketplaceCookieDao;
	}

	/**
	 * return true only if the response code is an error above 400 and an additional attempt should be
	 * performed.
	 */
	private boolean needToPerformAdditionalAttempt(int responseCode) {
		boolean result = false;
		// Strictly greater than 400, so a 400 response is skipped without a retry.
		if (responseCode > 400) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}
	
	/**
	 * waits for some time interval and gives a recommendation how much time will be for the next attempt
	 */
	private int waitAndCalculateNewTime(int timeIntervalUntilNewAttemptInSec){
		try {
			Thread.sleep((long)timeIntervalUntilNewAttemptInSec*1000L);
		} catch (InterruptedException e) {
			ExceptionLogger.logError(logger, e);
		} finally {
			// Doubles even when the sleep was interrupted, e.g. 1 becomes 2.
			timeIntervalUntilNewAttemptInSec = (int) (timeIntervalUntilNewAttemptInSec*2);
		}
		return timeIntervalUntilNewAttemptInSec;
	}
	
    /**
     * Retrieves the response of a REST service, requested as JSON.
     * @param address - REST service address
     * @param cookieName - not used
     * @param cookieValue - bearer token sent in the {@code Authorization} header
     */
	@SuppressWarnings("unused")
	private String getSkuAsJsonStringFromServiceForFreeEntitlement(String address, 
			 String cookieName, String cookieValue) throws OfflineModeException {
		StringBuffer xmlStringBuffer = new StringBuffer();
		try {
			URL url = new URL(address);
			URLConnection con = (URLConnection) url.openConnection();
			con.setRequestProperty("Accept", "application/json");
			con.setRequestProperty("Authorization", "Bearer " + cookieValue);
			Reader reader = new InputStreamReader(con.getInputStream());
			BufferedReader br = new BufferedReader(reader);
			String line = "";
			while ((line = br.readLine()) != null) {
				xmlStringBuffer.append(line);
			}
			br.close();
		} catch (UnknownHostException e) {
			throw new OfflineModeException();
		} catch (Exception e) {
			ExceptionLogger.logError(logger, e, "getSkuAsJsonStringFromService(). Exception from SKU retrieving service");
			return null;
		}
		return xmlStringBuffer.toString();
	}
	
    /**
     * Retrieves the response of a REST service, requested as JSON, with one additional attempt on error.
     * @param address - REST service address
     * @param cookieName - not used
     * @param cookieValue - bearer token sent in the {@code Authorization} header
     */
	private synchronized String getSkuAsJsonStringFromService(String address, 
			 String cookieName, String cookieValue) throws OfflineModeException {
		// The wait before the single retry; waitAndCalculateNewTime doubles it afterwards.
		int timeIntervalUntilNewAttemptInSec = 1; // 1 sec
		do {
			boolean performAdditionalAttempt = false;
			StringBuffer xmlStringBuffer = new StringBuffer();
			// Starts at 404 so any exception before the status is read counts as a failed request
			// that earns a retry.
			int responseCode = 404;
			try {
				URL url = new URL(address);
				URLConnection con = (URLConnection) url.openConnection();
				con.setRequestProperty("Accept", "application/json");
				con.setRequestProperty("Authorization", "Bearer " + cookieValue);
				Reader reader = new InputStreamReader(con.getInputStream());
				BufferedReader br = new BufferedReader(reader);
				String line = "";
				while ((line = br.readLine()) != null) {
					xmlStringBuffer.append(line);
				}
				br.close();
				if (con instanceof HttpURLConnection) {
					HttpURLConnection httpConnection = (HttpURLConnection)con;
					if (httpConnection != null)
					{
						responseCode = httpConnection.getResponseCode();
					}
				} else {
					logger.error("Error occured in the getSkuAsJsonStringFromService - not a http request!");
				}
			} catch (UnknownHostException e) {
				throw new OfflineModeException();
			} catch (Exception e) {
				ExceptionLogger.logError(logger, e, "getSkuAsJsonStringFromService(). Exception from SKU retrieving service");
			} finally {
				// Any status below 400 returns the body read so far, even if it is empty.
				if (responseCode < 400)
					return xmlStringBuffer.toString();
				if (needToPerformAdditionalAttempt(responseCode))
					performAdditionalAttempt = true;
				
				// as soon as there will be no data we will perform new attempt
				StringBuilder errorMessage = new StringBuilder();
				errorMessage.append("Error occured during HTTP request (getSkuAsJsonStringFromService) \"" + address + 
						"\". Response: \"" + xmlStringBuffer.toString() + "\". ");
				// Retries only while the interval is still 1 s. After one wait it doubles to 2, so
				// there are at most two requests before null is returned.
				if (performAdditionalAttempt && (timeIntervalUntilNewAttemptInSec <= 1)) {
					errorMessage.append("Next attempt in " + timeIntervalUntilNewAttemptInSec +" sec");
					logger.error(errorMessage.toString());
					timeIntervalUntilNewAttemptInSec = waitAndCalculateNewTime(timeIntervalUntilNewAttemptInSec);
				} else {
					errorMessage.append("Skip request");
					logger.error(errorMessage.toString());
					return null;
				}
			}
		} while(true);
	}
	
	@Override
	public void setMyAvidUpdateSecuredLinksUrl(String updateSecuredLinksUrl) {
		this.updateSecuredLinksUrl = updateSecuredLinksUrl;
	}

	@Override
	public void setAvidAPIUpdateProfileUrl(String updateProfileURL) {
		this.updateProfileURL = updateProfileURL;
	}

	@Override
	public void setAvidAPIAutoRenewToggleUrl(String autoRenewToggleUrl) {
		this.autoRenewToggleUrl = autoRenewToggleUrl;
	}

	@Override
	public String userProductsAutoRenewToMyAvidWrapper(String messageData) {
		// Returns "" when parsing, account or token lookup, or the send fails; otherwise the HTTP
		// status as text.
		String result = "";		
		try {
			// Take all parameters and create parameters list for update
			List <NameValuePair> parameters = createParametersListForAutoRenewUpdate(messageData);
			// Get authorized account
			Account account = accountDao.findAuthenticated();
			// Get authorized token
			Token token = getTokenByAccount(account);
			logger.info("AutoRenew settings that will be send to myAvid" + parameters.toString());
			result = sendAutoRenewToggleToMyAvid (parameters, token);						
		} catch (Exception e) {
			ExceptionLogger.logError(logger, e);
		}		
		return result;
	}

	@Override
	public String userInfoToMyAvidWrapper(String messageData) {
		// Returns "" when the message matches the last one sent or when anything fails.
		String result = "";

		try {
			String myAvidUserInfoDetails = getMyAvidUserInfoDetailsString();

			JSONObject jsonMessage = XML.toJSONObject(messageData);
			// Sends only when the converted message differs from the last one seen. The new value
			// is stored before sending, so an identical message is not resent even if the send
			// failed.
			if (!jsonMessage.toString().equals(myAvidUserInfoDetails)) {
				setMyAvidUserInfoDetailsString(jsonMessage.toString());
				// Take all parameters and create parameters list for update
				List <NameValuePair> parameters = createParametersListForUserInfoUpdate(jsonMessage);
				// Get authorized account
				Account account = accountDao.findAuthenticated();
				// Get authorized token
				Token token = getTokenByAccount(account);
				logger.info("UserInfo that will be send to myAvid" + parameters.toString());
				result = sendUserInfoToMyAvid (parameters, token);
			}

		} catch (Exception e) {
			ExceptionLogger.logError(logger, e);
		}
		return result;
	}

	@Override
	public String sendUserInfoToMyAvid (List <NameValuePair> parameters, Token token) throws Exception {
		HttpClient client = HttpClientBuilder.create().build();
		HttpPost post = new HttpPost(updateProfileURL);
		post.addHeader("Authorization", "Bearer " + token.getValue());
		post.addHeader("Content-Type", "application/x-www-form-urlencoded");
		post.setEntity(new UrlEncodedFormEntity(parameters));
		HttpResponse response = (HttpResponse)client.execute(post);
		int responseInt = response.getStatusLine().getStatusCode();
		return Integer.toString(responseInt);
	}

	@Override
	public boolean parseAndWriteUsageItemToDB(String messageData) {
		boolean result = false;

		try {
			// parse messageData
			JSONObject jsonMessage = XML.toJSONObject(messageData);
			JSONObject jsonData = (JSONObject) jsonMessage.get("Data");	
			String keyStatus = (String) jsonData.get("key");
			String valueStatus = jsonData.get("value").toString();
			// create FncProfile object and write to DB
			FncProfile fncProfile = new FncProfile("avid data", "{D1245AA9-3299-0245-1CC7-603D4DE332AA}");
			fncProfile.getUsageInfo().add(new UsageInfo(keyStatus, valueStatus));
			fncProfile.setChanged(true);
			fncProfileDao.insert(fncProfile);

			result = true;
		} catch (Exception e) {
			ExceptionLogger.logError(logger, e);
		}
		return result;
	}

	@Override
	public String sendAutoRenewToggleToMyAvid (List <NameValuePair> parameters, Token token) throws Exception {
			HttpClient client = HttpClientBuilder.create().build();
			 HttpPost post = new HttpPost(autoRenewToggleUrl);
			 post.addHeader("Authorization", "Bearer " + token.getValue());
			 post.addHeader("Content-Type", "application/x-www-form-urlencoded");
			 post.setEntity(new UrlEncodedFormEntity(parameters));
			 HttpResponse response = (HttpResponse)client.execute(post);
			 int responseInt = response.getStatusLine().getStatusCode();
			 return Integer.toString(responseInt);
	}

	@Override
	public List <NameValuePair> createParametersListForUserInfoUpdate (JSONObject jsonMessage) {
		List <NameValuePair> parameters = new ArrayList<NameValuePair>();
		try {
			// XML.toJSONObject turns "true"/"false" text into Boolean, which these casts rely on.
			// The source key is "isPublic" while the sent name is "IsPublic".
			Boolean showPromptStatus = (Boolean) jsonMessage.get("ShowPrompt");
			Boolean isPublicStatus = (Boolean) jsonMessage.get("isPublic");
			// Both reads happen before either add, so a missing or non-boolean value leaves the
			// list empty rather than partial.
			parameters.add(new BasicNameValuePair("ShowPrompt", showPromptStatus.toString()));
			parameters.add(new BasicNameValuePair("IsPublic", isPublicStatus.toString()));
		} catch (Exception e) {
			ExceptionLogger.logError(logger, e);
		}
		return parameters;
	}

	@Override
	public List <NameValuePair> createParametersListForAutoRenewUpdate (String messageData) throws Exception {
		List <NameValuePair> parameters = new ArrayList<NameValuePair>();
		JSONObject jsonMessage = XML.toJSONObject(messageData);
		JSONObject jsonData = (JSONObject) jsonMessage.get("Data");
		String subscriptionIdValue = (String) jsonData.get("SubscriptionId");
		if (subscriptionIdValue == null || subscriptionIdValue.isEmpty()) {
			throw new NullPointerException();
		}
		Boolean autoRenewValue = (Boolean) jsonData.get("AutoRenew");

		parameters.add(new BasicNameValuePair("SubscriptionId", subscriptionIdValue));
		parameters.add(new BasicNameValuePair("AutoRenew", autoRenewValue.toString()));
		
		return parameters;
	}

}
