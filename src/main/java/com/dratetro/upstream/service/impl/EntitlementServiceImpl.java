/*
 * Bridges the client application to the upstream account, subscription, resource and collaboration
 * services over HTTP with bearer tokens, and reports the results to the UI and to websocket
 * subscribers. Fetch methods build addresses from the stored services template. The shared fetch
 * helpers retry once on HTTP errors above 400. Responses are parsed from JSON into entitlement,
 * download and plugin objects, stored with raw copies through the DAOs, then serialized as XML
 * socket notifications and published as SendMessageEvent. retrieveAndShareEntitlementsForAccount
 * drives the main fetch sequence, and updateAccountAndEntitlementsByNewAccessToken builds the
 * account from a fresh access token. Online state, collaboration maps, unsupported-product sets
 * and postponed cookies live in fields shared by all callers, and several fetch methods are
 * synchronized on the bean.
 */
package com.dratetro.upstream.service.impl;

import com.damnhandy.uri.template.UriTemplate;
import com.dratetro.fncservice.common.BundledPlugin;
import com.dratetro.fncservice.common.FTF.ToggleFeature;
import com.dratetro.fncservice.common.FncProfile;
import com.dratetro.fncservice.common.Product;
import com.dratetro.fncservice.common.ProductUpdate;
import com.dratetro.fncservice.common.UsageInfo;
import com.dratetro.fncservice.common.dto.responses.Account;
import com.dratetro.fncservice.common.dto.responses.Address;
import com.dratetro.fncservice.common.dto.responses.CollaborationContext;
import com.dratetro.fncservice.common.dto.responses.CollaborationIdentity;
import com.dratetro.fncservice.common.dto.responses.Entitlement;
import com.dratetro.fncservice.common.dto.responses.Entitlements;
import com.dratetro.fncservice.common.dto.responses.IncludedSupportContract;
import com.dratetro.fncservice.common.dto.responses.MyAvidAccountResourcesAllocation;
import com.dratetro.fncservice.common.dto.responses.MyAvidCloudBundlesField;
import com.dratetro.fncservice.common.dto.responses.MyAvidProducts;
import com.dratetro.fncservice.common.dto.responses.MyAvidSubscriptionDownload;
import com.dratetro.fncservice.common.dto.responses.NotYetDownloaded;
import com.dratetro.fncservice.common.dto.responses.NotYetDownloadedListWrapper;
import com.dratetro.fncservice.common.dto.responses.ProductCodeVersion;
import com.dratetro.fncservice.common.dto.responses.ProductCodeVersions;
import com.dratetro.fncservice.common.dto.responses.ProductDetail;
import com.dratetro.fncservice.common.dto.responses.ProductDetailCollection;
import com.dratetro.fncservice.common.dto.responses.PurchasePlugin;
import com.dratetro.fncservice.common.dto.responses.PurchasedPlugins;
import com.dratetro.fncservice.common.dto.responses.StoredDataContainer;
import com.dratetro.fncservice.common.dto.responses.Token;
import com.dratetro.fncservice.common.dto.responses.b2b.B2BEntitlement;
import com.dratetro.fncservice.common.dto.responses.b2b.B2BEntitlements;
import com.dratetro.fncservice.common.dto.responses.b2b.SerialInfo;
import com.dratetro.fncservice.common.dto.responses.b2b.SerialsGroupedByCode;
import com.dratetro.fncservice.common.exceptions.ExceptionLogger;
import com.dratetro.fncservice.common.exceptions.OfflineModeException;
import com.dratetro.fncservice.common.exceptions.SocketNotificationError;
import com.dratetro.fncservice.common.exceptions.SocketNotificationErrorException;
import com.dratetro.fncservice.common.json.Fnc;
import com.dratetro.fncservice.common.json.FncNotification;
import com.dratetro.fncservice.common.json.JsonProduct;
import com.dratetro.fncservice.common.json.JsonProductListTool;
import com.dratetro.fncservice.common.json.NotificationConverter;
import com.dratetro.fncservice.common.serialization.XmlClassSerializer;
import com.dratetro.fncservice.common.service.ScheduleBean;
import com.dratetro.fncservice.common.websocket.Access;
import com.dratetro.fncservice.common.websocket.AuthorizationMessage;
import com.dratetro.fncservice.common.websocket.BasicSocketNotification;
import com.dratetro.fncservice.common.websocket.EntitlementContent;
import com.dratetro.fncservice.common.websocket.EntitlementsMessage;
import com.dratetro.fncservice.common.websocket.Identity;
import com.dratetro.fncservice.common.websocket.NotYetDownloadedContent;
import com.dratetro.fncservice.common.websocket.NotificationError;
import com.dratetro.fncservice.common.websocket.OnlineState;
import com.dratetro.fncservice.common.websocket.ProductDetailsContent;
import com.dratetro.fncservice.common.websocket.ProductStateChanges;
import com.dratetro.fncservice.common.websocket.RawEntitlements;
import com.dratetro.fncservice.common.websocket.TokenZeroError;
import com.dratetro.fncservice.common.websocket.UpstreamLinks;
import com.dratetro.fncservice.common.websocket.UpstreamLinksCollection;
import com.dratetro.fncservice.common.websocket.UpstreamLinksContent;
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
import com.dratetro.fncservice.dao.entitie.EntitlementEntity;
import com.dratetro.fncservice.dao.entitie.PurchasedPluginsEntity;
import com.dratetro.fncservice.dao.entitie.RowEntitlementsEntity;
import com.dratetro.fncservice.dao.entitie.TokenEntity;
import com.dratetro.fncservice.dao.entitie.UpstreamLinksEntity;
import com.dratetro.fncservice.dao.entitie.UserAgentEntity;
import com.dratetro.fncservice.dao.service.DatabaseUtils;
import com.dratetro.fncservice.event.DatabaseServicesEvent;
import com.dratetro.fncservice.event.SendMessageEvent;
import com.dratetro.fncservice.event.handler.NotEmptyErrorPageEvent;
import com.dratetro.fncservice.event.handler.OnCheckingErrorPage;
import com.dratetro.fncservice.event.publisher.EventPublisher;
import com.dratetro.fncservice.service.websocket.SubscriberListener;
import com.dratetro.fncservice.service.websocket.WebSocketService;
import com.dratetro.upstream.service.EntitlementService;
import com.dratetro.upstream.service.event.TokenUpdatedEvent;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.XML;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Talks to the MyAvid and collaboration services with Bearer tokens, keeps collaboration and
 * resource-allocation state, and forwards notifications to the UI through the event publisher.
 *
 * Spring bean that sends JSON over HTTP with a bearer token and parses entitlement and download
 * data from the JSON returned.
 *
 * Builds socket notifications, serializes them to XML and hands them to SendMessageEvent for
 * delivery. The websocket subscriber broadcast in sendTokenBySocket goes through WebSocketService
 * instead.
 *
 * Loads subscriptions, free entitlements and bundled plugins for an account from upstream and
 * stores them through the DAOs. It also publishes the account's product details as a socket
 * notification.
 *
 * Answers subscriber requests over the web socket. It also checks client user agents against the
 * cached product list and the stored cloud entries.
 */
@Component
public class EntitlementServiceImpl implements EntitlementService {

	public static final Logger logger = LoggerFactory.getLogger(EntitlementServiceImpl.class);
	
	/**
	 * Ends with a slash after init, so "endpoints" is appended directly.
	 */
	public String upstreamUrl;

	// used for getting account from DB
	@Resource(name="accountDaoCached")
	private AccountDao accountDao;

	// used for getting token from DB
	@Autowired
	private TokenDao tokenDao;
	
	/**
	 * Read by fillAuthorizationMessage for the cookies stored under the account id. It is also
	 * handed to the postponed-items holder in init, which writes cookies that arrived before the
	 * account existed.
	 */
	@Autowired 
	private AvidCookieDao avidCookieDao;
	
	/**
	 * Read by fillAuthorizationMessage for the marketplace cookies of the account; they are
	 * attached only when the account has a usable access token.
	 */
	@Autowired private MarketplaceCookieDao marketplaceCookieDao; 

	/**
	 * Socket notifications built here leave through this publisher as SendMessageEvent, except
	 * subscriber replies and broadcasts, which go through webSocketService. It also raises
	 * DatabaseServicesEvent, NotEmptyErrorPageEvent and TokenUpdatedEvent for other components.
	 */
	@Autowired
	EventPublisher eventPublisher;
	
	/**
	 * Supplies the product list object. generateFnc is used for the entitlements server address
	 * and for order-item matching; getCachedFnc is used for the product list notification, the
	 * user agent check and the endpoint retry loop.
	 */
	@Autowired
	private DatabaseUtils databaseUtils;
	
	/**
	 * Holds plugins bought as order items. getPurchases writes one row per purchased plugin, and
	 * getBundlePluginsByOrderItems reads all rows back to decide whether an order-item free
	 * entitlement exists.
	 */
	@Autowired
	private PurchasedPluginsDao purchasedPluginsDao;
	
	/**
	 * Used in getProductDetails to wait until the database reports ready, and in the token update
	 * path to force a refresh through updateAnyway.
	 */
	@Autowired
	private ScheduleBean scheduleBean;
	
	// to retrieve Product List items from DB
	@Autowired
	private ProductDao productDao;
	
	// to subscribe to websocket messages
	@Autowired 
	private WebSocketService webSocketService;
	
	/**
	 * Background token renewal. sendTokenBySocket gives it the account and token and starts it for
	 * a usable token, and stops it for the "0" token; the token update path also marks it invalid
	 * and logs it out.
	 */
	@Autowired
	private ProlongToken prolongToken;
	
	// for BundledPlugins from avid.account.sf
	@Autowired
	private BundledPluginsDao bundledPluginsDao;
	
	/**
	 * Stores raw upstream JSON per account under five keys: MARKETPLACE_SUBSCRIPTIONS,
	 * MARKETPLACE_ORDER_ITEMS, MARKETPLACE_RESOLD_ENTITLEMENTS, EVERYWHERE_ENTITLEMENTS and
	 * EVERYWHERE_ALLOCATIONS. fillEntitlementsMessage reads these back by key to answer subscriber
	 * requests.
	 */
	@Autowired
	private RowEntitlementsDao rowEntitlementsDao;
	
	/**
	 * Maps a service name to its address: the services URI template, the current-token address,
	 * the compatibilities page and the issue page all come from here. Calls that build addresses
	 * from it need sendServiceURIsBySocket or fetchDatabaseServiceAddresses to have filled it
	 * first.
	 */
	@Autowired
	private UpstreamLinksDao upstreamLinksDao;

	/**
	 * Holds one entry per client application name, with a value of the form name/versions as built
	 * by convertUserAgentJsonStringToMap; isUserAgentSupported reads it for the cloud check.
	 */
	@Autowired
	private UserAgentDao userAgentDao;

	/**
	 * Feature toggles gate the early-token step, cloud usage parsing, resold entitlements,
	 * collaboration subscriptions and the user agent check.
	 */
	@Autowired
	private ToggleFeature toggleFeature;
	
	/**
	 * Turns the cached product list into the payload of the product list notification.
	 */
	@Autowired
	private JsonProductListTool jsonProductListTool;
	
	/**
	 * Deletes cancelled entitlements by id, and loads a stored free entitlement so its id and
	 * support contract stay the same across fetches.
	 */
	@Autowired
	private EntitlementDao entitlementDao;
	
	/**
	 * Source of the resold entitlements, looked up by account id, for attachB2BEntitlements.
	 */
	@Autowired
	private B2BEntitlementDao b2BEntitlementDao;
	
	/**
	 * Receives the usage items written by parseAndWriteUsageItemToDB.
	 */
	@Autowired
	private FncProfileDao fncProfileDao;
	
	/**
	 * Starts true so fetches can run before any online state arrives. setOnlineState changes it,
	 * and retrieveAndShareEntitlementsForAccount does nothing while it is false.
	 */
	private boolean isOnlineState = true;	
	/**
	 * Set when sendServiceURIsBySocket runs into offline mode, and cleared once endpoints are
	 * fetched; setOnlineState uses it to retry the fetch when the service comes back online.
	 */
	private boolean waitingForOnlineToRetrieveServiceURIs = false;
	/**
	 * Set by postponeLoginServiceInitializationUntilOnline. While it is true, setOnlineState
	 * publishes DatabaseServicesEvent on each switch to online; nothing in this class clears it.
	 */
	private boolean waitingForOnlineToInitLoginService = false;
	
	@Override
	public ToggleFeature getToggleFeature() {
		return toggleFeature;
	}
	
	/**
	 * Plugins returned by the free-entitlements endpoint. getFreeEntitlementsSKUByToken fills it
	 * and fetchEntitlementsFromUpstream later stores it under the free entitlement id, so within
	 * one fetch the two must run in that order.
	 */
	private List<BundledPlugin> freeEntitlementBundlePlugins;
	
	public static final String TOKEN_CURRENT_NAME = "avid-auth:token-current";
	
	/**
	 * Cached entitlements server address, read once from the product list object and normalized to
	 * end with a slash.
	 */
	private String avidEntitlementServer = null;
	
	// registered with the WebSocket service in init()
	private EntitlementServiceSubscriberListener subscriberListener = new EntitlementServiceSubscriberListener();
	
	/**
	 * Created in init; formats the token times in authorization messages with the pattern
	 * yyyy-MM-dd'T'HH:mm:ss.SSS'Z'.
	 */
	private DateFormat formatter = null;
	
	/**
	 * Product keys of the form code,version with spaces removed. The first set holds products
	 * whose client version failed the cloud check, the second those that failed the application
	 * check. Both sets are created lazily on first add and read by sendUnsupportedAppsBySocket.
	 */
	private Set<String> cloudUsupportedProducts;
	private Set<String> appManagerUnsupportedProducts;
	
	/**
	 * Built in init rather than at declaration because it needs avidCookieDao, which is still null
	 * while field initializers run.
	 */
	private ItemsPostponedUntilAccountCreated accountPostponedItems = null;
	/**
	 * Endpoints for the secured-link, profile and auto-renew POSTs. They start null and must be
	 * set through their setters before the matching send methods run.
	 */
	private String updateSecuredLinksUrl;
	private String updateProfileURL;
	private String autoRenewToggleUrl;
	/**
	 * Maps a collaboration context id to its context and is rebuilt by
	 * handleCollaborationContextIds; the getter hands out this same live map.
	 */
	private Map<String, CollaborationContext> collaborationContextIDMap = new HashMap<String, CollaborationContext>();

	/**
	 * Maps identity ids to identities across all contexts; it is rebuilt alongside the context
	 * map.
	 */
	private Map<String, CollaborationIdentity> collaborationIdentityMap = new HashMap<String, CollaborationIdentity>();
	
	/**
	 * Maps a resource id to its current utilization and is filled by
	 * parseCurrentProjectCloudUsage. Entries are replaced per resource id, and nothing in this
	 * class removes them.
	 */
	private Map<String, MyAvidAccountResourcesAllocation> myAvidAccountResourcesAllocationMap 
					= new HashMap<String, MyAvidAccountResourcesAllocation>();
	
	/**
	 * Last user info JSON sent upstream; userInfoToMyAvidWrapper compares against it to skip
	 * sending an unchanged message.
	 */
	private String myAvidUserInfoDetailsString = null;

	private String avidNotificationConsumerId;
                                              
	/**
	 * Only raises the flag; the publish itself happens in setOnlineState when the service next
	 * goes online.
	 */
	@Override
	public void postponeLoginServiceInitializationUntilOnline() {
		waitingForOnlineToInitLoginService = true;
	}
	
