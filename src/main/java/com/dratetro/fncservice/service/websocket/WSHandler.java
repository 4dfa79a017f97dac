/*
 * Routes text frames from websocket clients by their subject field and decides who receives
 * outgoing notifications. onText parses each message once to read the subject, then a per-subject
 * handler parses the same text again into a typed payload, validates it, consults the registered
 * SubscriberListener and records or looks up the session in a TokenNotifier. All state is static
 * and shared across every session: the listener, two notifiers (one for general token notices, one
 * for product state changes) and a map of per-product WebSocketListeners. A session must send a
 * successful authorization message before its entitlements, product-state or online-state messages
 * are accepted. Any failure goes back to the sender as a response frame built by sendErrorMessage.
 */
package com.dratetro.fncservice.service.websocket;

import com.dratetro.fncservice.common.exceptions.SocketNotificationError;
import com.dratetro.fncservice.common.service.impl.NotifierFactory;
import com.dratetro.fncservice.common.service.impl.ProductStateChangesNotifierFactory;
import com.dratetro.fncservice.common.websocket.AuthorizationMessage;
import com.dratetro.fncservice.common.websocket.BasicSocketNotification;
import com.dratetro.fncservice.common.websocket.EntitlementsMessage;
import com.dratetro.fncservice.common.websocket.NotificationError;
import com.dratetro.fncservice.common.websocket.OnlineState;
import com.dratetro.fncservice.common.websocket.ProductStateChanges;
import com.dratetro.fncservice.service.impl.TokenNotifier;
import com.dratetro.fncservice.service.impl.TokenSubscriber;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.websocket.Session;

import org.eclipse.jetty.websocket.api.WebSocketListener;

public class WSHandler {

    private Session session;

    /**
     * One Gson instance does all parsing and serialization in the class.
     */
    private static Gson gson = new Gson();
    
    /**
     * In this class it is assigned only by registerSubscriberListener. While it is null, every
     * subject handler and the pass-through subjects answer with a handler-not-registered error.
     */
    private static SubscriberListener subscriberListener;

    /**
     * Keyed by product name, so a second registration under the same name replaces the first. It
     * is read by isConnectionToProductAvailable, sendMessageToAllListener and onClose.
     */
    private static Map<String, WebSocketListener> notificationListenerMap = new HashMap<String, WebSocketListener>();

    /**
     * Successful authorization adds subscribers here, and the other handlers look them up by user
     * agent and session.
     */
    private static TokenNotifier tokenNotifier = NotifierFactory.createNotifier();

    /**
     * Separate notifier for clients that asked for product state changes. Its entries reuse the
     * TokenSubscriber objects created at authorization.
     */
    private static TokenNotifier productStateChangesNotifier = ProductStateChangesNotifierFactory.createNotifier();

    /**
     * The notifier is re-created if it is null, then the message is broadcast to the subscribers
     * it holds.
     */
    public static <T> void notifyAllSubscribes(BasicSocketNotification<T> message) {
        if (null == tokenNotifier) {
            tokenNotifier = NotifierFactory.createNotifier();
        }
        tokenNotifier.notifyAllSubscribes(message);
    }

    /**
     * Same lazy creation as above, but this reaches only clients that sent a product-state message
     * with subscribe set to true.
     */
    public static <T> void  notifyAllProductStateChangesSubscribes(BasicSocketNotification<T> message) {
        if (null == productStateChangesNotifier) {
            productStateChangesNotifier = ProductStateChangesNotifierFactory.createNotifier();
        }
        productStateChangesNotifier.notifyAllSubscribes(message);
    }

    /**
     * Delivery is delegated with the product name, and authorization stores subscribers under the
     * client's user agent.
     */
    public static <T> void notifySubscriberWithProductName(BasicSocketNotification<T> message, String productName) {
        if (null == tokenNotifier) {
            tokenNotifier = NotifierFactory.createNotifier();
        }
        tokenNotifier.notifySubscriberWithProductName(message, productName);
    }    
    
    public static void addNotificationListenerForProduct(WebSocketListener listener, String productName) {
        
        notificationListenerMap.put(productName, listener);
    }
    
    /**
     * The first and last characters are removed before the lookup, so "[P1]" is checked as "P1". A
     * code shorter than two characters makes substring throw.
     */
    public static boolean isConnectionToProductAvailable(String productCode) {
    	return notificationListenerMap.containsKey(productCode.substring(1, productCode.length()-1));
    }
    
