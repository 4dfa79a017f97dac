package com.dratetro.upstream.service.impl;
import com.dratetro.fncservice.common.FTF.ToggleFeature;
import com.dratetro.fncservice.common.dto.responses.Account;
import com.dratetro.fncservice.common.dto.responses.Token;
import com.dratetro.fncservice.common.exceptions.ExceptionLogger;
import com.dratetro.fncservice.common.exceptions.SocketNotificationError;
import com.dratetro.fncservice.common.exceptions.SocketNotificationErrorException;
import com.dratetro.fncservice.common.json.Fnc;
import com.dratetro.fncservice.common.json.JsonProduct;
import com.dratetro.fncservice.common.websocket.AuthorizationMessage;
import com.dratetro.fncservice.common.websocket.BasicSocketNotification;
import com.dratetro.fncservice.common.websocket.EntitlementsMessage;
import com.dratetro.fncservice.common.websocket.Identity;
import com.dratetro.fncservice.common.websocket.OnlineState;
import com.dratetro.fncservice.common.websocket.ProductStateChanges;
import com.dratetro.fncservice.dao.AccountDao;
import com.dratetro.fncservice.dao.UpstreamLinksDao;
import com.dratetro.fncservice.dao.UserAgentDao;
import com.dratetro.fncservice.dao.entitie.UserAgentEntity;
import com.dratetro.fncservice.dao.service.DatabaseUtils;
import com.dratetro.fncservice.service.websocket.SubscriberListener;
import com.dratetro.fncservice.service.websocket.WebSocketService;
import com.dratetro.upstream.service.EntitlementService;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.annotation.Resource;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Answers subscriber requests over the web socket. It also checks client user agents against the
 * cached product list and the stored cloud entries.
 */
@Component
public class EntitlementServiceImpl implements EntitlementService {

    public static final Logger logger = LoggerFactory.getLogger(EntitlementServiceImpl.class);

    @Resource(name = "accountDaoCached")
    private AccountDao accountDao;

    @Autowired
    private DatabaseUtils databaseUtils;

    @Autowired
    private WebSocketService webSocketService;

    @Autowired
    private UpstreamLinksDao upstreamLinksDao;

    @Autowired
    private UserAgentDao userAgentDao;

    @Autowired
    private ToggleFeature toggleFeature;

    private boolean isOnlineState = true;

    /**
     * Fills onlineStateMessage in place. A null account falls back to the authenticated one. It
     * returns USER_NOT_AUTHORIZED with the message untouched when there is no account or no usable
     * token.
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
			
			// A token value of "0" is treated the same as no token.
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
		
		// These read back through getData(), so createIdentity and createComponent must attach
		// what they create to data.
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
     * The entitlement, product state and online state handlers validate the request, build a fresh
     * "response" and send it to the user agent named in the request's component. A failed check
     * returns its error without sending.
     */
    public class EntitlementServiceSubscriberListener implements SubscriberListener {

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

        @Override
        public void onSubscriberRequestedMarketing(String receivedMessage) {
        	handleMarketingMessage(receivedMessage);
        }

