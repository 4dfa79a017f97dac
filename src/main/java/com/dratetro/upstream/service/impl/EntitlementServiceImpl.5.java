package com.dratetro.upstream.service.impl;
import com.dratetro.fncservice.common.FTF.ToggleFeature;
import com.dratetro.fncservice.common.Product;
import com.dratetro.fncservice.common.dto.responses.Account;
import com.dratetro.fncservice.common.dto.responses.Entitlement;
import com.dratetro.fncservice.common.dto.responses.Entitlements;
import com.dratetro.fncservice.common.dto.responses.NotYetDownloaded;
import com.dratetro.fncservice.common.dto.responses.NotYetDownloadedListWrapper;
import com.dratetro.fncservice.common.dto.responses.ProductCodeVersion;
import com.dratetro.fncservice.common.dto.responses.ProductCodeVersions;
import com.dratetro.fncservice.common.dto.responses.StoredDataContainer;
import com.dratetro.fncservice.common.dto.responses.Token;
import com.dratetro.fncservice.common.dto.responses.b2b.B2BEntitlement;
import com.dratetro.fncservice.common.exceptions.ExceptionLogger;
import com.dratetro.fncservice.common.exceptions.OfflineModeException;
import com.dratetro.fncservice.common.exceptions.SocketNotificationError;
import com.dratetro.fncservice.common.exceptions.SocketNotificationErrorException;
import com.dratetro.fncservice.common.json.Fnc;
import com.dratetro.fncservice.common.serialization.XmlClassSerializer;
import com.dratetro.fncservice.common.websocket.AuthorizationMessage;
import com.dratetro.fncservice.common.websocket.BasicSocketNotification;
import com.dratetro.fncservice.common.websocket.EntitlementContent;
import com.dratetro.fncservice.common.websocket.NotYetDownloadedContent;
import com.dratetro.fncservice.common.websocket.NotificationError;
import com.dratetro.fncservice.common.websocket.UpstreamLinks;
import com.dratetro.fncservice.common.websocket.UpstreamLinksCollection;
import com.dratetro.fncservice.common.websocket.UpstreamLinksContent;
import com.dratetro.fncservice.dao.B2BEntitlementDao;
import com.dratetro.fncservice.dao.ProductDao;
import com.dratetro.fncservice.dao.UpstreamLinksDao;
import com.dratetro.fncservice.dao.entitie.UpstreamLinksEntity;
import com.dratetro.fncservice.dao.service.DatabaseUtils;
import com.dratetro.fncservice.event.DatabaseServicesEvent;
import com.dratetro.fncservice.event.SendMessageEvent;
import com.dratetro.fncservice.event.handler.NotEmptyErrorPageEvent;
import com.dratetro.fncservice.event.handler.OnCheckingErrorPage;
import com.dratetro.fncservice.event.publisher.EventPublisher;
import com.dratetro.fncservice.service.websocket.WebSocketService;
import com.dratetro.upstream.service.EntitlementService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds socket notifications, serializes them to XML and hands them to SendMessageEvent for
 * delivery. The websocket subscriber broadcast in sendTokenBySocket goes through WebSocketService
 * instead.
 */
@Component
public class EntitlementServiceImpl implements EntitlementService {

    public static final Logger logger = LoggerFactory.getLogger(EntitlementServiceImpl.class);

    @Autowired
    EventPublisher eventPublisher;

    @Autowired
    private DatabaseUtils databaseUtils;

    @Autowired
    private ProductDao productDao;

    @Autowired
    private WebSocketService webSocketService;

    @Autowired
    private ProlongToken prolongToken;

    @Autowired
    private UpstreamLinksDao upstreamLinksDao;

    @Autowired
    private ToggleFeature toggleFeature;

    @Autowired
    private B2BEntitlementDao b2BEntitlementDao;

    /**
     * Set to true when the address fetch hits offline mode, and cleared when a fetch succeeds.
     */
    private boolean waitingForOnlineToRetrieveServiceURIs = false;