    // Invoked on new websocket client connected
    public static void onConnect(Session session) {
        
        // Only makes sure both notifiers exist. The session is not recorded until it sends a valid
        // authorization message.
        if (null == tokenNotifier) {
            tokenNotifier = NotifierFactory.createNotifier();
        }
        if (null == productStateChangesNotifier) {
            productStateChangesNotifier = ProductStateChangesNotifierFactory.createNotifier();
        }
    }
    
    // Invoked when websocket client sends the data
    public static void onText(Session session, String message) {

        // This first pass has no payload type and only reads the subject. The handlers below parse
        // the same text again with the type their subject needs.
        BasicSocketNotification basicSocketNotification = null;
        try {
        	basicSocketNotification = gson.fromJson(message, BasicSocketNotification.class);
        } catch (JsonSyntaxException e) {
        	// The reply subject is "unknown" because no subject could be read yet.
        	sendErrorMessage(session, "unknown", SocketNotificationError.JSON_MESSAGE_WRONG_SYNTAX);
        	return;
        }
        if(basicSocketNotification != null) {
        	String messageSubject = basicSocketNotification.getSubject();
        	if(messageSubject == null) {
        			sendErrorMessage(session, "unknown", SocketNotificationError.BASIC_SOCKET_NOTIFICATION_NO_MESSAGE_SUBJECT);
        			return;    
        	}
        	else {
        		// Each known subject goes to one handler that returns a SocketNotificationError.
        		// Any code other than SUCCESS is sent back under the message's own subject, and on
        		// success this method sends nothing itself.
        		if(messageSubject.equals("avid.everywhere.authorization")) {
        			SocketNotificationError error = handleAuthorizationMessage(message, session);
        			if(error != SocketNotificationError.SUCCESS) {
        				sendErrorMessage(session, messageSubject, error);
        			}
        		}
        		else {
        			if(messageSubject.equals("avid.everywhere.entitlements")) {
        				SocketNotificationError error = handleEntitlementsMessage(message, session);
        				if(error != SocketNotificationError.SUCCESS) {
        					sendErrorMessage(session, messageSubject, error);
        				}
        			}
					else {
						if(messageSubject.equals("avid.everywhere.appmanager.productStateChanges")) {
							SocketNotificationError error = handleProductStateChangesMessage(message, session);
							if (error != SocketNotificationError.SUCCESS) {
								sendErrorMessage(session, messageSubject, error);
							}
						}
						else {
							if(messageSubject.equals("avid.everywhere.appmanager.onlineState")) {
								SocketNotificationError error = handleOnlineStateMessage(message, session);
								if(error != SocketNotificationError.SUCCESS) {
									sendErrorMessage(session, messageSubject, error);
								}
							}
							else {
								// These subjects get no parsing and no authorization check. Unless no
								// listener is registered, the whole text goes to the listener.
								if(messageSubject.startsWith("avid.link.")) {
	        			
									if(subscriberListener == null) {
										sendErrorMessage(session, messageSubject, SocketNotificationError.BASIC_SOCKET_NOTIFICATION_HANDLER_NOT_REGISTERED);
										return;
									}
									// The listener receives the raw JSON text, not a parsed
									// object.
									subscriberListener.onSubscriberRequestedMarketing(message);
								}
								else {
									// Subjects that match none of the four names and lack the
									// prefix are rejected here.
									sendErrorMessage(session, messageSubject, SocketNotificationError.BASIC_SOCKET_NOTIFICATION_UNKNOWN_MESSAGE_SUBJECT);
									return;
								}
							}
						}
					}
        		}
        	}
        }
        else {
        	// Gson gives null for empty input, so an empty frame ends here with a can't-parse
        	// error.
        	sendErrorMessage(session, "unknown", SocketNotificationError.JSON_MESSAGE_CANT_PARSE);
        	return;
        }
    }

    /**
     * Every registered product listener gets the same text, in the HashMap's unspecified key
     * order.
     */
    public static void sendMessageToAllListener(String message) {
        Set<String> keySet = notificationListenerMap.keySet();
        for (String key : keySet) {
            WebSocketListener wsNotifier = notificationListenerMap.get(key);
            wsNotifier.onWebSocketText(message);
        }
    }

    public static void onClose(Session session, int statusCode, String reason) {

        System.out.println("Close: statusCode=" + statusCode + ", reason=" + reason);

        // The product is found from the first value of the appname request parameter. A close from
        // a session without that parameter, or whose name has no registered listener, is not
        // forwarded.
        Map<String, List<String>> parameterMap = session.getRequestParameterMap();
        if (parameterMap != null && parameterMap.size() > 0) {
            if (parameterMap.get("appname") != null && parameterMap.get("appname").size() > 0) {
                String applicationName = parameterMap.get("appname").get(0);
                if (notificationListenerMap.containsKey(applicationName)) {
                    WebSocketListener wsNotifier = notificationListenerMap.get(applicationName);
                    wsNotifier.onWebSocketClose(statusCode, reason);
                }
            }
        }
    }

