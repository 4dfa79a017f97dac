package com.dratetro.upstream.service.impl;
import com.dratetro.fncservice.common.ProductUpdate;
import com.dratetro.fncservice.common.dto.responses.Account;
import com.dratetro.fncservice.common.dto.responses.CollaborationContext;
import com.dratetro.fncservice.common.dto.responses.CollaborationIdentity;
import com.dratetro.fncservice.common.dto.responses.MyAvidAccountResourcesAllocation;
import com.dratetro.fncservice.common.dto.responses.MyAvidCloudBundlesField;
import com.dratetro.fncservice.common.dto.responses.MyAvidSubscriptionDownload;
import com.dratetro.fncservice.common.dto.responses.Token;
import com.dratetro.fncservice.common.exceptions.ExceptionLogger;
import com.dratetro.fncservice.common.exceptions.OfflineModeException;
import com.dratetro.fncservice.common.serialization.XmlClassSerializer;
import com.dratetro.fncservice.common.websocket.BasicSocketNotification;
import com.dratetro.fncservice.dao.AccountDao;
import com.dratetro.fncservice.dao.UpstreamLinksDao;
import com.dratetro.fncservice.dao.entitie.UpstreamLinksEntity;
import com.dratetro.fncservice.event.SendMessageEvent;
import com.dratetro.fncservice.event.publisher.EventPublisher;
import com.dratetro.upstream.service.EntitlementService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Resource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Talks to the MyAvid and collaboration services with Bearer tokens, keeps collaboration and
 * resource-allocation state, and forwards notifications to the UI through the event publisher.
 */
@Component
public class EntitlementServiceImpl implements EntitlementService {

    public static final Logger logger = LoggerFactory.getLogger(EntitlementServiceImpl.class);

    @Resource(name = "accountDaoCached")
    private AccountDao accountDao;

    @Autowired
    EventPublisher eventPublisher;

    @Autowired
    private ProlongToken prolongToken;

    @Autowired
    private UpstreamLinksDao upstreamLinksDao;

    private String updateSecuredLinksUrl;

    /**
     * The getters hand out these same map instances, so changes made by callers are visible here.
     */
    private Map<String, CollaborationContext> collaborationContextIDMap = new HashMap<String, CollaborationContext>();
    private Map<String, CollaborationIdentity> collaborationIdentityMap = new HashMap<String, CollaborationIdentity>();

    private Map<String, MyAvidAccountResourcesAllocation> myAvidAccountResourcesAllocationMap = new HashMap<String, MyAvidAccountResourcesAllocation>();
    private String myAvidUserInfoDetailsString = null;


