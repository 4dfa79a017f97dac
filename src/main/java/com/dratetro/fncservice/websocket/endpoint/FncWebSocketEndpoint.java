/*
 * Accepts a WebSocket connection only from the local machine, pushes every text message it
 * receives into the shared incomingQueue, and can send text back over the last accepted session.
 * onOpen checks the handshake first: the TCP peer must be a loopback address, and the Host header
 * must be localhost with an optional port. If either check fails, the session is closed on a
 * separate thread and no handler is added. The SSO endpoint reuses the static close and loopback
 * helpers.
 */
package com.dratetro.fncservice.websocket.endpoint;

import com.dratetro.fncservice.spring.beans.queue.Queue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.glassfish.grizzly.Connection;
import org.glassfish.tyrus.spi.SPIRemoteEndpoint;
import org.glassfish.tyrus.websockets.WebSocket;
import org.glassfish.tyrus.websockets.WebSocketRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FncWebSocketEndpoint extends Endpoint {
    public static final Logger logger = LoggerFactory.getLogger(FncWebSocketEndpoint.class);

    /**
     * Injected by name. Each text message from an accepted session is pushed here unchanged.
     */
    @Resource(name = "incomingQueue")
    private Queue<String> incomingQueue;

    /**
     * Set only after the localhost check passes, so sendMessage never writes to a refused session.
     * It stays null until the first accepted onOpen.
     */
    private Session session;

    @Override
    public void onOpen(final Session session, EndpointConfig config) {
        if (!isLocalHost(session)) {
            logger.warn("Connected host isn't localhost. Connection closed");
            closeAfterOnOpen(session);
            return;
        }
        this.session = session;

        logger.info("onOpen");

        /**
         * Add message handler.
         */
        MessageHandler messageHandler = new MessageHandler.Whole<String>() {
            /**
             * Called when new String message is received.
             *
             * @param message new message.
             */
            @Override
            public void onMessage(String message) {
                incomingQueue.push(message);
            }
        };
        session.addMessageHandler(messageHandler);
    }

    public void sendMessage(String message) {
        try {
            // Before any accepted connection, or once the session is closed, the message is
            // dropped without raising an exception.
            if (session != null && session.isOpen()) {
                session.getBasicRemote().sendText(message);

            }
        } catch (IOException e) {
            // Send failures are logged and swallowed, so callers get no signal that the text was
            // not delivered.
            logger.error("Failed to send message", e);
        }
    }

    // Tyrus 1.0 makes close() wait until onOpen has returned, so a refused session is closed on its own thread
    static void closeAfterOnOpen(final Session session) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    session.close();
                } catch (IOException e) {
                    logger.error(e.getMessage());
                }
            }
        }).start();
    }

    // The Host header is the client's to set, so the connection itself must come from a loopback address
    static boolean isLoopbackPeer(WebSocketRequest request) {
        // Anything other than an InetSocketAddress, such as a null peer address, counts as not
        // loopback.
        Object peerAddress = ((Connection) request.getConnection().getUnderlyingConnection()).getPeerAddress();
        return peerAddress instanceof InetSocketAddress && ((InetSocketAddress) peerAddress).getAddress().isLoopbackAddress();
    }

    // Reads the peer address and the Host header of the handshake request from Tyrus internals via reflection
    private boolean isLocalHost(Session session) {
        RemoteEndpoint.Basic basicRemote = session.getBasicRemote();
        Field f = null;
        try {
            // Walks the basic remote's superclass field remoteEndpoint, then socket, then request.
            // If a field name is absent, the NoSuchFieldException is caught below and the method
            // returns false.
            f = basicRemote.getClass().getSuperclass().getDeclaredField("remoteEndpoint");
            f.setAccessible(true);
            SPIRemoteEndpoint sPIRemoteEndpoint = (SPIRemoteEndpoint) f.get(basicRemote);
            f = sPIRemoteEndpoint.getClass().getDeclaredField("socket");
            f.setAccessible(true);
            WebSocket webSocket = (WebSocket) f.get(sPIRemoteEndpoint);
            f = webSocket.getClass().getDeclaredField("request");
            f.setAccessible(true);
            WebSocketRequest reqeust = (WebSocketRequest) f.get(webSocket);
            if (!isLoopbackPeer(reqeust)) {
                return false;
            }

            Map<String, List<String>> headers = reqeust.getHeaders();
            Set<Map.Entry<String, List<String>>> set = headers.entrySet();
            for (Map.Entry<String, List<String>> s : set) {
                if (s.getKey().equalsIgnoreCase("host")) {
                    return s.getValue().get(0).trim().matches("localhost(:\\d+)?");
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        // A missing Host header or a failed reflective lookup also ends here, so the connection is
        // refused.
        return false;
    }
}
