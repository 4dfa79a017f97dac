/*
 * Receives and acts on notification-service messages for one WebSocket connection. The constructor
 * looks up the user's display name. onOpen starts a static keep-alive ping thread and installs a
 * handler that routes each text message by subject: collaboration messages become chat
 * notifications published as XML events, link messages go to the entitlement service, and all
 * others are forwarded raw to local subscribers. Order or subscription content also schedules a
 * delayed entitlement refresh. onClose reconnects with growing delays through the owning handler,
 * unless the close came from closeConnection, which marks it as user-initiated.
 */
package com.dratetro.upstream.service.websocket;

import com.dratetro.fncservice.common.FTF.ToggleFeature;
import com.dratetro.fncservice.common.dto.responses.Account;
import com.dratetro.fncservice.common.dto.responses.Token;
import com.dratetro.fncservice.common.exceptions.ExceptionLogger;
import com.dratetro.fncservice.common.exceptions.OfflineModeException;
import com.dratetro.fncservice.common.serialization.XmlClassSerializer;
import com.dratetro.fncservice.common.service.ScheduleBean;
import com.dratetro.fncservice.common.websocket.BasicSocketNotification;
import com.dratetro.fncservice.dao.AccountDao;
import com.dratetro.fncservice.dao.UpstreamLinksDao;
import com.dratetro.fncservice.dao.entitie.UpstreamLinksEntity;
import com.dratetro.fncservice.event.SendMessageEvent;
import com.dratetro.fncservice.event.publisher.EventPublisher;
import com.dratetro.fncservice.service.websocket.WebSocketService;
import com.dratetro.upstream.service.EntitlementService;
import com.dratetro.upstream.service.impl.EntitlementServiceImpl;
import com.dratetro.upstream.service.websocket.notification.CollaborationNotification;
import com.dratetro.upstream.service.websocket.notification.CollaborationNotificationType;
import com.dratetro.upstream.service.websocket.notification.Content;
import com.dratetro.upstream.service.websocket.notification.EntitlementNotification;
import com.dratetro.upstream.service.websocket.notification.OrderItem;
import com.dratetro.upstream.service.websocket.notification.SubscriptionItem;
import com.dratetro.upstream.service.websocket.subscribe.SubscribeByRest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ClientEndpoint
public class WebsocketClientEndpoint extends Endpoint {

    /**
     * Logs under the handler class's name, so this endpoint's entries appear alongside the
     * handler's.
     */
    public final static Logger logger = LoggerFactory.getLogger(WebSocketHandlerNotification.class);

    /**
     * Debounce delay: each order or subscription notification restarts a 15 s timer, so two such
     * messages 10 s apart cause one refresh 15 s after the second.
     */
    public static final int ENTITLEMENTS_UPDATE_INTERVAL_IN_SECONDS = 15;

    /**
     * Set by the ping thread's closeSession just before it closes the session. onClose reads it to
     * skip reconnecting and then resets it to false.
     */
    private boolean wasClosedByUser;

    private ToggleFeature toggleFeature;

    private Token token;

    private String upstreamUrl;

    private long previousTime = 0;

    private Account account;

    private AccountDao accountDao;

    private EntitlementService entitlementService;

    private UpstreamLinksDao upstreamLinksDao;

    private ScheduleBean scheduleBean;

    private WebSocketService webSocketService;

    private EventPublisher eventPublisher;

    /**
     * Holds at most one pending entitlement refresh; it is replaced on each order or subscription
     * notification.
     */
    private Timer timer;

    private UUID uuid;

    /**
     * Selects the backoff tier in reconnectSocket. It is incremented before each attempt and reset
     * to zero in onOpen; each reconnect builds a new endpoint that starts at zero.
     */
    private int reconnectTryNumber = 0;

    /**
     * Resolved once in the constructor and null when the lookup fails. It is passed to the
     * collaboration notification factories.
     */
    private String currentUserName;

    private Session session;

    /**
     * Static, so every endpoint instance shares it. Opening any connection deactivates the
     * previous thread, and closeConnection on any instance stops the most recently started thread.
     */
    private static PingCurrentSessionThread pingCurrentSessionThread = null;

    private WebSocketHandlerNotification webSocketHandlerNotification;