    @Override
    public String getUpdatedSecuredLink(ProductUpdate productUpdate) {
        String updatedLink = null;
        // Without a product update or a redemption code, no request is made and null is returned.
        if (productUpdate != null && productUpdate.getRedemptionCode() != null) {
            try {
                Account account = accountDao.findAuthenticated();
                Token token = getTokenByAccount(account);
                // An invalid token also yields null without contacting the service.
                if (token.isTokenValid()) {
                    List<NameValuePair> parameters = new ArrayList<>();
                    parameters.add(new BasicNameValuePair("Code", productUpdate.getRedemptionCode()));
                    // EndDate is sent only when it is non-empty; Code is always sent.
                    if (productUpdate.getEndDate() != null && !productUpdate.getEndDate().isEmpty())
                        parameters.add(new BasicNameValuePair("EndDate", productUpdate.getEndDate()));
                    String updatedSecuredLinksAsJsonString = getUpdatedSecuredLinksAsJsonStringFromService(updateSecuredLinksUrl, token.getValue(), parameters);
                    List<MyAvidSubscriptionDownload> myAvidDownloads = parseUpdatedSecuredLinks(updatedSecuredLinksAsJsonString);

                    for (MyAvidSubscriptionDownload download : myAvidDownloads) {
                        // The first download whose id equals the update's id wins. Downloads with
                        // a null id are skipped.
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
     * Calls are serialized on this instance. The body is returned only for a 2xx status. Any other
     * status, or any failure other than an unknown host, is logged and gives null. Lines are
     * joined without separators, because readLine drops the line terminators.
     */
    private synchronized String getUpdatedSecuredLinksAsJsonStringFromService(final String address, String cookieValue, final List<NameValuePair> parameters)
            throws Exception, OfflineModeException {
        BufferedReader rd = null;

        try {
            HttpClient client = HttpClientBuilder.create().build();
            HttpPost post = new HttpPost(address);

            // cookieValue carries the token value and is sent as a Bearer credential.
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
            // The body is read before the status check, so the stream is drained even for non-2xx
            // replies that are then discarded.
            if (statusCode >= 200 && statusCode < 300)
                return content;
        } catch (UnknownHostException e) {
            // An unresolvable host is rethrown as OfflineModeException so callers can tell
            // "offline" apart from other failures, which only come back as null.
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

    @Override
    public boolean renewStorageParamAccess() {
        boolean result = false;
        // Without a prolong object, no renewal is attempted and false is returned.
        if (prolongToken != null) {
            result = prolongToken.wakeupForRenew();
        } else {
            logger.info("Can't initiate non-scheduled prolong, no prolong object exists");
        }
        return result;
    }

    @Override
    public Map<String, MyAvidAccountResourcesAllocation> getAvidAccountResourcesAllocationMap() {
        return myAvidAccountResourcesAllocationMap;
    }

    @Override
    public String getAccountCloudInfoMessageToUI(Map<String, MyAvidCloudBundlesField> cloudBundlesFieldMap, Map<String, MyAvidAccountResourcesAllocation> myAvidAccountResourcesAllocation)
            throws Exception {
        String myAvidAccountCloudInfo = null;
        String name = null;
        String value = null;
        org.json.simple.JSONObject jsonObject = new org.json.simple.JSONObject();

        // Keys are matched by substring. If several keys contain the same substring, the entry
        // visited last wins, and the visiting order is the map's iteration order. Keys that match
        // nothing add no field, and a null map adds nothing. Example output:
        // {"projectMax":"10","storageUsage":"3"}.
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

        // Same matching as above, but for usage values. With both maps null the result is "{}".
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

    @Override
    public String buildGetAvatarImageUrl(Token token) throws Exception {
        UpstreamLinksEntity avidServiceTemplate = upstreamLinksDao.findByServiceName("avid:services");
        // For identity "abc" the path is "/principals/abc/avatars".
        String path = "/principals/" + token.getIdentityId() + "/avatars";
        String getUrl = buildAddressFromURITemplate(avidServiceTemplate.getAddress(), "avid.account.sf", path);
        return getUrl;
    }

    @Override
    public URL getAvatarImageUrl(String url, Token token) throws Exception {
        URL avatarImageUrl = null;

        try {
            String avatarImageJsonString = getMyAvidProductsAsJsonStringFromService(url, token.getName(), token.getValue());
            org.json.simple.JSONObject avatarImageJson = (org.json.simple.JSONObject) new JSONParser().parse(avatarImageJsonString);
            String avatarImageUrlString = readStringField(avatarImageJson, "image");
            // A null or malformed "image" value makes this throw. It is caught below, and null is
            // returned.
            avatarImageUrl = new URL(avatarImageUrlString);

        } catch (OfflineModeException e) {
            ExceptionLogger.logError(logger, e, "Request to MyAvid API in offline mode");
        } catch (Exception e) {
            ExceptionLogger.logError(logger, e);
        }

        return avatarImageUrl;
    }

    @Override
    public void handleMarketingMessage(String marketingMessage) {
        try {
            org.json.simple.JSONObject marketingJson = (org.json.simple.JSONObject) new JSONParser().parse(marketingMessage);
            // An empty JSON object sends nothing.
            if (!marketingJson.isEmpty()) {
                String subject = readStringField(marketingJson, "subject");
                org.json.simple.JSONObject dataJson = (org.json.simple.JSONObject) marketingJson.get("data");
                // A message without a "data" object fails here and ends in the catch below, so no
                // notification is sent.
                if (!dataJson.isEmpty()) {
                    String description = readStringField(dataJson, "description");
                    // description and url are escaped because they are placed as XML text inside
                    // the notification.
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

    @Override
    public byte[] readImage(URL url) throws Exception {
        InputStream is = null;
        byte[] imageBytes = null;

        try {
            is = url.openStream();
            imageBytes = IOUtils.toByteArray(is);

        } catch (IOException e) {
            // Only IOException is logged here, and null is returned. Other exceptions, and a
            // failing close, reach the caller.
            ExceptionLogger.logError(logger, e, "Failed while reading bytes from" + url.toExternalForm());
        } finally {
            if (is != null)
                is.close();
        }

        return imageBytes;
    }

    /**
     * Any failure, including offline mode, is logged and gives null rather than an exception.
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


    @Override
    public String getMyAvidUnreadMessages(Token token) throws Exception {
        UpstreamLinksEntity avidServiceTemplate = upstreamLinksDao.findByServiceName("avid:services");
        String path = "avid.collaboration.messaging/contexts/messages/unreadCount";
        String urlToRead = buildAddressFromURITemplate(avidServiceTemplate.getAddress(), "", path);
        String notificationDataJson = getCollaborationResponse(urlToRead, token);
        return notificationDataJson;
    }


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


    @Override
    public void populateCollaborationContextIDMapAndIdentityMap(String avidCollaborationResponseArray, Map<String, CollaborationContext> collaborationMap,
                                                                Map<String, CollaborationIdentity> collaborationIdentityMap) throws Exception {

        JSONParser parser = new JSONParser();
        // The input must be a JSON array of objects, otherwise a ClassCastException is thrown to
        // the caller.
        JSONArray jsonArray = (JSONArray) parser.parse(avidCollaborationResponseArray);

        for (int i = 0; i < jsonArray.size(); i++) {

            org.json.simple.JSONObject jsonObj = (org.json.simple.JSONObject) jsonArray.get(i);
            CollaborationContext collaborationContext = null;
            Object contextIdObject = jsonObj.get("id");
            // An element without "id" creates no context, but its identities are still added to
            // collaborationIdentityMap.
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
                    // Identities need both id and displayName, and both are cast to String. A
                    // repeated id replaces the earlier identity in the map.
                    if (identityIdObject != null && displayNameObject != null) {
                        CollaborationIdentity collaborationIdentity = new CollaborationIdentity((String) identityIdObject, (String) displayNameObject);
                        collaborationIdentityMap.put(collaborationIdentity.getId(), collaborationIdentity);
                        // Identities are attached only to the context built from the same array
                        // element.
                        if (collaborationContext != null) {
                            collaborationContext.getCollaborationIdentityMap().put(collaborationIdentity.getId(), collaborationIdentity);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void cleanCollaborationContextIDMap(Map<String, CollaborationContext> collaborationMap) throws Exception {
        // Clears the map passed in, which need not be the map held by this component.
        collaborationMap.clear();
    }

    @Override
    public void cleanCollaborationIdentityMap(Map<String, CollaborationIdentity> collaborationIdentityMap) throws Exception {
        // Clears the map passed in, which need not be the map held by this component.
        collaborationIdentityMap.clear();
    }

    @Override
    public String getMyAvidCollaborationDetails(Token token) throws Exception {
        UpstreamLinksEntity avidServiceTemplate = upstreamLinksDao.findByServiceName("avid:services");
        String path = "avid.collaboration/contexts?detail=true";
        String urlToRead = buildAddressFromURITemplate(avidServiceTemplate.getAddress(), "", path);
        String notificationDataJson = getCollaborationResponse(urlToRead, token);
        return notificationDataJson;
    }


    @Override
    public void subscribeForCollaborationContextIds(Token token, String consumerId, Map<String, CollaborationContext> collaborationMap) throws Exception {
        UpstreamLinksEntity avidServiceTemplate = upstreamLinksDao.findByServiceName("avid:services");
        String path = "avid.collaboration/identities/self/subscriptions";
        String urlToSubscribe = buildAddressFromURITemplate(avidServiceTemplate.getAddress(), "", path);

        StringBuilder patchRequestPayload = new StringBuilder();
        // Builds for example { "consumer": "auth-token", "subscriptions": [ {c1}, {c2}, {self} ]
        // }. Every context entry ends with a comma, and the identity entry is always appended last
        // with none. The list is therefore well formed even when collaborationMap is empty.
        patchRequestPayload.append("{ \"consumer\": \"auth-token\", \"subscriptions\": [ \n");
        for (String contextId : collaborationMap.keySet()) {
            patchRequestPayload.append("{ \"entityId\": \"" + contextId + "\", \"entityType\": \"context\" }, ");
        }
        patchRequestPayload.append("{ \"entityId\": \"" + token.getIdentityId() + "\", \"entityType\": \"context\" } ");
        patchRequestPayload.append("\n ] }");

        httpPatchJsonRequest(token, urlToSubscribe, patchRequestPayload.toString());
    }


    @Override
    public void sendNotificationToUI(String notificationType, String notificationSubject, String notificationDataXML) throws Exception {
        BasicSocketNotification testNot = BasicSocketNotification.createNotification(notificationType, notificationSubject, null);
        String notificationXmlToSend = XmlClassSerializer.getXmlStringByClass(testNot);
        // The data is spliced in just before the closing tag of the serialized notification. If
        // that tag is missing, indexOf gives -1 and insert throws StringIndexOutOfBoundsException.
        int position = notificationXmlToSend.indexOf("</Notification>");
        StringBuilder xmlToSend = new StringBuilder(notificationXmlToSend);
        xmlToSend.insert(position, "    <Data>" + notificationDataXML + "</Data>\n");
        notificationXmlToSend = xmlToSend.toString();

        // The notification XML is published as a SendMessageEvent payload.
        eventPublisher.publishError(SendMessageEvent.class, notificationXmlToSend);
    }

    @Override
    public void sendNotificationWithDataOnTopLevelToUI(String notificationType, String notificationSubject, String notificationDataXML) throws Exception {
        BasicSocketNotification testNot = BasicSocketNotification.createNotification(notificationType, notificationSubject, null);
        String notificationXmlToSend = XmlClassSerializer.getXmlStringByClass(testNot);
        int position = notificationXmlToSend.indexOf("</Notification>");
        StringBuilder xmlToSend = new StringBuilder(notificationXmlToSend);
        // Unlike sendNotificationToUI, the data goes directly inside Notification with no Data
        // wrapper. The caller must therefore supply well-formed XML fragments.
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
        // Only HTTP 200 is accepted. Any other code, including other 2xx codes, throws with the
        // code in the message.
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



}
