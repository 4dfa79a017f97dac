package com.dratetro.upstream.service.impl;
import com.dratetro.fncservice.common.FTF.ToggleFeature;
import com.dratetro.fncservice.common.dto.responses.Account;
import com.dratetro.fncservice.common.dto.responses.Address;
import com.dratetro.fncservice.common.dto.responses.Entitlement;
import com.dratetro.fncservice.common.dto.responses.Entitlements;
import com.dratetro.fncservice.common.dto.responses.IncludedSupportContract;
import com.dratetro.fncservice.common.dto.responses.MyAvidCloudBundlesField;
import com.dratetro.fncservice.common.dto.responses.MyAvidProducts;
import com.dratetro.fncservice.common.dto.responses.MyAvidSubscriptionDownload;
import com.dratetro.fncservice.common.dto.responses.NotYetDownloaded;
import com.dratetro.fncservice.common.dto.responses.ProductDetailCollection;
import com.dratetro.fncservice.common.dto.responses.PurchasedPlugins;
import com.dratetro.fncservice.common.dto.responses.Token;
import com.dratetro.fncservice.common.exceptions.ExceptionLogger;
import com.dratetro.fncservice.common.exceptions.SocketNotificationError;
import com.dratetro.fncservice.common.serialization.XmlClassSerializer;
import com.dratetro.fncservice.common.websocket.BasicSocketNotification;
import com.dratetro.fncservice.common.websocket.NotificationError;
import com.dratetro.fncservice.common.websocket.TokenZeroError;
import com.dratetro.fncservice.dao.TokenDao;
import com.dratetro.fncservice.dao.UpstreamLinksDao;
import com.dratetro.fncservice.dao.entitie.TokenEntity;
import com.dratetro.fncservice.event.SendMessageEvent;
import com.dratetro.fncservice.event.publisher.EventPublisher;
import com.dratetro.upstream.service.EntitlementService;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import org.json.JSONObject;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EntitlementServiceImpl implements EntitlementService {

	public static final Logger logger = LoggerFactory
			.getLogger(EntitlementServiceImpl.class);

	@Autowired
	private TokenDao tokenDao;

	@Autowired
	EventPublisher eventPublisher;

	@Autowired
	private UpstreamLinksDao upstreamLinksDao;
	
	@Autowired
	private ToggleFeature toggleFeature;

	private Set<String> cloudUsupportedProducts;
	private Set<String> appManagerUnsupportedProducts;

	private void parseNotYetDownloaded(
			org.json.simple.JSONObject myAvidProductsJsonObject,
			List<NotYetDownloaded> notYetDownloadedList) {

		// A missing NotYetDownloaded key leaves the caller's list unchanged. Otherwise one entry
		// is appended per array element, in array order.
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

	private void parseCloudBundlesField(
			org.json.simple.JSONObject myAvidProductsJsonObject,
			Map<String, MyAvidCloudBundlesField> cloudBundlesFieldMap ) {

		// Any failure here, such as a missing CloudBundles object or array or an element of an
		// unexpected type, is logged and swallowed. Entries put into the map before the failure
		// stay there, so the caller may get a partial map rather than an exception.
		try {

			org.json.simple.JSONObject myAvidCloudBundlesFieldJsonObject = (org.json.simple.JSONObject) myAvidProductsJsonObject
					.get("CloudBundles");

			JSONArray myAvidCloudBundlesFieldJsonArray = (JSONArray) myAvidCloudBundlesFieldJsonObject
					.get("SharedCloudEntitlements");

			JSONArray myAvidCloudEntitlementsJsonArray = (JSONArray) myAvidCloudBundlesFieldJsonObject
					.get("CloudEntitlements");

			// merge the cloud entitlements into the shared ones
			for (int i = 0; i < myAvidCloudEntitlementsJsonArray.size(); i++) {
				// The CloudEntitlements entries are appended to the parsed SharedCloudEntitlements
				// array itself, so both lists are walked by the one loop below. Because the map is
				// keyed by SubscriptionRT, a later entry with the same key replaces an earlier
				// one. A cloud entitlement therefore wins over a shared one with the same
				// SubscriptionRT.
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

					// Entries lacking either Limit or SubscriptionRT are skipped silently; both
					// are needed to build the entry and its key.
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

		// Same OS rules as in getMyAvidProductsFromJson: only "Mac OS X" exactly, or a name
		// containing "win" in any case, yields downloads. Otherwise the map comes back empty.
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

	@Override
	public MyAvidProducts getMyAvidProductsFromJson(String myAvidProductsAsJson)
			throws Exception {

		// The Map downloadsByProductCode will contain all the available
		// downloads for the current OS grouped by the product code
		MyAvidProducts myAvidProducts = new MyAvidProducts();

		// All three collections are attached to the result before any early return. A caller
		// therefore always gets non-null, possibly empty, collections, even when the OS is not
		// recognised.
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

		// Only the exact name "Mac OS X" maps to mac. Any other name containing "win" in any case
		// maps to win. Every other OS, and a null os.name, returns an empty result without parsing
		// the JSON.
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
		// Cloud bundle data is read only while this feature toggle is on. When it is off, the map
		// attached to the result stays empty.
		parseCloudBundlesField(myAvidProductsJsonObject, cloudBundlesFieldMap );
		}

		return myAvidProducts;

	} // end of MyAvidProducts getMyAvidProductsFromJson
	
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

		// Both flags must be present; if either is absent the method returns null rather than a
		// partial object. A missing UserInfo object ends in an exception instead.
		if ((isPublic == null) || (isShowingPrompt == null)) {
			
			return null;
		}
		
		// The output key is "isPublic" with a lower-case i, while the input key is "IsPublic". For
		// example, ShowPrompt=true and IsPublic=false give {"ShowPrompt":true,"isPublic":false}.
		userInfoDetails = "{\"ShowPrompt\":" + isShowingPrompt.toString() + ",\"isPublic\":" + isPublic.toString() + "}";
				
		return userInfoDetails;

	} // end of getMyAvidUserInfoDetails
	

	// Create Entitlements object, and return it
	protected Entitlements getEntitlementsFromJson(
			String entitlementsAsJson) throws Exception {
		
				
		Entitlements entitlements = new Entitlements();

		Collection<Entitlement> entitlementsCollection = new ArrayList<Entitlement>();

		org.json.simple.JSONObject json = (org.json.simple.JSONObject) new JSONParser()
				.parse(entitlementsAsJson);

		// The entitlements are expected as a JSON array under "response". The result holds one
		// Entitlement per array element, in the same order.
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

			// The support contract object is passed on as read, even when the key is absent.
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

		// A new JAXB context is built on every call. This deprecated path is kept beside the JSON
		// parser above.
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

		// Same hardened StAX setup as the other XML readers: the unmarshaller reads through a
		// stream reader with DTD support and external entities both turned off.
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

	@Override
	public void sendUnsupportedAppsBySocket(String clientUserAgent)
			throws Exception {

		BasicSocketNotification<String> unsupportedAppsMessage = new BasicSocketNotification<String>();

		unsupportedAppsMessage.setType("sso_client_connection");
		unsupportedAppsMessage.setSubject("avid.ssoClientConnection.errors");
		// The data payload is an empty string; the content travels in the error entries.
		unsupportedAppsMessage.setData(new String());

		// Unsupported products in either set switch the message from the single SUCCESS entry to
		// error entries. The two error kinds are never mixed with SUCCESS.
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

			// The %AppName placeholder in the error text is replaced with the client user agent
			// string.
			String unsupportedAppManagerAppsErrorDescription = SocketNotificationError.USER_AGENT_VERSION_IS_NOT_SUPPORTED_IN_APPMANAGER
					.toString().replace("%AppName", clientUserAgent);

			unsupportedAppManagerAppsError
					.setErrorDescription(unsupportedAppManagerAppsErrorDescription);

			Map<String, String> appManagerParams = new HashMap<String, String>();

			if (appManagerUnsupportedProducts != null) {

				// Each unsupported product name becomes a parameter with the value "True". For
				// example, products {A, B} give params {A=True, B=True}.
				for (String currentString : appManagerUnsupportedProducts) {

					appManagerParams.put(currentString, "True");
				}
			}

			// The AppManager error is added only when it carries at least one product. If only the
			// cloud set is non-empty, the message holds just the cloud error.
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

			// Same rule as for AppManager: the cloud error is included only when it names at least
			// one product.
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

		// Formatted output makes the socket payload indented XML rather than a single line.
		jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

		StringWriter xmlUnsupportedApps = new StringWriter();
		jaxbMarshaller.marshal(unsupportedAppsMessage, xmlUnsupportedApps);

		String xmlToSend = xmlUnsupportedApps.toString();

		// The type and subject passed here repeat the ones set on the message at the top of this
		// method, so change them in both places together.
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

	@Override
	public Token getTokenByAccount(Account account)
			throws Exception {
		// A null account, or an account without an avidAccessToken, yields Account.getNullToken()
		// rather than null.
		if (account != null) {
			Token token = account.getTokenByName("avidAccessToken");
			if (token != null) {
				// The current-token URL is looked up from the upstream links on every call and
				// stamped onto the returned token.
				String urlCurrentToken = upstreamLinksDao.findByServiceName(
						"avid-auth:token-current").getAddress();
				token.setUrlCurrentToken(urlCurrentToken);
				return token;
			}
		}
		return Account.getNullToken();
	}

	@Override
	public void insertTokenIntoDatabase(Token token) throws Exception {
		TokenEntity tokenEntity = new TokenEntity();

		// Only these six fields are copied into the entity; any other Token state is not stored.
		tokenEntity.setId(token.getId());
		tokenEntity.setName(token.getName());
		tokenEntity.setValue(token.getValue());
		tokenEntity.setCreatedTime(token.getCreatedTime());
		tokenEntity.setExpiredTime(token.getExpiredTime());
		tokenEntity.setAccountId(token.getAccountId());

		tokenDao.insert(tokenEntity);
	}

	private void sendErrorToUI(AppManError error) {
		// Failures while building or publishing the notification are logged and not rethrown, so
		// reporting an error never raises a new one to the caller.
		try {
			// The internal description goes to the log only; the notification carries the whole
			// error object.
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
}