	/**
	 * Checks run in this order: listener present, parse, type equal to "request", data, component,
	 * name and user agent all non-null, user agent non-empty, then listener support for that
	 * agent. The first failing check returns its code. The session is stored only after the
	 * listener accepts the authorization, so a rejected client cannot use the later subjects.
	 */
	private static SocketNotificationError handleAuthorizationMessage(String message, Session session) {
		if(subscriberListener == null) {
			return SocketNotificationError.BASIC_SOCKET_NOTIFICATION_HANDLER_NOT_REGISTERED;
		}	
		
		BasicSocketNotification<AuthorizationMessage> authorizationMessage = null;
		
		try {
			Type authorizationMessageType = new TypeToken<BasicSocketNotification<AuthorizationMessage>>(){}.getType();
			authorizationMessage = gson.fromJson(message, authorizationMessageType);
		} catch (JsonSyntaxException e) {
        	return SocketNotificationError.SOCKET_NOTIFICATION_MESSAGE_CANT_PARSE;
        }
		
		if(!"request".equals(authorizationMessage.getType())) {
			return SocketNotificationError.SOCKET_NOTIFICATION_MESSAGE_WRONG_TYPE;
		}
		
		String userAgent = null;
		
		if(authorizationMessage.getData() == null || authorizationMessage.getData().getComponent() == null ||
				authorizationMessage.getData().getComponent().getName() == null || authorizationMessage.getData().getComponent().getUserAgent() == null) {
			return SocketNotificationError.SOCKET_NOTIFICATION_MESSAGE_WRONG_SYNTAX;
		}
		else {
			userAgent = authorizationMessage.getData().getComponent().getUserAgent();			
			// An empty string passes the null checks above, so it is rejected here on its own.
			if(userAgent == null || userAgent.isEmpty()) {
				return SocketNotificationError.USER_AGENT_IS_EMPTY;
			}
			else {
				SocketNotificationError error = subscriberListener.isUserAgentSupported(userAgent);
				if(error != SocketNotificationError.SUCCESS) {
					return error;
				}
			}
		}
			
		SocketNotificationError onSubscriberRequestedAuthorizationError = subscriberListener.onSubscriberRequestedAuthorization(authorizationMessage);	
		if(onSubscriberRequestedAuthorizationError != SocketNotificationError.SUCCESS) {
			return onSubscriberRequestedAuthorizationError;
		}
		
		// A new subscriber wraps this session and is filed under the user agent. The later
		// handlers find it again by that user agent and session pair.
		TokenSubscriber tokenSubscriber = new TokenSubscriber();
		tokenSubscriber.setSession(session);     
		tokenNotifier.addTokenSubscriberForProduct(tokenSubscriber, userAgent);
		// The response hook runs only after the subscriber has been stored.
		subscriberListener.onSubscriberSendAuthorizationResponse(authorizationMessage);
		return SocketNotificationError.SUCCESS;	
	}
	