    public WebsocketClientEndpoint(
            ScheduleBean scheduleBean,
            Token token,
            UpstreamLinksDao upstreamLinksDao,
            AccountDao accountDao,
            EntitlementService entitlementService,
            Account account,
            WebSocketService webSocketService,
            EventPublisher eventPublisher,
            ToggleFeature toggleFeature,
            UUID uuid,
            WebSocketHandlerNotification webSocketHandlerNotification
    ){
        this.webSocketHandlerNotification = webSocketHandlerNotification;
        this.uuid = uuid;
        this.scheduleBean = scheduleBean;
        this.token = token;
        this.upstreamLinksDao = upstreamLinksDao;
        this.entitlementService = entitlementService;
        this.accountDao = accountDao;
        this.account = account;
        this.webSocketService = webSocketService;
        this.eventPublisher = eventPublisher;
        // Must come after token and upstreamLinksDao are assigned, because the lookup reads both.
        // It makes a blocking HTTP request during construction.
        currentUserName = getCurrentUserName();
        this.toggleFeature = toggleFeature;
    }

    /**
     * Fetches the principal record for the token's identity with an authorized GET and returns the
     * displayName of its entity. Any failure, such as a missing link, a non-200 status or
     * unexpected JSON, leaves the result null.
     */
    private String getCurrentUserName() {
        String sender = null;
        try {
            String id = token.getIdentityId();
            JSONParser parser = new JSONParser();
            URL url;

            UpstreamLinksEntity upstreamLinksEntity = upstreamLinksDao.findByServiceName("avid:apis");

            String address = upstreamLinksEntity.getAddress();
            // Fills the URI template placeholders for service type and path with fixed values, so
            // that appending the identity id yields the principal URL.
            address = address.replace("{/serviceType}", "/avid.iam");
            address = address.replace("{;version,realm,region}{+path}", "/principals/");

            url = new URL(address + id);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            String response;
            try {
                con.setRequestMethod("GET");
                con.setRequestProperty("Authorization", "Bearer " + token.getValue());
                int status = con.getResponseCode();
                if (status == 200) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(con.getInputStream()));
                    String inputLine;
                    StringBuffer content = new StringBuffer();
                    try {
                        while ((inputLine = in.readLine()) != null) {
                            content.append(inputLine);
                        }
                    } finally {
                        in.close();
                    }
                    response = content.toString();
                } else {
                    throw new Exception("Invalid request, respose code: " + String.valueOf(status));
                }
            } finally {
                // Runs whether reading succeeds or the status check throws, so the connection is
                // released in both cases.
                con.disconnect();
            }
            JSONObject json = (JSONObject)parser.parse(response);
            JSONObject o = (JSONObject) json.get("entity");
            sender = (String) o.get("displayName");
        }
        catch (Exception e) {
        }
        return sender;
    }

    /**
     * Stops the most recently started ping thread, whichever endpoint created it. That thread
     * closes its session as user-initiated, so onClose does not reconnect.
     */
    public void closeConnection() {
        try {
            pingCurrentSessionThread.deactivatePingThread();
        }
        catch (Exception ex) {
            ExceptionLogger.logError(logger, ex);
        }
    }

    @Override
    public void onOpen(final Session session, final EndpointConfig config) {
        this.session = session;
        // The previous thread is deactivated here before its reference is dropped.
        if (pingCurrentSessionThread != null) {
            // Clearing the flag ends the old loop only after its current sleep finishes. It does
            // not close the old session.
            pingCurrentSessionThread.active = false;
            pingCurrentSessionThread = null;
            logger.error("Attempt to create new Platform WebSocket ping while previous still running");
        }
        // A successful open ends the backoff sequence for this endpoint.
        reconnectTryNumber = 0;
        pingCurrentSessionThread = new PingCurrentSessionThread(session);
        pingCurrentSessionThread.start();

        // Messages are handled one at a time, because onMessage is synchronized on this handler
        // object.
        final MessageHandler messageHandler = new MessageHandler.Whole<String>() {
            @Override
            public synchronized void onMessage(String message) {

                logger.info("\n\n********** WebSocket notification from Platform ********** \n" + message + "\n\n\n");

                try {
                    JSONParser jsonParser = new JSONParser();
                    JSONObject jsonObject = (JSONObject) jsonParser.parse(message);
                    // A message without a subject makes the contains check below throw; the
                    // exception is caught and logged.
                    String subject = (String) jsonObject.get("subject");

                    if (subject.contains("avid.collaboration")) {
                        CollaborationNotification collaborationNotification = null;
                        // The toggle selects the factory that separates project and chat messages
                        // and also applies the context and identity maps. Otherwise the plain
                        // factory is used and no event-type handling happens.
                        if (toggleFeature.FTFGetToggle("/Application Manager Helper/Chat Collaboration Messages Distinguisher")) {
                            collaborationNotification = CollaborationNotification.createCollaborationNotificationDistinguishProjectAndChatMessages(
                                    message,
                                    token,
                                    upstreamLinksDao,
                                    currentUserName,
                                    entitlementService.getCollaborationContextIDMap(),
                                    entitlementService.getCollaborationIdentityMap()
                            );
                            if (collaborationNotification != null) {

                                // Invite and group events refresh context ids and are still
                                // forwarded as chat notifications. Contact creation and last-read
                                // updates are consumed here by clearing the notification; for
                                // example, a last-read update reaches the UI only as an
                                // unread-messages notification.
                                switch (CollaborationNotificationType.fromString(collaborationNotification.getEvent())) {
                                    case INVITE_CREATED:
                                    case INVITE_UPDATED:
                                    case GROUP_REMOVE:
                                        entitlementService.handleCollaborationContextIds(token);
                                        break;
                                    case CONTACT_CREATED:
                                        entitlementService.handleCollaborationContextIds(token);
                                        collaborationNotification = null;
                                        break;
                                    case LAST_READ_UPDATED:
                                        entitlementService.sendNotificationToUI(
                                                "appmanager_unreadMessages",
                                                "avid.appmanager.chatNotification",
                                                collaborationNotification.getContent()
                                        );
                                        collaborationNotification = null;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else {
                            collaborationNotification = CollaborationNotification.createCollaborationNotification(
                                    message,
                                    token,
                                    upstreamLinksDao,
                                    currentUserName
                            );
                        }

                        if (collaborationNotification != null) {
                            sendChatNotification(collaborationNotification);
                        }
                    } else if (subject.startsWith("avid.link.")){
                        entitlementService.handleMarketingMessage(message);
                    } else {
                        // Every message that reaches this branch, including the ready message, is
                        // forwarded raw at the end.
                        EntitlementNotification entitlementNotification = EntitlementNotification.createEntitlementNotification(message);
                        Content content = entitlementNotification.getData().getContent();

                        if (entitlementNotification.getSubject().equals("avid.notification.ready")) {
                            // Requires a non-empty consumer id. The local uuid holds that id and
                            // shadows the endpoint's connection uuid field.
                            if (entitlementNotification.getData().getConsumerId().length() > 0) {
                                String uuid = entitlementNotification.getData().getConsumerId();

                                entitlementService.setAvidNotificationConsumerId(uuid);

                                String identityId = token.getIdentityId();
                                UpstreamLinksEntity avidService = upstreamLinksDao.findByServiceName("avid:services");
                                String path = "/principals/" + token.getIdentityId() + "/" + "notifications/";
                                String address = EntitlementServiceImpl.buildAddressFromURITemplate(avidService.getAddress(), "avid.account.sf", path);

                                // Subscribes this consumer to the principal's notifications
                                // endpoint, sending the token as a cookie. Collaboration context
                                // ids are refreshed afterwards.
                                SubscribeByRest subscribeByRest = new SubscribeByRest(toggleFeature);

                                subscribeByRest.setUuid(uuid);
                                subscribeByRest.setIdentityId(identityId);
                                subscribeByRest.setURL(address);
                                subscribeByRest.setCookieName(token.getName());
                                subscribeByRest.setCookieValue(token.getValue());
                                subscribeByRest.setData();

                                subscribeByRest.subscribe();

                                entitlementService.handleCollaborationContextIds(token);

                            }
                        }

                        if (content instanceof OrderItem || content instanceof SubscriptionItem) {
                            if (timer != null) { // remove last timer to reset timer delay
                                timer.cancel();
                            }

                            EntitlementsUpdateTask timerTask = new EntitlementsUpdateTask();
                            // A daemon timer does not keep the JVM running for a pending refresh.
                            // The refresh runs on the timer's own thread.
                            timer = new Timer(true);

                            timer.schedule(timerTask, ENTITLEMENTS_UPDATE_INTERVAL_IN_SECONDS * 1000);
                        }

                        logger.info("Notification from cloud by WebSocket: ");
                        sendWebSocketNotification(message);
                    }
                }
                catch (Exception e) {
                    ExceptionLogger.logError(logger, e);
                }
            }
        };

        session.addMessageHandler(messageHandler);

    }

    @Override
    public void onError(Session session, Throwable thr) {
        logger.info("\n\n********** WebSocket notification from Platform ********** \n" + "connection error" + "\n\n\n");
    }

    /**
     * Backoff by attempt: 0 s, then 5–14 s, 30–39 s, 120–129 s, and 300–309 s for every attempt
     * after that. It runs on the calling thread. Each failed attempt is followed by the next one in
     * a loop, so retries continue until an attempt returns without throwing.
     */
    public void reconnectSocket() {
        Random random = new Random();
        while (true) {
            int secondsDelay = 0;
            try {
                switch(reconnectTryNumber) {
                    case 0:
                        secondsDelay = 0;
                        break;
                    case 1:
                        secondsDelay = 5 + random.nextInt(10); // 5 - 14
                        break;
                    case 2:
                        secondsDelay = 30 + random.nextInt(10); // 30 - 39
                        break;
                    case 3:
                        secondsDelay = 120 + random.nextInt(10); // 120 - 129
                        break;
                    default:
                        secondsDelay = 300 + random.nextInt(10); // 300 - 309
                        break;
                }
            }
            catch (Exception ex) {
                ExceptionLogger.logError(logger, ex, "Error on calculating reconnect delay");
            }
            logger.info("Delay is " + String.valueOf(secondsDelay) + " seconds");
            // Incremented before the attempt, so the attempt's log line shows the 1-based try
            // number; the first try logs 1 with a delay of 0.
            reconnectTryNumber++;
            try {
                makeReconnectAttempt(secondsDelay);
                // Ends the loop once openWebSocket returns; the new connection is then served by a
                // new endpoint instance.
                return;
            }
            catch (Exception ex) {
                ExceptionLogger.logError(logger, ex, "Error on reconnecting");
            }
        }
    }

    /**
     * Returns true when a connection to a fixed address can be opened and false on any I/O
     * failure. A malformed address surfaces as an unchecked exception, which the reconnect loop
     * logs before retrying.
     */
    private boolean isInternetAvailable() {
        try {
            final URL url = new URL("https://connectivity-check.example");
            final URLConnection conn = url.openConnection();
            conn.connect();
            return true;
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sleeps for the delay on the caller's thread, then reopens through the handler with this
     * endpoint's token, account and connection id. It throws when the connectivity check fails, or
     * when the link lookup, template substitution or URI creation throws. A failed handshake is
     * logged inside connectWebSocket and does not reach here.
     */
    private void makeReconnectAttempt(int seconds) throws Exception {
        logger.info("WebSocket reconnect attempt number " + String.valueOf(reconnectTryNumber) + ". Delay is " + String.valueOf(seconds) + " seconds.");
        Thread.sleep(1000 * seconds);
        if (isInternetAvailable()) {
            try {
                UpstreamLinksEntity upstreamLinksEntity = upstreamLinksDao.findByServiceName("avid:notifications");
                // Only the consumer placeholder is replaced; any other template text in the
                // address is kept as is.
                String address = upstreamLinksEntity.getAddress().replace("{?consumer}", "?consumer=");
                webSocketHandlerNotification.openWebSocket(address, token, account, uuid);
            }
            catch (Exception ex) {
                throw ex;
            }
        }
        else {
            throw new OfflineModeException("No Internet connection");
        }
    }

    @Override
    public void onClose(Session session, CloseReason closeReason) {
        logger.info("Connection closed - " + closeReason.getReasonPhrase());
        logger.info("\n\n********** WebSocket notification from Platform ********** \n" + "connection closed" + "\n\n\n");
        if (!wasClosedByUser) {
            logger.info("Initiating reconnect procedure");
            reconnectSocket();
        }
        else {
            logger.info("Socket was closed manually, reconnect won't happen");
        }
        wasClosedByUser = false;
    }

    /**
     * Runs on the timer thread. It looks up a token by account only when none is held and triggers
     * the scheduled update only for a valid token; errors are logged.
     */
    private void updateEntitlements() {
        try {
            System.out.println("UPDATE ENTITLEMENTS");
            if (token == null && account != null) {
                token = entitlementService.getTokenByAccount(account);
            }

            if (token != null && token.isTokenValid()) {
                scheduleBean.updateAnyway();
            }
        } catch (Exception e) {
            ExceptionLogger.logError(logger, e);
        }
    }

    public class EntitlementsUpdateTask extends TimerTask {

        @Override
        public void run() {
            updateEntitlements();
        }
    }

    /**
     * Sends a ping on the captured session every 60 s until active becomes false. Send errors and
     * interrupts are logged and the loop continues, so the flag is the only way to stop it.
     */
    public class PingCurrentSessionThread extends Thread {

        /**
         * Volatile so that a change made from onOpen or deactivatePingThread is seen by the loop.
         */
        private volatile boolean active = true;
        private Session session = null;

        PingCurrentSessionThread(Session session) {
            this.session = session;
        }

        @Override
        public void run() {
            while (active) {
                try {
                    ByteBuffer pingBuffer = ByteBuffer.allocate(4);
                    pingBuffer.put((byte) ('p'));
                    pingBuffer.put((byte) ('i'));
                    pingBuffer.put((byte) ('n'));
                    pingBuffer.put((byte) ('g'));
                    // Flip sets the position to 0 and the limit to 4, so all four bytes are sent.
                    pingBuffer.flip();
                    session.getBasicRemote().sendPing(pingBuffer);
                }
                catch (IOException e) {
                    ExceptionLogger.logError(logger, e, "Can't send ping message to Platform WebSocket! (IOException)");
                }
                catch (IllegalArgumentException e) {
                    ExceptionLogger.logError(logger, e, "Can't send ping message to Platform WebSocket! (IllegalArgumentException)");
                }
                try {
                    int mSeconds = 60000;
                    Thread.sleep(mSeconds);
                }
                catch (InterruptedException e) {
                    ExceptionLogger.logError(logger, e, "Platform WebSocket ping thread interrupted");
                }
            }
            logger.info("Platform WebSocket ping thread stopped");
        }

        /**
         * Closes the session before clearing the flag. closeSession marks the close as
         * user-initiated first, so the resulting onClose skips reconnecting.
         */
        void deactivatePingThread() {
            closeSession();
            active = false;
        }

        void closeSession() {
            try {
                // Writes the field of the endpoint that created this thread, which is also the
                // endpoint whose onClose runs for this session.
                wasClosedByUser = true;
                session.close();
            }
            catch (IOException e) {
                ExceptionLogger.logError(logger, e, "Ping stopped, but can't close Platform WebSocket session! (IOException)");
            }
        }
    }

    public static final String NOTIFICATION_SUBJECT_PURCHASE_EVENT = "avid.everywhere.appmanager.purchase";
    public static final String NOTIFICATION_TYPE = "notification";

    /**
     * Wraps the raw message text, unchanged, under a fixed subject and type, and passes it to all
     * product-state-change subscribers of the WebSocket service.
     */
    private void sendWebSocketNotification(String rawWebsocketNotification) {
        BasicSocketNotification<String> message = new BasicSocketNotification<>();
        message.setSubject(NOTIFICATION_SUBJECT_PURCHASE_EVENT);
        message.setType(NOTIFICATION_TYPE);
        message.setData(rawWebsocketNotification);
        webSocketService.notifyAllProductStateChangesSubscribes(message);
    }

    /**
     * Maps message_notification to appmanager_chatMessage and project_notification to
     * appmanager_chatProject. Any other type gives null, and a null type throws.
     */
    private String distinguishNotification(final CollaborationNotification collaborationNotification) throws NullPointerException {
        String notificationType = null;
        if (collaborationNotification.getNotificationType().equals("message_notification")) {
            notificationType = "appmanager_chatMessage";
        } else if (collaborationNotification.getNotificationType().equals("project_notification")) {
            notificationType = "appmanager_chatProject";
        }
        return notificationType;
    }

    private void sendChatNotification(CollaborationNotification collaborationNotification) throws Exception {
        // The type from distinguishNotification, possibly null, becomes the notification's first
        // argument. The notification is then serialized to XML and published as a SendMessageEvent
        // through publishError.
        String notificationType = distinguishNotification(collaborationNotification);

        BasicSocketNotification<CollaborationNotification> tokenNotification = BasicSocketNotification.createNotification(
                notificationType,
                "avid.appmanager.chatNotification",
                collaborationNotification
        );

        String notificationXmlToSend = XmlClassSerializer.getXmlStringByClass(tokenNotification);

        eventPublisher.publishError(SendMessageEvent.class, notificationXmlToSend);
    }

}