        private String[] getUserAgentArray(String userAgent) throws SocketNotificationErrorException {
        	if (userAgent == null || userAgent.isEmpty()) {
        		throw new SocketNotificationErrorException("userAgent is " + userAgent, SocketNotificationError.USER_AGENT_IS_EMPTY);
        	}
        	
        	// Requires exactly one '/'. Split drops trailing empty strings, so "App/" yields one
        	// element and is reported as wrong syntax, while "/1" yields an empty name.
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
        
        private String[] getSupportedVersionsArray(String supportedVersions) throws SocketNotificationErrorException {
        	if (supportedVersions == null || supportedVersions.isEmpty()) {
        		throw new SocketNotificationErrorException("supportedVersions is " + supportedVersions, SocketNotificationError.USER_AGENT_IS_EMPTY);
        	}
        	
        	String[] supportedVersionsArray = supportedVersions.split(";");
        	return supportedVersionsArray;
        }
        
        /**
         * Non-numeric parts throw NumberFormatException, including the empty part in "2::1".
         * isUserAgentSupported reports this as USER_AGENT_WRONG_NUMBER_FORMAT.
         */
        private boolean isVersionSupported(String clientVersion, String jsonVersions) throws NumberFormatException {
        	boolean versionSupported = false;
        	
        	// Alternatives are comma-separated and their parts colon-separated, and the client is
        	// supported if any alternative matches. A part "*" accepts any value, "N+" accepts N
        	// or more, and a plain number must be equal. Example: client "2:5" against "1:*,2:3+"
        	// fails the first alternative at 2 != 1 and passes the second, since 2 == 2 and 5 >=
        	// 3.
        	String[] jsonVersionsArray = jsonVersions.split(",");
			String[] clientVersionArray = clientVersion.split(":");
			
			for (String jsonVersion : jsonVersionsArray) {
				String [] jsonVersionArray = jsonVersion.split(":");

				int numberOfIterations = 0;
				
				// Compare over the longer of the two part lists. Missing client parts count as 0
				// and missing pattern parts accept anything. So pattern "2" matches "2:7", while
				// client "2" fails "2:3" (0 != 3) but passes "2:0".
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
				
				// Split always yields at least one part, so the inner loop sets versionSupported
				// on every pass and its value here reflects only the current alternative.
				if (versionSupported) {
					return versionSupported;
				}
			}
        	
        	return versionSupported;
        }
        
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
        		// With the toggle on, any agent is accepted, including null or malformed ones, and
        		// no unsupported list is updated.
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
				for (JsonProduct jsonProduct : jsonProducts) {
					// Products without supported versions are skipped and can never match.
					if (jsonProduct.getSupportedVersions() == null || jsonProduct.getSupportedVersions().isEmpty()) {
						continue;
					}
					
					String[] supportedVersionsArray = getSupportedVersionsArray(jsonProduct.getSupportedVersions());

					if (supportedVersionsArray == null) {
						continue;
					}
					
					for (String supportedVersions: supportedVersionsArray) {
						// Entries are parsed as "Name/versions" in product order. A malformed
						// entry in any product reached before the match aborts the whole check
						// with that entry's error.
						String[] jsonUserAgentArray = getUserAgentArray(supportedVersions);
						
						matchingJsonProductApplicationName = jsonUserAgentArray[0];
						matchingJsonProductSupportedVersions = jsonUserAgentArray[1];

		            	// The break leaves matchingJsonProductSupportedVersions holding the
		            	// matching entry's versions. Only the first matching product and entry are
		            	// used.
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
					// The stored value has the form built by convertUserAgentJsonStringToMap, e.g.
					// "Name/1:0,2:*", so index 1 is the comma list that isVersionSupported
					// expects.
					cloudUserAgentArray = getUserAgentArray(cloudUserAgent.getValue());
					cloudSupportedVersions = cloudUserAgentArray[1];
				}
				
				// A missing cloud entry counts as unsupported in the cloud. This result is set
				// last, so when both checks fail the caller gets
				// USER_AGENT_VERSION_IS_NOT_SUPPORTED_IN_CLOUD.
				if (cloudUserAgent != null && isVersionSupported(clientVersion, cloudSupportedVersions)) {
                	// remove from cloud unsupported products list
					removeFromCloudUnsupportedProducts(matchingJsonProduct.getProductCode(), matchingJsonProduct.getFncVersion());
	        	} else {
	        		// A product just added to the app manager list is not also added to the cloud
	        		// list.
	        		if (!applicationIsUnsupported) {
	        			// add to cloud unsupported products
		        		addCloudUnsupportedProduct(matchingJsonProduct.getProductCode(), matchingJsonProduct.getFncVersion());
	        		}
	        		
					userAgentSupported = SocketNotificationError.USER_AGENT_VERSION_IS_NOT_SUPPORTED_IN_CLOUD;
					userAgentSupported.setApplicationNameFormat(clientApplicationName);
	        	}

				if (matchingJsonProduct != null) {
					// Failures while notifying are only logged and do not change the returned
					// result.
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
     * Expects {"userAgents": ["Name/ver", ...]}. Entries with the same name are merged, so
     * ["App/1:0", "App/2:*"] becomes "App" -> "App/1:0,2:*". Segments after a second '/' are
     * dropped. Any parse or cast error, or an entry without '/', returns null rather than a
     * partial map.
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
				
				// A null map from a parse failure makes keySet throw. The outer catch logs it and
				// nothing is inserted. Otherwise one entry is inserted per application name.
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
}