	/**
	 * The new state is recorded first, so the retries below already see the service as online. A
	 * failed retry is only logged. For the URI fetch, another offline hit sets the waiting flag
	 * again for the next switch.
	 */
	@Override
	public void setOnlineState(boolean isOnlineState) {
		this.isOnlineState = isOnlineState;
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
	 * The key joins code and version and then drops every space, so code "P 1" with version "2 0"
	 * becomes "P1,20". Removal builds the key the same way, so adding and then removing the same
	 * pair leaves the set as it was.
	 */
	public void addCloudUnsupportedProduct(String productCode, String version) {
		if (cloudUsupportedProducts == null)
			cloudUsupportedProducts = new HashSet<String>();
		String combinedCodeVersion = productCode + "," + version;
		combinedCodeVersion = combinedCodeVersion.replace(" ", "");
		cloudUsupportedProducts.add(combinedCodeVersion);
	}
	
	public void removeFromCloudUnsupportedProducts(String productCode, String version) {
		if (cloudUsupportedProducts != null) {
			String combinedCodeVersion = productCode + "," + version;
			combinedCodeVersion = combinedCodeVersion.replace(" ", "");
			if (cloudUsupportedProducts.contains(combinedCodeVersion))
				cloudUsupportedProducts.remove(combinedCodeVersion);
		}
	}
	
	/**
	 * Uses the same key form as the cloud set; isUserAgentSupported adds a product here or removes
	 * it after each application version check.
	 */
	public void addAppManagerUnsupportedProducts(String productCode, String version) {
		if (appManagerUnsupportedProducts == null)
			appManagerUnsupportedProducts = new HashSet<String>();
		String combinedCodeVersion = productCode + "," + version;
		combinedCodeVersion = combinedCodeVersion.replace(" ", "");
		appManagerUnsupportedProducts.add(combinedCodeVersion);
	}
	
	public void removeFromAppManagerUnsupportedProducts(String productCode, String version) {
		if (appManagerUnsupportedProducts != null) {
			String combinedCodeVersion = productCode + "," + version;
			combinedCodeVersion = combinedCodeVersion.replace(" ", "");
			if (appManagerUnsupportedProducts.contains(combinedCodeVersion))
				appManagerUnsupportedProducts.remove(combinedCodeVersion);
		}
	}

	/**
	 * Lazy and unsynchronized: the first caller reads the address from a freshly generated product
	 * list object and appends a trailing slash if there is none, and later callers get the cached
	 * value. init calls this first, so upstreamUrl also ends with a slash.
	 */
	@Override
	public String getAvidEntitlementsServer() {
		if (avidEntitlementServer == null) {
			avidEntitlementServer = databaseUtils.generateFnc().getAvidEntitlementsServer();
			if (!avidEntitlementServer.endsWith("/")) // for the case when the trailing slash is missing
				avidEntitlementServer += "/";
		}

		return avidEntitlementServer;
	}
	
	/**
	 * Runs after injection. The entitlements server is read through databaseUtils, and the
	 * listener is registered so subscriber requests reach the inner class. The postponed-items
	 * holder is then built with the injected cookie DAO.
	 */
	@PostConstruct
	public void init() {
		upstreamUrl = getAvidEntitlementsServer();
		webSocketService.registerSubscriberListener(subscriberListener);
		formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		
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
		// Status 400 itself is not retried; 401, 404 or 500 are. Callers treat anything below 400
		// as success before asking here.
		boolean result = false;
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
		// Sleeps for the given number of seconds and returns the doubled value, so 1 sleeps one
		// second and returns 2. An interrupt cuts the sleep short and is only logged, and the
		// value is still doubled.
		try {
			Thread.sleep((long)timeIntervalUntilNewAttemptInSec*1000L);
		} catch (InterruptedException e) {
			ExceptionLogger.logError(logger, e);
		} finally {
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
		// Makes a single attempt with no retry and joins the body lines without separators. A
		// failure other than an unknown host is logged and gives null, which
		// getFreeEntitlementsSKUByToken treats as an error.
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
		// Retries at most once. The first failure waits one second and doubles the interval to 2;
		// the next failure sees 2 > 1 and returns null. The method is synchronized on the bean, so
		// that wait also blocks the bean's other synchronized methods.
		int timeIntervalUntilNewAttemptInSec = 1; // 1 sec
		do {
			boolean performAdditionalAttempt = false;
			StringBuffer xmlStringBuffer = new StringBuffer();
			// Starts at 404, so a failure before any status is read, or a connection that is not
			// HTTP, counts as a retryable error.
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
				// The status is read only after the body. HttpURLConnection.getInputStream throws
				// for codes of 400 and above, so an error status reaches the finally block as the
				// initial 404.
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
				// A status below 400 returns the joined body. Otherwise the retry rule below
				// chooses between one more attempt and null.
				if (responseCode < 400)
					return xmlStringBuffer.toString();
				if (needToPerformAdditionalAttempt(responseCode))
					performAdditionalAttempt = true;
				
				// as soon as there will be no data we will perform new attempt
				StringBuilder errorMessage = new StringBuilder();
				errorMessage.append("Error occured during HTTP request (getSkuAsJsonStringFromService) \"" + address + 
						"\". Response: \"" + xmlStringBuffer.toString() + "\". ");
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

	/**
	 * Parses the XML message into form parameters, takes the token of the authenticated account
	 * and posts them. Returns the HTTP status code as text. Any failure, including a missing
	 * subscription id, is logged and gives the empty string.
	 */
	@Override
	public String userProductsAutoRenewToMyAvidWrapper(String messageData) {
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

	/**
	 * Converts the XML message to JSON and sends it only when its text differs from the last
	 * cached string. The cache is updated before the POST, so the next identical message is
	 * skipped whatever this request's outcome. Returns the status code as text, or "" when skipped
	 * or failed.
	 */
	@Override
	public String userInfoToMyAvidWrapper(String messageData) {
		String result = "";

		try {
			String myAvidUserInfoDetails = getMyAvidUserInfoDetailsString();

			JSONObject jsonMessage = XML.toJSONObject(messageData);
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

	/**
	 * Posts the parameters form-encoded with the bearer token and returns only the status code as
	 * text, such as "200"; the response body is not read. Exceptions propagate to the caller.
	 */
	@Override
	public String sendUserInfoToMyAvid (List <NameValuePair> parameters, Token token) throws Exception {
		try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
			HttpPost post = new HttpPost(updateProfileURL);
			post.addHeader("Authorization", "Bearer " + token.getValue());
			post.addHeader("Content-Type", "application/x-www-form-urlencoded");
			post.setEntity(new UrlEncodedFormEntity(parameters));
			HttpResponse response = (HttpResponse)client.execute(post);
			int responseInt = response.getStatusLine().getStatusCode();
			return Integer.toString(responseInt);
		}
	}

	/**
	 * Expects XML whose Data element has key and value children. XML.toJSONObject may turn the
	 * value into a number or boolean, which is why toString is used here instead of a cast. The
	 * pair is stored as usage info in a new, changed profile with a fixed name and id. Returns
	 * true only when the insert finishes without an exception.
	 */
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

	/**
	 * Same request shape as sendUserInfoToMyAvid, sent to the auto-renew endpoint; the status code
	 * comes back as text.
	 */
	@Override
	public String sendAutoRenewToggleToMyAvid (List <NameValuePair> parameters, Token token) throws Exception {
		try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
			 HttpPost post = new HttpPost(autoRenewToggleUrl);
			 post.addHeader("Authorization", "Bearer " + token.getValue());
			 post.addHeader("Content-Type", "application/x-www-form-urlencoded");
			 post.setEntity(new UrlEncodedFormEntity(parameters));
			 HttpResponse response = (HttpResponse)client.execute(post);
			 int responseInt = response.getStatusLine().getStatusCode();
			 return Integer.toString(responseInt);
		}
	}

	/**
	 * Reads ShowPrompt and isPublic as Booleans and sends them as ShowPrompt and IsPublic. Both
	 * values are read before either is added, so a missing or non-boolean flag is logged and an
	 * empty list is returned.
	 */
	@Override
	public List <NameValuePair> createParametersListForUserInfoUpdate (JSONObject jsonMessage) {
		List <NameValuePair> parameters = new ArrayList<NameValuePair>();
		try {
			Boolean showPromptStatus = (Boolean) jsonMessage.get("ShowPrompt");
			Boolean isPublicStatus = (Boolean) jsonMessage.get("isPublic");
			parameters.add(new BasicNameValuePair("ShowPrompt", showPromptStatus.toString()));
			parameters.add(new BasicNameValuePair("IsPublic", isPublicStatus.toString()));
		} catch (Exception e) {
			ExceptionLogger.logError(logger, e);
		}
		return parameters;
	}

	/**
	 * Expects Data with SubscriptionId and AutoRenew. An absent or empty id is rejected with a
	 * NullPointerException, which the auto-renew wrapper catches. AutoRenew must arrive as a
	 * boolean, which XML.toJSONObject produces from the text true or false.
	 */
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


    /**
     * Sends the redemption code, plus EndDate when present, to the secured-links endpoint. Returns
     * the link of the returned download whose id equals the update's id. Gives null when there is
     * no redemption code, the token is not valid, nothing matches, or any step fails.
     */
    @Override
    public String getUpdatedSecuredLink(ProductUpdate productUpdate) {
        String updatedLink = null;
        if (productUpdate != null && productUpdate.getRedemptionCode() != null) {
            try {
                Account account = accountDao.findAuthenticated();
                Token token = getTokenByAccount(account);
                if (token.isTokenValid()) {
                    List<NameValuePair> parameters = new ArrayList<>();
                    parameters.add(new BasicNameValuePair("Code", productUpdate.getRedemptionCode()));
                    if (productUpdate.getEndDate() != null && !productUpdate.getEndDate().isEmpty())
                        parameters.add(new BasicNameValuePair("EndDate", productUpdate.getEndDate()));
                    String updatedSecuredLinksAsJsonString = getUpdatedSecuredLinksAsJsonStringFromService(updateSecuredLinksUrl, token.getValue(), parameters);
                    List<MyAvidSubscriptionDownload> myAvidDownloads = parseUpdatedSecuredLinks(updatedSecuredLinksAsJsonString);

                    for (MyAvidSubscriptionDownload download : myAvidDownloads) {
                        if (download.getId() != null && download.getId().equals(productUpdate.getId())) {
                            updatedLink = download.getDownloadLink();
                            break;
                        }
                    }
                }
            } catch (OfflineModeException e) {
                ExceptionLogger.logError(logger, e);
            } catch (Exception e) {
                ExceptionLogger.logError(logger, e);
            }
        }

        return updatedLink;
    }

    /**
     * Returns the body only for a 2xx status; other statuses, and exceptions other than an unknown
     * host, give null. The status is logged before the body is read.
     */
    private synchronized String getUpdatedSecuredLinksAsJsonStringFromService(final String address, String cookieValue, final List<NameValuePair> parameters)
            throws Exception, OfflineModeException {
        BufferedReader rd = null;

        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            HttpPost post = new HttpPost(address);

            post.addHeader("Authorization", "Bearer " + cookieValue);
            post.addHeader("Content-Type", "application/x-www-form-urlencoded");

            post.setEntity(new UrlEncodedFormEntity(parameters));
            HttpResponse response = client.execute(post);
            int statusCode = response.getStatusLine().getStatusCode();

            logger.info("Request for updated download links returned status code " + Integer.toString(statusCode));
            rd = new BufferedReader(
                    new InputStreamReader(response.getEntity().getContent()));
            StringBuffer result = new StringBuffer();
            String line = "";
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            String content = result.toString();
            if (statusCode >= 200 && statusCode < 300)
                return content;
        } catch (UnknownHostException e) {
            throw new OfflineModeException();
        } catch (Exception e) {
            ExceptionLogger.logError(logger, e);
        } finally {
            try {
                if (rd != null) {
                    rd.close();
                }
            } catch (Exception e) {
                ExceptionLogger.logError(logger, e);
            }
        }
        return null;
    }

    /**
     * Hands an unscheduled renewal to prolongToken and reports its result; returns false when
     * there is no prolong object.
     */
    @Override
    public boolean renewStorageParamAccess() {
        boolean result = false;
        if (prolongToken != null) {
            result = prolongToken.wakeupForRenew();
        } else {
            logger.info("Can't initiate non-scheduled prolong, no prolong object exists");
        }
        return result;
    }

    /**
     * Returns the live map, so callers see later updates from parseCurrentProjectCloudUsage.
     */
    @Override
    public Map<String, MyAvidAccountResourcesAllocation> getAvidAccountResourcesAllocationMap() {
        return myAvidAccountResourcesAllocationMap;
    }

    /**
     * Builds a flat JSON object with up to four keys: projectMax and storageMax from the limits,
     * projectUsage and storageUsage from the allocations, each chosen by a substring of the map
     * key. A project-count limit of "10" and a private-asset-storage total of "2048" give
     * {"projectMax":"10","storageUsage":"2048"}. When several keys map to one name, the one
     * iterated last wins.
     */
    @Override
    public String getAccountCloudInfoMessageToUI(Map<String, MyAvidCloudBundlesField> cloudBundlesFieldMap, Map<String, MyAvidAccountResourcesAllocation> myAvidAccountResourcesAllocation)
            throws Exception {
        String myAvidAccountCloudInfo = null;
        String name = null;
        String value = null;
        org.json.simple.JSONObject jsonObject = new org.json.simple.JSONObject();

        if (cloudBundlesFieldMap != null)
            for (Map.Entry<String, MyAvidCloudBundlesField> entry : cloudBundlesFieldMap.entrySet()) {
                String subscriptionRT = entry.getKey();
                if (subscriptionRT.contains("avid.protools.collaboration.project-count")) {
                    name = "projectMax";
                    value = entry.getValue().getLimit();
                } else if (subscriptionRT.contains("avid.asset.private-asset-storage")) {
                    name = "storageMax";
                    value = entry.getValue().getLimit();
                } else
                    continue;

                jsonObject.put(name, value);
            }

        if (myAvidAccountResourcesAllocation != null)
            for (Map.Entry<String, MyAvidAccountResourcesAllocation> entry : myAvidAccountResourcesAllocation.entrySet()) {
                String resourceId = entry.getKey();
                if (resourceId.contains("avid.protools.collaboration.project-count")) {
                    name = "projectUsage";
                    value = entry.getValue().getTotalUtilizationField();
                } else if (resourceId.contains("avid.asset.private-asset-storage")) {
                    name = "storageUsage";
                    value = entry.getValue().getTotalUtilizationField();
                } else
                    continue;

                jsonObject.put(name, value);
            }

        myAvidAccountCloudInfo = jsonObject.toString();
        return myAvidAccountCloudInfo;
    }

    /**
     * Expands the services template with the account service type and the path
     * /principals/{identity id}/avatars. A missing services link ends in a NullPointerException.
     */
    @Override
    public String buildGetAvatarImageUrl(Token token) throws Exception {
        UpstreamLinksEntity avidServiceTemplate = upstreamLinksDao.findByServiceName("avid:services");
        String path = "/principals/" + token.getIdentityId() + "/avatars";
        String getUrl = buildAddressFromURITemplate(avidServiceTemplate.getAddress(), "avid.account.sf", path);
        return getUrl;
    }

    /**
     * Fetches the JSON, reads its image field and turns it into a URL. Offline mode or any
     * failure, including an empty image field, is logged and gives null.
     */
    @Override
    public URL getAvatarImageUrl(String url, Token token) throws Exception {
        URL avatarImageUrl = null;

        try {
            String avatarImageJsonString = getMyAvidProductsAsJsonStringFromService(url, token.getName(), token.getValue());
            org.json.simple.JSONObject avatarImageJson = (org.json.simple.JSONObject) new JSONParser().parse(avatarImageJsonString);
            String avatarImageUrlString = readStringField(avatarImageJson, "image");
            avatarImageUrl = new URL(avatarImageUrlString);

        } catch (OfflineModeException e) {
            ExceptionLogger.logError(logger, e, "Request to MyAvid API in offline mode");
        } catch (Exception e) {
            ExceptionLogger.logError(logger, e);
        }

        return avatarImageUrl;
    }

    /**
     * Expects JSON with a subject and a data object holding description and url. Both values are
     * XML-escaped, so "a<b" goes out as "a&lt;b", and are placed directly inside the Notification
     * element. The message's subject is passed as the notification type and the fixed
     * generic-notification string as its subject. Empty objects send nothing, and parse errors are
     * logged.
     */
    @Override
    public void handleMarketingMessage(String marketingMessage) {
        try {
            org.json.simple.JSONObject marketingJson = (org.json.simple.JSONObject) new JSONParser().parse(marketingMessage);
            if (!marketingJson.isEmpty()) {
                String subject = readStringField(marketingJson, "subject");
                org.json.simple.JSONObject dataJson = (org.json.simple.JSONObject) marketingJson.get("data");
                if (!dataJson.isEmpty()) {
                    String description = readStringField(dataJson, "description");
                    description = StringEscapeUtils.escapeXml(description);
                    String url = readStringField(dataJson, "url");
                    url = StringEscapeUtils.escapeXml(url);
                    StringBuilder data = new StringBuilder();
                    data.append("<description>");
                    data.append(description);
                    data.append("</description>");
                    data.append("<url>");
                    data.append(url);
                    data.append("</url>");
                    sendNotificationWithDataOnTopLevelToUI(subject, "avid.link.genericNotification", data.toString());
                }
            }
        } catch (Exception e) {
            ExceptionLogger.logError(logger, e);
        }
    }

    /**
     * Reads the whole stream into a byte array and closes it. An IOException while reading is
     * logged and gives null; an exception from close itself propagates.
     */
    @Override
    public byte[] readImage(URL url) throws Exception {
        InputStream is = null;
        byte[] imageBytes = null;

        try {
            is = url.openStream();
            imageBytes = IOUtils.toByteArray(is);

        } catch (IOException e) {
            ExceptionLogger.logError(logger, e, "Failed while reading bytes from" + url.toExternalForm());
        } finally {
            if (is != null)
                is.close();
        }

        return imageBytes;
    }

    /**
     * Chains the fetch and the download parser. Any failure, offline mode included, is logged and
     * gives null rather than an empty map.
     */
    @Override
    @Deprecated
    public Map<String, Map<String, MyAvidSubscriptionDownload>> getMyAvidDownloads(String url, Token token) {
        Map<String, Map<String, MyAvidSubscriptionDownload>> downloads = null;

        try {
            String myAvidProductsAsJsonString = getMyAvidProductsAsJsonStringFromService(url, token.getName(), token.getValue());
            downloads = getMyAvidSubscriptionDownloadsFromJson(myAvidProductsAsJsonString);
        } catch (OfflineModeException e) {
            ExceptionLogger.logError(logger, e, "Request to MyAvid API in offline mode");
        } catch (Exception e) {
            ExceptionLogger.logError(logger, e);
        }

        return downloads;
    }


    /**
     * Unlike the deprecated downloads getter, this propagates failures: offline mode as it is, and
     * an application error wrapped in a plain Exception. Null means a non-error failure was logged
     * by the fetch helper.
     */
    @Override
    public String getMyAvidProductsFromService(String url, Token token) throws Exception, OfflineModeException {
        String myAvidProductsAsJsonString = null;
        try {
            myAvidProductsAsJsonString = getMyAvidProductsAsJsonStringFromService(url, token.getName(), token.getValue());
        } catch (AppManError e) {
            throw new Exception(e);
        }
        return myAvidProductsAsJsonString;
    }


    /**
     * Expands the services template with an empty service type and the messaging unread-count
     * path, and returns the JSON body as received; a status other than 200 throws.
     */
    @Override
    public String getMyAvidUnreadMessages(Token token) throws Exception {
        UpstreamLinksEntity avidServiceTemplate = upstreamLinksDao.findByServiceName("avid:services");
        String path = "avid.collaboration.messaging/contexts/messages/unreadCount";
        String urlToRead = buildAddressFromURITemplate(avidServiceTemplate.getAddress(), "", path);
        String notificationDataJson = getCollaborationResponse(urlToRead, token);
        return notificationDataJson;
    }


    /**
     * Both getters return the live maps that handleCollaborationContextIds clears and refills, so
     * callers may find them empty while a refresh runs.
     */
    @Override
    public Map<String, CollaborationContext> getCollaborationContextIDMap() {
        return this.collaborationContextIDMap;
    }

    @Override
    public Map<String, CollaborationIdentity> getCollaborationIdentityMap() {
        return this.collaborationIdentityMap;
    }

    @Override
    public String getMyAvidUserInfoDetailsString() {
        return myAvidUserInfoDetailsString;
    }

    @Override
    public void setMyAvidUserInfoDetailsString(String myAvidUserInfo) {
        myAvidUserInfoDetailsString = myAvidUserInfo;
    }


    /**
     * Expects a JSON array of contexts. Each element with an id becomes a context keyed by that
     * id, named after policy.name when present. Identities with both id and displayName go into
     * the identity map and into that element's context; identities of an element without an id
     * reach only the identity map. Later duplicates replace earlier entries, and existing entries
     * are not cleared here.
     */
    @Override
    public void populateCollaborationContextIDMapAndIdentityMap(String avidCollaborationResponseArray, Map<String, CollaborationContext> collaborationMap,
                                                                Map<String, CollaborationIdentity> collaborationIdentityMap) throws Exception {

        JSONParser parser = new JSONParser();
        JSONArray jsonArray = (JSONArray) parser.parse(avidCollaborationResponseArray);

        for (int i = 0; i < jsonArray.size(); i++) {

            org.json.simple.JSONObject jsonObj = (org.json.simple.JSONObject) jsonArray.get(i);
            CollaborationContext collaborationContext = null;
            Object contextIdObject = jsonObj.get("id");
            if (contextIdObject != null) {
                // getting collaboration context
                String contextID = contextIdObject.toString();
                org.json.simple.JSONObject policyObject = (org.json.simple.JSONObject) jsonObj.get("policy");
                String policyName = null;
                if (policyObject != null) {
                    policyName = (String) policyObject.get("name");
                }

                collaborationContext = new CollaborationContext(contextID, policyName);
                collaborationMap.put(contextID, collaborationContext);
            }

            // getting CollaborationIdentities
            JSONArray jsonIdentitiesArray = (JSONArray) jsonObj.get("identities");

            if (jsonIdentitiesArray != null) {
                for (int j = 0; j < jsonIdentitiesArray.size(); j++) {
                    org.json.simple.JSONObject jsonIdentityObj = (org.json.simple.JSONObject) jsonIdentitiesArray.get(j);
                    Object identityIdObject = jsonIdentityObj.get("id");
                    Object displayNameObject = jsonIdentityObj.get("displayName");
                    if (identityIdObject != null && displayNameObject != null) {
                        CollaborationIdentity collaborationIdentity = new CollaborationIdentity((String) identityIdObject, (String) displayNameObject);
                        collaborationIdentityMap.put(collaborationIdentity.getId(), collaborationIdentity);
                        if (collaborationContext != null) {
                            collaborationContext.getCollaborationIdentityMap().put(collaborationIdentity.getId(), collaborationIdentity);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the given map in place, so references already handed out by the getters see it empty
     * too.
     */
    @Override
    public void cleanCollaborationContextIDMap(Map<String, CollaborationContext> collaborationMap) throws Exception {
        collaborationMap.clear();
    }

    @Override
    public void cleanCollaborationIdentityMap(Map<String, CollaborationIdentity> collaborationIdentityMap) throws Exception {
        collaborationIdentityMap.clear();
    }

    /**
     * Fetches all collaboration contexts with detail=true; the array returned feeds
     * populateCollaborationContextIDMapAndIdentityMap.
     */
    @Override
    public String getMyAvidCollaborationDetails(Token token) throws Exception {
        UpstreamLinksEntity avidServiceTemplate = upstreamLinksDao.findByServiceName("avid:services");
        String path = "avid.collaboration/contexts?detail=true";
        String urlToRead = buildAddressFromURITemplate(avidServiceTemplate.getAddress(), "", path);
        String notificationDataJson = getCollaborationResponse(urlToRead, token);
        return notificationDataJson;
    }


    /**
     * Sends one PATCH that lists a context subscription for every key of the map, plus a final
     * entry for the token's identity id. Each map entry ends with a comma and the identity entry
     * closes the list without one, so the JSON stays valid even for an empty map. Keys c1 and c2
     * with identity i9 give three entries. The response is only logged on error.
     */
    @Override
    public void subscribeForCollaborationContextIds(Token token, String consumerId, Map<String, CollaborationContext> collaborationMap) throws Exception {
        UpstreamLinksEntity avidServiceTemplate = upstreamLinksDao.findByServiceName("avid:services");
        String path = "avid.collaboration/identities/self/subscriptions";
        String urlToSubscribe = buildAddressFromURITemplate(avidServiceTemplate.getAddress(), "", path);

        StringBuilder patchRequestPayload = new StringBuilder();
        patchRequestPayload.append("{ \"consumer\": \"auth-token\", \"subscriptions\": [ \n");
        for (String contextId : collaborationMap.keySet()) {
            patchRequestPayload.append("{ \"entityId\": \"" + contextId + "\", \"entityType\": \"context\" }, ");
        }
        patchRequestPayload.append("{ \"entityId\": \"" + token.getIdentityId() + "\", \"entityType\": \"context\" } ");
        patchRequestPayload.append("\n ] }");

        httpPatchJsonRequest(token, urlToSubscribe, patchRequestPayload.toString());
    }


    /**
     * Serializes a notification with no data and splices "<Data>…</Data>" in before the closing
     * Notification tag, so the payload goes in as raw XML, not escaped. If the serialized text has
     * no closing tag, indexOf returns -1 and insert throws.
     */
    @Override
    public void sendNotificationToUI(String notificationType, String notificationSubject, String notificationDataXML) throws Exception {
        BasicSocketNotification testNot = BasicSocketNotification.createNotification(notificationType, notificationSubject, null);
        String notificationXmlToSend = XmlClassSerializer.getXmlStringByClass(testNot);
        int position = notificationXmlToSend.indexOf("</Notification>");
        StringBuilder xmlToSend = new StringBuilder(notificationXmlToSend);
        xmlToSend.insert(position, "    <Data>" + notificationDataXML + "</Data>\n");
        notificationXmlToSend = xmlToSend.toString();

        eventPublisher.publishError(SendMessageEvent.class, notificationXmlToSend);
    }

    /**
     * Same splice as sendNotificationToUI, but the given XML goes in without a Data wrapper,
     * directly under Notification.
     */
    @Override
    public void sendNotificationWithDataOnTopLevelToUI(String notificationType, String notificationSubject, String notificationDataXML) throws Exception {
        BasicSocketNotification testNot = BasicSocketNotification.createNotification(notificationType, notificationSubject, null);
        String notificationXmlToSend = XmlClassSerializer.getXmlStringByClass(testNot);
        int position = notificationXmlToSend.indexOf("</Notification>");
        StringBuilder xmlToSend = new StringBuilder(notificationXmlToSend);
        xmlToSend.insert(position, notificationDataXML);
        notificationXmlToSend = xmlToSend.toString();
        eventPublisher.publishError(SendMessageEvent.class, notificationXmlToSend);
    }

    /**
     * Retrieves response from URL with header - authorization by a Bearer token.
     *
     * @param urlToRead
     * @param token
     * @return json result
     * @throws Exception
     */
    private String getCollaborationResponse(String urlToRead, Token token) throws Exception {
        // Plain HttpURLConnection GET with no retry. Only status 200 yields the joined body; any
        // other status throws an Exception naming the code.
        URL url = new URL(urlToRead);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Authorization", "Bearer " + token.getValue());

        int responseCode = connection.getResponseCode();

        if (responseCode == HttpURLConnection.HTTP_OK) {
            BufferedReader responseReader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));

            StringBuffer responseBuffer = new StringBuffer();
            String responseLine;

            while ((responseLine = responseReader.readLine()) != null) {
                responseBuffer.append(responseLine);
            }
            responseReader.close();

            String response = responseBuffer.toString();
            return response;

        } else {
            throw new Exception("Invalid request, respose code: " + String.valueOf(responseCode));
        }
    }

    /**
     * Sends the JSON body with Accept and Content-Type set to JSON and returns the response body
     * whatever the status. The status stays -1 when the request itself fails, so that case is
     * logged as an error as well, and the returned body is then empty.
     */
    @Override
    public String httpPostJsonRequest(final Token token, final String url, final String jsonMessageAsString) {
        String responseString = "";
        int statusCode = -1;

        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            final HttpPost post = new HttpPost(url.toString());

            post.addHeader("Accept", "application/json");
            post.addHeader("Content-Type", "application/json");
            post.addHeader("Authorization", "Bearer " + token.getValue());

            StringEntity requestEntity = new StringEntity(jsonMessageAsString);
            post.setEntity(requestEntity);

            HttpResponse response = client.execute(post);
            statusCode = response.getStatusLine().getStatusCode();
            BufferedReader rd = null;
            try {
                rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                StringBuilder result = new StringBuilder();
                String line = "";
                while ((line = rd.readLine()) != null) {
                    result.append(line);
                }

                responseString = result.toString();
            } catch (Exception e) {
                ExceptionLogger.logError(logger, e);
            } finally {
                try {
                    if (null != rd) {
                        rd.close();
                    }

                } catch (Exception e) {
                    ExceptionLogger.logError(logger, e);
                }
            }
        } catch (Exception e) {
            ExceptionLogger.logError(logger, e);
        }

        if (statusCode < 200 || statusCode >= 300) {
            logger.error("Can't perform POST call. Error code from server " + statusCode + ", response " + "\"" + responseString + "\"");
        }
        return responseString;
    }

    /**
     * Same flow as httpPostJsonRequest, using the PATCH method.
     */
    @Override
    public String httpPatchJsonRequest(final Token token, final String url, final String jsonMessageAsString) {
        String responseString = "";
        int statusCode = -1;

        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            final HttpPatch post = new HttpPatch(url.toString());

            post.addHeader("Accept", "application/json");
            post.addHeader("Content-Type", "application/json");
            post.addHeader("Authorization", "Bearer " + token.getValue());

            StringEntity requestEntity = new StringEntity(jsonMessageAsString);
            post.setEntity(requestEntity);

            HttpResponse response = client.execute(post);
            statusCode = response.getStatusLine().getStatusCode();
            BufferedReader rd = null;
            try {
                rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                StringBuilder result = new StringBuilder();
                String line = "";
                while ((line = rd.readLine()) != null) {
                    result.append(line);
                }

                responseString = result.toString();
            } catch (Exception e) {
                ExceptionLogger.logError(logger, e);
            } finally {
                try {
                    if (null != rd) {
                        rd.close();
                    }

                } catch (Exception e) {
                    ExceptionLogger.logError(logger, e);
                }
            }
        } catch (Exception e) {
            ExceptionLogger.logError(logger, e);
        }

        if (statusCode < 200 || statusCode >= 300) {
            logger.error("Can't perform POST call. Error code from server " + statusCode + ", response " + "\"" + responseString + "\"");
        }
        return responseString;

    }

    /**
     * Sends both a bearer header and a Cookie header built from name and value, so a token named N
     * gives the cookie N=value, then runs the retry loop. An unknown host becomes
     * OfflineModeException and application errors pass through; anything else is logged and gives
     * null.
     */
    private synchronized String getMyAvidProductsAsJsonStringFromService(String address, String cookieName, String cookieValue) throws OfflineModeException, AppManError {
        String output = null;

        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            HttpGet get = new HttpGet(address);
            get.addHeader("Accept", "application/json");

            // Both headers are left out when either part is null, which is how fetchUserAgent
            // reads the public compatibilities page.
            if (cookieName != null && cookieValue != null) {
                get.addHeader("Authorization", "Bearer " + cookieValue);
                get.addHeader("Cookie", cookieName + "=" + cookieValue);
            }

            output = makeAttemptsUsingClientConnection(address, client, get);
        }

        // Host can't be resolved: switch to offline mode
        catch (UnknownHostException e) {
            throw new OfflineModeException();
        }
        // Application errors are passed on unchanged
        catch (AppManError ex) {
            throw ex;
        } catch (Exception e) {
            ExceptionLogger.logError(logger, e, "Exception occured (getMyAvidProductsAsJsonStringFromService) " + "during retrieving data from " + "\"" + address + "\".");
        }

        return output;
    }

    /**
     * Same as the products fetch, except that the Accept header asks for XML. The callers here
     * still parse the body as JSON, or, for licensing info, unmarshal it as XML.
     */
    private synchronized String getSubscriptionsAsJsonStringFromService(String address, String cookieName, String cookieValue) throws OfflineModeException, AppManError {
        String output = null;

        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            HttpGet get = new HttpGet(address);

            get.addHeader("Accept", "application/xml");

            if (cookieName != null && cookieValue != null) {
                get.addHeader("Authorization", "Bearer " + cookieValue);
                get.addHeader("Cookie", cookieName + "=" + cookieValue);
            }

            output = makeAttemptsUsingClientConnection(address, client, get);
        }

        // Host can't be resolved: switch to offline mode
        catch (UnknownHostException e) {
            throw new OfflineModeException();
        }
        // Application errors are passed on unchanged
        catch (AppManError ex) {
            throw ex;
        } catch (Exception e) {
            ExceptionLogger.logError(logger, e, "Exception occured (getSubscriptionsAsJsonStringFromService) " + "during retrieving data from " + "\"" + address + "\".");
        }

        return output;
    }

    /**
     * Removes every match of the given regular expression from the xml returned by the service.
     * 
     * @param xml - incoming (to modify) xml
     * @param stringToRemove - regular expression of the text which should be removed
     * @return modified xml
     */
    private String preHandleResponse(String xml, String stringToRemove) {
        // The second argument goes to replaceAll as a regular expression, so regex metacharacters
        // in it keep their special meaning. getProductDetails uses this to strip the namespace
        // attribute before unmarshalling.
        String substringToRemove = stringToRemove;
        String handledXML = xml.replaceAll(substringToRemove, "");

        return handledXML;
    }

    /**
     * Reads JSON node/field with given field name and returns its value as string. If the field name
     * is not found or its value is "null" returns empty string.
     * 
     * @Deprecated use the typed readers instead: readIntegerField, readBooleanField, readDateField.
     */
    @Deprecated
    private String readStringField(org.json.simple.JSONObject jsonObj, String fieldName) {
        // Never returns null: a missing field, JSON null, or the text "null" in any case all give
        // "". Callers' emptiness checks are therefore what filter absent values.
        Object obj = jsonObj.get(fieldName);

        if (null != obj) {
            String value = obj.toString();

            if (!value.equalsIgnoreCase("null")) {
                return value;
            }
        }

        return "";
    }

    /**
     * Reads JSON node/field with given field name and returns its value as Integer. If the field name is
     * not found returns null.
     */
    private Integer readIntegerField(org.json.simple.JSONObject jsonObj, String fieldName) {
        // Parses the text as a decimal int. A value such as "3.5", or one beyond int range, throws
        // NumberFormatException to the caller. Missing, null-valued, "null" or empty fields give
        // null.
        Object obj = jsonObj.get(fieldName);

        if (null != obj) {
            String objAsString = obj.toString();

            if (!objAsString.equalsIgnoreCase("null") && !objAsString.equalsIgnoreCase("")) {
                return Integer.parseInt(objAsString);
            }
        }
        return null;
    }

    /**
     * Reads JSON node/field with given field name and returns its value as Boolean. If the field name is
     * not found returns null.
     */
    private Boolean readBooleanField(org.json.simple.JSONObject jsonObj, String fieldName) {
        // Boolean.parseBoolean accepts only "true" in any case; any other non-empty text, such as
        // "yes" or "1", gives false rather than null.
        Object obj = jsonObj.get(fieldName);

        if (null != obj) {
            String objAsString = obj.toString();

            if (!objAsString.equalsIgnoreCase("null") && !objAsString.equalsIgnoreCase("")) {
                return Boolean.parseBoolean(objAsString);
            }
        }
        return null;
    }
    
    /**
     * Reads JSON node/field with given field name and returns its value as Date. If the field name is
     * not found returns null.
     */
    private Date readDateField(org.json.simple.JSONObject jsonObj, String fieldName) throws Exception {
        // Accepts only the pattern yyyy-MM-dd HH:mm:ss and throws ParseException for other
        // non-empty text; an ISO value with a T separator fails. A new formatter is made per call.
        Object dateAsObject = jsonObj.get(fieldName);

        if (null != dateAsObject) {
            String dateAsString = dateAsObject.toString();

            if (null != dateAsString && !dateAsString.equalsIgnoreCase("null") && !dateAsString.equalsIgnoreCase("")) {
            	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                return formatter.parse(dateAsString);
            }
        }
        return null;
    }

	/**
	 * Builds a one-element collection from a single contract object. Id, Name, AutoRenew,
	 * SubscriptionStatus and Description must be present and non-null, since toString is called on
	 * each. AutoRenew becomes true only for the text "true" in any case, and the dates go through
	 * readDateField.
	 */
	public Collection<IncludedSupportContract> getIncludedSupportContractFromJSONObject(org.json.simple.JSONObject jsonIncludedSupportContract)
	        throws Exception 
	{
		 Collection<IncludedSupportContract> includedSupportContractCollection = new ArrayList<IncludedSupportContract>();
		 IncludedSupportContract includedSupportContract = new IncludedSupportContract();

		 String id = jsonIncludedSupportContract.get("Id").toString();
		 String name = jsonIncludedSupportContract.get("Name").toString();
		 Boolean autoRenew = new Boolean(jsonIncludedSupportContract.get("AutoRenew").toString());
		 String subscriptionSupportStatus = jsonIncludedSupportContract.get("SubscriptionStatus").toString();
		 String description = jsonIncludedSupportContract.get("Description").toString();
		 Date startDate = readDateField(jsonIncludedSupportContract, "StartDate");
		 Date endDate = readDateField(jsonIncludedSupportContract, "EndDate");
		
	     includedSupportContract.setId(id);
	     includedSupportContract.setSupportName(name);
	     includedSupportContract.setAutoRenew(autoRenew);
	     includedSupportContract.setStartSupportDate(startDate);
	     includedSupportContract.setEndSupportDate(endDate);
	     includedSupportContract.setDescription(description);
	     includedSupportContract.setSubscriptionSupportStatus(subscriptionSupportStatus);
	
	     includedSupportContractCollection.add(includedSupportContract);
	
	     return includedSupportContractCollection;
	}
	
	/**
	 * Keeps only downloads that have a product code, a version and an OS type equal to the current
	 * one, "win" or "mac". Unlike the products parser, it does not accept OS types that merely
	 * contain the identifier. Returns null when the OS name is missing, or is neither exactly Mac
	 * OS X nor a name containing win; otherwise returns a list, possibly empty.
	 */
	private List<MyAvidSubscriptionDownload> parseUpdatedSecuredLinks(String updatedSecuredLinksAsJson) throws Exception {

        final String MY_AVID_OS_IDENTIFIER_WIN = "win";
        final String MY_AVID_OS_IDENTIFIER_MAC = "mac";

        List<MyAvidSubscriptionDownload> downloads = new ArrayList<MyAvidSubscriptionDownload>();

        String osName = System.getProperty("os.name");
        String currentOs = null;

        if (null == osName) {
            logger.error("Can't retrieve OS type from environment properties");
            return null;
        } else {
            if (osName.equals("Mac OS X")) {
                currentOs = MY_AVID_OS_IDENTIFIER_MAC;
            } else if (osName.toLowerCase().contains("win")) {
                currentOs = MY_AVID_OS_IDENTIFIER_WIN;
            } else {
                return null;
            }
        }

        JSONArray myAvidUpdatedSecuredLinksJsonarray = (JSONArray) new JSONParser().parse(updatedSecuredLinksAsJson);

        for (int j = 0; j < myAvidUpdatedSecuredLinksJsonarray.size(); j++) {
            org.json.simple.JSONObject jsonObj = (org.json.simple.JSONObject) myAvidUpdatedSecuredLinksJsonarray.get(j);
            String id = readStringField(jsonObj, "Id");
            String productCode = readStringField(jsonObj, "ProductCode");
            String version = readStringField(jsonObj, "Version");
            String description = readStringField(jsonObj, "Description");
            String size = readStringField(jsonObj, "Size");
            String operatingSystemType = readStringField(jsonObj, "OperatingSystemType");
            String downloadLink = readStringField(jsonObj, "DownloadLink");
            String installerName = readStringField(jsonObj, "InstallerName");
            String metadata = readStringField(jsonObj, "Metadata");

            if (null != productCode && !productCode.isEmpty() && null != version && !version.isEmpty() && null != operatingSystemType && !operatingSystemType.isEmpty()
                    && operatingSystemType.equals(currentOs)) {

                // product codes are returned wrapped in brackets
                if (!productCode.startsWith("{")) {
                    StringBuilder productCodeBracketsWrapper = new StringBuilder();
                    productCodeBracketsWrapper.append("{");
                    productCodeBracketsWrapper.append(productCode);
                    productCodeBracketsWrapper.append("}");
                    productCode = productCodeBracketsWrapper.toString();
                }

                MyAvidSubscriptionDownload myAvidSubscriptionDownload = new MyAvidSubscriptionDownload();

                myAvidSubscriptionDownload.setId(id);
                myAvidSubscriptionDownload.setProductCode(productCode);
                myAvidSubscriptionDownload.setVersion(version);
                myAvidSubscriptionDownload.setDescription(description);
                myAvidSubscriptionDownload.setSize(size);
                myAvidSubscriptionDownload.setOperatingSystemType(operatingSystemType);
                myAvidSubscriptionDownload.setDownloadLink(downloadLink);
                myAvidSubscriptionDownload.setInstallerName(installerName);
                myAvidSubscriptionDownload.setMetadata(metadata);
                downloads.add(myAvidSubscriptionDownload);
            }
        }

        return downloads;
    }

    /**
     * Walks Subscriptions[].Downloads[] and copies each subscription's license end date and
     * redemption code onto its downloads. Entries need a code, a version and an OS type. An OS
     * type that contains the current identifier in lowercase is normalized to it, so "Windows-x64"
     * becomes "win" on Windows; any other OS type is skipped. Results are grouped by bracketed
     * product code, then by version.
     */
    @SuppressWarnings("unused")
	private void parseSubscriptionDownloads(org.json.simple.JSONObject myAvidProductsJsonObject, Map<String, Map<String, MyAvidSubscriptionDownload>> downloadsByProductCode, String currentOs) {
        /**
         * Getting details of Subscription
         */
        JSONArray myAvidSubscriptionJsonArray = (JSONArray) myAvidProductsJsonObject.get("Subscriptions");

        if (myAvidSubscriptionJsonArray == null) {
            return;
        }

        for (int i = 0; i < myAvidSubscriptionJsonArray.size(); i++) {
            org.json.simple.JSONObject myAvidSubscriptionJson = (org.json.simple.JSONObject) myAvidSubscriptionJsonArray.get(i);
            // Each subscription must carry ProductLicense, since readStringField is called on it
            // and a null object throws.
            org.json.simple.JSONObject myAvidProductLicenseJson = (org.json.simple.JSONObject) myAvidSubscriptionJson.get("ProductLicense");
            
            String endDate = readStringField(myAvidProductLicenseJson, "EndDate");
            String redemptionCode = readStringField(myAvidProductLicenseJson, "AvidRedemptionCode");

            JSONArray myAvidSubscriptionDownloadsJsonArray = (JSONArray) myAvidSubscriptionJson.get("Downloads");

            if (myAvidSubscriptionDownloadsJsonArray != null) {
                for (int j = 0; j < myAvidSubscriptionDownloadsJsonArray.size(); j++) {
                    org.json.simple.JSONObject jsonObj = (org.json.simple.JSONObject) myAvidSubscriptionDownloadsJsonArray.get(j);

                    String id = readStringField(jsonObj, "Id");
                    String productCode = readStringField(jsonObj, "ProductCode");
                    String version = readStringField(jsonObj, "Version");
                    String description = readStringField(jsonObj, "Description");
                    String size = readStringField(jsonObj, "Size");
                    String operatingSystemType = readStringField(jsonObj, "OperatingSystemType");
                    String downloadLink = readStringField(jsonObj, "DownloadLink");
                    String installerName = readStringField(jsonObj, "InstallerName");
                    String metadata = readStringField(jsonObj, "Metadata");

                    if (null != productCode && !productCode.isEmpty() && null != version && !version.isEmpty() && null != operatingSystemType && !operatingSystemType.isEmpty()) {

                        if (!operatingSystemType.equals(currentOs)) {
                            // An OS type that contains the current OS identifier (e.g. "Windows-AVX"
                            // for "win") is accepted and normalized to currentOs; others are skipped
                            if (operatingSystemType.toLowerCase().contains(currentOs)) {
                                operatingSystemType = currentOs;
                            } else {
                                continue;
                            }
                        }

                        // product codes are returned wrapped in brackets
                        if (!productCode.startsWith("{")) {
                            StringBuilder productCodeBracketsWrapper = new StringBuilder();
                            productCodeBracketsWrapper.append("{");
                            productCodeBracketsWrapper.append(productCode);
                            productCodeBracketsWrapper.append("}");
                            productCode = productCodeBracketsWrapper.toString();
                        }
                        
                        MyAvidSubscriptionDownload myAvidSubscriptionDownload = new MyAvidSubscriptionDownload();

                        myAvidSubscriptionDownload.setId(id);
                        myAvidSubscriptionDownload.setProductCode(productCode);
                        myAvidSubscriptionDownload.setVersion(version);
                        myAvidSubscriptionDownload.setDescription(description);
                        myAvidSubscriptionDownload.setSize(size);
                        myAvidSubscriptionDownload.setOperatingSystemType(operatingSystemType);
                        myAvidSubscriptionDownload.setDownloadLink(downloadLink);
                        myAvidSubscriptionDownload.setInstallerName(installerName);
                        myAvidSubscriptionDownload.setMetadata(metadata);
                        myAvidSubscriptionDownload.setEndDate(endDate);
                        myAvidSubscriptionDownload.setRedemptionCode(redemptionCode);

                        // The first download for a code and version wins. Later duplicates are
                        // dropped, including those from parseDownloadableProductDownloads, which
                        // runs afterwards.
                        Map<String, MyAvidSubscriptionDownload> versionsForProductCode = downloadsByProductCode.get(productCode);
                        if (versionsForProductCode == null) {
                            versionsForProductCode = new HashMap<String, MyAvidSubscriptionDownload>();
                            downloadsByProductCode.put(productCode, versionsForProductCode);
                        }
                        if (!versionsForProductCode.containsKey(version)) {
                            versionsForProductCode.put(version, myAvidSubscriptionDownload);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the same filtering and grouping as parseSubscriptionDownloads to DownloadableProduct
     * entries. The redemption code comes from the product's CODE field, and the end date is always
     * null. Because this runs second, a code and version already filled from a subscription keeps
     * the subscription entry.
     */
    @SuppressWarnings("unused")
	private void parseDownloadableProductDownloads(org.json.simple.JSONObject myAvidProductsJsonObject, Map<String, Map<String, MyAvidSubscriptionDownload>> downloadsByProductCode,
            String currentOs) {
        /**
         * Getting details of download
         */
        JSONArray myAvidDownloadableProductJsonArray = (JSONArray) myAvidProductsJsonObject.get("DownloadableProduct");

        if (myAvidDownloadableProductJsonArray == null) {
            return;
        }

        for (int i = 0; i < myAvidDownloadableProductJsonArray.size(); i++) {
            org.json.simple.JSONObject myAvidDownloadableProductJson = (org.json.simple.JSONObject) myAvidDownloadableProductJsonArray.get(i);
            String redemptionCode = readStringField(myAvidDownloadableProductJson, "CODE");

            JSONArray myAvidDownloadableProductDownloadsJsonArray = (JSONArray) myAvidDownloadableProductJson.get("Downloads");

            if (myAvidDownloadableProductDownloadsJsonArray != null) {
                for (int j = 0; j < myAvidDownloadableProductDownloadsJsonArray.size(); j++) {
                    org.json.simple.JSONObject jsonObj = (org.json.simple.JSONObject) myAvidDownloadableProductDownloadsJsonArray.get(j);

                    String id = readStringField(jsonObj, "Id");
                    String productCode = readStringField(jsonObj, "ProductCode");
                    String version = readStringField(jsonObj, "Version");
                    String description = readStringField(jsonObj, "Description");
                    String size = readStringField(jsonObj, "Size");
                    String operatingSystemType = readStringField(jsonObj, "OperatingSystemType");
                    String downloadLink = readStringField(jsonObj, "DownloadLink");
                    String installerName = readStringField(jsonObj, "InstallerName");
                    String metadata = readStringField(jsonObj, "Metadata");

                    if (null != productCode && !productCode.isEmpty() && null != version && !version.isEmpty() && null != operatingSystemType && !operatingSystemType.isEmpty()) {

                        if (!operatingSystemType.equals(currentOs)) {
                            // An OS type that contains the current OS identifier (e.g. "Windows-AVX"
                            // for "win") is accepted and normalized to currentOs; others are skipped
                            if (operatingSystemType.toLowerCase().contains(currentOs)) {
                                operatingSystemType = currentOs;
                            } else {
                                continue;
                            }
                        }

                        // product codes are returned wrapped in brackets
                        if (!productCode.startsWith("{")) {
                            StringBuilder productCodeBracketsWrapper = new StringBuilder();
                            productCodeBracketsWrapper.append("{");
                            productCodeBracketsWrapper.append(productCode);
                            productCodeBracketsWrapper.append("}");
                            productCode = productCodeBracketsWrapper.toString();
                        }

                        MyAvidSubscriptionDownload myAvidSubscriptionDownload = new MyAvidSubscriptionDownload();

                        myAvidSubscriptionDownload.setId(id);
                        myAvidSubscriptionDownload.setProductCode(productCode);
                        myAvidSubscriptionDownload.setVersion(version);
                        myAvidSubscriptionDownload.setDescription(description);
                        myAvidSubscriptionDownload.setSize(size);
                        myAvidSubscriptionDownload.setOperatingSystemType(operatingSystemType);
                        myAvidSubscriptionDownload.setDownloadLink(downloadLink);
                        myAvidSubscriptionDownload.setInstallerName(installerName);
                        myAvidSubscriptionDownload.setMetadata(metadata);
                        myAvidSubscriptionDownload.setRedemptionCode(redemptionCode);
                        myAvidSubscriptionDownload.setEndDate(null);
                        
                        Map<String, MyAvidSubscriptionDownload> versionsForProductCode = downloadsByProductCode.get(productCode);
                        if (versionsForProductCode == null) {
                            versionsForProductCode = new HashMap<String, MyAvidSubscriptionDownload>();
                            downloadsByProductCode.put(productCode, versionsForProductCode);
                        }
                        if (!versionsForProductCode.containsKey(version)) {
                            versionsForProductCode.put(version, myAvidSubscriptionDownload);
                        }
                    }
                }
            }
        }
    }

	/**
	 * Appends one entry per NotYetDownloaded element with its Name and Code, each "" when absent;
	 * a missing array leaves the list unchanged.
	 */
	private void parseNotYetDownloaded(
			org.json.simple.JSONObject myAvidProductsJsonObject,
			List<NotYetDownloaded> notYetDownloadedList) {

		JSONArray notYetDownloadedJsonArray = (JSONArray) myAvidProductsJsonObject
				.get("NotYetDownloaded");

		if (notYetDownloadedJsonArray != null) {

			for (int i = 0; i < notYetDownloadedJsonArray.size(); i++) {

				org.json.simple.JSONObject notYetDownloadedJson = (org.json.simple.JSONObject) notYetDownloadedJsonArray
						.get(i);

				String name = readStringField(notYetDownloadedJson, "Name");
				String code = readStringField(notYetDownloadedJson, "Code");

				NotYetDownloaded notYetDownloaded = new NotYetDownloaded();

				notYetDownloaded.setName(name);
				notYetDownloaded.setCode(code);

				notYetDownloadedList.add(notYetDownloaded);
			}

		}// end of if
	}

	/**
	 * Appends CloudEntitlements to the parsed SharedCloudEntitlements array, then maps each entry
	 * by SubscriptionRT, with later entries replacing earlier ones of the same key. If
	 * CloudBundles or either array is missing, the NullPointerException is logged before any put,
	 * so the map stays as it was.
	 */
	private void parseCloudBundlesField(
			org.json.simple.JSONObject myAvidProductsJsonObject,
			Map<String, MyAvidCloudBundlesField> cloudBundlesFieldMap ) {

		try {

			org.json.simple.JSONObject myAvidCloudBundlesFieldJsonObject = (org.json.simple.JSONObject) myAvidProductsJsonObject
					.get("CloudBundles");

			JSONArray myAvidCloudBundlesFieldJsonArray = (JSONArray) myAvidCloudBundlesFieldJsonObject
					.get("SharedCloudEntitlements");

			JSONArray myAvidCloudEntitlementsJsonArray = (JSONArray) myAvidCloudBundlesFieldJsonObject
					.get("CloudEntitlements");

			// merge the cloud entitlements into the shared ones
			for (int i = 0; i < myAvidCloudEntitlementsJsonArray.size(); i++) {
				myAvidCloudBundlesFieldJsonArray.add(myAvidCloudEntitlementsJsonArray
						.get(i));
			}
			
			for (int i = 0; i < myAvidCloudBundlesFieldJsonArray.size(); i++) {

				org.json.simple.JSONObject jsonObj = (org.json.simple.JSONObject) myAvidCloudBundlesFieldJsonArray
						.get(i);

				if (jsonObj != null) {

					String limit = readStringField(jsonObj, "Limit");
					String subscriptionRT = readStringField(jsonObj,
							"SubscriptionRT");

					if (limit != null && subscriptionRT != null) {

						MyAvidCloudBundlesField myAvidCloudBundlesField = new MyAvidCloudBundlesField();

						myAvidCloudBundlesField.setLimit(limit);
						myAvidCloudBundlesField.setSubscriptionRT(subscriptionRT);

						cloudBundlesFieldMap.put(subscriptionRT,
								myAvidCloudBundlesField);

					} // if (limit != null && subscriptionRT != null)

				} // end of if

			} // end of for

		} catch (Exception e) {
			ExceptionLogger.logError(logger, e);
		}

	} // end of parseCloudBundlesField

	/**
	 * Returns a map of bracketed product code, then version, to download for the current OS.
	 * Subscriptions are parsed first, so their entries win over downloadable products. An unknown
	 * or unreadable OS gives an empty map before the JSON is parsed, and unparseable JSON throws.
	 */
	@Override
	public Map<String, Map<String, MyAvidSubscriptionDownload>> getMyAvidSubscriptionDownloadsFromJson(
			String myAvidProductsAsJson) throws Exception {

		Map<String, Map<String, MyAvidSubscriptionDownload>> downloadsByProductCode = new HashMap<String, Map<String, MyAvidSubscriptionDownload>>();

		final String MY_AVID_OS_IDENTIFIER_WIN = "win";
		final String MY_AVID_OS_IDENTIFIER_MAC = "mac";

		String osName = System.getProperty("os.name");

		String currentOs = null;

		if (osName == null) {
			logger.error("Can't retrieve OS type from environment properties");
			// unexpected situation that is not supported by the client,
			// return the empty result
			return downloadsByProductCode;
		}

		if (osName.equals("Mac OS X")) {
			currentOs = MY_AVID_OS_IDENTIFIER_MAC;
		} else if (osName.toLowerCase().contains("win")) {
			currentOs = MY_AVID_OS_IDENTIFIER_WIN;
		} else {
			// unexpected situation that is not supported by the client,
			// return the empty result
			return downloadsByProductCode;
		}

		org.json.simple.JSONObject myAvidProductsJsonObject = (org.json.simple.JSONObject) new JSONParser()
				.parse(myAvidProductsAsJson);

		// get the data for subscription downloads
		parseSubscriptionDownloads(myAvidProductsJsonObject,
				downloadsByProductCode, currentOs);

		// get the data for downloadable product
		parseDownloadableProductDownloads(myAvidProductsJsonObject,
				downloadsByProductCode, currentOs);

		return downloadsByProductCode;

	} // end of getMyAvidSubscriptionDownloadsFromJson

	/**
	 * Attaches its empty maps and list to the result before anything else, so an early return on
	 * an unknown OS still yields empty collections, not nulls. The parse steps then fill those
	 * same objects in place. Cloud bundle limits are parsed only while the cloud storage toggle is
	 * on.
	 */
	@Override
	public MyAvidProducts getMyAvidProductsFromJson(String myAvidProductsAsJson)
			throws Exception {

		// The Map downloadsByProductCode will contain all the available
		// downloads for the current OS grouped by the product code
		MyAvidProducts myAvidProducts = new MyAvidProducts();

		Map<String, Map<String, MyAvidSubscriptionDownload>> downloadsByProductCode = new HashMap<String, Map<String, MyAvidSubscriptionDownload>>();

		myAvidProducts.setMyAvidDownloadMap(downloadsByProductCode);

		Map<String, MyAvidCloudBundlesField> cloudBundlesFieldMap = new HashMap<String, MyAvidCloudBundlesField>();

		myAvidProducts.setCloudBundlesFieldMap(cloudBundlesFieldMap);

		List<NotYetDownloaded> notYetDownloadedList = new ArrayList<NotYetDownloaded>();

		myAvidProducts.setNotYetDownloadedList(notYetDownloadedList);

		final String MY_AVID_OS_IDENTIFIER_WIN = "win";
		final String MY_AVID_OS_IDENTIFIER_MAC = "mac";

		String osName = System.getProperty("os.name");

		String currentOs = null;

		if (osName == null) {
			logger.error("Can't retrieve OS type from environment properties");
			// unexpected situation that is not supported by the client,
			// return the empty result
			return myAvidProducts;
		}

		if (osName.equals("Mac OS X")) {
			currentOs = MY_AVID_OS_IDENTIFIER_MAC;
		} else if (osName.toLowerCase().contains("win")) {
			currentOs = MY_AVID_OS_IDENTIFIER_WIN;
		} else {
			// unexpected situation that is not supported by the client,
			// return the empty result
			return myAvidProducts;
		}

		org.json.simple.JSONObject myAvidProductsJsonObject = (org.json.simple.JSONObject) new JSONParser()
				.parse(myAvidProductsAsJson);

		// get the data for subscription downloads
		parseSubscriptionDownloads(myAvidProductsJsonObject,
				downloadsByProductCode, currentOs);

		// get the data for downloadable product
		parseDownloadableProductDownloads(myAvidProductsJsonObject,
				downloadsByProductCode, currentOs);

		// get the not yet downloaded data
		parseNotYetDownloaded(myAvidProductsJsonObject, notYetDownloadedList);
		
		//Get Cloud Bundles field
		if (toggleFeature.FTFGetToggle("/Application Manager Helper/Cloud Storage And Project Counter")) {
		parseCloudBundlesField(myAvidProductsJsonObject, cloudBundlesFieldMap );
		}

		return myAvidProducts;

	} // end of MyAvidProducts getMyAvidProductsFromJson
	
	/**
	 * Returns the compact form {"ShowPrompt":true,"isPublic":false} built from UserInfo. The key
	 * isPublic is written in lower camel case, which is the key
	 * createParametersListForUserInfoUpdate reads. Gives null when either flag is missing; a
	 * missing UserInfo object throws.
	 */
	@Override
	public String getMyAvidUserInfoDetails(String myAvidProductsAsJson) throws Exception {
		
		String userInfoDetails = null;
		
		org.json.simple.JSONObject myAvidProductsJsonObject = (org.json.simple.JSONObject) new JSONParser()
				.parse(myAvidProductsAsJson);
				
		org.json.simple.JSONObject userInfo =  (org.json.simple.JSONObject) myAvidProductsJsonObject
				.get("UserInfo");
		
		// get show Prompt and ifPublic properties
		Boolean isShowingPrompt = (Boolean) userInfo.get("ShowPrompt");
		Boolean isPublic = (Boolean) userInfo.get("IsPublic");

		if ((isPublic == null) || (isShowingPrompt == null)) {
			
			return null;
		}
		
		userInfoDetails = "{\"ShowPrompt\":" + isShowingPrompt.toString() + ",\"isPublic\":" + isPublic.toString() + "}";
				
		return userInfoDetails;

	} // end of getMyAvidUserInfoDetails
	

	// Create Entitlements object, and return it
	protected Entitlements getEntitlementsFromJson(
			String entitlementsAsJson) throws Exception {
		
				
		// Expects an object with a response array. Each element becomes an Entitlement filled
		// field by field through the typed readers, so a malformed date or integer in any element
		// fails the whole parse.
		Entitlements entitlements = new Entitlements();

		Collection<Entitlement> entitlementsCollection = new ArrayList<Entitlement>();

		org.json.simple.JSONObject json = (org.json.simple.JSONObject) new JSONParser()
				.parse(entitlementsAsJson);

		JSONArray responseJson = (JSONArray) json.get("response");

		// Go over all the products and collect the data into model
		// object
		for (int i = 0; i < responseJson.size(); i++) {
			Entitlement entitlement = new Entitlement();

			org.json.simple.JSONObject jsonObj = (org.json.simple.JSONObject) responseJson
					.get(i);

			// Included Support Contract
			org.json.simple.JSONObject jsonIncludedSupportContract = (org.json.simple.JSONObject) jsonObj
					.get("IncludedSupportContract");

			// The contract reader calls get on this object, so an element without
			// IncludedSupportContract throws NullPointerException.
			Collection<IncludedSupportContract> includedSupportContractCollection = getIncludedSupportContractFromJSONObject(jsonIncludedSupportContract);

			String subscriptionStatus = readStringField(jsonObj,
					"SubscriptionStatus");
			String machineName = readStringField(jsonObj, "MachineName");
			String redemptionCode = readStringField(jsonObj, "RedemptionCode");
			String paymentMethodNumber = readStringField(jsonObj,
					"PaymentMethodNumber");
			Boolean autoRenew = readBooleanField(jsonObj, "AutoRenew");
			Boolean isB2B = readBooleanField(jsonObj, "IsB2B");
			Date endDate = readDateField(jsonObj, "EndDate");
			String productLine = readStringField(jsonObj, "ProductLine");
			Boolean canRedeemToDongle = readBooleanField(jsonObj,
					"CanRedeemToDongle");
			String subscriptionDuration = readStringField(jsonObj,
					"SubscriptionDuration");
			Integer expirationWarning = readIntegerField(jsonObj,
					"ExpirationWarning");
			String systemId = readStringField(jsonObj, "SystemId");
			Date cancellationDate = readDateField(jsonObj, "CancellationDate");
			String renewalNeededSupportMyAvid = readStringField(jsonObj,
					"RenewalNeededSupportMyAvid");
			String legacySystemId = readStringField(jsonObj, "LegacySystemId");
			Date nextBillingDate = readDateField(jsonObj, "NextBillingDate");
			String sfProductName = readStringField(jsonObj, "SfProductName");
			String id = readStringField(jsonObj, "Id");
			String activationId = readStringField(jsonObj, "ActivationId");
			String paymentMethod = readStringField(jsonObj, "PaymentMethod");
			String iconUrl = readStringField(jsonObj, "IconUrl");
			Date startDate = readDateField(jsonObj, "StartDate");
			String productName = readStringField(jsonObj, "ProductName");
			Boolean renewalNeeded = readBooleanField(jsonObj, "RenewalNeeded");
			String storefront = readStringField(jsonObj, "Storefront");
			String subscriptionType = readStringField(jsonObj,
					"SubscriptionType");
			Date softwareUpgradesEndDate = readDateField(jsonObj,
					"SoftwareUpgradesEndDate");
			String softwareUpgradeSubscriptionStatus = readStringField(jsonObj,
					"SoftwareUpgradeSubscriptionStatus");

			entitlement.setSubscriptionStatus(subscriptionStatus);
			entitlement.setMachineName(machineName);
			entitlement.setRedemptionCode(redemptionCode);
			entitlement.setPaymentMethodNumber(paymentMethodNumber);
			entitlement.setAutoRenew(autoRenew);
			entitlement.setEndDate(endDate);
			entitlement.setProductLine(productLine);
			entitlement.setCanRedeemToDongle(canRedeemToDongle);
			entitlement.setSubscriptionDuration(subscriptionDuration);
			entitlement.setExpirationWarning(expirationWarning);
			entitlement.setSystemId(systemId);
			entitlement.setCancellationDate(cancellationDate);
			entitlement.setRenewalNeededSupportMyAvid(renewalNeededSupportMyAvid);
			entitlement.setLegacySystemId(legacySystemId);
			entitlement.setNextBillingDate(nextBillingDate);
			entitlement.setSfProductName(sfProductName);
			entitlement.setId(id);
			entitlement.setActivationId(activationId);
			entitlement.setPaymentMethod(paymentMethod);
			entitlement.setIconUrl(iconUrl);
			entitlement.setStartDate(startDate);
			entitlement.setProductName(productName);
			entitlement.setRenewalNeeded(renewalNeeded);
			entitlement.setStorefront(storefront);
			entitlement.setSubscriptionType(subscriptionType);
			entitlement.setSoftwareUpgradesEndDate(softwareUpgradesEndDate);
			entitlement
					.setSoftwareUpgradeSubscriptionStatus(softwareUpgradeSubscriptionStatus);
			entitlement.setB2B(isB2B);
			entitlement
					.setIncludedSupportContractCollection(includedSupportContractCollection);

			entitlementsCollection.add(entitlement);

		} // end of the iteration

		entitlements.setEntitlements(entitlementsCollection);
		
		return entitlements;

	}

	// Create Entitlements object, and return it
	@Deprecated
	private Entitlements getEntitlementsFromXml(String entitlementsAsXml)
			throws Exception {

		JAXBContext jaxbContext = JAXBContext.newInstance(Entitlements.class);
		StringReader sr = new StringReader(entitlementsAsXml);
		Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
		// parse without DTDs and external entities
		XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
		xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(sr);
		return (Entitlements) unmarshaller.unmarshal(xmlStreamReader);

	}
	
	// Create PurchasedPlugins object, and return it
	private PurchasedPlugins getPurchasedPluginsFromXml(String purchasedPluginsAsXml)
			throws Exception {

		JAXBContext jaxbContext = JAXBContext.newInstance(PurchasedPlugins.class);
		StringReader sr = new StringReader(purchasedPluginsAsXml);
		Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
		// parse without DTDs and external entities
		XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
		xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(sr);
		return (PurchasedPlugins) unmarshaller.unmarshal(xmlStreamReader);

	}

	// Create Address object, and return it
	private Address getAddressFromXml(String addressAsXml) throws Exception {

		JAXBContext jaxbContext = JAXBContext.newInstance(Address.class);
		StringReader sr = new StringReader(addressAsXml);
		Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
		// parse without DTDs and external entities
		XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
		xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(sr);
		return (Address) unmarshaller.unmarshal(xmlStreamReader);

	}

	// Create ProductDetailCollection object, and return it
	private ProductDetailCollection getProductDetailsAsXmlStringFromService(
			String productDetailsAsXml) throws Exception {

		// Only unmarshals the XML text it is given; getProductDetails has already fetched that
		// text and removed the default namespace attribute from it.
		JAXBContext jaxbContext = JAXBContext.newInstance(ProductDetailCollection.class);
		StringReader sr = new StringReader(productDetailsAsXml);
		Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
		// parse without DTDs and external entities
		XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
		xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(sr);
		return (ProductDetailCollection) unmarshaller.unmarshal(xmlStreamReader);

	}

	/**
	 * Reports the unsupported-product sets to the UI. When either set has entries, one error is
	 * added per non-empty set, with the client user agent put in place of %AppName in its
	 * description and each product key mapped to "True" as a parameter. When both sets are empty,
	 * a single success entry is added instead. The message is marshalled with JAXB as formatted
	 * XML and published.
	 */
	@Override
	public void sendUnsupportedAppsBySocket(String clientUserAgent)
			throws Exception {

		BasicSocketNotification<String> unsupportedAppsMessage = new BasicSocketNotification<String>();

		unsupportedAppsMessage.setType("sso_client_connection");
		unsupportedAppsMessage.setSubject("avid.ssoClientConnection.errors");
		unsupportedAppsMessage.setData(new String());

		if ((appManagerUnsupportedProducts != null && appManagerUnsupportedProducts
				.size() > 0)
				|| (cloudUsupportedProducts != null && cloudUsupportedProducts
						.size() > 0)) {
			// create NotificationError list for the unsupported AppManager apps
			NotificationError unsupportedAppManagerAppsError = new NotificationError();

			unsupportedAppManagerAppsError
					.setErrorCode(Integer
							.toString(SocketNotificationError.USER_AGENT_VERSION_IS_NOT_SUPPORTED_IN_APPMANAGER
									.getErrorCode()));

			String unsupportedAppManagerAppsErrorDescription = SocketNotificationError.USER_AGENT_VERSION_IS_NOT_SUPPORTED_IN_APPMANAGER
					.toString().replace("%AppName", clientUserAgent);

			unsupportedAppManagerAppsError
					.setErrorDescription(unsupportedAppManagerAppsErrorDescription);

			Map<String, String> appManagerParams = new HashMap<String, String>();

			if (appManagerUnsupportedProducts != null) {

				for (String currentString : appManagerUnsupportedProducts) {

					appManagerParams.put(currentString, "True");
				}
			}

			if (appManagerParams.size() > 0) {
				unsupportedAppManagerAppsError.setParams(appManagerParams);
				unsupportedAppsMessage.addError(unsupportedAppManagerAppsError);
			}

			// create NotificationError list for the unsupported cloud apps
			NotificationError unsupportedCloudAppsError = new NotificationError();

			unsupportedCloudAppsError
					.setErrorCode(Integer
							.toString(SocketNotificationError.USER_AGENT_VERSION_IS_NOT_SUPPORTED_IN_CLOUD
									.getErrorCode()));

			String unsupportedCloudAppsErrorDescription = SocketNotificationError.USER_AGENT_VERSION_IS_NOT_SUPPORTED_IN_CLOUD
					.toString().replace("%AppName", clientUserAgent);

			unsupportedCloudAppsError
					.setErrorDescription(unsupportedCloudAppsErrorDescription);

			Map<String, String> cloudParams = new HashMap<String, String>();

			if (cloudUsupportedProducts != null) {
				for (String currentString : cloudUsupportedProducts) {
					cloudParams.put(currentString, "True");
				}
			}

			if (cloudParams.size() > 0) {
				unsupportedCloudAppsError.setParams(cloudParams);

				unsupportedAppsMessage.addError(unsupportedCloudAppsError);
			}

		}// end of if
		else {
			// add success NotificationError for the AppManager products
			NotificationError error = new NotificationError();

			error.setErrorCode(Integer
					.toString(SocketNotificationError.SUCCESS.getErrorCode()));

			unsupportedAppsMessage.addError(error);
		}

		// Prepare xml for the socket
		JAXBContext jaxbContext = JAXBContext
				.newInstance(BasicSocketNotification.class);
		Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

		jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

		StringWriter xmlUnsupportedApps = new StringWriter();
		jaxbMarshaller.marshal(unsupportedAppsMessage, xmlUnsupportedApps);

		String xmlToSend = xmlUnsupportedApps.toString();

		eventPublisher.publishEvent(SendMessageEvent.class, xmlToSend,
				"sso_client_connection", "avid.ssoClientConnection.errors");

	}

	private TokenZeroError createTokenZeroError(String type, String subject,
			String data) {
		TokenZeroError tokenZeroError = new TokenZeroError();

		tokenZeroError.setType(type);
		tokenZeroError.setSubject(subject);
		tokenZeroError.setData(data);

		return tokenZeroError;
	}

	/**
	 * Looks up the account's access token by its fixed name and stamps it with the current-token
	 * address from the stored links. Without an account or such a token, it returns
	 * Account.getNullToken(). A missing current-token link throws.
	 */
	@Override
	public Token getTokenByAccount(Account account)
			throws Exception {
		if (account != null) {
			Token token = account.getTokenByName("avidAccessToken");
			if (token != null) {
				String urlCurrentToken = upstreamLinksDao.findByServiceName(
						"avid-auth:token-current").getAddress();
				token.setUrlCurrentToken(urlCurrentToken);
				return token;
			}
		}
		return Account.getNullToken();
	}

	/**
	 * Copies id, name, value, creation and expiry times and account id; no other token fields are
	 * stored by this path.
	 */
	@Override
	public void insertTokenIntoDatabase(Token token) throws Exception {
		TokenEntity tokenEntity = new TokenEntity();

		tokenEntity.setId(token.getId());
		tokenEntity.setName(token.getName());
		tokenEntity.setValue(token.getValue());
		tokenEntity.setCreatedTime(token.getCreatedTime());
		tokenEntity.setExpiredTime(token.getExpiredTime());
		tokenEntity.setAccountId(token.getAccountId());

		tokenDao.insert(tokenEntity);
	}

	/**
	 * Logs the internal description as a warning and publishes the error as an appmanager_error
	 * notification. A failure while building or publishing is only logged, so reporting does not
	 * throw to the caller.
	 */
	private void sendErrorToUI(AppManError error) {
		try {
			logger.warn(error.getErrorInternalDescription());

			BasicSocketNotification<AppManError> tokenNotification = BasicSocketNotification
					.createNotification("appmanager_error",
							"avid.appmanager.error", error);

			String notificationXmlToSend = XmlClassSerializer
					.getXmlStringByClass(tokenNotification);

			eventPublisher.publishError(SendMessageEvent.class,
					notificationXmlToSend);
		} catch (Exception e) {
			ExceptionLogger.logError(logger, e);
		}
	}

    /**
     * Makes sure upstream links exist, then announces them. With no stored links, it fetches
     * endpoints in a loop, waiting 60 s after each failure and reporting an endpoints error to the
     * UI each time, until the fetch succeeds. Offline mode instead sets the waiting flag and
     * rethrows, so setOnlineState can retry later. The issue-page link is forwarded only when that
     * page is not empty.
     */
    @Override
    public void sendServiceURIsBySocket() throws Exception, OfflineModeException {
        String notificationServiceURIsXmlToSend = "";
        BasicSocketNotification<UpstreamLinksContent> upstreamLinksNotification = null;
        NotificationError error = new NotificationError();
        Collection<UpstreamLinksEntity> upstreamLinksEntityCollection = null;

        // The singleton gets the publisher and this bean before any fetch that might throw.
        EntitlementServiceState.getInstance().setEventPublisher(eventPublisher);
        EntitlementServiceState.getInstance().setEntitlementService(this);

        upstreamLinksEntityCollection = upstreamLinksDao.findAll();
        // Stored links are reused as they are; endpoints are fetched only when none exist.
        if (upstreamLinksEntityCollection == null || upstreamLinksEntityCollection.size() == 0) {
            Fnc fnc = databaseUtils.getCachedFnc();
            while (true) {
                try {
                    fetchDatabaseServiceAddresses(fnc);
                    waitingForOnlineToRetrieveServiceURIs = false;
                    break;
                } catch (SocketNotificationErrorException e) {
                    AppManError error2 = new AppManError(ErrorType.ENDPOINTS_ERROR, ErrorSubtype.ENDPOINTS_ERROR_EVERYWHERE);
                    error2.setErrorInternalDescription("Error while getting endpoints");
                    error2.setErrorInternalId("ENDPOINTS_NOT_FOUND");
                    sendErrorToUI(error2);
                    ExceptionLogger.logError(logger, e, "Can't proceed until URI will be successfully retrieved from Cloud. fetchDatabaseServiceAddresses will be called again in 1 minutes");
                    try {
                        Thread.sleep(60000);
                    } catch (InterruptedException e1) {
                        ExceptionLogger.logError(logger, e1, "sendServiceURIsBySocket interrupted");
                    }
                } catch (OfflineModeException e) {
                    // offline mode, endpoints can't be fetched now
                    waitingForOnlineToRetrieveServiceURIs = true;
                    throw e;
                }
            }

            upstreamLinksEntityCollection = upstreamLinksDao.findAll();     // get new fetched records
        }

        // DatabaseServicesEvent is published once links exist, before the link notification is
        // built.
        eventPublisher.publishEvent(DatabaseServicesEvent.class);

        Collection<UpstreamLinks> upstreamLinksCollection = new ArrayList<UpstreamLinks>();
        for (UpstreamLinksEntity upstreamLinksEntity : upstreamLinksEntityCollection) {
            UpstreamLinks upstreamLinks = new UpstreamLinks();
            upstreamLinks.setName(upstreamLinksEntity.getServiceName());
            upstreamLinks.setValue(upstreamLinksEntity.getAddress());

            // The issue link is checked by fetching its page. When the page has content, the link
            // joins the list and NotEmptyErrorPageEvent is published.
            if (!upstreamLinksEntity.getServiceName().equals("avid:issue")) {
                upstreamLinksCollection.add(upstreamLinks);
            } else {
                String errorPageAddress = upstreamLinksEntity.getAddress();
                if (OnCheckingErrorPage.checkPageForNotEmpty(errorPageAddress)) {
                    upstreamLinksCollection.add(upstreamLinks);
                    eventPublisher.publishEvent(NotEmptyErrorPageEvent.class, null);
                }
            }
        }

        error.setErrorCode(Integer.toString(SocketNotificationError.SUCCESS.getErrorCode()));

        UpstreamLinksCollection collection = new UpstreamLinksCollection();
        collection.setUpstreamLinksCollection(upstreamLinksCollection);
        UpstreamLinksContent data = new UpstreamLinksContent();
        data.setData(collection);
        upstreamLinksNotification = BasicSocketNotification.createNotification("uri", "avid.uri.update", data);

        upstreamLinksNotification.addError(error);

        // serialize message object
        notificationServiceURIsXmlToSend = XmlClassSerializer.getXmlStringByClass(upstreamLinksNotification);

        // send message notification
        eventPublisher.publishEvent(SendMessageEvent.class, notificationServiceURIsXmlToSend, "uri", "avid.uri.update");

    }

    /**
     * Convenience form with no extra errors; websocket subscribers are notified.
     */
    @Override
    public void sendTokenBySocket(Account account, Token token) throws Exception {
        sendTokenBySocket(account, token, null, true);
    }

    /**
     * A token value of "0" means no valid session. In that case the UI gets a null token that
     * keeps the id and account id, with error code 1, and renewal stops. Any other value is sent
     * with a success code and starts renewal for this account. Extra errors are appended
     * afterwards as code plus description, for example an entitlement fetch failure next to a
     * valid token.
     */
    @Override
    public void sendTokenBySocket(Account account, Token token, List<SocketNotificationError> socketNotificationErrorList, boolean notifyWebsocketSubscribers) throws Exception {
        String notificationXmlToSend = "";
        BasicSocketNotification<Token> tokenNotification = null;
        NotificationError error = new NotificationError();
        if (!token.getValue().equals("0")) {
            prolongToken.setAccount(account);
            tokenNotification = BasicSocketNotification.createNotification("token", "avid.token.update", token);
            error.setErrorCode(Integer.toString(SocketNotificationError.SUCCESS.getErrorCode()));
            tokenNotification.addError(error);
            prolongToken.setToken(token);
            prolongToken.startThread();
        } else {
            Token nullToken = Account.getNullToken();
            nullToken.setId(token.getId());
            nullToken.setAccountId(token.getAccountId());
            tokenNotification = BasicSocketNotification.createNotification("token", "avid.token.update", nullToken);
            error.setErrorCode("1");
            error.setErrorDescription("Token is empty or invalidate");
            tokenNotification.addError(error);
            prolongToken.stopThread();
        }

        if (socketNotificationErrorList != null) {
            for (SocketNotificationError socketNotificationError : socketNotificationErrorList) {
                NotificationError notificationError = new NotificationError();
                notificationError.setErrorCode(Integer.toString(socketNotificationError.getErrorCode()));
                notificationError.setErrorDescription(socketNotificationError.toString());
                tokenNotification.addError(notificationError);
            }
        }

        // serialize message object
        notificationXmlToSend = XmlClassSerializer.getXmlStringByClass(tokenNotification);

        // send message notification
        eventPublisher.publishEvent(SendMessageEvent.class, notificationXmlToSend, "token", "avid.token.update");

        // The broadcast is rebuilt by fillAuthorizationMessage from the account's stored token,
        // not from the token argument. With a null account, the authenticated account is used.
        if (notifyWebsocketSubscribers) {
            BasicSocketNotification<AuthorizationMessage> message = new BasicSocketNotification<AuthorizationMessage>();
            fillAuthorizationMessage(message, "broadcast", account);
            webSocketService.notifyAllSubscribes(message);
        }

    }

    //  Sends the token to the UI with a success code, without touching the token prolongation thread
    @Override
    public void sendEarlyTokenToUI(Token token) throws Exception {
        BasicSocketNotification<Token> tokenNotification = BasicSocketNotification.createNotification("token", "avid.token.update", token);
        NotificationError error = new NotificationError();
        error.setErrorCode(Integer.toString(SocketNotificationError.SUCCESS.getErrorCode()));
        tokenNotification.addError(error);

        // serialize message object
        String notificationXmlToSend = XmlClassSerializer.getXmlStringByClass(tokenNotification);

        // send message notification
        eventPublisher.publishEvent(SendMessageEvent.class, notificationXmlToSend, "token", "avid.token.update");
    }

    /**
     * Sends a key/value pair as stored_data; the token update path uses it to pass the user email
     * and the refresh token to the UI.
     */
    @Override
    public void sendStoredDataBySocket(String keyParam, String valueParam1) throws Exception {
        String notificationXmlToSend = "";
        BasicSocketNotification<StoredDataContainer> storedDataNotification = new BasicSocketNotification<StoredDataContainer>();

        storedDataNotification.setType("stored_data");
        storedDataNotification.setSubject("avid.stored_data");
        StoredDataContainer storedDataContainer = new StoredDataContainer();
        storedDataContainer.setKeyParam(keyParam);
        storedDataContainer.setValueParam1(valueParam1);
        storedDataNotification.setData(storedDataContainer);

        // serialize message object
        notificationXmlToSend = XmlClassSerializer.getXmlStringByClass(storedDataNotification);

        // send message notification
        eventPublisher.publishEvent(SendMessageEvent.class, notificationXmlToSend, "stored_data", "avid.stored_data");
    }

    /**
     * Pairs with sendDatabaseRefresh: this one carries the started subject and that one the done
     * subject, both with a success code and no data.
     */
    @Override
    public void sendDatabaseRefreshInitiated() throws Exception {
        BasicSocketNotification databaseRefreshedNotification = null;

        NotificationError error;
        databaseRefreshedNotification = BasicSocketNotification.createNotification("database.update", "avid.database.update.started", null);
        error = new NotificationError();
        error.setErrorCode(Integer.toString(SocketNotificationError.SUCCESS.getErrorCode()));
        databaseRefreshedNotification.addError(error);


        String xmlToSend = XmlClassSerializer.getXmlStringByClass(databaseRefreshedNotification);

        // send message notification
        eventPublisher.publishEvent(SendMessageEvent.class, xmlToSend, "database.update", "avid.database.update.started");
    }

    @Override
    public void sendDatabaseRefresh() throws Exception {
        BasicSocketNotification databaseRefreshedNotification = null;

        NotificationError error;
        databaseRefreshedNotification = BasicSocketNotification.createNotification("database.update", "avid.database.update.done", null);
        error = new NotificationError();
        error.setErrorCode(Integer.toString(SocketNotificationError.SUCCESS.getErrorCode()));
        databaseRefreshedNotification.addError(error);


        String xmlToSend = XmlClassSerializer.getXmlStringByClass(databaseRefreshedNotification);

        // send message notification
        eventPublisher.publishEvent(SendMessageEvent.class, xmlToSend, "database.update", "avid.database.update.done");
    }

    // Synchronized with retrieveAndShareEntitlementsForAccount: the cached account is one instance
    // for all threads, and a scheduler pass adds to its entitlements while this reads them.
    @Override
    public synchronized void sendEntitlementsBySocket(Account account) throws Exception {
        String xmlToSend = "";
        if (account != null) {
            // Products, bundled plugins and, when the toggle is off, resold products are attached
            // to the account's entitlement objects in place. The account serialized at the end
            // therefore carries them too.
            Collection<Entitlement> entitlementCollection = account.getEntitlementCollection();

            for (Entitlement entitlement : entitlementCollection) {
                attachIncludedProductsToEntitlement(entitlement);
            }

            for (Entitlement entitlement : entitlementCollection) {
                attachBundledPluginsToEntitlements(entitlement);
            }

            // With this toggle off, resold-entitlement products are attached only to free
            // entitlements, whose ids contain FreeEntitlement.
            if (!toggleFeature.FTFGetToggle("/Application Manager Helper/My Avid")) {
                for (Entitlement entitlement : entitlementCollection) {
                    // Search only entitlements whose id contains "FreeEntitlement"
                    if (entitlement.getId().contains("FreeEntitlement")) {
                        attachB2BEntitlements(entitlement);
                    }
                }
            }

            BasicSocketNotification<EntitlementContent> entitlementsNotification = new BasicSocketNotification<EntitlementContent>();

            if (entitlementCollection != null && entitlementCollection.size() > 0) {
                Entitlements entitlements = new Entitlements();
                entitlements.setEntitlements(entitlementCollection);
                EntitlementContent data = new EntitlementContent();
                data.setData(entitlements);
                entitlementsNotification = BasicSocketNotification.createNotification("entitlements", "avid.entitlement.update", data);
                NotificationError error;
                error = new NotificationError();
                error.setErrorCode(Integer.toString(SocketNotificationError.SUCCESS.getErrorCode()));
                entitlementsNotification.addError(error);

                // serialize message object
                xmlToSend = XmlClassSerializer.getXmlStringByClass(entitlementsNotification);

                //  removing new lines and the xsi:type attribute from result xml string
                xmlToSend = xmlToSend.replaceAll("\\r|\\n", "").replaceAll(" xsi:type=\"entitlementContent\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"", "");
            } else {
                entitlementsNotification.setType("entitlements");
                entitlementsNotification.setSubject("avid.entitlement.update");
                NotificationError error;
                error = new NotificationError();
                error.setErrorCode(Integer.toString(SocketNotificationError.SUCCESS.getErrorCode()));
                entitlementsNotification.addError(error);
                entitlementsNotification.setData(new EntitlementContent());

                // serialize message object
                xmlToSend = XmlClassSerializer.getXmlStringByClass(entitlementsNotification);
            }

            // send message notification
            eventPublisher.publishEvent(SendMessageEvent.class, xmlToSend, "entitlements", "avid.entitlement.update");

            // The account itself goes out as a second message with the same type and subject,
            // after the entitlements notification.
            String accountAsXmlString = XmlClassSerializer.getXmlStringByClass(account);
            eventPublisher.publishEvent(SendMessageEvent.class, accountAsXmlString, "entitlements", "avid.entitlement.update");

        } else {
            logger.warn("account is not authenticated");
        }
    }

    /**
     * A null list is sent as an empty one, and the payload is flattened to one line like the
     * entitlements message.
     */
    @Override
    public void sendNotYetDownloadedBySocket(List<NotYetDownloaded> notYetDownloadedList) throws Exception {
        String xmlToSend = "";
        BasicSocketNotification<NotYetDownloadedContent> notYetDownloadedNotification = new BasicSocketNotification<NotYetDownloadedContent>();

        if (notYetDownloadedList == null) {
            notYetDownloadedList = new ArrayList<NotYetDownloaded>();
        }

        NotYetDownloadedListWrapper notYetDownloadedListWrapper = new NotYetDownloadedListWrapper();
        notYetDownloadedListWrapper.setNotYetDownloadedList(notYetDownloadedList);
        NotYetDownloadedContent data = new NotYetDownloadedContent();
        data.setData(notYetDownloadedListWrapper);
        notYetDownloadedNotification = BasicSocketNotification.createNotification("NotYetDownloaded", "fnc.product.NotYetDownloaded", data);

        NotificationError error;
        error = new NotificationError();
        error.setErrorCode(Integer.toString(SocketNotificationError.SUCCESS.getErrorCode()));
        notYetDownloadedNotification.addError(error);

        // serialize message object
        xmlToSend = XmlClassSerializer.getXmlStringByClass(notYetDownloadedNotification);

        //  removing new lines and the xsi:type attribute from result xml string
        xmlToSend = xmlToSend.replaceAll("\\r|\\n", "").replaceAll(" xsi:type=\"notYetDownloadedContent\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"", "");

        // send message notification
        eventPublisher.publishEvent(SendMessageEvent.class, xmlToSend, "NotYetDownloaded", "fnc.product.NotYetDownloaded");
    }

    /**
     * Signals the end of the initial data with a success code and an empty entitlement content as
     * data.
     */
    @Override
    public void sendInitDataFinished() throws Exception {
        String xmlToSend = "";
        BasicSocketNotification<EntitlementContent> sendInitDataFinishedNotification = new BasicSocketNotification<EntitlementContent>();

        sendInitDataFinishedNotification.setType("sendInitData");
        sendInitDataFinishedNotification.setSubject("avid.sendInitData.finished");
        NotificationError error;
        error = new NotificationError();
        error.setErrorCode(Integer.toString(SocketNotificationError.SUCCESS.getErrorCode()));
        sendInitDataFinishedNotification.addError(error);
        sendInitDataFinishedNotification.setData(new EntitlementContent());

        // serialize message object
        xmlToSend = XmlClassSerializer.getXmlStringByClass(sendInitDataFinishedNotification);

        // send message notification
        eventPublisher.publishEvent(SendMessageEvent.class, xmlToSend, "sendInitData", "avid.sendInitData.finished");

    }

    /**
     * Sent in place of real entitlements after a critical fetch failure: the UI gets the
     * entitlements type and subject with empty content and a success code.
     */
    @Override
    public void sendEmptyEntitlementsBySocket() throws Exception {
        String xmlToSend = "";
        List<NotYetDownloaded> notYetDownloadedList = new ArrayList<NotYetDownloaded>();
        BasicSocketNotification<EntitlementContent> entitlementsNotification = new BasicSocketNotification<EntitlementContent>();

        entitlementsNotification.setType("entitlements");
        entitlementsNotification.setSubject("avid.entitlement.update");
        NotificationError error;
        error = new NotificationError();
        error.setErrorCode(Integer.toString(SocketNotificationError.SUCCESS.getErrorCode()));
        entitlementsNotification.addError(error);
        entitlementsNotification.setData(new EntitlementContent());

        // serialize message object
        xmlToSend = XmlClassSerializer.getXmlStringByClass(entitlementsNotification);

        // send message notification
        eventPublisher.publishEvent(SendMessageEvent.class, xmlToSend, "entitlements", "avid.entitlement.update");
    }

    /**
     * Like the "0" branch of sendTokenBySocket, but with error code 401 and no change to the
     * renewal thread.
     */
    public void sendTokenIsNotValid(Token token) throws Exception {
        String notificationXmlToSend = "";
        BasicSocketNotification<Token> tokenNotification = null;
        NotificationError error = new NotificationError();
        Token notValidToken = Account.getNullToken();
        notValidToken.setId(token.getId());
        notValidToken.setAccountId(token.getAccountId());
        tokenNotification = BasicSocketNotification.createNotification("token", "avid.token.update", notValidToken);
        error.setErrorCode("401");
        error.setErrorDescription("Token is not valid");
        tokenNotification.addError(error);

        // serialize message object
        notificationXmlToSend = XmlClassSerializer.getXmlStringByClass(tokenNotification);

        // send message notification
        eventPublisher.publishEvent(SendMessageEvent.class, notificationXmlToSend, "token", "avid.token.update");
    }

    /* Attach Included Products To Entitlement
        Collects the products found by the entitlement's product line, by depended product line
        and by order items / free entitlements, and attaches them as product code versions.
    */

    private void attachIncludedProductsToEntitlement(Entitlement entitlement) {
        // The product line is stripped of all whitespace, so "A - B" is looked up as "A-B".
        // Matches by entitlement id, by depended product line, and by order items or free
        // entitlements are added into the first returned collection, and duplicates are kept. An
        // entitlement without a product line keeps its current product code versions.
        Collection<Product> productByEntitlementIdCollection;
        String productLine = entitlement.getProductLine();
        if (productLine != null) {
            productLine = productLine.replaceAll("\\s+", "");
        }
        if (!(productLine == null) && !productLine.equals("")) {
            productByEntitlementIdCollection = productDao.findProductByEntitlementId(productLine);
            Collection<Product> productByOrderItems = productDao.findProductByOrderItemsAndFreeEntitlements(entitlement);
            Collection<Product> productByDependedProductLineCollection = productDao.findProductByDependedProductLine(productLine);
            productByEntitlementIdCollection.addAll(productByDependedProductLineCollection);
            productByEntitlementIdCollection.addAll(productByOrderItems);


            Collection<ProductCodeVersion> productCodeVersionCollection = new ArrayList<ProductCodeVersion>();
            for (Product product : productByEntitlementIdCollection) {
                ProductCodeVersion productCodeVersion = new ProductCodeVersion();
                productCodeVersion.setProductCode(product.getProductCode());
                productCodeVersion.setProductVersion(product.getFncVersion());
                productCodeVersion.setProductName(product.getProductName());
                productCodeVersion.setFncVersionDisplayName(product.getFncVersionDisplayName());
                // Products in the category tested here (case-insensitive) report their depended
                // product line in this field; all others report their own entitlement id.
                if (product.getCategory().equalsIgnoreCase("Artist Suite")) {
                    productCodeVersion.setDependedProductLine(product.getDependedProductLine());
                } else {
                    productCodeVersion.setDependedProductLine(product.getEntitlementId());
                }
                productCodeVersion.setCategory(product.getCategory());
                productCodeVersionCollection.add(productCodeVersion);
            }
            ProductCodeVersions productCodeVersions = new ProductCodeVersions();
            productCodeVersions.setProductCodeProductVersionCollection(productCodeVersionCollection);
            entitlement.setProductCodeVersions(productCodeVersions);
        }
    }

    /**
     * Uses every resold entitlement of the entitlement's account. Each part number, stripped of
     * whitespace, is looked up as an entitlement id, and the products found are added with code,
     * version and name. A failure in the loop is logged by message only and leaves the entitlement
     * unchanged.
     */
    private void attachB2BEntitlements(Entitlement entitlement) {
        try {

            List<B2BEntitlement> b2BEntitlementList = b2BEntitlementDao.findByAccountId(entitlement.getAccountId());
            Collection<ProductCodeVersion> productCodeVersionCollection = new ArrayList<>();
            for (B2BEntitlement b2BEntitlement : b2BEntitlementList) {
                String partNumber = b2BEntitlement.getPartNumber();
                Collection<Product> productByEntitlementIdList = productDao.findProductByEntitlementId(partNumber.replaceAll("\\s+", ""));

                for (Product product : productByEntitlementIdList) {
                    ProductCodeVersion productCodeVersion = new ProductCodeVersion();
                    productCodeVersion.setProductCode(product.getProductCode());
                    productCodeVersion.setProductVersion(product.getFncVersion());
                    productCodeVersion.setProductName(product.getProductName());
                    productCodeVersionCollection.add(productCodeVersion);
                }
            }


            entitlement.addProductCodeVersions(productCodeVersionCollection);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Looks up the stored bundled plugins by entitlement id and maps each SKU to products through
     * the key "P/N:" plus the SKU without whitespace, so "AB 12" is looked up as "P/N:AB12".
     * Failures are logged by message only.
     */
    private void attachBundledPluginsToEntitlements(Entitlement entitlement) {

        try {
            List <BundledPlugin> bundledPluginList = bundledPluginsDao.findByEntitlementId(entitlement.getId());

            Collection <ProductCodeVersion> productCodeVersionCollection = new ArrayList<>();

            for (BundledPlugin bundledPlugin :
                    bundledPluginList) {
                String sku = bundledPlugin.getSku();
                Collection <Product> productByEntitlementIdCollection = productDao.findProductByEntitlementId("P/N:" + sku.replaceAll("\\s+",""));

                for (Product product:
                     productByEntitlementIdCollection) {

                    ProductCodeVersion productCodeVersion = new ProductCodeVersion();
                    productCodeVersion.setProductCode(product.getProductCode());
                    productCodeVersion.setProductVersion(product.getFncVersion());
                    productCodeVersion.setProductName(product.getProductName());
                    productCodeVersionCollection.add(productCodeVersion);
                }
            }

            entitlement.addProductCodeVersions(productCodeVersionCollection);

        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Runs on a new thread and returns at once. For each entitlement it fetches licensing info by
     * redemption code and end date, strips the namespace and unmarshals the product details. It
     * then saves the account, waits until the scheduler reports the database ready, reloads the
     * account by email, and publishes all product details with their product code versions and
     * machine name. A failed fetch skips that entitlement; any other failure ends the thread with
     * a log.
     */
    @Override
    public void getProductDetails(Account account) throws Exception {
        if (account != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Token token = account.getTokenByName("avidAccessToken");
                        String productDetailAsXmlString = "";

                        Collection<Entitlement> entitlementCollection = account.getEntitlementCollection();
                        if (entitlementCollection.size() > 0) {
                            for (Entitlement entitlement : entitlementCollection
                                    ) {
                                String redemptionCode = entitlement.getRedemptionCode();
                                Date endDate = entitlement.getEndDate();
                                if (redemptionCode.equals("") == false && endDate.toString().equals("") == false) {
                                    // The end date is appended through Date.toString, in the EEE
                                    // MMM dd HH:mm:ss zzz yyyy form, and neither value is
                                    // URL-encoded here.
                                    StringBuilder address = new StringBuilder(getAvidEntitlementsServer() + "api/subscriptions/licensinginfo");
                                    address.append("?redemptionCode=");
                                    address.append(redemptionCode);
                                    address.append("&subscriptionEndDate=");
                                    address.append(endDate.toString());
                                    productDetailAsXmlString = getSubscriptionsAsJsonStringFromService(address.toString(), "avidAccessToken", token.getValue());

                                    if (productDetailAsXmlString == null || productDetailAsXmlString.isEmpty()) {
                                        logger.error("Can't fetch product details from upstream");
                                        continue;
                                    } else {
                                        productDetailAsXmlString = preHandleResponse(productDetailAsXmlString, "xmlns=\"http://schemas.datacontract.org/2004/07/Avid.Web.Services.ViewModels\"");
                                    }

                                    ProductDetailCollection productDetailCollection = getProductDetailsAsXmlStringFromService(productDetailAsXmlString);
                                    entitlement.setProductDetailCollection(productDetailCollection);
                                }
                            }
                            account.setEntitlementCollection(entitlementCollection);
                            accountDao.insert(account);

                            // wait dbReady
                            Object lockObject = new Object();
                            // The lock object is handed to the scheduler before waiting. The loop
                            // rechecks readiness after each wake-up and waits at most 120 s at a
                            // time, so a missed notification only delays the check.
                            scheduleBean.setObjectToNotify(lockObject);
                            synchronized (lockObject) {
                                while (scheduleBean.isDbReady() == false) {
                                    lockObject.wait(120000L);
                                }
                            }

                            Collection<ProductDetail> productDetailCollection = new ArrayList<>();

                            String xmlToSend = "";

                            // Reloading by email means the published details are the ones stored
                            // after the refresh, not the in-memory ones.
                            Account accountByEmail = accountDao.findByEmail(account.getEmail());
                            Collection<Entitlement> entitlementCollectionAfterDatabaseUpdate = accountByEmail.getEntitlementCollection();
                            if (entitlementCollectionAfterDatabaseUpdate != null && entitlementCollectionAfterDatabaseUpdate.size() > 0) {
                                for (Entitlement entitlement :
                                        entitlementCollectionAfterDatabaseUpdate
                                        ) {
                                    Collection<ProductDetail> productDetailCollectionFromEntitlement = entitlement.getProductDetailCollection();

                                    String machineName = entitlement.getMachineName();
                                    String productLine = entitlement.getProductLine();
                                    Collection<Product> productByEntitlementIdCollection = productDao.findProductByEntitlementId(productLine.replaceAll("\\s+",""));

                                    Collection<ProductCodeVersion> productCodeVersionCollection = new ArrayList<>();
                                    for (Product product :
                                            productByEntitlementIdCollection) {
                                        ProductCodeVersion productCodeVersion = new ProductCodeVersion();

                                        productCodeVersion.setProductCode(product.getProductCode());
                                        productCodeVersion.setProductVersion(product.getFncVersion());

                                        productCodeVersionCollection.add(productCodeVersion);
                                    }

                                    for (ProductDetail productDetail : productDetailCollectionFromEntitlement) {
                                        productDetail.setProductCodeVersionCollection(productCodeVersionCollection);
                                        productDetail.setMachineName(machineName);
                                    }

                                    productDetailCollection.addAll(productDetailCollectionFromEntitlement);
                                }

                                ProductDetailCollection pDC = new ProductDetailCollection();
                                pDC.setCollection(productDetailCollection);

                                ProductDetailsContent data = new ProductDetailsContent();
                                data.setData(pDC);

                                BasicSocketNotification<ProductDetailsContent> productDetailsNotification =
                                        BasicSocketNotification.createNotification("productDetails", "avid.productDetails.update", data);

                                NotificationError error = new NotificationError();
                                error.setErrorCode(Integer.toString(SocketNotificationError.SUCCESS.getErrorCode()));

                                productDetailsNotification.addError(error);
                                xmlToSend = XmlClassSerializer.getXmlStringByClass(productDetailsNotification);
                                xmlToSend = xmlToSend.replaceAll("\\r|\\n","").replaceAll(" xsi:type=\"entitlementContent\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"","");
                                eventPublisher.publishEvent(SendMessageEvent.class,
                                        xmlToSend, "productDetails", "avid.productDetails.update");
                            } else {
                                logger.error("Product details notification is empty and hasn't been sent");
                            }
                        }
                    } catch (Exception e) {
                        ExceptionLogger.logError(logger, e);
                    }
                }
            }).start();
        } else {
            logger.error("Account is null");

        }
    }



    /**
     * Requests the subscriptions of the token's identity, filtered on parentSubscriptionId equal
     * to the entitlement id and limited to the listed fields. Any failure, including a null body
     * after retries, is logged and rethrown as GET_BUNDLED_PLUGINS_ERROR.
     */
    private List<BundledPlugin> getBundledPluginByEntitlementId(String entitlementId, Token token) throws SocketNotificationErrorException {

        List<BundledPlugin> bundledPlugins = null;
        // fetch SKUs from avid.account.sf
        try {
            // The filter is a JSON array placed into the path as it is; id X gives
            // [{"field":"parentSubscriptionId","operator":"=","value":"X"}].
            String encodedFilter = "[{\"field\":\"parentSubscriptionId\",\"operator\":\"=\",\"value\":\"" + entitlementId + "\"}]";
            UpstreamLinksEntity avidServiceTemplate = upstreamLinksDao.findByServiceName("avid:services");
            String path = new StringBuilder().append("/principals/")
                    .append(token.getIdentityId()).append("/subscriptions")
                    .append("?includeFields=Id,Name,SubscriptionStatus,SubscriptionType,ProductName,OwnersEmail,EndDate,StartDate,SKU&filters=")
                    .append(encodedFilter)
                    .toString();

            String url = buildAddressFromURITemplate(avidServiceTemplate.getAddress(), "avid.account.sf", path);
            String jsonString = getSkuAsJsonStringFromService(url, "avidAccessToken", token.getValue());

            if (jsonString == null) {
                throw new Exception("Can't get bundled plugins by entitlement id");
            }
            bundledPlugins = BundledPlugin.getBundledPluginByJson(jsonString);
        } catch (Exception e) {
            ExceptionLogger.logError(logger, e);
            throw new SocketNotificationErrorException(SocketNotificationError.GET_BUNDLED_PLUGINS_ERROR);
        }
        return bundledPlugins;
    }

    /**
     * Pairs every stored purchased plugin with every known product. Whenever the product's
     * entitlement id contains the SKU and neither is empty, it creates an active placeholder
     * plugin named freeEntitlementPlugin, so one SKU matching three products yields three entries.
     * The result is a new list; the field of the same name is not touched.
     */
    public Collection<BundledPlugin> getBundlePluginsByOrderItems() {
        List<BundledPlugin> freeEntitlementBundlePlugins = new ArrayList<>();
        List<PurchasedPluginsEntity> allPurchasedPlugins = purchasedPluginsDao.findAll();
        Fnc fnc = databaseUtils.generateFnc();
        List<JsonProduct> products = fnc.getProducts();
        for (PurchasedPluginsEntity purchasedPluginsEntity:
                allPurchasedPlugins) {
            for (JsonProduct jsonProduct:
                    products) {
                if (jsonProduct.getEntitlementID().equals("") == false &&
                        purchasedPluginsEntity.getSku().equals("") == false) {
                    if (jsonProduct.getEntitlementID().contains(purchasedPluginsEntity.getSku())) {
                        BundledPlugin bundledPlugin = new BundledPlugin();
                        bundledPlugin.setEntitlementId("");
                        bundledPlugin.setName("freeEntitlementPlugin");
                        bundledPlugin.setSubscriptionStatus("Active");
                        bundledPlugin.setSubscriptionType("");
                        bundledPlugin.setProductName("");
                        bundledPlugin.setOwnersEmail("");
                        bundledPlugin.setEndDate("");
                        bundledPlugin.setStartDate("");
                        bundledPlugin.setSku(purchasedPluginsEntity.getSku());
                        freeEntitlementBundlePlugins.add(bundledPlugin);
                    }
                }
            }
        }
        return freeEntitlementBundlePlugins;
    }

    /**
     * Creates the free entitlement, with product line PL, only when some purchased plugin matches
     * a known product; otherwise returns null.
     */
    private Entitlement getFreeEntitlementByOrderItems(Account account) {
        Entitlement freeEntitlement = null;
        Collection<BundledPlugin> freeEntitlementBundlePlugins = getBundlePluginsByOrderItems();
        if (freeEntitlementBundlePlugins != null && freeEntitlementBundlePlugins.size() > 0) {
            freeEntitlement = getFreeEntitlement(account.getId(), "FreeEntitlement", "FreeEntitlement");
            freeEntitlement.setProductLine("PL");
        }
        return freeEntitlement;
    }


    /**
     * Fetches the identity's free-entitlement plugins into the shared field and, when there are
     * any, returns the free entitlement with product line PL. Any failure, including an empty
     * body, is logged and gives null. When the request fails before the assignment, the field
     * keeps its previous value.
     */
    private Entitlement getFreeEntitlementsSKUByToken(Account account) throws SocketNotificationErrorException {
        Entitlement freeEntitlement = null;
        try {
            Token token = account.getTokenByName("avidAccessToken");

            UpstreamLinksEntity avidServiceTemplate = upstreamLinksDao.findByServiceName("avid:services");
            String path = "/principals/" + token.getIdentityId() + "/free-entitlements";

            String url = buildAddressFromURITemplate(avidServiceTemplate.getAddress(), "avid.account.sf", path);
            String jsonString = getSkuAsJsonStringFromServiceForFreeEntitlement(url, "avidAccessToken", token.getValue());

            if (jsonString == null || jsonString.equals("")) {
                throw new Exception("Can't get bundled plugins by entitlement id");
            }
            freeEntitlementBundlePlugins = BundledPlugin.getFreeEntitlementBundledPluginByJson(jsonString);
            if (freeEntitlementBundlePlugins != null && freeEntitlementBundlePlugins.size() > 0) {
                freeEntitlement = getFreeEntitlement(account.getId(), "FreeEntitlement", "FreeEntitlement");
                freeEntitlement.setProductLine("PL");
            }
        } catch (Exception e) {
            ExceptionLogger.logError(logger, e);

        }
        return freeEntitlement;
    }

    /**
     * Skips entitlements whose product name is FreeEntitlement, since their plugins are stored
     * separately. For every other entitlement that returned plugins, the stored plugins are
     * replaced. The first failure stops the loop, reports a bundled-plugins error to the UI and is
     * rethrown.
     */
    private void getBundledPlugins(Collection<Entitlement> entitlementCollection, Token token) throws SocketNotificationErrorException {
        // fetch SKUs from avid.account.sf
        try {
            for (Entitlement entitlement :
                    entitlementCollection) {
                if (entitlement.getProductName() != null &&
                        entitlement.getProductName().equals("FreeEntitlement")) {
                    continue;
                }

                List<BundledPlugin> bundledPlugins = getBundledPluginByEntitlementId(entitlement.getId(), token);
                if (bundledPlugins != null && bundledPlugins.size() > 0) {
                    bundledPluginsDao.insertWithClean(entitlement.getId(), bundledPlugins);
                }
            }
        }catch (Exception e) {
            AppManError appManError = new AppManError(
                    ErrorType.ENTITLEMENTS_ERROR,
                    ErrorSubtype.ENTITLEMENTS_ERROR_BUNDLED);

            appManError.setErrorInternalDescription("Error while getting bundled plugins");
            appManError.setErrorInternalId("BUNDLED_PLUGINS_ERROR");

            // send error to UI
            sendErrorToUI(appManError);

            ExceptionLogger.logError(logger, e);
            throw new SocketNotificationErrorException(SocketNotificationError.GET_BUNDLED_PLUGINS_ERROR);
        }
    }

    /**
     * Order matters. Purchases come first, since the order-item free entitlement reads the
     * purchased plugins. Then come subscriptions, the free entitlements, the address when the
     * account has none, and bundled plugins. Errors from purchases and bundled plugins are
     * remembered and thrown from finally as SocketNotificationErrorException, even after an early
     * return. Offline mode passes through, an application error is only reported to the UI, and
     * any other failure is reported and rethrown as FETCH_ENTITLEMENTS_FROM_UPSTREAM_ERROR.
     */
    @Override
    public void fetchEntitlementsFromUpstream(Account account) throws SocketNotificationErrorException, OfflineModeException {

        SocketNotificationError error = null;
        try {
            if (account == null) {
                throw new Exception("Account is null");
            }
            try {
                getPurchases(account);
            }
            catch (SocketNotificationErrorException e) {
                error = e.getSocketNotificationError();
            }

            Token token = account.getTokenByName("avidAccessToken");
            // A "0" token means the session has ended. The method stops here, but a purchases
            // error recorded above is still thrown by finally.
            if (token != null && token.getValue().equals("0")) {
                return;
            }

            UpstreamLinksEntity avidServiceTemplate = upstreamLinksDao.findByServiceName("avid:services");
            String path = "/principals/" + token.getIdentityId() + "/subscriptions";

            String url = buildAddressFromURITemplate(avidServiceTemplate.getAddress(), "avid.account.sf", path);
            String entitlementsAsJsonString = getSubscriptionsAsJsonStringFromService(url, token.getName(), token.getValue());

            if (entitlementsAsJsonString == null) {
                throw new Exception("Can't fetch subscriptions from upstream");
            }
            // An empty body means nothing to update: the cancelled cleanup, raw copy, free
            // entitlements, address and plugins are all skipped.
            if (entitlementsAsJsonString.isEmpty()) {
                return;
            }

            Entitlements entitlements = getEntitlementsFromJson(entitlementsAsJsonString);

            Collection<Entitlement> cancelledEntitlements = null;
            // Cancelled entitlements are collected first and removed in a second loop, so the
            // collection is not changed while it is being iterated. They are also deleted from the
            // database, and the account cache is cleared.
            for (Entitlement entitlement :
                    entitlements) {
                if (entitlement.getSubscriptionStatus() != null && entitlement.getSubscriptionStatus().equals("Cancelled")) {
                    if (cancelledEntitlements == null) {
                        cancelledEntitlements = new ArrayList<Entitlement>();
                    }
                    cancelledEntitlements.add(entitlement);
                }
            }

            if (cancelledEntitlements != null) {
                for (Entitlement entitlement :
                        cancelledEntitlements) {
                    entitlementDao.deleteById(entitlement.getId());
                    entitlements.remove(entitlement);
                }
                accountDao.clearCaches();
            }

            // The unfiltered JSON is stored, so subscribers reading it through
            // fillEntitlementsMessage also see cancelled entries.
            RowEntitlementsEntity rowEntitlementsEntity = new RowEntitlementsEntity();
            rowEntitlementsEntity.setKey("MARKETPLACE_SUBSCRIPTIONS");
            rowEntitlementsEntity.setValue(entitlementsAsJsonString);
            rowEntitlementsEntity.setAccountId(account.getId());
            rowEntitlementsDao.insert(rowEntitlementsEntity);

            account.addEntitlementCollection(entitlements);

            // This call also fills the shared plugin field, which is stored below under the free
            // entitlement's id.
            Entitlement freeEntitlement = getFreeEntitlementsSKUByToken(account);
            if (freeEntitlement != null) {
                account.getEntitlementCollection().add(freeEntitlement);
            }

            Entitlement freeEntitlementByOrderItems = getFreeEntitlementByOrderItems(account);
            if (freeEntitlementByOrderItems != null) {
                account.getEntitlementCollection().add(freeEntitlementByOrderItems);
            }

            accountDao.insert(account);

            // The principal record supplies the address, and through it the account email; it is
            // fetched only when the account has no address yet.
            if (account.getAddressCollection() == null || account.getAddressCollection().size() == 0) {
                path = "/principals/" + token.getIdentityId();

                url = buildAddressFromURITemplate(avidServiceTemplate.getAddress(), "avid.account.sf", path);
                String addressAsJsonString = getSubscriptionsAsJsonStringFromService(url, token.getName(), token.getValue());

                if (addressAsJsonString == null || addressAsJsonString.isEmpty()) {
                    throw new Exception("Can't fetch Avid Account SF from upstream");
                }

                Address address = Address.getAddressFromJsonString(addressAsJsonString);
                account.addAddressToAddressCollection(address);
                account.setEmail(address.getUserEmail());

                accountDao.insert(account);
            }

            try {
                getBundledPlugins(entitlements, token);
                if (freeEntitlement != null) {
                    bundledPluginsDao.insertWithClean(freeEntitlement.getId(), freeEntitlementBundlePlugins);
                }
            }
            catch (SocketNotificationErrorException e) {
                error = e.getSocketNotificationError();
            }
        } catch (OfflineModeException e) {
            throw e;
        }
        catch (AppManError ex) {
            ex.setErrorTypeAndSubtype(ErrorType.ENTITLEMENTS_ERROR, ErrorSubtype.ENTITLEMENTS_ERROR_SUBSCRIPTIONS);
            ex.setErrorInternalDescription("Error while retriving subscriptions from service: " + ex.getErrorInternalDescription());
            ex.setErrorInternalId("SUBSCRIPTIONS_ERROR");

            // send error to UI
            sendErrorToUI(ex);
        }
        catch (Exception e) {
            AppManError appManError = new AppManError(
                    ErrorType.ENTITLEMENTS_ERROR,
                    ErrorSubtype.ENTITLEMENTS_ERROR_SUBSCRIPTIONS);
            appManError.setErrorInternalDescription("Error while retriving subscriptions from service: " + e.getMessage());
            appManError.setErrorInternalId("SUBSCRIPTIONS_ERROR");

            // send error to UI
            sendErrorToUI(appManError);

            ExceptionLogger.logError(logger, e);
            throw new SocketNotificationErrorException(SocketNotificationError.FETCH_ENTITLEMENTS_FROM_UPSTREAM_ERROR);
        }
        finally {
            if (error != null) {
                throw new SocketNotificationErrorException(error);
            }
        }
    }

    /**
     * Expands an RFC 6570 URI template with serviceType, path, and an empty value under the key
     * version,realm,region. Callers pass the stored services template with a service type and a
     * path such as /principals/{id}/subscriptions.
     */
    public static String buildAddressFromURITemplate(String addressTemplate, String serviceType, String path) {

        Map<String, Object> serviceTypeMap = new HashMap<>();
        serviceTypeMap.put("serviceType", serviceType);
        serviceTypeMap.put("version,realm,region", "");
        serviceTypeMap.put("path", path);

        String avidAccountServiceAddress = UriTemplate.fromTemplate(addressTemplate).set(serviceTypeMap).expand();

        return avidAccountServiceAddress;
    }
	
	/**
	 * Executes the GET, reads the body and returns it for any status below 400. A status above 400
	 * gets one more attempt after one second; a second failure, or status 400, ends the loop. The
	 * body is then parsed as JSON, and its status and code become the server id and internal
	 * description of the thrown AppManError. A non-JSON body surfaces as a parse exception
	 * instead, and a missing field leaves the exception message as the description.
	 */
	private String makeAttemptsUsingClientConnection(String address, HttpClient client, HttpGet get) throws Exception {
		int timeIntervalUntilNewAttemptInSec = 1; //first wait time interval for performing next attempt
		StringBuffer result;
		StringBuilder errorMessage;
		while (true) {
			HttpResponse response = client.execute(get);
			
			BufferedReader rd = null;
			result = null;
			try {
			
				rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			
				result = new StringBuffer();
				String line = "";
				while ((line = rd.readLine()) != null) {
					result.append(line);
				}
			
			} catch (Exception ex) {
				throw ex;
			} finally {
				try {
					if (rd != null)
						rd.close();
				} catch (Exception ex) {
					ExceptionLogger.logError(logger, ex);
				}
			}
			boolean performAdditionalAttempt = false;
			// A status is judged only when the response, its status line and the body are all
			// present; otherwise the loop treats the attempt as not retryable.
			if (response != null && response.getStatusLine() != null && result != null) {
				if (response.getStatusLine().getStatusCode() < 400) {
					return result.toString();
				}
				if (needToPerformAdditionalAttempt(response.getStatusLine().getStatusCode())) {
					performAdditionalAttempt = true;
				}
			}
			
			errorMessage = new StringBuilder();
			if (result != null) {
				errorMessage.append("Error occured during HTTP request (getServices/getSubscriptionsAsJsonStringFromService) \"" + address + "\". Response: \"" + result.toString() + "\". ");
			}
			// only one additional attempt is made
			if (!performAdditionalAttempt || timeIntervalUntilNewAttemptInSec > 1) {
				break; // out of the infinite loop
			}
			errorMessage.append("Next attempt in " + timeIntervalUntilNewAttemptInSec + " sec");
			logger.error(errorMessage.toString());
			timeIntervalUntilNewAttemptInSec = waitAndCalculateNewTime(timeIntervalUntilNewAttemptInSec);
		}
		errorMessage.append("Skip request");
		logger.error(errorMessage.toString());
		AppManError appManError = new AppManError();
		try { 
			JSONParser parser = new JSONParser();
			org.json.simple.JSONObject resultObject = (org.json.simple.JSONObject) parser.parse(result.toString());
			String code = resultObject.get("code").toString();
			String status = resultObject.get("status").toString();
			appManError.setErrorServerId(status);
			appManError.setErrorInternalDescription(code);
		}
		catch (NullPointerException ex) {
			ExceptionLogger.logError(logger, ex);
			appManError.setErrorInternalDescription(ex.getMessage());
		}
		throw appManError;
	}
	
	/**
	 * Fetches the endpoints document without authorization through the same retry loop. An unknown
	 * host becomes OfflineModeException; any other failure, application errors included, is logged
	 * and gives null.
	 */
	public synchronized String getServices(String url) throws OfflineModeException {
		try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
			HttpGet get = new HttpGet(url);
			return makeAttemptsUsingClientConnection(url, client, get);
		} catch (UnknownHostException e) {
			throw new OfflineModeException();
		} catch (Exception e) {
			ExceptionLogger.logError(logger, e, "Exception occured (getServices) during retrieving data from \"" + url + "\".");
			return null;
		}
	}
	
	/**
	 * Reads the _links object. Each member whose value is an object becomes an entity of its key
	 * and href, so {"_links":{"svc":{"href":"h"}}} gives ("svc","h"). Members whose value is an
	 * array are not turned into entities.
	 */
	public Collection<UpstreamLinksEntity> parseJson(String jsonString) throws Exception {
		Collection<UpstreamLinksEntity> upCollection = new ArrayList<UpstreamLinksEntity>();
		org.json.simple.JSONObject json = (org.json.simple.JSONObject) new JSONParser().parse(jsonString);
		org.json.simple.JSONObject _links = (org.json.simple.JSONObject) json.get("_links");
		Set<String> set = _links.keySet();
		Iterator<String> iter = set.iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			Object jsonObject = _links.get(key);
			if (jsonObject instanceof org.json.simple.JSONObject) {
				org.json.simple.JSONObject jsonObj = (org.json.simple.JSONObject) _links.get(key);
				String href = readStringField(jsonObj, "href");
				UpstreamLinksEntity upstreamLinks = new UpstreamLinksEntity(key, href);
				upCollection.add(upstreamLinks);
				continue;
			}
			if (jsonObject instanceof JSONArray) {
				JSONArray array = (JSONArray) _links.get(key);
			}
		}
		return upCollection;
	}
	
	/**
	 * Appends /endpoints to the server address as stored, fetches and parses the link list, and
	 * inserts each link. A null body or a parse error is rethrown as
	 * FETCH_DATABASE_SERVICE_ADDRESSES_ERROR, which makes sendServiceURIsBySocket retry; offline
	 * mode passes through.
	 */
	@Override
	public void fetchDatabaseServiceAddresses(Fnc fnc) throws SocketNotificationErrorException, OfflineModeException {
		try {
			String url = fnc.getAvidEntitlementsServer();
			String json = getServices(url + "/endpoints");
			if (json == null) {
				throw new Exception("Can't fetch database service addresses. Retrieved json is null");
			}
			Collection<UpstreamLinksEntity> upstreamLinksEntityCollection = parseJson(json);
			for (UpstreamLinksEntity upstreamLinksEntity : upstreamLinksEntityCollection) {
				upstreamLinksDao.insert(upstreamLinksEntity);
			}
			return;
		} catch (OfflineModeException e) {
			throw e;
		} catch (Exception e) {
			ExceptionLogger.logError(logger, e);
			throw new SocketNotificationErrorException(SocketNotificationError.FETCH_DATABASE_SERVICE_ADDRESSES_ERROR);
		}
	}
	
	/**
	 * Sends the cached product list with a success entry; any failure, such as the cache not being
	 * ready, is only logged.
	 */
	@Override
	public void sendProductListBySocket() {
		try {
			Fnc fnc = databaseUtils.getCachedFnc();
			List<JsonProduct> products = fnc.getProducts();
			FncNotification fncNotification = jsonProductListTool.createFncNotification(products, fnc);
			BasicSocketNotification<FncNotification> productListNotification = BasicSocketNotification.createNotification("known_productlist_info", "avid.knownProductListDetails.info", fncNotification);
			productListNotification.addError(Integer.toString(SocketNotificationError.SUCCESS.getErrorCode()), SocketNotificationError.SUCCESS.toString());
			
			String xmlToSend = "";
			xmlToSend = XmlClassSerializer.getXmlStringByClass(productListNotification);
			eventPublisher.publishEvent(SendMessageEvent.class, xmlToSend, "known_productlist_info", "avid.knownProductListDetails.info");
		} catch (Exception e) {
			logger.warn("product list is not ready");
			e.printStackTrace();
		}
	}
	
	/**
	 * Expects response[] whose elements hold SerialsGroupedByCodes[], each group holding
	 * SerialInfos[]; a missing array throws. Each element gives one B2BEntitlement holding its
	 * groups of serial numbers and display names.
	 */
	private B2BEntitlements getB2BEntitlementsFromJson(String entitlementsAsJson) throws Exception {
		B2BEntitlements b2bEntitlements = new B2BEntitlements();
		Collection<B2BEntitlement> b2bEntitlementsCollection = new ArrayList<B2BEntitlement>();
		org.json.simple.JSONObject json = (org.json.simple.JSONObject) new JSONParser().parse(entitlementsAsJson);
		JSONArray responseJson = (JSONArray) json.get("response");
		for (int i = 0; i < responseJson.size(); i++) {
			B2BEntitlement b2bEntitlement = new B2BEntitlement();
			org.json.simple.JSONObject jsonObj = (org.json.simple.JSONObject) responseJson.get(i);
			
			List<SerialsGroupedByCode> serialsGroupedByCodes = new ArrayList<SerialsGroupedByCode>();
			JSONArray serialsGroupedByCodesAsJson = (JSONArray) jsonObj.get("SerialsGroupedByCodes");
			for (int j = 0; j < serialsGroupedByCodesAsJson.size(); j++) {
				org.json.simple.JSONObject serialsGroupedByCodesJsonObj = (org.json.simple.JSONObject) serialsGroupedByCodesAsJson.get(j);
				String partNumber = readStringField(serialsGroupedByCodesJsonObj, "Partnumber");
				String code = readStringField(serialsGroupedByCodesJsonObj, "Code");
				
				List<SerialInfo> serialInfos = new ArrayList<SerialInfo>();
				JSONArray serialInfosAsJson = (JSONArray) serialsGroupedByCodesJsonObj.get("SerialInfos");
				for (int k = 0; k < serialInfosAsJson.size(); k++) {
					org.json.simple.JSONObject serialInfosAsJsonJsonObj = (org.json.simple.JSONObject) serialInfosAsJson.get(k);
					String serialNumber = readStringField(serialInfosAsJsonJsonObj, "SerialNumber");
					String serialDisplayName = readStringField(serialInfosAsJsonJsonObj, "SerialDisplayName");
					SerialInfo serialInfo = new SerialInfo();
					serialInfo.setSerialNumber(serialNumber);
					serialInfo.setSerialDisplayName(serialDisplayName);
					serialInfos.add(serialInfo);
				}
				
				SerialsGroupedByCode serialsGroupedByCode = new SerialsGroupedByCode();
				serialsGroupedByCode.setPartNumber(partNumber);
				serialsGroupedByCode.setCode(code);
				serialsGroupedByCode.setSerialInfos(serialInfos);
				serialsGroupedByCodes.add(serialsGroupedByCode);
			}
			
			String systemId = readStringField(jsonObj, "SystemId");
			String programName = readStringField(jsonObj, "ProgramName");
			String productName = readStringField(jsonObj, "ProductName");
			String productId = readStringField(jsonObj, "ProductId");
			String productDownload = readStringField(jsonObj, "ProductDownload");
			String partNumber = readStringField(jsonObj, "Partnumber");
			String activationCode = readStringField(jsonObj, "ActivationCode");
			
			b2bEntitlement.setSystemId(systemId);
			b2bEntitlement.setProgramName(programName);
			b2bEntitlement.setProductName(productName);
			b2bEntitlement.setProductId(productId);
			b2bEntitlement.setProductDownload(productDownload);
			b2bEntitlement.setPartNumber(partNumber);
			b2bEntitlement.setActivationCode(activationCode);
			b2bEntitlement.setSerialsGroupedByCodes(serialsGroupedByCodes);
			b2bEntitlementsCollection.add(b2bEntitlement);
		}
		b2bEntitlements.setB2BEntitlement(b2bEntitlementsCollection);
		return b2bEntitlements;
	}
	
	/**
	 * Returns true only when the resold-entitlements request yields at least one entry. The raw
	 * JSON is stored only when non-empty, but parsing is attempted in any case, so a null or empty
	 * body ends in the generic handler. Every failure is reported to the UI as a resold error and
	 * gives false. On success, the parsed list replaces the account's resold entitlements.
	 */
	private boolean fetchB2BEntitlements(Account account) throws OfflineModeException {
		Token token = account.getTokenByName("avidAccessToken");
		UpstreamLinksEntity avidServiceTemplate = upstreamLinksDao.findByServiceName("avid:services");
		String path = "/principals/" + token.getIdentityId() + "/resold-entitlements";
		String url = buildAddressFromURITemplate(avidServiceTemplate.getAddress(), "avid.account.sf", path);
		try {
			String b2bEntitlementsAsJsonString = getSubscriptionsAsJsonStringFromService(url, token.getName(), token.getValue());
			if (b2bEntitlementsAsJsonString != null && !b2bEntitlementsAsJsonString.isEmpty()) {
				//save json
				RowEntitlementsEntity rowEntitlementsEntity = new RowEntitlementsEntity();
				rowEntitlementsEntity.setKey("MARKETPLACE_RESOLD_ENTITLEMENTS");
				rowEntitlementsEntity.setValue(b2bEntitlementsAsJsonString);
				rowEntitlementsEntity.setAccountId(account.getId());
				rowEntitlementsDao.insert(rowEntitlementsEntity);
			}
			B2BEntitlements b2bEntitlements = getB2BEntitlementsFromJson(b2bEntitlementsAsJsonString);
			for (B2BEntitlement b2BEntitlement : b2bEntitlements) {
				b2BEntitlement.setAccountId(account.getId());
			}
			account.setB2BEntitlementCollection(b2bEntitlements);
			if (b2bEntitlements.size() <= 0) {
				return false;
			}
			return true;
		} catch (AppManError ex) {
			ex.setErrorTypeAndSubtype(ErrorType.ENTITLEMENTS_ERROR, ErrorSubtype.ENTITLEMENTS_ERROR_RESOLD);
			ex.setErrorInternalDescription("Error while retrieving resold entitlements from service: " + ex.getErrorInternalDescription());
			ex.setErrorInternalId("RESOLD_ERROR");
			sendErrorToUI(ex);
			return false;
		} catch (Exception e) {
			AppManError appManError = new AppManError(ErrorType.ENTITLEMENTS_ERROR, ErrorSubtype.ENTITLEMENTS_ERROR_RESOLD);
			appManError.setErrorInternalDescription("Error while retrieving resold entitlements from service: " + e.getMessage());
			appManError.setErrorInternalId("RESOLD_ERROR");
			sendErrorToUI(appManError);
			logger.error(e.getMessage());
			return false;
		}
	}
	
	/**
	 * Runs only while online and with a valid token. Resold entitlements may add a free
	 * entitlement, then upstream entitlements are fetched; allocations are retrieved too when the
	 * first vararg is true, as in retrieveAndShareEntitlementsForAccount(account, true). After the
	 * first-license check the account is reloaded by email. Only
	 * FETCH_ENTITLEMENTS_FROM_UPSTREAM_ERROR counts as critical: it sends a "0" token with a
	 * broadcast and empty entitlements. Other errors go out with the valid token, followed by the
	 * entitlements.
	 */
	@Override
	public synchronized Account retrieveAndShareEntitlementsForAccount(Account account, Boolean... retrieveAllocations) throws Exception, OfflineModeException {
		if (isOnlineState) {
			boolean isCriticalError = false;
			List<SocketNotificationError> errors = new ArrayList<SocketNotificationError>();
			Token token = getTokenByAccount(account);
			if (token != null && token.isTokenValid()) {
				try {
					// With the toggle off and at least one resold entitlement, the free
					// entitlement joins the account before fetchEntitlementsFromUpstream saves it.
					if (!toggleFeature.FTFGetToggle("/Application Manager Helper/My Avid") && fetchB2BEntitlements(account)) {
						Entitlement freeEntitlement = getFreeEntitlement(account.getId(), "FreeEntitlement", "FreeEntitlement");
						freeEntitlement.setProductLine("PL");
						account.getEntitlementCollection().add(freeEntitlement);
					}
					fetchEntitlementsFromUpstream(account);
				} catch (SocketNotificationErrorException e) {
					errors.add(e.getSocketNotificationError());
					if (e.getSocketNotificationError() == SocketNotificationError.FETCH_ENTITLEMENTS_FROM_UPSTREAM_ERROR) {
						isCriticalError = true;
					}
				}
				
				// An absent vararg means false; a null first element would throw on booleanValue.
				Boolean avidResourceRetrieving = retrieveAllocations.length > 0 ? retrieveAllocations[0].booleanValue() : false;
				if (avidResourceRetrieving) {
					try {
						fetchAvidResourceEntitlements(account);
					} catch (SocketNotificationErrorException e) {
						errors.add(e.getSocketNotificationError());
					}
					try {
						fetchAvidResourceAllocations(account);
					} catch (SocketNotificationErrorException e) {
						errors.add(e.getSocketNotificationError());
					}
				}
				
				isProToolsFirstLicenced(account);
				account = accountDao.findByEmail(account.getEmail());
				
				boolean notifyWebsocketSubscribers = false;
				if (isCriticalError) {
					token.setValue("0");
					notifyWebsocketSubscribers = true;
				}
				sendTokenBySocket(account, token, errors, notifyWebsocketSubscribers);
				
				if (!isCriticalError) {
					sendEntitlementsBySocket(account);
				} else {
					sendEmptyEntitlementsBySocket();
				}
			}
		} else {
			logger.warn("Missing internet connection");
		}
		return account;
	}
	
	/**
	 * Same as the two-argument form with an empty refresh token, so no stored_data message is
	 * sent.
	 */
	@Override
	public void updateAccountAndEntitlementsByNewAccessToken(String tokenAccess) throws Exception {
		updateAccountAndEntitlementsByNewAccessToken(tokenAccess, "");
	}
	
	/**
	 * Runs only while its toggle is on. The contexts are fetched before the maps are cleared, so a
	 * failed fetch leaves the old maps in place. A failure during parsing or subscribing is logged
	 * and may leave them partly filled.
	 */
	@Override
	public void handleCollaborationContextIds(Token token) {
		if (toggleFeature.FTFGetToggle("/Application Manager Helper/Chat Collaboration Messages Distinguisher")) {
			try {
				String avidCollaborationResponseArray = getMyAvidCollaborationDetails(token);
				cleanCollaborationContextIDMap(collaborationContextIDMap);
				cleanCollaborationIdentityMap(collaborationIdentityMap);
				populateCollaborationContextIDMapAndIdentityMap(avidCollaborationResponseArray, collaborationContextIDMap, collaborationIdentityMap);
				subscribeForCollaborationContextIds(token, avidNotificationConsumerId, collaborationContextIDMap);
			} catch (Exception e) {
				ExceptionLogger.logError(logger, e);
			}
		}
	}


    /**
     * Builds a token from the raw access value, creates or updates the account from the principal
     * record, then reconciles state. A value of "0" logs renewal out. An error status of 400 or
     * above reports 401 and stops. A valid token triggers a scheduled update and a reload. An
     * invalid one is stored and sent as "0" with a broadcast. If anything in that last block
     * throws, the token is stored with value "0" when both token and account are known.
     */
    @Override
    public void updateAccountAndEntitlementsByNewAccessToken(String tokenAccess, String refreshToken) throws Exception {
        Token token = null;
        Account account = null;
        TokenEntity tokenEntity = null;
        boolean isTokenValid = false;
        List<SocketNotificationError> errors = new ArrayList<>();

        UpstreamLinksEntity upstreamLinksEntity = upstreamLinksDao.findByServiceName("avid-auth:token-current");

        // The literal "0" is the logged-out marker, so it never becomes a token object here;
        // isTokenValid stays false for it and for null.
        if (tokenAccess != null && !tokenAccess.equals("0")) {
            token = new Token(
                    "avidAccessToken",
                    tokenAccess,
                    "",
                    new Date(),
                    new Date(),
                    new Date(),
                    upstreamLinksEntity.getAddress(),
                    null);
            isTokenValid = token.isTokenValid();
        }

        if (token != null && !token.getValue().equals("0") && isTokenValid) {
            // With the early-token toggle on, the UI receives the token and the unread message
            // count before the account work and its further network calls. A failure of the unread
            // count is only logged.
            if (toggleFeature.FTFGetToggle("/Application Manager/Early Token")) {
                sendEarlyTokenToUI(token);
                try {
                    String myAvidResponse = getMyAvidUnreadMessages(token);
                    String xmlResponse = NotificationConverter.ConvertJsonToXml(myAvidResponse);
                    sendNotificationToUI("appmanager_unreadMessages", "avid.appmanager.chatNotification", xmlResponse);

                } catch (Exception e) {
                    ExceptionLogger.logError(logger, e);
                }
            }
            UpstreamLinksEntity avidServiceTemplate = upstreamLinksDao.findByServiceName("avid:services");
            String path = "/principals/" + token.getIdentityId();
            String url = buildAddressFromURITemplate(avidServiceTemplate.getAddress(), "avid.account.sf",path);
            try {
                String addressAsJsonString = getSubscriptionsAsJsonStringFromService(url, token.getName(), token.getValue());
                if(addressAsJsonString != null &&!addressAsJsonString.isEmpty())
                {
                    Address address = Address.getAddressFromJsonString(addressAsJsonString);
                    if(refreshToken != null && !refreshToken.isEmpty())
                    {
                        sendStoredDataBySocket(address.getUserEmail(),refreshToken);
                    }
                    // First check if account with same Email exists
                    account = accountDao.findByEmail(address.getUserEmail());

                    // If account with same Email doesn't exist, then create a new one for the user
                    if (account == null) {
                        account = new Account(0L, address.getUserEmail(), "", true, "", "");
                    }
                    account.setAuthenticated(true);

                    // Add address to the user account
                    account.addAddressToAddressCollection(address);

                    // The token collection is replaced, so older tokens of this account are
                    // dropped. Other accounts lose their authenticated flag before this one is
                    // inserted.
                    Collection<Token> tokenCollection = new ArrayList<>();
                    tokenCollection.add(token);
                    account.setTokenCollection(tokenCollection);


                    // Update info in the database
                    accountDao.resetAllAuthenticatedAccounts();
                    accountDao.insert(account);
                    accountPostponedItems.fillAccountWithPosponedItems(account);
                    eventPublisher.publishEvent(TokenUpdatedEvent.class, token);
                    // Registers the cookie with an empty value. The account now exists, so if it
                    // is found as authenticated with a usable token, the cookie method below
                    // writes it at once and broadcasts authorization.
                    addNewAvidslaveToken("");

                } else {
                    logger.error("Can't fetch address (Avid Account SF) from upstream during update account and entitlements by new access token");
                    isTokenValid = false;
                    errors.add(SocketNotificationError.UPDATE_ACCOUNT_AND_ENTITLEMENTS_BY_NEW_ACCESS_TOKEN_ERROR);
                }
            } catch (UnmarshalException e) {
                ExceptionLogger.logError(logger, e);
            } catch (AppManError ex) {
                ex.setErrorTypeAndSubtype(ErrorType.ENTITLEMENTS_ERROR, ErrorSubtype.ENTITLEMENTS_ERROR_SUBSCRIPTIONS);
                ex.setErrorInternalDescription("Error while getting subscriptions: " + ex.getErrorInternalDescription());
                ex.setErrorInternalId("SUBSCRIPTIONS_ERROR");
                sendErrorToUI(ex);
            }
        }

        try {
            if (tokenAccess != null && tokenAccess.equals("0")){
                prolongToken.setIsTokenValid(false);
                prolongToken.logout();
            }
            // A status code of 400 or more recorded on the token marks it rejected. Its value
            // becomes "401", the UI is told, and the method ends without touching the account.
            if (token != null && token.getStatusCode() >= 400){
                token.setValue("401");
                prolongToken.setIsTokenValid(false);
                sendTokenIsNotValid(token);
                return;
            }
            // The token is re-read from the account, so later checks use the stored token; without
            // an account this gives the null token.
            token = getTokenByAccount(account);
            if(token != null && token.isTokenValid() && tokenAccess != null && !tokenAccess.equals("0")) {
                scheduleBean.updateAnyway();
                account = accountDao.findByEmail(account.getEmail());
            }

            // An invalid token is stored as "0" when it belongs to an account. The account's own
            // access token is forced to "0" too, falling back to the authenticated account when
            // none was built above.
            if (!isTokenValid) {
                token.setValue("0");
                if(token.getAccountId() != null) {
                    insertTokenIntoDatabase(token);
                }

                // If there is no account yet, fall back to the authenticated one
                if (account == null) {
                    account = accountDao.findAuthenticated();
                }

                // Mark token as no longer valid
                if(account != null) {
                    Token accountToken = account.getTokenByName("avidAccessToken");

                    // Force expiration
                    accountToken.setValue("0");
                    accountDao.insert(account);
                }
                else {
                    logger.error("Token is not valid (or 0) and account is null");
                }
                sendTokenBySocket(account, token, errors, true);
            }
        } catch (Exception e) {
            ExceptionLogger.logError(logger, e, "Updating account and entitlements by new access token failed.");
            // Store the token as expired; this needs both `token` and `account` and does not fetch them again.
            if (token != null && account != null) {
                tokenEntity = new TokenEntity(token.getName(), token.getValue(), token.getRefresh(), token.getCreatedTime(), token.getExpiredTime(), token.getUpdateTime(), token.getIdentityId(), token.getIdentityMasterRegion(),
                        token.getIamTokenId(), token.getContextId(), token.getContextMasterRegion(), token.getMasterRegion(), account.getId());
                if (tokenEntity != null) {
                    // Force an expired value
                    tokenEntity.setValue("0");
                    tokenDao.insert(tokenEntity);
                }
            }
            else {
                // Report which of token and account is missing
                StringBuilder errorString = new StringBuilder();
                errorString.append("Can't create token entity in the exception handler. ");
                if (token == null)
                    errorString.append("Token is null. ");
                if (account == null)
                    errorString.append("Account is null. ");
                logger.error(errorString.toString());
            }

        }
    }

    /**
     * Adds the .AVIDSLAVE cookie to the authenticated account, or keeps it postponed until the account exists.
     * @param tokenString Token AVIDSLAVE.
     */
    @Override
    public void addNewAvidslaveToken(String tokenString) throws Exception {
        // The cookie is always recorded first. It is written to the account only when an
        // authenticated account with a usable token exists; otherwise it waits for
        // fillAccountWithPosponedItems during the next token update. Failures are logged.
        try {
            accountPostponedItems.addPostponedCookie(".AVIDSLAVE",tokenString);
            Account account = accountDao.findAuthenticated();
            if (account != null) {
                Token token = getTokenByAccount(account);
                if (token != null && token.getValue()!= null&& !token.getValue().isEmpty() && !token.getValue().equals("0")) {
                    accountPostponedItems.fillAccountWithPosponedItems(account);
                }
            } else {
                logger.info("Avidslave token received before account was created. Postpone adding of avidslave token to the account");
            }
        } catch (Exception e) {
            ExceptionLogger.logError(logger, e, "Exception occured in the addNewAvidslaveToken.");
        }
    }

    /**
     * Uses the decimal form of the UUID's high 64 bits without its first character, so "-123456"
     * becomes "123456" and "987" becomes "87". The result is a digit string of at most 19
     * characters.
     */
    private String generateUUID() {
        UUID uuid = UUID.randomUUID();
        Long uuidAsLong = uuid.getMostSignificantBits();
        String idAsString = uuidAsLong.toString();
        return idAsString.substring(1, idAsString.length());
    }

    /**
     * The id is the name plus the account id, so FreeEntitlement with account 42 gives
     * "FreeEntitlement42", and a stored entitlement with that id is reused instead of making a new
     * one. A new one is active and annual, with end and software-upgrade end dates one year ahead,
     * and gets a support contract with id "freeEntitlementIncludedSupportContract42". A reused one
     * keeps its stored contracts.
     */
    private Entitlement getFreeEntitlement(Long accountId, String name, String productName) {
        String iconUrl = "";
        String subscriptionDuration = "";
        String subscriptionStatus = "Active";
        String subscriptionType = "Annual";
        Date dt = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(dt);
        c.add(Calendar.YEAR, 1);
        dt = c.getTime();
        EntitlementEntity entitlementEntity = entitlementDao.findById(name + accountId);
        Entitlement entitlement = null;
        if (entitlementEntity ==  null) {
            entitlement = new Entitlement();
            String idEntitlementAsString = name + accountId;
            entitlement.setId(idEntitlementAsString);
            entitlement.setSystemId("");
            entitlement.setProductName(productName);
            entitlement.setIconUrl(iconUrl);
            entitlement.setSubscriptionDuration(subscriptionDuration);
            entitlement.setEndDate(new Date());
            entitlement.setAutoRenew(false);
            entitlement.setStartDate(new Date());
            entitlement.setLegacySystemId("");
            entitlement.setNextBillingDate(new Date());
            entitlement.setExpirationWarning(new Integer(0));
            entitlement.setPaymentInfo("");
            entitlement.setCancellationDate(new Date());
            entitlement.setTemplateType(new Integer(0));
            entitlement.setSubscriptionStatus("");
            entitlement.setChangeUrl("");
            entitlement.setCanRenew(false);
            entitlement.setCanChangePayment(false);
            entitlement.setRedemptionCode("FreeEntitlement");
            entitlement.setName(name);
            entitlement.setCurrencyIsoCode("");
            entitlement.setCreatedDate(new Date());
            entitlement.setLastModifiedDate(new Date());
            entitlement.setCanChange(false);
            entitlement.setCanRedeemToDongle(false);
            entitlement.setAccountId(accountId);
            entitlement.setSoftwareUpgradesEndDate(dt);
            entitlement.setSoftwareUpgradeSubscriptionStatus("Active");
            entitlement.setSubscriptionStatus(subscriptionStatus);
            entitlement.setSubscriptionType(subscriptionType);
            entitlement.setEndDate(dt);
        } else {
            entitlement = entitlementDao.convertEntitlementEntityToEntitlement(entitlementEntity);
        }
        // A null conversion result is reported to the UI as a free-entitlement error and returned
        // as null.
        if (entitlement == null) {
            AppManError appManError = new AppManError(ErrorType.ENTITLEMENTS_ERROR, ErrorSubtype.ENTITLEMENTS_ERROR_FREE);
            appManError.setErrorInternalDescription("Error while getting free entitlements from service");
            appManError.setErrorInternalId("FREE_ERROR");
            sendErrorToUI(appManError);
        }
        if (entitlementEntity == null) {
            IncludedSupportContract includedSupportContract = new IncludedSupportContract();
            String idIncludedSupportContractAsString = "freeEntitlementIncludedSupportContract"+accountId;
            includedSupportContract.setId(idIncludedSupportContractAsString);
            includedSupportContract.setSupportName("Free Entitlement support contract");
            includedSupportContract.setCanChange(false);
            includedSupportContract.setDescription("");
            includedSupportContract.setAutoRenew(false);
            includedSupportContract.setEndSupportDate(dt);
            includedSupportContract.setEntitlementId(entitlement.getId());
            includedSupportContract.setStartSupportDate(new Date());
            includedSupportContract.setSubscriptionSupportStatus("");
            Collection<IncludedSupportContract> includedSupportContractCollection = new ArrayList<IncludedSupportContract>();
            includedSupportContractCollection.add(includedSupportContract);
            entitlement.setIncludedSupportContractCollection(includedSupportContractCollection);
        }
        return entitlement;
    }

    /**
     * Builds an unsaved entitlement with the given name, icon and duration. It and its support
     * contract get random digit ids from generateUUID, and all of their dates are set to now.
     */
    private Entitlement getProToolsFirstEntitlement(Long accountId, String productName, String iconUrl, String subscriptionDuration) {
        Entitlement entitlement = new Entitlement();
        String idEntitlementAsString = generateUUID();
        entitlement.setId(idEntitlementAsString);
        entitlement.setSystemId("");
        entitlement.setProductName(productName);
        entitlement.setIconUrl(iconUrl);
        entitlement.setSubscriptionDuration(subscriptionDuration);
        entitlement.setEndDate(new Date());
        entitlement.setAutoRenew(false);
        entitlement.setStartDate(new Date());
        entitlement.setLegacySystemId("");
        entitlement.setNextBillingDate(new Date());
        entitlement.setExpirationWarning(new Integer(0));
        entitlement.setPaymentInfo("");
        entitlement.setCancellationDate(new Date());
        entitlement.setTemplateType(new Integer(0));
        entitlement.setSubscriptionStatus("");
        entitlement.setChangeUrl("");
        entitlement.setCanRenew(false);
        entitlement.setCanChangePayment(false);
        entitlement.setRedemptionCode("");
        entitlement.setName("");
        entitlement.setCurrencyIsoCode("");
        entitlement.setCreatedDate(new Date());
        entitlement.setLastModifiedDate(new Date());
        entitlement.setCanChange(false);
        entitlement.setCanRedeemToDongle(false);
        entitlement.setAccountId(accountId);

        IncludedSupportContract includedSupportContract = new IncludedSupportContract();
        String idIncludedSupportContractAsString = generateUUID();
        includedSupportContract.setId(idIncludedSupportContractAsString);
        includedSupportContract.setSupportName("Pro Tools |  Subscription Standard Support");
        includedSupportContract.setCanChange(false);
        includedSupportContract.setDescription("");
        includedSupportContract.setAutoRenew(false);
        includedSupportContract.setEndSupportDate(new Date());
        includedSupportContract.setEntitlementId(entitlement.getId());
        includedSupportContract.setStartSupportDate(new Date());
        includedSupportContract.setSubscriptionSupportStatus("");
        Collection<IncludedSupportContract> includedSupportContractCollection = new ArrayList<IncludedSupportContract>();
        includedSupportContractCollection.add(includedSupportContract);
        entitlement.setIncludedSupportContractCollection(includedSupportContractCollection);

        return entitlement;
    }

    /**
     * Reads the first-user flag from the first address only. When it is set, the fixed entitlement
     * with its own product line is added, unless the stored account already has an entitlement of
     * that product name in any case. Returns the flag; errors are reported to the UI and leave it
     * as read.
     */
    @Override
    public boolean isProToolsFirstLicenced(Account account) throws Exception {
        boolean isProToolsFirstUser = false;
        try {
            Iterator<Address> iterator = account.getAddressCollection().iterator();
            if(iterator.hasNext()) {
                Address address = iterator.next();
                if (address != null &&
                        address.getProToolsFirstUser() != null) {
                    isProToolsFirstUser = address.getProToolsFirstUser();
                }
                else {
                    isProToolsFirstUser = false;
                }
            }
            if(isProToolsFirstUser) {
                Entitlement proToolsFirstEntitlement = getProToolsFirstEntitlement(account.getId(),
                        "Pro Tools | First",
                                            "//apps.vendor.example/ecom/Graphics/AR-AV-PT11UC.jpeg",
                                            "Perpetual");
                proToolsFirstEntitlement.setProductLine("PT - FST");
                account = accountDao.findByEmail(account.getEmail());
                Collection<Entitlement> entitlementCollection = account.getEntitlementCollection();
                boolean isProToolsFirst = true;
                for (Entitlement entitlement: entitlementCollection) {
                    if(entitlement.getProductName().equalsIgnoreCase("Pro Tools | First")) {
                        isProToolsFirst = false;
                    }
                }
                if (isProToolsFirst) {
                    entitlementCollection.add(proToolsFirstEntitlement);
                    account.setEntitlementCollection(entitlementCollection);
                    accountDao.insert(account);
                }
            }
        } catch (Exception e) {
            ExceptionLogger.logError(logger, e, "Error occured in the isProToolsFirstLicenced check.");
            AppManError appManError = new AppManError(ErrorType.ENTITLEMENTS_ERROR, ErrorSubtype.ENTITLEMENTS_ERROR_PRO_TOOLS_FIRST);
            appManError.setErrorInternalDescription("Error while checking Pro Tools First license: " + e.getMessage());
            appManError.setErrorInternalId("PROTOOLS_FIRST_LICENSE_ERROR");
            sendErrorToUI(appManError);
        }
        return isProToolsFirstUser;
    }

    /**
     * Returns "fail" without error for a "0" token, and "success" after storing the raw order
     * items and one purchased plugin row per parsed plugin. An empty body leaves "fail" silently.
     * A null body or other error is reported to the UI and rethrown as GET_PURCHASES_ERROR, while
     * an application error is only reported and gives "fail".
     */
    @Override
    public String getPurchases(Account account) throws Exception {
        String status = "fail";
        try {
            if (account == null) {
                throw new Exception("Account is null");
            }
            Token token = account.getTokenByName("avidAccessToken");

            if(token != null && token.getValue().equals("0")){
                return status;
            }

            upstreamLinksDao.findByServiceName("avid-auth:token-current").getAddress();

            UpstreamLinksEntity avidServiceTemplate = upstreamLinksDao.findByServiceName("avid:services");
            String path = "/principals/" + token.getIdentityId() + "/order-items?";
            String url = buildAddressFromURITemplate(avidServiceTemplate.getAddress(), "avid.account.sf",path);
            String entitlementsAsJsonString = getSubscriptionsAsJsonStringFromService(url, token.getName(), token.getValue());
            if (entitlementsAsJsonString != null && !entitlementsAsJsonString.isEmpty()) {
                // Save rowEntitlements into DB
                RowEntitlementsEntity rowEntitlementsEntity = new RowEntitlementsEntity();
                rowEntitlementsEntity.setKey("MARKETPLACE_ORDER_ITEMS");
                rowEntitlementsEntity.setValue(entitlementsAsJsonString);
                rowEntitlementsEntity.setAccountId(account.getId());
                rowEntitlementsDao.insert(rowEntitlementsEntity);
                // Parse rowEntitlements into needed data
                Collection<PurchasePlugin> purchasedPluginCollection = PurchasePlugin.getPurchasedPluginsFromXml(entitlementsAsJsonString);
                // Store purchasedPlugins into DB
                for (PurchasePlugin purchasePlugin : purchasedPluginCollection) {
                    PurchasedPluginsEntity purchasedPluginsEntity = new PurchasedPluginsEntity();
                    purchasedPluginsEntity.setProductName(purchasePlugin.getProductName());
                    purchasedPluginsEntity.setSku(purchasePlugin.getSku());
                    purchasedPluginsEntity.setAccountId(account.getId());
                    purchasedPluginsDao.insert(purchasedPluginsEntity);
                }
                status = "success";
            } else if (entitlementsAsJsonString == null) {
                throw new Exception("Can't fetch purchases from upstream");
            }
        } catch (AppManError ex) {
            ex.setErrorTypeAndSubtype(ErrorType.ENTITLEMENTS_ERROR, ErrorSubtype.ENTITLEMENTS_ERROR_ORDER_ITEMS);
            ex.setErrorInternalDescription("Error while getting order items: " + ex.getErrorInternalDescription());
            ex.setErrorInternalId("ORDER_ITEMS_ERROR");
            sendErrorToUI(ex);
        } catch (Exception e) {
            ExceptionLogger.logError(logger, e);
            status = "fail";
            AppManError appManError = new AppManError(ErrorType.ENTITLEMENTS_ERROR, ErrorSubtype.ENTITLEMENTS_ERROR_ORDER_ITEMS);
            appManError.setErrorInternalDescription("Error while getting order items: " + e.getMessage());
            appManError.setErrorInternalId("ORDER_ITEMS_ERROR");
            sendErrorToUI(appManError);
            throw new SocketNotificationErrorException(SocketNotificationError.GET_PURCHASES_ERROR);
        }
        return status;
    }
	 
	/**
	 * The four validators check, in order, that the message, its data, the component and the
	 * component's user agent are present. Each returns the first error found, or SUCCESS.
	 */
	private SocketNotificationError isAuthorizationMessageValid(BasicSocketNotification<AuthorizationMessage> authorizationMessage)
	{
		if(authorizationMessage == null)
			return SocketNotificationError.SOCKET_NOTIFICATION_MESSAGE_IS_NULL;
		
		AuthorizationMessage data = authorizationMessage.getData();
		if(data == null)
			return SocketNotificationError.SOCKET_NOTIFICATION_MESSAGE_DATA_IS_NULL;
		
		com.dratetro.fncservice.common.websocket.Component component = authorizationMessage.getData().getComponent();
		if(component == null)
			return SocketNotificationError.SOCKET_NOTIFICATION_MESSAGE_COMPONENT_IS_NULL;
		
		String userAgent = authorizationMessage.getData().getComponent().getUserAgent();
		if(userAgent == null || userAgent.isEmpty())
			return SocketNotificationError.USER_AGENT_IS_EMPTY;
		
		return SocketNotificationError.SUCCESS;
	}
	
	private SocketNotificationError isEntitlementsMessageValid(BasicSocketNotification<EntitlementsMessage> entitlementsMessage)
	{
		if(entitlementsMessage == null)
			return SocketNotificationError.SOCKET_NOTIFICATION_MESSAGE_IS_NULL;
		
		EntitlementsMessage data = entitlementsMessage.getData();
		if(data == null)
			return SocketNotificationError.SOCKET_NOTIFICATION_MESSAGE_DATA_IS_NULL;
		
		com.dratetro.fncservice.common.websocket.Component component = entitlementsMessage.getData().getComponent();
		if(component == null)
			return SocketNotificationError.SOCKET_NOTIFICATION_MESSAGE_COMPONENT_IS_NULL;
		
		String userAgent = entitlementsMessage.getData().getComponent().getUserAgent();
		if(userAgent == null || userAgent.isEmpty())
			return SocketNotificationError.USER_AGENT_IS_EMPTY;
		
		return SocketNotificationError.SUCCESS;
	}
	
	private SocketNotificationError isProductStateChangesMessageValid(BasicSocketNotification<ProductStateChanges> productStateChangesMessage)
	{
		if(productStateChangesMessage == null)
			return SocketNotificationError.SOCKET_NOTIFICATION_MESSAGE_IS_NULL;
		
		ProductStateChanges data = productStateChangesMessage.getData();
		if(data == null)
			return SocketNotificationError.SOCKET_NOTIFICATION_MESSAGE_DATA_IS_NULL;
		
		com.dratetro.fncservice.common.websocket.Component component = productStateChangesMessage.getData().getComponent();
		if(component == null)
			return SocketNotificationError.SOCKET_NOTIFICATION_MESSAGE_COMPONENT_IS_NULL;
		
		String userAgent = productStateChangesMessage.getData().getComponent().getUserAgent();
		if(userAgent == null || userAgent.isEmpty())
			return SocketNotificationError.USER_AGENT_IS_EMPTY;
		
		return SocketNotificationError.SUCCESS;
	}
	
	private SocketNotificationError isOnlineStateMessageValid(BasicSocketNotification<OnlineState> onlineStateMessage)
	{
		if(onlineStateMessage == null)
			return SocketNotificationError.SOCKET_NOTIFICATION_MESSAGE_IS_NULL;
		
		OnlineState data = onlineStateMessage.getData();
		if(data == null)
			return SocketNotificationError.SOCKET_NOTIFICATION_MESSAGE_DATA_IS_NULL;
		
		com.dratetro.fncservice.common.websocket.Component component = onlineStateMessage.getData().getComponent();
		if(component == null)
			return SocketNotificationError.SOCKET_NOTIFICATION_MESSAGE_COMPONENT_IS_NULL;
		
		String userAgent = onlineStateMessage.getData().getComponent().getUserAgent();
		if(userAgent == null || userAgent.isEmpty())
			return SocketNotificationError.USER_AGENT_IS_EMPTY;
		
		return SocketNotificationError.SUCCESS;
	}
	
	/**
	 * Fills the given message in place. The access token comes from the account, or from the
	 * authenticated one when the account is null, and is left empty when missing or "0". Cookies
	 * and the token identity fields are added only when there is a token. Once past the null
	 * check, the endpoints address is set in every case; identity email and alias use the account
	 * email, or "" without an account.
	 */
	private void fillAuthorizationMessage(BasicSocketNotification<AuthorizationMessage> authorizationMessage, String messageType, Account account)
	{
		Token token = null;
		String email = "";
		String accessToken = "";
		
		if(authorizationMessage == null)
			return;
		
		try
		{
			if(account == null){
				// No account given, so fall back to the authenticated user
				account = accountDao.findAuthenticated();
			}
			
			if(account != null){
				token = getTokenByAccount(account);
				email = account.getEmail();
				if((token != null) && (token.getValue() != null) && !token.getValue().isEmpty() && !token.getValue().equals("0"))
					accessToken = token.getValue();
			}
		}
		catch(Exception e)
		{
			// Error occured during getting the account or token, so access token will be empty
			ExceptionLogger.logError(logger, e);	
		}
		
		AuthorizationMessage data = authorizationMessage.getData();
		if(data == null)
		{
			data = new AuthorizationMessage();
			authorizationMessage.setData(data);
		}
		
		// Later lines read component and identity back through the data getters, so the create
		// methods must leave what they create attached to data.
		com.dratetro.fncservice.common.websocket.Component component = data.getComponent();
		if(component == null)
			component = data.createComponent();
		
		Identity identity = data.getIdentity();
		if(identity == null)
			identity = data.createIdentity();
		
		Access access = authorizationMessage.getData().getAccess();
		if(access == null)
			access = data.createAccess();
	
		if(!accessToken.isEmpty()){
			Access.Avid avid = access.getAvid();
			if(avid == null)
				avid = access.createAvid();
			
			Map<String,Map<String,String> > avidCookies = null;
			if(account != null && account.getId() != null)
				avidCookies = avidCookieDao.findCookiesByAccountId(account.getId());
			
			if(avidCookies != null)
				avid.setCookies(avidCookies);
			else
				avidCookies = avid.createCookies();
	
			Access.Marketplace marketplace = access.getMarketplace();
			if(marketplace == null)
				marketplace = access.createMarketplace();
			
			Map<String,Map<String,String> > marketplaceCookies = null;
			if(account != null && account.getId() != null)
				marketplaceCookies = marketplaceCookieDao.findCookiesByAccountId(account.getId());
			
			if(marketplaceCookies != null)
				marketplace.setCookies(marketplaceCookies);
			else
				marketplaceCookies = marketplace.createCookies();
		}
		
		Access.Everywhere everywhere = access.getEverywhere();
		if(everywhere == null)
			everywhere = access.createEverywhere();
		
		Access.Everywhere.Tokens tokens = everywhere.getTokens();
		if(tokens == null)
			tokens = everywhere.createTokens();
		
		
		everywhere.setEndpoints(upstreamUrl + "endpoints");
		
		if(!accessToken.isEmpty()){
			
			Access.Everywhere.Tokens.IamToken iamToken = tokens.getIamToken();
			if(iamToken == null)
				iamToken = tokens.createIamToken();
			
			if(token != null){
				
				iamToken.setIdentityId(token.getIdentityId());
				iamToken.setIdentityMasterRegion(token.getIdentityMasterRegion());
				iamToken.setId(token.getIamTokenId());
				iamToken.setContextId(token.getContextId());
				iamToken.setContextMasterRegion(token.getContextMasterRegion());
				
				
				Date createdTime = token.getCreatedTime();
				Date expiredTime = token.getExpiredTime();
				Date updatedTime = token.getUpdateTime();
				
				if(createdTime != null)
					iamToken.setCreatedAt(formatter.format(createdTime));
				else
					iamToken.setCreatedAt(null);
				
				if(expiredTime != null)
					iamToken.setExpiresAt(formatter.format(expiredTime));
				else
					iamToken.setExpiresAt(null);
				
				if(updatedTime != null)
					iamToken.setUpdatedAt(formatter.format(updatedTime));
				else
					iamToken.setUpdatedAt(null);
				
				String masterRegion = token.getMasterRegion();
				if(masterRegion != null)
					iamToken.setMasterRegion(token.getMasterRegion());
				else
					iamToken.setMasterRegion(null);
			}
		}

		tokens.setAccessToken(accessToken);
		
		authorizationMessage.getData().getIdentity().setAlias(email);
		authorizationMessage.getData().getIdentity().setEmail(email);
		authorizationMessage.getData().getComponent().setName("avid.application-manager");
		authorizationMessage.getData().getComponent().setId("future-use-uuid");
		authorizationMessage.getData().getIdentity().setId("uuid");
		
		authorizationMessage.setType(messageType);
		authorizationMessage.setSubject("avid.everywhere.authorization");
		
		return;
	}
	
	/**
	 * Builds one JSON object per entitlement, with EntitlementID and a BundledPlugins array
	 * holding one object. A plugin counts only when its status is not expired and its end date is
	 * after today. The date used is the text before the first space, so a value of the form
	 * yyyy-MM-dd HH:mm:ss is compared by day, and a value with no space makes substring throw.
	 */
	private JsonArray convertBundledPluginsDataToJson(Collection<Entitlement> entitlementCollection) throws Exception {

		JsonArray bundledPluginsEntitlementsArray = new JsonArray();

		for(Entitlement entitlement : entitlementCollection)
		{
			// One object and one plugin list per entitlement
			JsonObject bundledPluginsEntitlementsJson = new JsonObject();
			JsonArray bundledPluginsJson = new JsonArray();
			bundledPluginsEntitlementsJson.addProperty("EntitlementID", entitlement.getId());
			JsonObject bundledObject = new JsonObject();

			List<BundledPlugin> bundledPluginsForEntitlement = bundledPluginsDao.findByEntitlementId(entitlement.getId());
			for(BundledPlugin bundledPlugin : bundledPluginsForEntitlement)
			{
				String pluginStatus = bundledPlugin.getSubscriptionStatus();
				String pluginEndDate = bundledPlugin.getEndDate();
				
				pluginEndDate = pluginEndDate.substring(0, pluginEndDate.indexOf(" "));
				
				if (!pluginStatus.toLowerCase().equals("expired") && LocalDate.parse(pluginEndDate).isAfter(LocalDate.now())) {
					bundledObject.addProperty("SKU", bundledPlugin.getSku());
					bundledObject.addProperty("Name", bundledPlugin.getName());
					bundledObject.addProperty("ProductName", bundledPlugin.getProductName());
					bundledObject.addProperty("SubscriptionStatus", bundledPlugin.getSubscriptionStatus());
					bundledObject.addProperty("SubscriptionType", bundledPlugin.getSubscriptionType());
					bundledObject.addProperty("StartDate", bundledPlugin.getStartDate());
					bundledObject.addProperty("EndDate", bundledPlugin.getEndDate());
				}
			}
			
			bundledPluginsJson.add(bundledObject);
			bundledPluginsEntitlementsJson.add("BundledPlugins", bundledPluginsJson);
			
			// Add object to the array
			bundledPluginsEntitlementsArray.add(bundledPluginsEntitlementsJson);
		}
		
		return bundledPluginsEntitlementsArray;
	}
	
	
	/**
	 * Any failure in the conversion is logged and gives null, which Gson then turns into a null
	 * raw object.
	 */
	private JsonArray getBundledPluginsJsonObject(Account account) {
		
		JsonArray bundledPluginsEntitlementsArray = null;
		
		try {
			
			bundledPluginsEntitlementsArray = convertBundledPluginsDataToJson(account.getEntitlementCollection());
			
		} catch (Exception ex) {
			ExceptionLogger.logError(logger, ex);		
		}

		return bundledPluginsEntitlementsArray;
	}

	/**
	 * Returns USER_NOT_AUTHORIZED when there is no authenticated account or no usable token.
	 * Otherwise it copies the five stored raw JSON rows and the bundled plugins into the message
	 * as generic Gson objects. A stored value that is absent stays "", which Gson turns into null.
	 * A syntax error stops the conversions after it, leaving those parts null.
	 */
	private SocketNotificationError fillEntitlementsMessage(BasicSocketNotification<EntitlementsMessage> entitlementsMessage, 
		String messageType, Account account)
	{
		
		Token token = null;
		String email = "";
		String marketplaceSubscriptionsString = "";
		String marketplaceOrderItemsString = "";
		String marketplaceResoldEntitlementsString = "";
		String everywhereEntitlementsString = "";
		String everywhereAllocationsString = "";
		
		try
		{
			if(account == null){
				account = accountDao.findAuthenticated();
				if(account == null)
					return SocketNotificationError.USER_NOT_AUTHORIZED;
			}
			
			token = getTokenByAccount(account);
			if(token == null || token.getValue() == null || token.getValue().equals("0"))
				return SocketNotificationError.USER_NOT_AUTHORIZED;
			
			email = account.getEmail();
		}
		catch(Exception e)
		{
			ExceptionLogger.logError(logger, e);
		}
		
		EntitlementsMessage data = entitlementsMessage.getData();
		if(data == null)
		{
			data = new EntitlementsMessage();
			entitlementsMessage.setData(data);
		}
		
		com.dratetro.fncservice.common.websocket.Component component = data.getComponent();
		if(component == null)
			component = data.createComponent();
		
		Identity identity = data.getIdentity();
		if(identity == null)
			identity = data.createIdentity();
		
		RawEntitlements entitlements = entitlementsMessage.getData().getEntitlements();
		if(entitlements == null)
			entitlements = data.createEntitlements();
		
		RawEntitlements.Marketplace marketplace = entitlements.getMarketplace();
		if(marketplace == null)
			marketplace = entitlements.createMarketplace();
		
		RawEntitlements.Marketplace.Subscriptions subscriptions = marketplace.getSubscriptions();
		if(subscriptions == null)
			subscriptions = marketplace.createSubscriptions();
		
		//get BundledPlugins data
		RawEntitlements.Marketplace.BundledPlugins bundledPlugins = marketplace.createBundledPlugins();
		
		// Get the entitlements from database
		List<RowEntitlementsEntity> entities = rowEntitlementsDao.findByAccountId(account.getId());
		// When several rows share a key, the last one listed wins.
		for(RowEntitlementsEntity entity : entities) {
			if((entity.getKey() != null) && entity.getKey().equals("MARKETPLACE_SUBSCRIPTIONS")){
				marketplaceSubscriptionsString = entity.getValue();
			} else if((entity.getKey() != null) && entity.getKey().equals("MARKETPLACE_ORDER_ITEMS")){
				marketplaceOrderItemsString = entity.getValue();
			} else if((entity.getKey() != null) && entity.getKey().equals("MARKETPLACE_RESOLD_ENTITLEMENTS")){
				marketplaceResoldEntitlementsString = entity.getValue();
			} else if((entity.getKey() != null) && entity.getKey().equals("EVERYWHERE_ENTITLEMENTS")){
				everywhereEntitlementsString = entity.getValue();
			} else if((entity.getKey() != null) && entity.getKey().equals("EVERYWHERE_ALLOCATIONS")){
				everywhereAllocationsString = entity.getValue();
			}
		}
		
		// Get the bundledPlugin data from database
		JsonArray marketplaceBundledPluginsJsonObject = getBundledPluginsJsonObject(account);
		
		Object marketplaceSubscriptionsObject = null;
		Object marketplaceOrderItemsObject = null;
		Object marketplaceResoldEntitlementsObject = null;
		Object everywhereEntitlementsObject = null;
		Object everywhereAllocationsObject = null;
		Object bundledPluginsObject = null;
		
		try {
			Gson gson = new Gson();
			marketplaceSubscriptionsObject = gson.fromJson(marketplaceSubscriptionsString, Object.class);
			marketplaceOrderItemsObject = gson.fromJson(marketplaceOrderItemsString, Object.class);
			marketplaceResoldEntitlementsObject = gson.fromJson(marketplaceResoldEntitlementsString, Object.class);
			everywhereEntitlementsObject = gson.fromJson(everywhereEntitlementsString, Object.class);
			everywhereAllocationsObject = gson.fromJson(everywhereAllocationsString, Object.class);
			bundledPluginsObject = gson.fromJson(marketplaceBundledPluginsJsonObject, Object.class);
		} catch (JsonSyntaxException ex) {
			ExceptionLogger.logError(logger, ex, "Error occured during parsing of the raw entitlements (fillEntitlementsMessage)");				
		}


		bundledPlugins.setRaw(bundledPluginsObject);
		subscriptions.setRaw(marketplaceSubscriptionsObject);

		RawEntitlements.Marketplace.OrderItems orderItems = marketplace.getOrderItems();
		if(orderItems == null)
			orderItems = marketplace.createOrderItems();
		
		orderItems.setRaw(marketplaceOrderItemsObject);
		
		RawEntitlements.Marketplace.ResoldEntitlements resoldEntitlements = marketplace.getResoldEntitlements();
		if(resoldEntitlements == null)
			resoldEntitlements = marketplace.createResoldEntitlements();
		
		resoldEntitlements.setRaw(marketplaceResoldEntitlementsObject);
		
		RawEntitlements.Everywhere everywhere = entitlements.getEverywhere();
		if(everywhere == null)
			everywhere = entitlements.createEverywhere();
		
		everywhere.setEndpoints(upstreamUrl + "endpoints");
		
		RawEntitlements.Everywhere.Entitlements everywhereEntitlements = everywhere.getEntitlements();
		if(everywhereEntitlements == null)
			everywhereEntitlements = everywhere.createEntitlements();
		
		everywhereEntitlements.setRaw(everywhereEntitlementsObject);

		RawEntitlements.Everywhere.Allocations everywhereAllocations = everywhere.getAllocations();
		if(everywhereAllocations == null)
			everywhereAllocations = everywhere.createAllocations();
		
		everywhereAllocations.setRaw(everywhereAllocationsObject);
		
		entitlementsMessage.getData().getIdentity().setAlias(email);
		entitlementsMessage.getData().getIdentity().setEmail(email);
		entitlementsMessage.getData().getComponent().setName("avid.application-manager");
		entitlementsMessage.getData().getComponent().setId("future-use-uuid");
		entitlementsMessage.getData().getIdentity().setId("uuid");
		
		entitlementsMessage.setType(messageType);
		entitlementsMessage.setSubject("avid.everywhere.entitlements");
		
		return SocketNotificationError.SUCCESS;
	}
	
	/**
	 * Applies the same account and token checks as fillEntitlementsMessage, and sets the subscribe
	 * flag the subscriber asked for.
	 */
	private SocketNotificationError fillProductStateChangesMessage(BasicSocketNotification<ProductStateChanges> productStateChangesMessage, 
			String messageType, Account account, Boolean subscribe)
	{
		Token token = null;
		String email = "";
		
		try
		{
			if(account == null){
				account = accountDao.findAuthenticated();
				if(account == null)
					return SocketNotificationError.USER_NOT_AUTHORIZED;
			}
			
			token = getTokenByAccount(account);
			if(token == null || token.getValue() == null || token.getValue().equals("0"))
				return SocketNotificationError.USER_NOT_AUTHORIZED;
			
			email = account.getEmail();
		}
		catch(Exception e)
		{
			ExceptionLogger.logError(logger, e);
		}
		
		ProductStateChanges data = productStateChangesMessage.getData();
		if(data == null)
		{
			data = new ProductStateChanges();
			productStateChangesMessage.setData(data);
		}
		
		com.dratetro.fncservice.common.websocket.Component component = data.getComponent();
		if(component == null)
			component = data.createComponent();
		
		Identity identity = data.getIdentity();
		if(identity == null)
			identity = data.createIdentity();
		
		productStateChangesMessage.getData().getIdentity().setAlias(email);
		productStateChangesMessage.getData().getIdentity().setEmail(email);
		productStateChangesMessage.getData().getComponent().setName("avid.application-manager");
		productStateChangesMessage.getData().getComponent().setId("future-use-uuid");
		productStateChangesMessage.getData().getIdentity().setId("uuid");
		productStateChangesMessage.getData().setSubscribe(subscribe);
		
		productStateChangesMessage.setType(messageType);
		productStateChangesMessage.setSubject("avid.everywhere.appmanager.productStateChanges");
		
		return SocketNotificationError.SUCCESS;
	}

    /**
     * Applies the same account and token checks; the online value is the service's current flag,
     * passed in by the listener.
     */
    private SocketNotificationError fillOnlineStateMessage(final BasicSocketNotification<OnlineState> onlineStateMessage, final String messageType, Account account, boolean online) {
		// validate the account and token
		Token token = null;
		String email = "";
		
		try {
			if (account == null) {
				account = accountDao.findAuthenticated();
				
				if (account == null) {
					return SocketNotificationError.USER_NOT_AUTHORIZED;
				}
			}
			
			token = getTokenByAccount(account);
			
			if (token == null || token.getValue() == null || token.getValue().equals("0")) {
				return SocketNotificationError.USER_NOT_AUTHORIZED;
			}

			email = account.getEmail();
		} catch(Exception e) {
			ExceptionLogger.logError(logger, e);
		}

		OnlineState data = onlineStateMessage.getData();
		if (data == null) {
			data = new OnlineState();
			onlineStateMessage.setData(data);
		}
		
		com.dratetro.fncservice.common.websocket.Component component = data.getComponent();
		if (component == null) {
			component = data.createComponent();
		}

		Identity identity = data.getIdentity();
		if (identity == null) {
			identity = data.createIdentity();
		}
		
		onlineStateMessage.getData().getIdentity().setAlias(email);
		onlineStateMessage.getData().getIdentity().setEmail(email);
		onlineStateMessage.getData().getComponent().setName("avid.application-manager");
		onlineStateMessage.getData().getComponent().setId("future-use-uuid");
		onlineStateMessage.getData().getIdentity().setId("uuid");			
		onlineStateMessage.getData().setIsOnline(online);

		onlineStateMessage.setType(messageType);
		onlineStateMessage.setSubject("avid.everywhere.appmanager.onlineState");
		
		return SocketNotificationError.SUCCESS;
	}
	
    /**
     * Registered with the websocket service in init. Each request handler validates the incoming
     * message, builds a response for the authenticated account and sends it only to the subscriber
     * whose user agent made the request. Validation or fill errors are returned to the caller in
     * place of a reply.
     */
    public class EntitlementServiceSubscriberListener implements SubscriberListener {

        /**
         * Validates only; the reply is sent by onSubscriberSendAuthorizationResponse.
         */
        @Override
        public SocketNotificationError onSubscriberRequestedAuthorization(BasicSocketNotification<AuthorizationMessage> receivedMessage) {
            SocketNotificationError error = isAuthorizationMessageValid(receivedMessage);
            if (error != SocketNotificationError.SUCCESS) {
                // log the error
                logger.error("Wrong authorization request in EntitlementServiceSubscriberListener.onSubscriberRequestedAuthorization");
                return error;
            }

            return SocketNotificationError.SUCCESS;
        }

        /**
         * Sends the authenticated account's authorization to the requesting user agent. It does no
         * validation itself, so it expects a request that has passed
         * onSubscriberRequestedAuthorization.
         */
        @Override
        public SocketNotificationError onSubscriberSendAuthorizationResponse(BasicSocketNotification<AuthorizationMessage> receivedMessage) {
            BasicSocketNotification<AuthorizationMessage> message = new BasicSocketNotification<AuthorizationMessage>();
            fillAuthorizationMessage(message, "response", null);

            webSocketService.notifySubscriberWithProductName(message, receivedMessage.getData().getComponent().getUserAgent());

            return SocketNotificationError.SUCCESS;
        }

        @Override
        public SocketNotificationError onSubscriberRequestedEntitlements(BasicSocketNotification<EntitlementsMessage> receivedMessage) {
            SocketNotificationError error = isEntitlementsMessageValid(receivedMessage);
            if (error != SocketNotificationError.SUCCESS) {
                // log the error
                logger.error("Wrong entitlements request in EntitlementServiceSubscriberListener.onSubscriberRequestedEntitlements");
                return error;
            }

            BasicSocketNotification<EntitlementsMessage> message = new BasicSocketNotification<EntitlementsMessage>();
            error = fillEntitlementsMessage(message, "response", null);

            if (error != SocketNotificationError.SUCCESS) {
                logger.error("Error occured in the fillEntitlementsMessage method");
                return error;
            }

            webSocketService.notifySubscriberWithProductName(message, receivedMessage.getData().getComponent().getUserAgent());

            return SocketNotificationError.SUCCESS;
        }
        
        @Override
        public SocketNotificationError onSubscriberRequestedProductStateChanges(BasicSocketNotification<ProductStateChanges> receivedMessage, Boolean subscribe) {
            SocketNotificationError error = isProductStateChangesMessageValid(receivedMessage);
            if (error != SocketNotificationError.SUCCESS) {
                // log the error
                logger.error("Wrong product state changes request in EntitlementServiceSubscriberListener.onSubscriberRequestedProductStateChanges");
                return error;
            }

            BasicSocketNotification<ProductStateChanges> message = new BasicSocketNotification<ProductStateChanges>();
            error = fillProductStateChangesMessage(message, "response", null, subscribe);

            if (error != SocketNotificationError.SUCCESS) {
                logger.error("Error occured in the fillProductStateChangesMessage method");
                return error;
            }

            webSocketService.notifySubscriberWithProductName(message, receivedMessage.getData().getComponent().getUserAgent());

            return SocketNotificationError.SUCCESS;
        }
        
        @Override
        public SocketNotificationError onSubscriberRequestedOnlineState(BasicSocketNotification<OnlineState> receivedMessage) {
        	SocketNotificationError error = isOnlineStateMessageValid(receivedMessage);
			if (error != SocketNotificationError.SUCCESS) {
				// log the error
				logger.error("Wrong request in EntitlementServiceSubscriberListener.onSubscriberRequestedOnlineState");
				return error;
			}
			
			BasicSocketNotification<OnlineState> message = new BasicSocketNotification<OnlineState>();
			error = fillOnlineStateMessage(message, "response", null, isOnlineState);

			if (error != SocketNotificationError.SUCCESS) {
				logger.error("Error occured in the fillOnlineStateMessage method");
				return error;
			}
			
			webSocketService.notifySubscriberWithProductName(message, receivedMessage.getData().getComponent().getUserAgent());

			return SocketNotificationError.SUCCESS;
        }

        /**
         * Marketing messages go straight to handleMarketingMessage, which logs its own errors.
         */
        @Override
        public void onSubscriberRequestedMarketing(String receivedMessage) {
        	handleMarketingMessage(receivedMessage);
        }

        /**
         * Splits name/version on "/" and requires exactly two non-empty parts, so "Editor/12:5"
         * gives ["Editor","12:5"]. "Editor", "Editor/" and "a/b/c" fail with a syntax error, and
         * "/12" fails with a name error.
         */
        private String[] getUserAgentArray(String userAgent) throws SocketNotificationErrorException {
        	if (userAgent == null || userAgent.isEmpty()) {
        		throw new SocketNotificationErrorException("userAgent is " + userAgent, SocketNotificationError.USER_AGENT_IS_EMPTY);
        	}
        	
        	String[] userAgentArray = userAgent.split("/");
        	
        	if (userAgentArray.length != 2) {
        		throw new SocketNotificationErrorException("Can't parse userAgent: userAgentArray.length = " + userAgentArray.length, SocketNotificationError.USER_AGENT_WRONG_SYNTAX);
        	}
        	
        	if (userAgentArray[0] == null || userAgentArray[0].isEmpty()) {
        		throw new SocketNotificationErrorException("Wrong client application name: " + userAgentArray[0], SocketNotificationError.USER_AGENT_WRONG_CLIENT_APPLICATION_NAME);
        	}
        	
        	if (userAgentArray[1] == null || userAgentArray[1].isEmpty()) {
        		throw new SocketNotificationErrorException("Wrong version: " + userAgentArray[1] + " for client: " + userAgentArray[0], SocketNotificationError.USER_AGENT_WRONG_VERSION);
        	}

        	return userAgentArray;
        }
        
        /**
         * Entries in a product's supported versions are separated by semicolons, each in the form
         * name/versions.
         */
        private String[] getSupportedVersionsArray(String supportedVersions) throws SocketNotificationErrorException {
        	if (supportedVersions == null || supportedVersions.isEmpty()) {
        		throw new SocketNotificationErrorException("supportedVersions is " + supportedVersions, SocketNotificationError.USER_AGENT_IS_EMPTY);
        	}
        	
        	String[] supportedVersionsArray = supportedVersions.split(";");
        	return supportedVersionsArray;
        }
        
        /**
         * jsonVersions is a comma list of alternatives, and each version has colon-separated
         * parts. An exact part must equal the client part, "*" accepts anything, and "3+" accepts
         * 3 or higher. Missing allowed parts accept anything, and missing client parts count as 0.
         * The first matching alternative returns true. Client "12:5" against "11:*,12:3+" fails
         * the first on 12 ≠ 11 and passes the second. Client "12" against "12:3" fails, since its
         * second part counts as 0. Non-numeric parts throw NumberFormatException.
         */
        private boolean isVersionSupported(String clientVersion, String jsonVersions) throws NumberFormatException {
        	boolean versionSupported = false;
        	
        	String[] jsonVersionsArray = jsonVersions.split(",");
			String[] clientVersionArray = clientVersion.split(":");
			
			for (String jsonVersion : jsonVersionsArray) {
				String [] jsonVersionArray = jsonVersion.split(":");

				int numberOfIterations = 0;
				
				if (clientVersionArray.length > jsonVersionArray.length) {
					numberOfIterations = clientVersionArray.length;
				} else {
					numberOfIterations = jsonVersionArray.length;
				}
				
				for (int i = 0; i < numberOfIterations; i++) {
					int clientVersionItem;
	        		if (i < clientVersionArray.length) {
	        			clientVersionItem = Integer.parseInt(clientVersionArray[i]);
	        		} else {
	        			clientVersionItem = 0;
	        		}
	        		
	        		int jsonVersionItem;
	        		boolean exactJsonVersionItem = true;
	        		
	        		if (i < jsonVersionArray.length) {
	        			String jsonVersionItemStr = jsonVersionArray[i];
	        			
	        			if (jsonVersionItemStr.equals("*")) {
	        				jsonVersionItem = 0;
	        				exactJsonVersionItem = false;
	        			} else if (jsonVersionItemStr.contains("+")) {
	        				jsonVersionItemStr = jsonVersionItemStr.replace("+", "");
	        				
	        				jsonVersionItem = Integer.parseInt(jsonVersionItemStr);
	        				
	        				exactJsonVersionItem = false;
	        			} else {
	        				jsonVersionItem = Integer.parseInt(jsonVersionItemStr);
	        				
	        				exactJsonVersionItem = true;
	        			}
	        		} else {
        				jsonVersionItem = 0;
        				
	        			exactJsonVersionItem = false;
	        		}
	        		
					if (exactJsonVersionItem) {
						if (clientVersionItem != jsonVersionItem) {
							versionSupported = false;
							
	        				break;
						} else {
							versionSupported = true;
						}
					} else {
						if (clientVersionItem < jsonVersionItem) {
							versionSupported = false;
							
	        				break;
						} else {
							versionSupported = true;
						}
					}
				}
				
				if (versionSupported) {
					return versionSupported;
				}
			}
        	
        	return versionSupported;
        }
        
        /**
         * The fixed test-tool agent and the disabling toggle both return SUCCESS at once.
         * Otherwise the first cached product with a supported-versions entry of the same
         * application name is checked, and the product is added to or removed from the application
         * set. The stored cloud entry is then checked the same way. When both checks fail, the
         * cloud error is returned because it is assigned last, but the product goes only into the
         * application set. A report of both sets goes to the UI, and parse or lookup problems
         * return the matching error.
         */
        @Override
        public SocketNotificationError isUserAgentSupported(String userAgentFromClient) {
            // check if the client's product supported or not

            // default result
            SocketNotificationError userAgentSupported = SocketNotificationError.SUCCESS;
            
            // the cloud test tool is always accepted
            if (userAgentFromClient != null && userAgentFromClient.equals("AppManagerCloudTestTool/1:0")) {
            	return userAgentSupported;
            }
            
            // disabled user agent check in FTF
            if (toggleFeature.FTFGetToggle("/Application Manager Helper/Entitlement Service/Disable User Agent Verification")) {
        		return userAgentSupported;
            }

            try {
	            String[] clientUserAgentArray = getUserAgentArray(userAgentFromClient);

				// name of the client's application
	            String clientApplicationName = clientUserAgentArray[0];

	            // version of the client's application
	            String clientVersion = clientUserAgentArray[1];

	            // get json file
				Fnc fnc = databaseUtils.getCachedFnc();

				if (fnc == null) {
					throw new SocketNotificationErrorException("Cached fnc object is null", SocketNotificationError.FNC_OBJECT_EMPTY);
				}

				// looking for a list of products
				List<JsonProduct> jsonProducts = fnc.getProducts();
				
				if (jsonProducts == null) {
					throw new SocketNotificationErrorException("JsonProduct list in the fnc object is null", SocketNotificationError.JSON_PRODUCT_LIST_EMPTY);
				}

				// looking for the required product if exist
				String matchingJsonProductApplicationName = null;
				String matchingJsonProductSupportedVersions = null;
				JsonProduct matchingJsonProduct = null;
				// Products without supported versions are skipped. A malformed entry in any
				// scanned product throws and ends the whole check with that entry's error.
				for (JsonProduct jsonProduct : jsonProducts) {
					if (jsonProduct.getSupportedVersions() == null || jsonProduct.getSupportedVersions().isEmpty()) {
						continue;
					}
					
					String[] supportedVersionsArray = getSupportedVersionsArray(jsonProduct.getSupportedVersions());

					if (supportedVersionsArray == null) {
						continue;
					}
					
					for (String supportedVersions: supportedVersionsArray) {
						String[] jsonUserAgentArray = getUserAgentArray(supportedVersions);
						
						matchingJsonProductApplicationName = jsonUserAgentArray[0];
						matchingJsonProductSupportedVersions = jsonUserAgentArray[1];

		            	if (matchingJsonProductApplicationName != null && matchingJsonProductApplicationName.equals(clientApplicationName)) {
		            		matchingJsonProduct = jsonProduct;
		                	
		                	break;
		                }
					}

	                if (matchingJsonProduct != null) {
	                	break;
	                }
				}
				
				if (matchingJsonProduct == null) {
					throw new SocketNotificationErrorException("No product found for the clientApplicationName = " + clientApplicationName, SocketNotificationError.USER_AGENT_NO_JSON_PRODUCT_FOUND);
				}
				
				boolean applicationIsUnsupported = false;

				// The code and version recorded in the sets come from the matched product entry,
				// not from the client user agent.
				if (isVersionSupported(clientVersion, matchingJsonProductSupportedVersions)) {
            		// remove from application manager unsupported apps list
					removeFromAppManagerUnsupportedProducts(matchingJsonProduct.getProductCode(), matchingJsonProduct.getFncVersion());
	        	} else {
	        		// add to application manager unsupported apps list
	        		addAppManagerUnsupportedProducts(matchingJsonProduct.getProductCode(), matchingJsonProduct.getFncVersion());

					userAgentSupported = SocketNotificationError.USER_AGENT_VERSION_IS_NOT_SUPPORTED_IN_APPMANAGER;
					userAgentSupported.setApplicationNameFormat(clientApplicationName);
					
					applicationIsUnsupported = true;
	        	}
				
				// get the cloud user agent entry
				UserAgentEntity cloudUserAgent = userAgentDao.findByKey(clientApplicationName);

				String[] cloudUserAgentArray = null;
				String cloudSupportedVersions = null;
				if (cloudUserAgent != null) {
					cloudUserAgentArray = getUserAgentArray(cloudUserAgent.getValue());
					cloudSupportedVersions = cloudUserAgentArray[1];
				}
				
				// A client application with no cloud entry counts as unsupported in the cloud.
				if (cloudUserAgent != null && isVersionSupported(clientVersion, cloudSupportedVersions)) {
                	// remove from cloud unsupported products list
					removeFromCloudUnsupportedProducts(matchingJsonProduct.getProductCode(), matchingJsonProduct.getFncVersion());
	        	} else {
	        		if (!applicationIsUnsupported) {
	        			// add to cloud unsupported products
		        		addCloudUnsupportedProduct(matchingJsonProduct.getProductCode(), matchingJsonProduct.getFncVersion());
	        		}
	        		
					userAgentSupported = SocketNotificationError.USER_AGENT_VERSION_IS_NOT_SUPPORTED_IN_CLOUD;
					userAgentSupported.setApplicationNameFormat(clientApplicationName);
	        	}

				if (matchingJsonProduct != null) {
					try {
						sendUnsupportedAppsBySocket(userAgentFromClient);
					} catch (Exception e) {
						ExceptionLogger.logError(logger, e);
					}
				}
            } catch(NumberFormatException e) {
				userAgentSupported = SocketNotificationError.USER_AGENT_WRONG_NUMBER_FORMAT;
            	ExceptionLogger.logError(logger, e);
            } catch(SocketNotificationErrorException e) {
				userAgentSupported = e.getSocketNotificationError();
            	ExceptionLogger.logError(logger, e);
            }

			return userAgentSupported;
		}
    }
    
    /**
     * Groups the userAgents array by application name: ["A/1:0","A/2:*","B/3"] becomes A →
     * "A/1:0,2:*" and B → "B/3", the form that getUserAgentArray and isVersionSupported read back
     * later. Any failure, including an entry without "/", gives null instead of a partial map.
     */
    public Map<String, String> convertUserAgentJsonStringToMap(final String jsonString) {
    	Map<String, String> map = new HashMap<String, String>();

    	String separator = "/";
    	
		try {
			JSONParser parser = new JSONParser();
			
			org.json.simple.JSONObject jsonObject = (org.json.simple.JSONObject) parser.parse(jsonString);
			
			JSONArray jsonArray = (JSONArray) jsonObject.get("userAgents");

			for (int i = 0; i < jsonArray.size(); i++) {
				String str = (String) jsonArray.get(i);
				
				String[] tokens = str.split(separator);
				
				String value = map.get(tokens[0]);
				if (value == null) {
					map.put(tokens[0], tokens[0] + "/" + tokens[1]);
				} else {
					map.put(tokens[0], value + "," + tokens[1]);
				}
			}
		} catch (Exception e) {
			ExceptionLogger.logError(logger, e);
			
			return null;
		}
		
		return map;
    }

	@Override
	public void fetchUserAgent() {
		try {
			String url = upstreamLinksDao.findByServiceName("avid:compatibilities").getAddress();
			
			// strips /* ... */ comments from the fetched text
			String regExp = "[/][*][^*/]*[*][/]";
			
			String compatibilitiesAsJsonString = getSubscriptionsAsJsonStringFromService(url, null ,null);

			if (compatibilitiesAsJsonString != null && !compatibilitiesAsJsonString.isEmpty()) {
				String line = compatibilitiesAsJsonString.replaceAll(regExp, "").trim();
				
				Map<String, String> map = convertUserAgentJsonStringToMap(line);

				Set<String> keys = map.keySet();
				
				for (String key : keys) {
					UserAgentEntity userAgentEntity = new UserAgentEntity();

					userAgentEntity.setName(key);
					userAgentEntity.setValue(map.get(key));
					
					userAgentDao.insert(userAgentEntity);
				}
			} else {
				logger.error("Can't fetch user agent from upstream");
			}
		} catch(Exception e) {
			ExceptionLogger.logError(logger, e, "User agent page does not exist");
		}
	}

    /**
     * Stores the resource entitlements under EVERYWHERE_ENTITLEMENTS. A null or empty body, or any
     * other failure, becomes the resource entitlements error.
     */
    @Override
    public void fetchAvidResourceEntitlements(Account account) throws SocketNotificationErrorException {
        try {
            if (account == null) {
                throw new Exception("Account is null");
            }
            Token token = account.getTokenByName("avidAccessToken");
            upstreamLinksDao.findByServiceName("avid-auth:token-current").getAddress();
            UpstreamLinksEntity avidServiceTemplate = upstreamLinksDao.findByServiceName("avid:services");
            String path = "/entitlements";

            String url = buildAddressFromURITemplate(avidServiceTemplate.getAddress(), "avid.resource", path);
            String avidResourceEntitlementsAsJsonString = getSubscriptionsAsJsonStringFromService(url, token.getName(), token.getValue());
            if (avidResourceEntitlementsAsJsonString == null || avidResourceEntitlementsAsJsonString.isEmpty()) {
                throw new Exception("Can't fetch Avid Resource Entitlements from upstream");
            }

            RowEntitlementsEntity rowEntitlementsEntity = new RowEntitlementsEntity();
            rowEntitlementsEntity.setKey("EVERYWHERE_ENTITLEMENTS");
            rowEntitlementsEntity.setValue(avidResourceEntitlementsAsJsonString);
            rowEntitlementsEntity.setAccountId(account.getId());
            rowEntitlementsDao.insert(rowEntitlementsEntity);
        } catch (Exception e) {
            ExceptionLogger.logError(logger, e);
            throw new SocketNotificationErrorException(SocketNotificationError.FETCH_AVID_RESOURCE_ENTITLEMENTS_ERROR);
        }
    }

    /*
     ** Fetches the account's resource allocations and stores them.
     ** When the cloud storage toggle is on, each allocation's resourceId and total utilization
     ** are also kept in a map keyed by resourceId.
     */
    @Override
    public void fetchAvidResourceAllocations(Account account) throws SocketNotificationErrorException {
        try {
            if (account == null) {
                throw new Exception("Account is null");
            }
            Token token = account.getTokenByName("avidAccessToken");
            upstreamLinksDao.findByServiceName("avid-auth:token-current").getAddress();
            UpstreamLinksEntity avidServiceTemplate = upstreamLinksDao.findByServiceName("avid:services");
            String path = "/allocations";

            String url = buildAddressFromURITemplate(avidServiceTemplate.getAddress(), "avid.resource", path);
            String avidResourceAllocationsAsJsonString = getSubscriptionsAsJsonStringFromService(url, token.getName(), token.getValue());
            // Parsing for the usage map runs before the emptiness check below. With the toggle on,
            // a null body fails inside the parser and still ends as the allocations error, with
            // nothing stored.
            if (toggleFeature.FTFGetToggle("/Application Manager Helper/Cloud Storage And Project Counter") == true) {
                JSONParser parser = new JSONParser();
                org.json.simple.JSONObject avidResourceAllocationsAsJsonObject = (org.json.simple.JSONObject) parser.parse(avidResourceAllocationsAsJsonString);
                parseCurrentProjectCloudUsage(avidResourceAllocationsAsJsonObject);
            }
            if (avidResourceAllocationsAsJsonString == null || avidResourceAllocationsAsJsonString.isEmpty()) {
                throw new Exception("Can't fetch Avid Resource Allocations from upstream");
            }

            RowEntitlementsEntity rowEntitlementsEntity = new RowEntitlementsEntity();
            rowEntitlementsEntity.setKey("EVERYWHERE_ALLOCATIONS");
            rowEntitlementsEntity.setValue(avidResourceAllocationsAsJsonString);
            rowEntitlementsEntity.setAccountId(account.getId());
            rowEntitlementsDao.insert(rowEntitlementsEntity);
        } catch (Exception e) {
            ExceptionLogger.logError(logger, e);
            throw new SocketNotificationErrorException(SocketNotificationError.FETCH_AVID_RESOURCE_ALLOCATIONS_ERROR);
        }
    }

    /**
     * Reads results[]. Each entry with a utilization object stores its total under its resource
     * id, replacing any older value. Both values come through readStringField, so an absent one is
     * stored as "". Failures are logged, and entries added before them stay.
     */
    private void parseCurrentProjectCloudUsage(org.json.simple.JSONObject avidResourceAllocationsAsJsonObject) {
        try {
            JSONArray avidResourceAllocationsAsJsonArray = (JSONArray) avidResourceAllocationsAsJsonObject.get("results");
            for (int i = 0; i < avidResourceAllocationsAsJsonArray.size(); i++) {
                org.json.simple.JSONObject jsonObj = (org.json.simple.JSONObject) avidResourceAllocationsAsJsonArray.get(i);
                if (jsonObj == null) {
                    continue;
                }

                String resourceId = readStringField(jsonObj, "resourceId");
                org.json.simple.JSONObject utilizationJson = (org.json.simple.JSONObject) jsonObj.get("utilization");
                if (utilizationJson == null) {
                    continue;
                }

                String totalUtilization = readStringField(utilizationJson, "total");
                if (resourceId == null || totalUtilization == null) {
                    continue;
                }

                MyAvidAccountResourcesAllocation myAvidAccountResourcesAllocation = new MyAvidAccountResourcesAllocation();
                myAvidAccountResourcesAllocation.setResourceIdField(resourceId);
                myAvidAccountResourcesAllocation.setTotalUtilizationField(totalUtilization);
                myAvidAccountResourcesAllocationMap.put(resourceId, myAvidAccountResourcesAllocation);
            }
        } catch(Exception e) {
            ExceptionLogger.logError(logger, e);
        }
    }

    /**
     * Broadcasts the authenticated account's authorization to all subscribers; nothing is sent
     * when no account is authenticated.
     */
    @Override
    public void broadcastAuthorizationMessage() {
        try {
            Account account = accountDao.findAuthenticated();
            if (account != null) {
                BasicSocketNotification<AuthorizationMessage> message = new BasicSocketNotification<>();
                fillAuthorizationMessage(message, "broadcast", account);
                webSocketService.notifyAllSubscribes(message);
            }
        } catch (Exception e) {
            ExceptionLogger.logError(logger, e);
        }
    }

    /*
     ** Holds cookies received before the account exists and inserts them into the account
     ** once it is created, then broadcasts an authorization message.
     */
    public class ItemsPostponedUntilAccountCreated {
        private AvidCookieDao avidCookieDao;
        /**
         * Raised by each addition and lowered once the cookies are written, so a write and its
         * broadcast happen only when something was added since the last write.
         */
        private boolean postponeItemsUntilAccountIsCreated = false;
        /**
         * Maps a cookie name to its details, with the value kept under the key "value". The map is
         * not cleared after a write, so each later write sends every cookie recorded so far.
         */
        Map<String, Map<String, String>> cookies = null; // items to postpone.

        public ItemsPostponedUntilAccountCreated(AvidCookieDao avidCookieDao) {
            this.avidCookieDao = avidCookieDao;
        }

        /**
         * A null or empty name is rejected with a log; adding the same name again replaces its
         * value.
         */
        public void addPostponedCookie(String cookieName, String cookieValue) {
            synchronized(this) {
                if (cookieName == null || cookieName.isEmpty()) {
                    logger.error("Can't add cookie with name = \"" + cookieName + "\" to the account");
                    return;
                }
                postponeItemsUntilAccountIsCreated = true; // switch on stack mode
                Map<String, String> cookieDetails = null;
                if (cookies == null) {
                    cookies = new HashMap<>();
                }

                cookieDetails = cookies.get(cookieName);
                if (cookieDetails == null) {
                    cookieDetails = new HashMap<>();
                    cookies.put(cookieName, cookieDetails);
                }

                cookieDetails.put("value", cookieValue);
            }
        }

        /**
         * Both methods lock this holder, so a cookie added during a write waits until the write
         * and broadcast finish. The broadcast uses the outer service's fillAuthorizationMessage
         * and websocket service.
         */
        public void fillAccountWithPosponedItems(Account account) {
            synchronized(this) {
                if (postponeItemsUntilAccountIsCreated) {
                    avidCookieDao.insertCookiesByAccountId(account.getId(), cookies);
                    postponeItemsUntilAccountIsCreated = false; // switch off stack mode
                    BasicSocketNotification<AuthorizationMessage> message = new BasicSocketNotification<>();
                    EntitlementServiceImpl.this.fillAuthorizationMessage(message, "broadcast", account);
                    EntitlementServiceImpl.this.webSocketService.notifyAllSubscribes(message);
                }
            }
        }
    }

}
