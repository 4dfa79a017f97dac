package com.dratetro.upstream.service.impl;

import com.dratetro.fncservice.common.BundledPlugin;
import com.dratetro.fncservice.common.dto.responses.Account;
import com.dratetro.fncservice.common.dto.responses.Entitlement;
import com.dratetro.fncservice.common.dto.responses.Token;
import com.dratetro.fncservice.common.exceptions.ExceptionLogger;
import com.dratetro.fncservice.common.exceptions.SocketNotificationError;
import com.dratetro.fncservice.common.websocket.Access;
import com.dratetro.fncservice.common.websocket.AuthorizationMessage;
import com.dratetro.fncservice.common.websocket.BasicSocketNotification;
import com.dratetro.fncservice.common.websocket.EntitlementsMessage;
import com.dratetro.fncservice.common.websocket.Identity;
import com.dratetro.fncservice.common.websocket.OnlineState;
import com.dratetro.fncservice.common.websocket.ProductStateChanges;
import com.dratetro.fncservice.common.websocket.RawEntitlements;
import com.dratetro.fncservice.dao.AccountDao;
import com.dratetro.fncservice.dao.AvidCookieDao;
import com.dratetro.fncservice.dao.BundledPluginsDao;
import com.dratetro.fncservice.dao.MarketplaceCookieDao;
import com.dratetro.fncservice.dao.RowEntitlementsDao;
import com.dratetro.fncservice.dao.entitie.RowEntitlementsEntity;
import com.dratetro.upstream.service.EntitlementService;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import java.text.DateFormat;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import javax.annotation.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EntitlementServiceImpl implements EntitlementService {
	 
	/**
	 * Checks run from outermost to innermost and the first failure is returned. SUCCESS requires a
	 * non-empty user agent.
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
	
	/**
	 * Same checks and order as isAuthorizationMessageValid.
	 */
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
	
	/**
	 * Same checks and order as isAuthorizationMessageValid.
	 */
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
	
	/**
	 * Same checks and order as isAuthorizationMessageValid.
	 */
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
	 * Fills the message in place and creates any missing nested part. A null message is ignored. A
	 * null account falls back to the authenticated one, and with no account the message is still
	 * sent, without credentials.
	 */
	private void fillAuthorizationMessage(BasicSocketNotification<AuthorizationMessage> authorizationMessage, String messageType, Account account)
	{
		Token token = null;
		String email = "";
		String accessToken = "";
		
		if(authorizationMessage == null)
			return;
		
		// Any failure while fetching the account or token is only logged. The message is still
		// built, with an empty email and access token.
		try
		{
			if(account == null){
				// No account given, so fall back to the authenticated user
				account = accountDao.findAuthenticated();
			}
			
			if(account != null){
				token = getTokenByAccount(account);
				email = account.getEmail();
				// A token value of "0", empty or null counts as no token. The access token then
				// stays empty, and the cookie and IAM token sections below are skipped.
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
		
		com.dratetro.fncservice.common.websocket.Component component = data.getComponent();
		if(component == null)
			component = data.createComponent();
		
		Identity identity = data.getIdentity();
		if(identity == null)
			identity = data.createIdentity();
		
		Access access = authorizationMessage.getData().getAccess();
		if(access == null)
			access = data.createAccess();
	
		// Cookies are attached only when there is a usable access token.
		if(!accessToken.isEmpty()){
			Access.Avid avid = access.getAvid();
			if(avid == null)
				avid = access.createAvid();
			
			Map<String,Map<String,String> > avidCookies = null;
			if(account != null && account.getId() != null)
				avidCookies = avidCookieDao.findCookiesByAccountId(account.getId());
			
			// When the DAO finds no cookies, the object's own cookie map is created instead.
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
		
		
		// The endpoints URL is set even when there is no access token.
		everywhere.setEndpoints(upstreamUrl + "/endpoints");
		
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
				
				// A missing timestamp is sent as null rather than skipped.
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

		// Always written, and written as "" when no usable token was found.
		tokens.setAccessToken(accessToken);
		
		// Alias and email both carry the account email, or "" when none was found. The ids and
		// component name are fixed literals.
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
	 * Builds one element per entitlement, holding its EntitlementID and a BundledPlugins array.
	 * That array always has exactly one object, which is empty when no plugin qualifies.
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
				
				// Keeps only the text before the first space. An end date without a space makes
				// indexOf return -1 and substring throw, and the caller then logs it and returns
				// null.
				pluginEndDate = pluginEndDate.substring(0, pluginEndDate.indexOf(" "));
				
				// Plugins are kept only when the status is not "expired" in any letter case and
				// the end date is strictly after today, so a plugin ending today is left out.
				// LocalDate.parse needs an ISO date such as 2024-05-31.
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
			
			// Added even when no plugin qualifies, so every entitlement has a BundledPlugins
			// entry.
			bundledPluginsJson.add(bundledObject);
			bundledPluginsEntitlementsJson.add("BundledPlugins", bundledPluginsJson);
			
			// Add object to the array
			bundledPluginsEntitlementsArray.add(bundledPluginsEntitlementsJson);
		}
		
		return bundledPluginsEntitlementsArray;
	}
	
	
	/**
	 * Any exception, including one from a null account or a bad end date, is logged and gives
	 * null.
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
	 * Returns USER_NOT_AUTHORIZED when there is no account or usable token. Otherwise it fills
	 * every section, and a section with no data gets a null raw value.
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
		
		// A failure here is only logged and filling goes on with an empty email. The early returns
		// are the only way the message is left untouched.
		try
		{
			if(account == null){
				account = accountDao.findAuthenticated();
				if(account == null)
					return SocketNotificationError.USER_NOT_AUTHORIZED;
			}
			
			token = getTokenByAccount(account);
			// A missing value or "0" counts as unauthorized, and the message is returned unfilled.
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
		// Unknown keys and null keys are skipped. If a key repeats, the last row wins, and a key
		// with no row keeps "".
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
			// Gson turns an empty or missing row into null, and turns JSON into maps, lists,
			// strings and doubles. The first syntax error skips every later parse, so those
			// sections stay null.
			marketplaceSubscriptionsObject = gson.fromJson(marketplaceSubscriptionsString, Object.class);
			marketplaceOrderItemsObject = gson.fromJson(marketplaceOrderItemsString, Object.class);
			marketplaceResoldEntitlementsObject = gson.fromJson(marketplaceResoldEntitlementsString, Object.class);
			everywhereEntitlementsObject = gson.fromJson(everywhereEntitlementsString, Object.class);
			everywhereAllocationsObject = gson.fromJson(everywhereAllocationsString, Object.class);
			// A null array from getBundledPluginsJsonObject also gives null here rather than an
			// exception.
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
		
		everywhere.setEndpoints(upstreamUrl + "/endpoints");
		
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
	 * Same account and token rules as fillEntitlementsMessage. The subscribe flag is passed
	 * through unchanged.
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
	
	public static final Logger logger = LoggerFactory.getLogger(EntitlementServiceImpl.class);
	
	/**
	 * Injected by bean name, so it gets the cached account DAO.
	 */
	@Resource(name = "accountDaoCached")
	private AccountDao accountDao;
	
	@Autowired
	private AvidCookieDao avidCookieDao;
	
	@Autowired
	private MarketplaceCookieDao marketplaceCookieDao;
	
	@Autowired
	private BundledPluginsDao bundledPluginsDao;
	
	@Autowired
	private RowEntitlementsDao rowEntitlementsDao;
	
	private DateFormat formatter = null;
	
	/**
	 * Used as the prefix of "/endpoints", so a trailing slash would give "//endpoints".
	 */
	public String upstreamUrl;
}
