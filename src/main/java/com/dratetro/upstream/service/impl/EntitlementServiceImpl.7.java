package com.dratetro.upstream.service.impl;
import com.dratetro.fncservice.common.FTF.ToggleFeature;
import com.dratetro.fncservice.common.dto.responses.Account;
import com.dratetro.fncservice.common.dto.responses.CollaborationContext;
import com.dratetro.fncservice.common.dto.responses.CollaborationIdentity;
import com.dratetro.fncservice.common.dto.responses.Entitlement;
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
import com.dratetro.fncservice.common.serialization.XmlClassSerializer;
import com.dratetro.fncservice.common.websocket.BasicSocketNotification;
import com.dratetro.fncservice.dao.AccountDao;
import com.dratetro.fncservice.dao.RowEntitlementsDao;
import com.dratetro.fncservice.dao.UpstreamLinksDao;
import com.dratetro.fncservice.dao.entitie.RowEntitlementsEntity;
import com.dratetro.fncservice.dao.entitie.UpstreamLinksEntity;
import com.dratetro.fncservice.dao.service.DatabaseUtils;
import com.dratetro.fncservice.event.SendMessageEvent;
import com.dratetro.fncservice.event.publisher.EventPublisher;
import com.dratetro.upstream.service.EntitlementService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.annotation.Resource;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EntitlementServiceImpl implements EntitlementService {
	public final static Logger logger = LoggerFactory.getLogger(EntitlementServiceImpl.class);
	@Resource (name="accountDaoCached")
	private AccountDao accountDao;

	@Autowired
	EventPublisher eventPublisher;

	@Autowired
	private DatabaseUtils databaseUtils;

	
	@Autowired
	private RowEntitlementsDao rowEntitlementsDao;

	@Autowired
	private UpstreamLinksDao upstreamLinksDao;
	
	@Autowired
	private ToggleFeature toggleFeature;
	
	@Autowired
	private JsonProductListTool jsonProductListTool;

	private boolean isOnlineState = true;
	
	private Map<String, CollaborationContext> collaborationContextIDMap = new HashMap<String, CollaborationContext>();
	private Map<String, CollaborationIdentity> collaborationIdentityMap = new HashMap<String, CollaborationIdentity>();
	private String avidNotificationConsumerId;
	
	/**
	 * Runs the GET and, for a status below 400, returns the body with its lines joined without
	 * separators, so "a\nb" becomes "ab". Otherwise it logs and throws AppManError built from the
	 * last error body.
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
				// A failure to close the reader is only logged, so it never hides the response
				// already read.
				try {
					if (rd != null)
						rd.close();
				} catch (Exception ex) {
					ExceptionLogger.logError(logger, ex);
				}
			}
			// A retry is considered only for a readable response whose status is 400 or above and
			// which needToPerformAdditionalAttempt accepts. Any status below 400 returns the body
			// at once, whatever it contains.
			boolean performAdditionalAttempt = false;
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
			// The returned interval drives the loop exit, because the loop continues only while
			// the interval is still 1. Getting 1 back here would keep retrying as long as the
			// server keeps sending a retryable status.
			timeIntervalUntilNewAttemptInSec = waitAndCalculateNewTime(timeIntervalUntilNewAttemptInSec);
		}
		errorMessage.append("Skip request");
		logger.error(errorMessage.toString());
		AppManError appManError = new AppManError();
		try { 
			JSONParser parser = new JSONParser();
			// The error body is expected to be a JSON object with "code" and "status". A missing
			// field makes get return null and toString throw, and that NullPointerException
			// message becomes the description. A body that is not JSON throws ParseException from
			// here instead of AppManError.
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
	 * Synchronized, so only one request runs at a time, and each call builds its own client. An
	 * unknown host is reported as offline mode; every other failure is logged and gives null.
	 */
	public synchronized String getServices(String url) throws OfflineModeException {
		try {
			HttpClient client = HttpClientBuilder.create().build();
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
	 * Turns each object-valued entry of "_links" into an entity of link name and its "href". Other
	 * value types produce no entity. A missing "_links" throws.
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
			// Any failure, including no cached Fnc yet, is only logged, and nothing is sent.
			logger.warn("product list is not ready");
			e.printStackTrace();
		}
	}
	
	private B2BEntitlements getB2BEntitlementsFromJson(String entitlementsAsJson) throws Exception {
		B2BEntitlements b2bEntitlements = new B2BEntitlements();
		Collection<B2BEntitlement> b2bEntitlementsCollection = new ArrayList<B2BEntitlement>();
		// Expects {"response":[{..., "SerialsGroupedByCodes":[{"Partnumber", "Code",
		// "SerialInfos":[{"SerialNumber", "SerialDisplayName"}]}]}]}. A missing array makes get
		// return null and the size() call throw.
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
	
	private boolean fetchB2BEntitlements(Account account) throws OfflineModeException {
		Token token = account.getTokenByName("avidAccessToken");
		UpstreamLinksEntity avidServiceTemplate = upstreamLinksDao.findByServiceName("avid:services");
		// The identity id is taken from the "avidAccessToken" token, and a missing token or link
		// throws before the try. Every failure inside the try is sent to the UI and yields false
		// instead of propagating.
		String path = "/principals/" + token.getIdentityId() + "/resold-entitlements";
		String url = buildAddressFromURITemplate(avidServiceTemplate.getAddress(), "avid.account.sf", path);
		try {
			String b2bEntitlementsAsJsonString = getSubscriptionsAsJsonStringFromService(url, token.getName(), token.getValue());
			if (b2bEntitlementsAsJsonString != null && !b2bEntitlementsAsJsonString.isEmpty()) {
				//save json
				RowEntitlementsEntity rowEntitlementsEntity = new RowEntitlementsEntity();
				// The raw JSON is stored before parsing, so it is kept even when parsing below
				// fails.
				rowEntitlementsEntity.setKey("MARKETPLACE_RESOLD_ENTITLEMENTS");
				rowEntitlementsEntity.setValue(b2bEntitlementsAsJsonString);
				rowEntitlementsEntity.setAccountId(account.getId());
				rowEntitlementsDao.insert(rowEntitlementsEntity);
			}
			// A null or empty response still reaches the parser. Any exception from it ends in the
			// generic error path below.
			B2BEntitlements b2bEntitlements = getB2BEntitlementsFromJson(b2bEntitlementsAsJsonString);
			for (B2BEntitlement b2BEntitlement : b2bEntitlements) {
				b2BEntitlement.setAccountId(account.getId());
			}
			account.setB2BEntitlementCollection(b2bEntitlements);
			// True only when at least one resold entitlement was parsed.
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
	
	@Override
	public Account retrieveAndShareEntitlementsForAccount(Account account, Boolean... retrieveAllocations) throws Exception, OfflineModeException {
		// When offline, nothing is fetched or sent and the account comes back exactly as passed
		// in. The same happens for a missing or invalid token.
		if (isOnlineState) {
			boolean isCriticalError = false;
			List<SocketNotificationError> errors = new ArrayList<SocketNotificationError>();
			Token token = getTokenByAccount(account);
			if (token != null && token.isTokenValid()) {
				try {
					// The free entitlement is added only when the My Avid toggle is off and at
					// least one resold entitlement was found. If this step throws,
					// fetchEntitlementsFromUpstream is skipped as well.
					if (!toggleFeature.FTFGetToggle("/Application Manager Helper/My Avid") && fetchB2BEntitlements(account)) {
						Entitlement freeEntitlement = getFreeEntitlement(account.getId(), "FreeEntitlement", "FreeEntitlement");
						freeEntitlement.setProductLine("PL");
						account.getEntitlementCollection().add(freeEntitlement);
					}
					fetchEntitlementsFromUpstream(account);
				} catch (SocketNotificationErrorException e) {
					errors.add(e.getSocketNotificationError());
					// Only an upstream entitlements failure is critical. Other errors are
					// collected and reported with the token, but the entitlements are still sent.
					if (e.getSocketNotificationError() == SocketNotificationError.FETCH_ENTITLEMENTS_FROM_UPSTREAM_ERROR) {
						isCriticalError = true;
					}
				}
				
				// Allocations are fetched only when the first optional argument is true. A null
				// element there throws.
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
				// The account is re-read by email after all fetches, so what is sent and returned
				// is the stored record, not the instance passed in.
				account = accountDao.findByEmail(account.getEmail());
				
				boolean notifyWebsocketSubscribers = false;
				if (isCriticalError) {
					// On a critical error the token value is replaced with "0" and subscribers are
					// notified, followed by an empty entitlement list.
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
	
	@Override
	public void updateAccountAndEntitlementsByNewAccessToken(String tokenAccess) throws Exception {
		updateAccountAndEntitlementsByNewAccessToken(tokenAccess, "");
	}
	
	@Override
	public void handleCollaborationContextIds(Token token) {
		if (toggleFeature.FTFGetToggle("/Application Manager Helper/Chat Collaboration Messages Distinguisher")) {
			try {
				// The details are fetched before the maps are cleared, so a failed request leaves
				// the previous maps in place.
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

}
