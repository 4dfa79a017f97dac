/*
 * Declares the contract for account entitlement work: obtaining tokens, entitlements, allocations,
 * product and download data, and sending results to the user interface over a socket. The
 * constants are shared path fragments, entitlement keys, display names and retry timings for
 * implementers. Several methods form chains in which one method's result type is the next method's
 * parameter, such as building an avatar URL string, resolving it to a URL and reading its bytes.
 * The online-state setter and getter, together with postponeLoginServiceInitializationUntilOnline,
 * let callers make later work depend on connectivity.
 */
package com.dratetro.upstream.service;

import com.dratetro.fncservice.common.FTF.ToggleFeature;
import com.dratetro.fncservice.common.ProductUpdate;
import com.dratetro.fncservice.common.dto.responses.Account;
import com.dratetro.fncservice.common.dto.responses.CollaborationContext;
import com.dratetro.fncservice.common.dto.responses.CollaborationIdentity;
import com.dratetro.fncservice.common.dto.responses.MyAvidAccountResourcesAllocation;
import com.dratetro.fncservice.common.dto.responses.MyAvidCloudBundlesField;
import com.dratetro.fncservice.common.dto.responses.MyAvidProducts;
import com.dratetro.fncservice.common.dto.responses.MyAvidSubscriptionDownload;
import com.dratetro.fncservice.common.dto.responses.NotYetDownloaded;
import com.dratetro.fncservice.common.dto.responses.Token;
import com.dratetro.fncservice.common.exceptions.OfflineModeException;
import com.dratetro.fncservice.common.exceptions.SocketNotificationError;
import com.dratetro.fncservice.common.exceptions.SocketNotificationErrorException;
import com.dratetro.fncservice.common.json.Fnc;

