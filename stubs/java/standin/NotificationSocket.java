// Stand-in for the cloud notification WebSocket (the avid:notifications link): a client connects
// with "Authorization: Bearer <access token>" of a token the stand-in issued, and each message
// POSTed to the stand-in's /push is sent to every connected client as it is.
package standin;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.websocket.CloseReason;
import javax.websocket.HandshakeResponse;
import javax.websocket.OnClose;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpoint;
import javax.websocket.server.ServerEndpointConfig;

@ServerEndpoint(value = "/socket", configurator = NotificationSocket.BearerCheck.class)
public class NotificationSocket {

	private static final Set<Session> SESSIONS = ConcurrentHashMap.newKeySet();

	/**
	 * The Bearer token of the handshake: Tyrus 1.0 runs the handshake and onOpen on the same thread.
	 * (An exception thrown in the handshake leaves a Tyrus 1.0 client waiting for an answer.)
	 */
	private static final ThreadLocal<String> HANDSHAKE_TOKEN = new ThreadLocal<String>();

	/** Closes the connections refused; Tyrus 1.0 deadlocks on a close made inside onOpen. */
	private static final ExecutorService CLOSER = Executors.newSingleThreadExecutor();

	/** A connection without a token the stand-in issued is closed at once (1008). */
	@OnOpen
	public void onOpen(final Session session) {
		String token = HANDSHAKE_TOKEN.get();
		HANDSHAKE_TOKEN.remove();
		if (CloudServices.isIssued(token)) {
			SESSIONS.add(session);
		} else {
			CLOSER.execute(() -> {
				try {
					session.close(new CloseReason(CloseReason.CloseCodes.VIOLATED_POLICY, "Unauthorized"));
				} catch (IOException e) {
					// the client is gone
				}
			});
		}
	}

	@OnClose
	public void onClose(Session session) {
		SESSIONS.remove(session);
	}

	/**
	 * @return the number of clients the message was sent to
	 */
	static int broadcast(String message) {
		int sent = 0;
		for (Session session : SESSIONS) {
			try {
				session.getBasicRemote().sendText(message);
				sent++;
			} catch (IOException | IllegalStateException e) {
				SESSIONS.remove(session);
			}
		}
		return sent;
	}

	public static class BearerCheck extends ServerEndpointConfig.Configurator {
		@Override
		public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response) {
			String token = null;
			for (Map.Entry<String, List<String>> header : request.getHeaders().entrySet()) {
				if (header.getKey().equalsIgnoreCase("Authorization")) {
					for (String value : header.getValue()) {
						if (value.startsWith("Bearer "))
							token = value.substring(7).trim();
					}
				}
			}
			HANDSHAKE_TOKEN.set(token);
		}
	}
}
