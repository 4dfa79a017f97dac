package com.dratetro.upstream.service.impl;
import com.dratetro.fncservice.common.FTF.ToggleFeature;
import com.dratetro.fncservice.common.dto.responses.Account;
import com.dratetro.fncservice.common.dto.responses.MyAvidAccountResourcesAllocation;
import com.dratetro.fncservice.common.dto.responses.Token;
import com.dratetro.fncservice.common.exceptions.ExceptionLogger;
import com.dratetro.fncservice.common.exceptions.SocketNotificationError;
import com.dratetro.fncservice.common.exceptions.SocketNotificationErrorException;
import com.dratetro.fncservice.common.websocket.AuthorizationMessage;
import com.dratetro.fncservice.common.websocket.BasicSocketNotification;
import com.dratetro.fncservice.dao.AccountDao;
import com.dratetro.fncservice.dao.AvidCookieDao;
import com.dratetro.fncservice.dao.RowEntitlementsDao;
import com.dratetro.fncservice.dao.UpstreamLinksDao;
import com.dratetro.fncservice.dao.entitie.RowEntitlementsEntity;
import com.dratetro.fncservice.dao.entitie.UpstreamLinksEntity;
import com.dratetro.fncservice.service.websocket.WebSocketService;
import com.dratetro.upstream.service.EntitlementService;
import java.util.HashMap;
import java.util.Map;
import javax.annotation.Resource;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EntitlementServiceImpl implements EntitlementService {
    public static final Logger logger = LoggerFactory.getLogger(EntitlementServiceImpl.class);

    @Resource(name = "accountDaoCached")
    private AccountDao accountDao;

    @Autowired
    private AvidCookieDao avidCookieDao;

    @Autowired
    private WebSocketService webSocketService;

    @Autowired
    private RowEntitlementsDao rowEntitlementsDao;

    @Autowired
    private UpstreamLinksDao upstreamLinksDao;

    @Autowired
    private ToggleFeature toggleFeature;

    private Map<String, MyAvidAccountResourcesAllocation> myAvidAccountResourcesAllocationMap = new HashMap<>();

    /**
     * Any failure here, including a null account, token or link, is logged and rethrown as
     * FETCH_AVID_RESOURCE_ENTITLEMENTS_ERROR, so callers only ever see that one error.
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
            // Checked before the insert, so no row is written for a null or empty body.
            if (avidResourceEntitlementsAsJsonString == null || avidResourceEntitlementsAsJsonString.isEmpty()) {
                throw new Exception("Can't fetch Avid Resource Entitlements from upstream");
            }

            RowEntitlementsEntity rowEntitlementsEntity = new RowEntitlementsEntity();
            // The row is tied to this key plus the account id. Allocations use
            // EVERYWHERE_ALLOCATIONS instead.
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
            // Parsing happens before the empty check below. A parse error or failed cast here is
            // not caught inside parseCurrentProjectCloudUsage, so it fails the whole call with
            // FETCH_AVID_RESOURCE_ALLOCATIONS_ERROR and no row is stored.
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
     * Entries accumulate in the map across calls. A later entry with the same resourceId replaces
     * the earlier one. Any exception in here is logged and swallowed, so entries put before the
     * failure stay and the caller still goes on to store the row.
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
                // Entries lacking either field are skipped rather than stored with a null.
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

    @Override
    public void broadcastAuthorizationMessage() {
        try {
            // Without an authenticated account nothing is broadcast. Errors are logged and not
            // rethrown.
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
        /**
         * This field shadows the outer DAO, so this holder uses the one passed to its constructor.
         */
        private AvidCookieDao avidCookieDao;
        private boolean postponeItemsUntilAccountIsCreated = false;
        Map<String, Map<String, String>> cookies = null; // items to postpone.

        public ItemsPostponedUntilAccountCreated(AvidCookieDao avidCookieDao) {
            this.avidCookieDao = avidCookieDao;
        }

        /**
         * Cookies are keyed by name, with the value held under "value". Adding the same name again
         * overwrites its value. A null or empty name is logged and ignored, and postponing is not
         * switched on.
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
         * Does nothing unless a valid cookie was added since the last fill. If the insert throws,
         * the flag stays set and no broadcast is sent.
         */
        public void fillAccountWithPosponedItems(Account account) {
            synchronized(this) {
                if (postponeItemsUntilAccountIsCreated) {
                    avidCookieDao.insertCookiesByAccountId(account.getId(), cookies);
                    postponeItemsUntilAccountIsCreated = false; // switch off stack mode
                    BasicSocketNotification<AuthorizationMessage> message = new BasicSocketNotification<>();
                    // The broadcast is sent only after the postponed cookies have been inserted
                    // for the account.
                    EntitlementServiceImpl.this.fillAuthorizationMessage(message, "broadcast", account);
                    EntitlementServiceImpl.this.webSocketService.notifyAllSubscribes(message);
                }
            }
        }
    }
}