import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public interface EntitlementService {
    /**
     * Base address ending in a slash, so it joins directly with a relative path that has no
     * leading slash, such as LICENSING_INFO_GET.
     */
    String AVID_COM_DEV = "https://webtst.example/";
    // Entitlements definitions
    String AVID_ACCOUNT_SF = "avid.account.sf";
    String AVID_RESOURCE = "avid.resource";
    String AVID_IAM = "avid.iam";
    /**
     * Most path fragments from here on begin with a slash; NOTIFICATIONS and LICENSING_INFO_GET
     * have no leading slash instead.
     */
    String ENTITLEMENTS = "/entitlements";
    String ALLOCATIONS = "/allocations";
    /**
     * Ends with a question mark, so query parameters go directly after it: ORDER_ITEMS + "a=1"
     * gives "/order-items?a=1".
     */
    String ORDER_ITEMS = "/order-items?";
    String PRINCIPALS = "/principals";
    String NOTIFICATIONS = "notifications/";
    String TOKENS_CURRENT = "/tokens/current";
    String AVATARS = "/avatars";
    String FREE_ENTITLEMENTS = "/free-entitlements";
    String SUBSCRIPTIONS = "/subscriptions";
    String B2B_SUBSCRIPTIONS = "/resold-entitlements";
    String LICENSING_INFO_GET = "api/subscriptions/licensinginfo";
    String PRO_TOOLS_FIRST_NAME = "Pro Tools | First";
    /**
     * FREE_ENTITLEMENT_NAME and FREE_ENTITLEMENT_FIRST_NAME hold the same string, so a comparison
     * against either matches the same value.
     */
    String FREE_ENTITLEMENT_NAME = "FreeEntitlement";
    String FREE_ENTITLEMENT_FIRST_NAME = "FreeEntitlement";
    String PRO_TOOLS_FIRST_ICON = "//apps.example/ecom/Graphics/AR-AV-PT11UC.jpeg";
    String PRO_TOOLS_FIRST_SUBSCRIPTION_DURATION = "Perpetual";
    String ERROR = "error";
    String ZERO_TOKEN_ERROR = "avid.token.zero.error";
    /**
     * Source keys whose values each equal their own constant name.
     */
    String MARKETPLACE_SUBSCRIPTIONS = "MARKETPLACE_SUBSCRIPTIONS";
    String MARKETPLACE_ORDER_ITEMS = "MARKETPLACE_ORDER_ITEMS";
    String MARKETPLACE_RESOLD_ENTITLEMENTS = "MARKETPLACE_RESOLD_ENTITLEMENTS";
    String EVERYWHERE_ENTITLEMENTS = "EVERYWHERE_ENTITLEMENTS";
    String EVERYWHERE_ALLOCATIONS = "EVERYWHERE_ALLOCATIONS";
    String COMPATIBILITIES = "avid:compatibilities";
    String AVID_SERVICES = "avid:services";
    String AVID_CURRENT_TOKEN_SERVICE = "avid-auth:token-current";
    /**
     * Begins with a dot, so appending it to another name needs no extra separator.
     */
    String AVID_SLAVE_TOKEN = ".AVIDSLAVE";
    String PERMANENT_CLOUD_TEST_TOOL_USER_AGENT = "AppManagerCloudTestTool/1:0";
    /**
     * Retry timings in seconds: starting at 1 and multiplying by 2 gives 1, 2, 4 and so on.
     * MAX_TIME_FOR_NEXT_ATTEMPT_IN_SEC is also 1, so any delay capped at it stays at 1 second.
     */
    int INITIAL_TIME_FOR_NEXT_ATTEMPT_IN_SEC = 1;
    int INCREASE_FACTOR_FOR_NEXT_ATTEMPT = 2;
    int MAX_TIME_FOR_NEXT_ATTEMPT_IN_SEC = 1;
    int FETCH_DATABASE_SERVICE_ADDRESSES_NEXT_ATTEMPT_MIN = 1;
    String AVID_LINK_PRODUCT_GROUP_NAME = "avid data";
    /**
     * Product code in braced GUID form, declared next to the lower-case group name above.
     */
    String AVID_LINK_PRODUCT_CODE = "{D1245AA9-3299-0245-1CC7-603D4DE332AA}";

    /**
     * Together with setOnlineState and isOnlineState, lets login setup wait until the online state
     * is set.
     */
    void postponeLoginServiceInitializationUntilOnline();

    void setOnlineState(boolean state);

    boolean isOnlineState();

    ToggleFeature getToggleFeature() ;

    String getAvidEntitlementsServer();

    Token getTokenByAccount(Account account) throws Exception;

    void getProductDetails(Account account) throws Exception;

    /**
     * The trailing Boolean varargs may be omitted entirely, so implementations can receive an
     * empty array and must not assume a flag is present.
     */
    Account retrieveAndShareEntitlementsForAccount(Account account, Boolean... isErrorOrActionTokenWithAuthorizationToken)
            throws Exception, OfflineModeException;

    void sendProductListBySocket();

    void fetchEntitlementsFromUpstream(Account account)
            throws SocketNotificationErrorException, OfflineModeException;

    void fetchDatabaseServiceAddresses(Fnc fnc)
            throws SocketNotificationErrorException, OfflineModeException;

    void sendUnsupportedAppsBySocket(String product) throws Exception;

    void sendEntitlementsBySocket(Account account) throws Exception;

    void sendNotYetDownloadedBySocket(List<NotYetDownloaded> neverDownloaded) throws Exception;

    void sendEmptyEntitlementsBySocket() throws Exception;

    /**
     * Two overloads taking a file name; the second also takes an authError string.
     */
    void updateAccountAndEntitlementsByNewAccessToken(String fileName)
            throws Exception;

    void updateAccountAndEntitlementsByNewAccessToken(String fileName, String authError)
            throws Exception;

    void addNewAvidslaveToken(String msg) throws Exception;

    void insertTokenIntoDatabase(Token oauthToken)
            throws Exception;

    void sendServiceURIsBySocket() throws Exception, OfflineModeException;

    void sendTokenBySocket(Account account, Token oAuthToken) throws Exception;

    /**
     * Overload of the two-argument form that adds a list of socket notification errors and a
     * boolean checkToggleFlags.
     */
    void sendTokenBySocket(Account account, Token oAuthToken,
                           List<SocketNotificationError> socketNotificationErrorList, boolean checkToggleFlags) throws Exception;

    void sendEarlyTokenToUI(Token token)
            throws Exception;

    void sendStoredDataBySocket(String storedData, String refreshToken)
            throws Exception;

    void sendDatabaseRefreshInitiated()
            throws Exception;

    void sendDatabaseRefresh()
            throws Exception;

    /**
     * Returns a boolean but may throw, so callers must handle Exception rather than treat a
     * failure as false.
     */
    boolean isProToolsFirstLicenced(Account account)
            throws Exception;

    String getPurchases(Account account)
            throws Exception;

    void fetchUserAgent()
            throws Exception;

    void fetchAvidResourceEntitlements(Account account) throws SocketNotificationErrorException;

    void fetchAvidResourceAllocations(Account account) throws SocketNotificationErrorException;

    void sendInitDataFinished()
            throws Exception;

    void broadcastAuthorizationMessage();

    String getUpdatedSecuredLink(ProductUpdate productUpdate);

    void setMyAvidUpdateSecuredLinksUrl(String myAvidUpdateSecuredLinksUrl);

    String getMyAvidUnreadMessages(Token oAuthToken) throws Exception;

    void sendNotificationToUI(String itemName, String message, String notificationType)
            throws Exception;

    void sendNotificationWithDataOnTopLevelToUI(String itemName, String message, String notificationType)
            throws Exception;

    /**
     * The collaboration maps are keyed by String. The clean methods take such a map as an
     * argument, and populate receives both maps together with an account id.
     */
    Map<String, CollaborationContext> getCollaborationContextIDMap();

    Map<String, CollaborationIdentity> getCollaborationIdentityMap();

    void cleanCollaborationContextIDMap(Map<String, CollaborationContext> contextIDMap) throws Exception;

    void cleanCollaborationIdentityMap(Map<String, CollaborationIdentity> identityMap) throws Exception;

    void populateCollaborationContextIDMapAndIdentityMap(String accountId,
                                                                Map<String,
                                                                        CollaborationContext> collaborationContextIDMap,
                                                                Map<String,
                                                                        CollaborationIdentity> collaborationIdentityMap) throws Exception;

    String getMyAvidCollaborationDetails(Token oAuthToken)
            throws Exception;

    /**
     * Takes the map type returned by getCollaborationContextIDMap together with one context id.
     */
    void subscribeForCollaborationContextIds(Token oAuthToken, String contextId, Map<String, CollaborationContext> collaborationContextIDMap) throws Exception;

    /**
     * These HTTP helpers return the response as a String and, unlike most methods here, declare no
     * checked exceptions.
     */
    String httpPostJsonRequest(Token oAuthToken, String url, String data);

    String httpPatchJsonRequest(Token oAuthToken, String url, String data);

    String getAvidNotificationConsumerId();

    void setAvidNotificationConsumerId(String avidNotificationConsumerId);

    void handleCollaborationContextIds(Token oAuthToken);

    /**
     * Deprecated. getMyAvidSubscriptionDownloadsFromJson returns the same nested map type from a
     * JSON string.
     */
    @Deprecated
    Map<String, Map<String, MyAvidSubscriptionDownload>> getMyAvidDownloads(String installerStr, Token oAuthToken);

    MyAvidProducts getMyAvidProductsFromJson(String platform_strings) throws Exception;

    String getMyAvidProductsFromService(String myAvidProductsUrl, Token oAuthToken)
            throws Exception, OfflineModeException;

    Map<String, Map<String, MyAvidSubscriptionDownload>> getMyAvidSubscriptionDownloadsFromJson(String myAvidDownloadsStr)
            throws Exception;

    String getMyAvidUserInfoDetails(String url)
            throws Exception;

    String userInfoToMyAvidWrapper(String userInfoWrapperJson);

    /**
     * Takes the parameter list that createParametersListForUserInfoUpdate builds from a
     * JSONObject.
     */
    String sendUserInfoToMyAvid(List<NameValuePair> parameterList, Token oAuthToken)
            throws Exception;

    List<NameValuePair> createParametersListForUserInfoUpdate(JSONObject userInfoJsonObj);

    void setAvidAPIUpdateProfileUrl(String avidAPIUpdateProfileUrl);

    String getMyAvidUserInfoDetailsString();

    void setMyAvidUserInfoDetailsString(String myAvidUserInfoDetails);

    void handleMarketingMessage(String userId);

    /**
     * Starts the auto-renew chain: its String result matches the input of
     * createParametersListForAutoRenewUpdate, whose list matches sendAutoRenewToggleToMyAvid.
     */
    String userProductsAutoRenewToMyAvidWrapper(String platform_strings);

    List<NameValuePair> createParametersListForAutoRenewUpdate(String userProductsAutoRenewWrapperJson) throws Exception;

    void setAvidAPIAutoRenewToggleUrl(String avidAPIAutoRenewToggleUrl);

    String sendAutoRenewToggleToMyAvid(List<NameValuePair> parameterList, Token oAuthToken) throws Exception;

    /**
     * Reports the outcome as a boolean instead of throwing.
     */
    boolean parseAndWriteUsageItemToDB(String result);

    boolean renewStorageParamAccess();

    Map<String, MyAvidAccountResourcesAllocation> getAvidAccountResourcesAllocationMap();

    /**
     * Takes a cloud bundles map and a resources allocation map, the latter of the type returned by
     * getAvidAccountResourcesAllocationMap, and produces one String message.
     */
    String getAccountCloudInfoMessageToUI(Map<String, MyAvidCloudBundlesField> avidCloudBundlesFieldMap,
                                                 Map<String, MyAvidAccountResourcesAllocation> avidAccountResourcesAllocationMap) throws Exception;

    /**
     * First step of the avatar chain: the String built here is the first argument of
     * getAvatarImageUrl, whose URL is then passed to readImage.
     */
    String buildGetAvatarImageUrl(Token oAuthToken) throws Exception;

    URL getAvatarImageUrl(String buildGetAvatarImageUrl, Token oAuthToken) throws Exception;

    byte[] readImage(URL avatarImageUrl) throws Exception;

}
