/*
 * Accepts a WebSocket connection only from the local machine for single sign-on traffic and hands
 * every text message, close and error of that session to WebSocketService. onOpen applies the same
 * reflective handshake check as FncWebSocketEndpoint and reuses its loopback test and threaded
 * close, but with a different Host pattern. A refused session gets no message handler.
 */
package com.dratetro.fncservice.websocket.endpoint;

import com.dratetro.fncservice.common.exceptions.ExceptionLogger;
import com.dratetro.fncservice.service.websocket.WebSocketService;
import com.dratetro.fncservice.spring.beans.queue.Queue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.glassfish.tyrus.spi.SPIRemoteEndpoint;
import org.glassfish.tyrus.websockets.WebSocket;
import org.glassfish.tyrus.websockets.WebSocketRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SsoWebSocketEndpoint extends Endpoint {
    public static final Logger logger = LoggerFactory.getLogger(SsoWebSocketEndpoint.class);

    @Resource(name = "incomingQueue")
    private Queue<String> incomingQueueImpl;


    /**
     * Receives each text message together with its session, and also the close reason or error for
     * that session.
     */
    @Autowired
    private WebSocketService webSocketService;

    @Override
    public void onOpen(final Session session, EndpointConfig config) {
        if (!isLocalHost(session)) {
            logger.warn("Connected host isn't localhost. Connection closed");
            FncWebSocketEndpoint.closeAfterOnOpen(session);
            return;
        }
        logger.info("[WEBSOCKET] SSO connection opened");

        /**
         * Add message handler.
         */
        MessageHandler messageHandler = new MessageHandler.Whole<String>() {
            // The handler stores its own session through initialize. Because initialize returns
            // the handler itself, construction and binding happen in one expression before
            // addMessageHandler.
            private Session session;

            public MessageHandler.Whole initialize(Session session) {
                this.session = session;
                return this;
            }

            /**
             * Called when new String message is received.
             *
             * @param message new message.
             */
            @Override
            public void onMessage(String message) {
                // Passing the session lets the service tell messages from different SSO
                // connections apart.
                webSocketService.onText(session, message);
            }
        }.initialize(session);
        session.addMessageHandler(messageHandler);
    }

    @Override
    public void onClose(Session session, CloseReason closeReason) {
        logger.info("[WEBSOCKET] SSO connection closed");
        webSocketService.onClose(session, closeReason);
    }

    @Override
    public void onError(Session session, Throwable thr) {
        // The Throwable is wrapped in a new Exception for the logger helper, then handed unchanged
        // to the service.
        ExceptionLogger.logError(logger, new Exception(thr), "[WEBSOCKET] Critical error occurred");
        webSocketService.onError(session, thr);
    }

    // Reads the peer address and the Host header of the handshake request from Tyrus internals via reflection
    private boolean isLocalHost(Session session) {
        RemoteEndpoint.Basic basicRemote = session.getBasicRemote();
        Field f = null;
        try {
            f = basicRemote.getClass().getSuperclass().getDeclaredField("remoteEndpoint");
            f.setAccessible(true);
            SPIRemoteEndpoint sPIRemoteEndpoint = (SPIRemoteEndpoint) f.get(basicRemote);
            f = sPIRemoteEndpoint.getClass().getDeclaredField("socket");
            f.setAccessible(true);
            WebSocket webSocket = (WebSocket) f.get(sPIRemoteEndpoint);
            f = webSocket.getClass().getDeclaredField("request");
            f.setAccessible(true);
            WebSocketRequest reqeust = (WebSocketRequest) f.get(webSocket);
            // The TCP peer is checked before the Host header, because the client chooses the
            // header's value.
            if (!FncWebSocketEndpoint.isLoopbackPeer(reqeust)) {
                return false;
            }

            Map<String, List<String>> headers = reqeust.getHeaders();
            Set<Map.Entry<String, List<String>>> set = headers.entrySet();
            for (Map.Entry<String, List<String>> s : set) {
                if (s.getKey().equalsIgnoreCase("host")) {
                    String hostString = s.getValue().get(0);
                    return hostString.trim().matches("(localhost|127\\.0\\.0\\.1):\\d+");
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        // A missing Host header, or any failed reflective lookup, refuses the connection.
        return false;
    }
}
