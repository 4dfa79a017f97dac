/*
 * Opens the client WebSocket to the notification service. openWebSocket records the token, account
 * and connection id, builds the endpoint URI and passes it to connectWebSocket. connectWebSocket
 * adds a bearer-token header to the handshake, creates a new WebsocketClientEndpoint for the
 * connection and connects it through a lazily created, reused container. The endpoint is given
 * this handler so that it can call openWebSocket again when it reconnects.
 */
package com.dratetro.upstream.service.websocket;

import com.dratetro.fncservice.common.dto.responses.Account;
import com.dratetro.fncservice.common.dto.responses.Token;
import com.dratetro.fncservice.common.exceptions.ExceptionLogger;
import com.dratetro.fncservice.common.service.ScheduleBean;
import com.dratetro.fncservice.dao.AccountDao;
import com.dratetro.fncservice.dao.UpstreamLinksDao;
import com.dratetro.fncservice.event.publisher.EventPublisher;
import com.dratetro.fncservice.service.websocket.WebSocketService;
import com.dratetro.upstream.service.EntitlementService;
import com.dratetro.upstream.service.impl.ProlongToken;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.WebSocketContainer;

import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * As a Spring service this is normally one shared instance, so token, account, uuid and serverUrl
 * hold the values from the most recent call and are overwritten by each reconnect.
 */
@Service
public class WebSocketHandlerNotification extends WebSocketAdapter  {

    public final static Logger logger = LoggerFactory.getLogger(WebSocketHandlerNotification.class);

    private Token token;
    private Account account;
    private UUID uuid;
    private String serverUrl;
    private WebSocketContainer webSocketContainer;

    @Autowired
    private EventPublisher eventPublisher;

    @Resource (name="accountDaoCached")
    private AccountDao accountDao;

    @Autowired
    private EntitlementService entitlementService;

    @Autowired
    private UpstreamLinksDao upstreamLinksDao;

    @Autowired
    private ScheduleBean scheduleBean;

    @Autowired
    private WebSocketService webSocketService;

    @Autowired
    private ProlongToken prolongToken;

    public UUID getUuid() {
        return uuid;
    }
    public WebSocketHandlerNotification() {
    }

    /**
     * Synchronized so that concurrent first calls create only one container; every later call
     * reuses it.
     */
    private synchronized WebSocketContainer getWebSocketContainer() {
        if (webSocketContainer == null) {
            webSocketContainer = ContainerProvider.getWebSocketContainer();
        }
        return webSocketContainer;
    }

    public void openWebSocket (String url, Token token, Account account, UUID uuid) throws Exception {
        logger.info("!!!!!!!WEBSOCKET: open web socket for notification");

        this.token = token;
        this.account = account;
        // A null id is replaced by a random one. Reconnecting endpoints pass this stored id back
        // in, so the same id carries across reconnects.
        this.uuid = uuid == null ? UUID.randomUUID(): uuid;
        this.serverUrl = url;

        // The suffix is appended without a separator. For example, when the reconnect path passes
        // an address ending in ?consumer=, the socket URI ends in ?consumer=auth-token.
        URI wsUri = URI.create(url + "auth-token");
        connectWebSocket(wsUri, token, account);
    }


    /**
     * Reads the uuid field set by openWebSocket, so calling this without a prior open leaves the
     * endpoint with the field's current value, which is null at start. Failures are logged and not
     * rethrown, so callers return normally either way.
     */
    public void connectWebSocket(URI endpointURI, final Token token, Account account) {
        try {
            this.token = token;
            this.account = account;
            WebSocketContainer container = getWebSocketContainer();
            // A zero idle timeout means sessions are not closed for inactivity; the endpoint's
            // ping thread keeps the connection active.
            container.setDefaultMaxSessionIdleTimeout(0);
            ClientEndpointConfig.Builder configBuilder = ClientEndpointConfig.Builder.create();
            ClientEndpointConfig.Configurator configurator = new ClientEndpointConfig.Configurator() {
                @Override
                public void beforeRequest(Map<String, List<String>> headers) {
                    // Runs during the handshake and reads the token passed to this call, not the
                    // field.
                    headers.put("Authorization", Arrays.asList("Bearer "+(token.getValue())));
                }
            };
            configBuilder.configurator(configurator);
            ClientEndpointConfig clientConfig = configBuilder.build();
            Endpoint endpoint = new WebsocketClientEndpoint(
                    scheduleBean,
                    token,
                    upstreamLinksDao,
                    accountDao,
                    entitlementService,
                    account,
                    webSocketService,
                    eventPublisher,
                    entitlementService.getToggleFeature(),
                    uuid,
                    this
            );

            // Registered before connecting, so prolongToken refers to this attempt's endpoint even
            // if the handshake then fails.
            prolongToken.setCurrentUserEndpoint((WebsocketClientEndpoint) endpoint);
            container.connectToServer(endpoint, clientConfig, endpointURI);
        } catch (Exception e) {
            ExceptionLogger.logError(logger, e);
        }
    }
}