	/**
	 * Uses the same validation chain as authorization, then requires that this session has already
	 * authorized under the same user agent before the request is passed to the listener.
	 */
	private static SocketNotificationError handleEntitlementsMessage(String message, Session session) {
		if(subscriberListener == null) {
			return SocketNotificationError.BASIC_SOCKET_NOTIFICATION_HANDLER_NOT_REGISTERED;
		}		
		
		BasicSocketNotification<EntitlementsMessage> entitlementsMessage = null;
		
		try {
			Type entitlementsMessageType = new TypeToken<BasicSocketNotification<EntitlementsMessage>>(){}.getType();
			entitlementsMessage = gson.fromJson(message, entitlementsMessageType);
		} catch (JsonSyntaxException e) {
        	return SocketNotificationError.SOCKET_NOTIFICATION_MESSAGE_CANT_PARSE;
        }
		
		if(!"request".equals(entitlementsMessage.getType())) {
			return SocketNotificationError.SOCKET_NOTIFICATION_MESSAGE_WRONG_TYPE;
		}		
		
		String applicationName = null;
		String userAgent = null;
		
		if(entitlementsMessage.getData() == null || entitlementsMessage.getData().getComponent() == null ||
				entitlementsMessage.getData().getComponent().getName() == null || entitlementsMessage.getData().getComponent().getUserAgent() == null) {
			return SocketNotificationError.SOCKET_NOTIFICATION_MESSAGE_WRONG_SYNTAX;
		}
		else {
			userAgent = entitlementsMessage.getData().getComponent().getUserAgent();
			if(userAgent == null || userAgent.isEmpty()) {
				return SocketNotificationError.USER_AGENT_IS_EMPTY;
			}
			else {
				SocketNotificationError error = subscriberListener.isUserAgentSupported(userAgent);
				if(error != SocketNotificationError.SUCCESS) {
					return error;
				}
			}
		}
		
		// The lookup uses both the user agent and this session.
		if(!tokenNotifier.isTokenSubscriberExists(userAgent, session)) {
			return SocketNotificationError.CLIENT_APPLICATION_NOT_AUTHORIZED;
		}
			
		SocketNotificationError onSubscriberRequestedEntitlementsError = subscriberListener.onSubscriberRequestedEntitlements(entitlementsMessage);
		if(onSubscriberRequestedEntitlementsError != SocketNotificationError.SUCCESS) {
			return onSubscriberRequestedEntitlementsError;
		}
		
		return SocketNotificationError.SUCCESS;		
	}
	
	/**
	 * Validates like the others, then needs the subscriber that authorization created for this
	 * user agent and session.
	 */
	private static SocketNotificationError handleProductStateChangesMessage(String message, Session session) {
		if(subscriberListener == null) {
			return SocketNotificationError.BASIC_SOCKET_NOTIFICATION_HANDLER_NOT_REGISTERED;
		}		
		
		BasicSocketNotification<ProductStateChanges> productStateChangesMessage = null;
		
		try {
			Type productStateChangesMessageType = new TypeToken<BasicSocketNotification<ProductStateChanges>>(){}.getType();
			productStateChangesMessage = gson.fromJson(message, productStateChangesMessageType);
		} catch (JsonSyntaxException e) {
        	return SocketNotificationError.SOCKET_NOTIFICATION_MESSAGE_CANT_PARSE;
        }
		
		if(!"request".equals(productStateChangesMessage.getType())) {
			return SocketNotificationError.SOCKET_NOTIFICATION_MESSAGE_WRONG_TYPE;
		}		
		
		String applicationName = null;
		String userAgent = null;
		
		if(productStateChangesMessage.getData() == null || productStateChangesMessage.getData().getComponent() == null ||
				productStateChangesMessage.getData().getComponent().getName() == null || productStateChangesMessage.getData().getComponent().getUserAgent() == null) {
			return SocketNotificationError.SOCKET_NOTIFICATION_MESSAGE_WRONG_SYNTAX;
		}
		else {
			userAgent = productStateChangesMessage.getData().getComponent().getUserAgent();
			if(userAgent == null || userAgent.isEmpty()) {
				return SocketNotificationError.USER_AGENT_IS_EMPTY;
			}
			else {
				SocketNotificationError error = subscriberListener.isUserAgentSupported(userAgent);
				if(error != SocketNotificationError.SUCCESS) {
					return error;
				}
			}
		}
		
		TokenSubscriber tokenSubscriber = tokenNotifier.getTokenSubscriber(userAgent, session);
		if(tokenSubscriber == null) {
			return SocketNotificationError.CLIENT_APPLICATION_NOT_AUTHORIZED;
		}
			
		// True adds that subscriber to the product-state notifier. False removes the entry for the
		// user agent. Null leaves it unchanged. In all three cases the listener is then called
		// with the value, null included.
		Boolean subscribe = productStateChangesMessage.getData().getSubscribe();
		
        if (subscribe != null) {
            if (subscribe.equals(true))
                productStateChangesNotifier.addTokenSubscriberForProduct(tokenSubscriber, userAgent);
            else
                if (subscribe.equals(false))
                    productStateChangesNotifier.removeTokenSubscriberForProduct(userAgent);
        }
		
		SocketNotificationError onSubscriberRequestedProductStateChangesError = subscriberListener.onSubscriberRequestedProductStateChanges(productStateChangesMessage, subscribe);
		if(onSubscriberRequestedProductStateChangesError != SocketNotificationError.SUCCESS) {
			return onSubscriberRequestedProductStateChangesError;
		}
		
		return SocketNotificationError.SUCCESS;
	}
	