    @Override
    public void sendServiceURIsBySocket() throws Exception, OfflineModeException {
        String notificationServiceURIsXmlToSend = "";
        BasicSocketNotification<UpstreamLinksContent> upstreamLinksNotification = null;
        NotificationError error = new NotificationError();
        Collection<UpstreamLinksEntity> upstreamLinksEntityCollection = null;

        // Registered before the fetch, so the singleton holds this service and publisher even when
        // the method ends with OfflineModeException.
        EntitlementServiceState.getInstance().setEventPublisher(eventPublisher);
        EntitlementServiceState.getInstance().setEntitlementService(this);

        upstreamLinksEntityCollection = upstreamLinksDao.findAll();
        // The cloud fetch runs only when the table is empty. Rows already stored are sent as they
        // are and are not refreshed here.
        if (upstreamLinksEntityCollection == null || upstreamLinksEntityCollection.size() == 0) {
            Fnc fnc = databaseUtils.getCachedFnc();
            // Blocks the calling thread until the addresses are fetched or offline mode is
            // reported. Socket errors notify the UI and retry every 60 seconds with no limit. An
            // interrupt during the wait is only logged, and the loop tries again at once.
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

            // Read the table again, since the fetch stores the addresses rather than returning
            // them. If it stored nothing, an empty link list is sent.
            upstreamLinksEntityCollection = upstreamLinksDao.findAll();     // get new fetched records
        }

        // Published on both paths, once the links are in the table.
        eventPublisher.publishEvent(DatabaseServicesEvent.class);

        Collection<UpstreamLinks> upstreamLinksCollection = new ArrayList<UpstreamLinks>();
        for (UpstreamLinksEntity upstreamLinksEntity : upstreamLinksEntityCollection) {
            UpstreamLinks upstreamLinks = new UpstreamLinks();
            upstreamLinks.setName(upstreamLinksEntity.getServiceName());
            upstreamLinks.setValue(upstreamLinksEntity.getAddress());

            // The service name must not be null here. The "avid:issue" entry is forwarded only
            // when its page is not empty, and only then is NotEmptyErrorPageEvent raised. Every
            // other entry is forwarded unchanged.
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

        // The result is reported as success even when the link list is empty.
        error.setErrorCode(Integer.toString(SocketNotificationError.SUCCESS.getErrorCode()));

        UpstreamLinksCollection collection = new UpstreamLinksCollection();
        collection.setUpstreamLinksCollection(upstreamLinksCollection);
        UpstreamLinksContent data = new UpstreamLinksContent();
        data.setData(collection);
        // The type and subject set here must match the pair passed to publishEvent below. The same
        // rule holds for every message in this class.
        upstreamLinksNotification = BasicSocketNotification.createNotification("uri", "avid.uri.update", data);

        upstreamLinksNotification.addError(error);

        // serialize message object
        notificationServiceURIsXmlToSend = XmlClassSerializer.getXmlStringByClass(upstreamLinksNotification);

        // send message notification
        eventPublisher.publishEvent(SendMessageEvent.class, notificationServiceURIsXmlToSend, "uri", "avid.uri.update");

    }

    @Override
    public void sendTokenBySocket(Account account, Token token) throws Exception {
        // Defaults to no extra errors and a broadcast to websocket subscribers.
        sendTokenBySocket(account, token, null, true);
    }

    @Override
    public void sendTokenBySocket(Account account, Token token, List<SocketNotificationError> socketNotificationErrorList, boolean notifyWebsocketSubscribers) throws Exception {
        String notificationXmlToSend = "";
        BasicSocketNotification<Token> tokenNotification = null;
        NotificationError error = new NotificationError();
        // The value "0" marks a missing token. The token and its value must not be null. Account
        // and token are set before startThread so the prolongation thread starts with the current
        // pair.
        if (!token.getValue().equals("0")) {
            prolongToken.setAccount(account);
            tokenNotification = BasicSocketNotification.createNotification("token", "avid.token.update", token);
            error.setErrorCode(Integer.toString(SocketNotificationError.SUCCESS.getErrorCode()));
            tokenNotification.addError(error);
            prolongToken.setToken(token);
            prolongToken.startThread();
        } else {
            // The null token keeps the original id and account id, so the receiver can tell which
            // token was invalidated. This branch stops the prolongation thread.
            Token nullToken = Account.getNullToken();
            nullToken.setId(token.getId());
            nullToken.setAccountId(token.getAccountId());
            tokenNotification = BasicSocketNotification.createNotification("token", "avid.token.update", nullToken);
            error.setErrorCode("1");
            error.setErrorDescription("Token is empty or invalidate");
            tokenNotification.addError(error);
            prolongToken.stopThread();
        }

        // Extra errors are appended after the primary one. Each error code comes from the enum's
        // code, and each description from its toString.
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

        // The broadcast goes out after the UI message. Passing false sends only the token message.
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

    @Override
    public void sendDatabaseRefreshInitiated() throws Exception {
        BasicSocketNotification databaseRefreshedNotification = null;

        NotificationError error;
        // The notification carries no data, only the success error entry.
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
        // The done counterpart of sendDatabaseRefreshInitiated, with the same message shape.
        databaseRefreshedNotification = BasicSocketNotification.createNotification("database.update", "avid.database.update.done", null);
        error = new NotificationError();
        error.setErrorCode(Integer.toString(SocketNotificationError.SUCCESS.getErrorCode()));
        databaseRefreshedNotification.addError(error);


        String xmlToSend = XmlClassSerializer.getXmlStringByClass(databaseRefreshedNotification);

        // send message notification
        eventPublisher.publishEvent(SendMessageEvent.class, xmlToSend, "database.update", "avid.database.update.done");
    }

    @Override
    public void sendEntitlementsBySocket(Account account) throws Exception {
        String xmlToSend = "";
        if (account != null) {
            Collection<Entitlement> entitlementCollection = account.getEntitlementCollection();

            // Order matters. This step replaces the entitlement's ProductCodeVersions, while
            // attachB2BEntitlements only appends to them. Running the B2B step first would lose
            // its products.
            for (Entitlement entitlement : entitlementCollection) {
                attachIncludedProductsToEntitlement(entitlement);
            }

            for (Entitlement entitlement : entitlementCollection) {
                attachBundledPluginsToEntitlements(entitlement);
            }

            // B2B products are attached only while this toggle is off. Each matching entitlement
            // runs its own lookup by account id.
            if (!toggleFeature.FTFGetToggle("/Application Manager Helper/My Avid")) {
                for (Entitlement entitlement : entitlementCollection) {
                    // Search only entitlements whose id contains "FreeEntitlement"
                    if (entitlement.getId().contains("FreeEntitlement")) {
                        attachB2BEntitlements(entitlement);
                    }
                }
            }

            BasicSocketNotification<EntitlementContent> entitlementsNotification = new BasicSocketNotification<EntitlementContent>();

            // An empty collection still produces a success message, with an empty
            // EntitlementContent. It is serialized without the newline and xsi:type stripping.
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

            // The whole account is sent as a second message under the same type and subject, right
            // after the entitlement list.
            String accountAsXmlString = XmlClassSerializer.getXmlStringByClass(account);
            eventPublisher.publishEvent(SendMessageEvent.class, accountAsXmlString, "entitlements", "avid.entitlement.update");

        } else {
            // With no account, nothing is sent and only this warning is logged.
            logger.warn("account is not authenticated");
        }
    }

    @Override
    public void sendNotYetDownloadedBySocket(List<NotYetDownloaded> notYetDownloadedList) throws Exception {
        String xmlToSend = "";
        BasicSocketNotification<NotYetDownloadedContent> notYetDownloadedNotification = new BasicSocketNotification<NotYetDownloadedContent>();

        // A null list is sent as an empty one, so the UI still gets a success message.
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
        // An empty EntitlementContent is attached as the payload, with type "sendInitData".
        sendInitDataFinishedNotification.setData(new EntitlementContent());

        // serialize message object
        xmlToSend = XmlClassSerializer.getXmlStringByClass(sendInitDataFinishedNotification);

        // send message notification
        eventPublisher.publishEvent(SendMessageEvent.class, xmlToSend, "sendInitData", "avid.sendInitData.finished");

    }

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
        // Same shape as the empty branch of sendEntitlementsBySocket, sent without an account.
        entitlementsNotification.setData(new EntitlementContent());

        // serialize message object
        xmlToSend = XmlClassSerializer.getXmlStringByClass(entitlementsNotification);

        // send message notification
        eventPublisher.publishEvent(SendMessageEvent.class, xmlToSend, "entitlements", "avid.entitlement.update");
    }

    /**
     * Like the empty-token branch of sendTokenBySocket, but with error code "401". It does not
     * stop the prolongation thread.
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
        Collection<Product> productByEntitlementIdCollection;
        String productLine = entitlement.getProductLine();
        if (productLine != null) {
            // All whitespace is removed, including inner spaces. For example, " Pro Tools "
            // becomes "ProTools". A null, blank or whitespace-only product line leaves the
            // entitlement's ProductCodeVersions untouched.
            productLine = productLine.replaceAll("\\s+", "");
        }
        if (!(productLine == null) && !productLine.equals("")) {
            productByEntitlementIdCollection = productDao.findProductByEntitlementId(productLine);
            Collection<Product> productByOrderItems = productDao.findProductByOrderItemsAndFreeEntitlements(entitlement);
            Collection<Product> productByDependedProductLineCollection = productDao.findProductByDependedProductLine(productLine);
            // Adds into the collection returned by the entitlement-id lookup. Duplicates are kept,
            // so a product found by two lookups is listed twice.
            productByEntitlementIdCollection.addAll(productByDependedProductLineCollection);
            productByEntitlementIdCollection.addAll(productByOrderItems);


            Collection<ProductCodeVersion> productCodeVersionCollection = new ArrayList<ProductCodeVersion>();
            for (Product product : productByEntitlementIdCollection) {
                ProductCodeVersion productCodeVersion = new ProductCodeVersion();
                productCodeVersion.setProductCode(product.getProductCode());
                productCodeVersion.setProductVersion(product.getFncVersion());
                productCodeVersion.setProductName(product.getProductName());
                productCodeVersion.setFncVersionDisplayName(product.getFncVersionDisplayName());
                // Category must not be null. Artist Suite products report their depended product
                // line, and all others report their entitlement id in that field.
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
     * Adds the products of every B2B part number on the entitlement's account. Only code, version
     * and name are filled.
     */
    private void attachB2BEntitlements(Entitlement entitlement) {
        try {

            List<B2BEntitlement> b2BEntitlementList = b2BEntitlementDao.findByAccountId(entitlement.getAccountId());
            Collection<ProductCodeVersion> productCodeVersionCollection = new ArrayList<>();
            for (B2BEntitlement b2BEntitlement : b2BEntitlementList) {
                String partNumber = b2BEntitlement.getPartNumber();
                // Part numbers are stripped of all whitespace, the same way as product lines,
                // before the lookup.
                Collection<Product> productByEntitlementIdList = productDao.findProductByEntitlementId(partNumber.replaceAll("\\s+", ""));

                for (Product product : productByEntitlementIdList) {
                    ProductCodeVersion productCodeVersion = new ProductCodeVersion();
                    productCodeVersion.setProductCode(product.getProductCode());
                    productCodeVersion.setProductVersion(product.getFncVersion());
                    productCodeVersion.setProductName(product.getProductName());
                    productCodeVersionCollection.add(productCodeVersion);
                }
            }


            // Appended only after every lookup succeeds. Any exception is logged by its message
            // and swallowed, so a failure adds nothing and the message is still sent.
            entitlement.addProductCodeVersions(productCodeVersionCollection);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

}