	/**
	 * Validation and the authorization lookup work as for product state changes. Nothing is added
	 * or removed, and the message only goes to the listener.
	 */
	private static SocketNotificationError handleOnlineStateMessage(String message, Session session) {
		if(subscriberListener == null) {
			return SocketNotificationError.BASIC_SOCKET_NOTIFICATION_HANDLER_NOT_REGISTERED;
		}		
		
		BasicSocketNotification<OnlineState> onlineStateMessage = null;
		
		try {
			Type onlineStateMessageType = new TypeToken<BasicSocketNotification<OnlineState>>(){}.getType();
			onlineStateMessage = gson.fromJson(message, onlineStateMessageType);
		} catch (JsonSyntaxException e) {
        	return SocketNotificationError.SOCKET_NOTIFICATION_MESSAGE_CANT_PARSE;
        }
		
		if(!"request".equals(onlineStateMessage.getType())) {
			return SocketNotificationError.SOCKET_NOTIFICATION_MESSAGE_WRONG_TYPE;
		}
		
		String applicationName = null;
		String userAgent = null;
		
		if(onlineStateMessage.getData() == null || onlineStateMessage.getData().getComponent() == null ||
				onlineStateMessage.getData().getComponent().getName() == null || onlineStateMessage.getData().getComponent().getUserAgent() == null) {
			return SocketNotificationError.SOCKET_NOTIFICATION_MESSAGE_WRONG_SYNTAX;
		}
		else {
			userAgent = onlineStateMessage.getData().getComponent().getUserAgent();
			if(userAgent == null || userAgent.isEmpty()) {
				return SocketNotificationError.USER_AGENT_IS_EMPTY;
			}
			else {
				SocketNotificationError error = subscriberListener.isUserAgentSupported(userAgent);
				if(error != SocketNotificationError.SUCCESS) {
					return error;
				}
			}
		}
		
		TokenSubscriber tokenSubscriber = tokenNotifier.getTokenSubscriber(userAgent, session);
		if(tokenSubscriber == null) {
			return SocketNotificationError.CLIENT_APPLICATION_NOT_AUTHORIZED;
		}
			
		SocketNotificationError onSubscriberRequestedOnlineStateError = subscriberListener.onSubscriberRequestedOnlineState(onlineStateMessage);
		if(onSubscriberRequestedOnlineStateError != SocketNotificationError.SUCCESS) {
			return onSubscriberRequestedOnlineStateError;
		}
		
		return SocketNotificationError.SUCCESS;
	}

	/**
	 * Replaces any earlier listener, and passing null switches the handlers back to the
	 * not-registered error.
	 */
	public static void registerSubscriberListener(SubscriberListener newSubscriberListener) {
		subscriberListener = newSubscriberListener;
	}
	
	/**
	 * The error code is written as its decimal string, so code 3 becomes "3", and the description
	 * is the enum constant's toString. Returns true once the text is handed to the session's basic
	 * remote, and false if that throws IOException.
	 */
	public static <T> boolean sendErrorMessage(Session session, String subject, SocketNotificationError error) {
		BasicSocketNotification<String> message = new BasicSocketNotification<String>();
		List<NotificationError> errorSet = message.getErrorSet();
		if(errorSet == null) {
			errorSet = new ArrayList<NotificationError>();
			message.setErrorSet(errorSet);
		}

		NotificationError notificationError = new NotificationError();
		notificationError.setErrorCode(Integer.toString(error.getErrorCode()));
		notificationError.setErrorDescription(error.toString());
		errorSet.add(notificationError);
		
		message.setType("response");
		message.setSubject(subject);
		
		try {
			Type errorMessageType = new TypeToken<BasicSocketNotification<T>>(){}.getType();
			String jsonToSend = gson.toJson(message, errorMessageType);
			session.getBasicRemote().sendText(jsonToSend);
			return true; 
		} catch (JsonSyntaxException e) {
        	return false;
        } catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Builds the same single-error response as sendErrorMessage but returns it to the caller
	 * instead of sending it.
	 */
	public static <T> BasicSocketNotification<String> getErrorMessage(String subject, SocketNotificationError error) {
		BasicSocketNotification<String> message = new BasicSocketNotification<String>();
		List<NotificationError> errorSet = message.getErrorSet();
		if(errorSet == null) {
			errorSet = new ArrayList<NotificationError>();
			message.setErrorSet(errorSet);
		}

		NotificationError notificationError = new NotificationError();
		notificationError.setErrorCode(Integer.toString(error.getErrorCode()));
		notificationError.setErrorDescription(error.toString());
		errorSet.add(notificationError);
		
		message.setType("response");
		message.setSubject(subject);
		return message;		
	}
}
