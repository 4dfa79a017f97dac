/*
 * Turns a JSON collaboration event into a notification object whose getters are exposed as XML
 * elements, or into null when the event should not be passed on. The main factory parses the event
 * and resolves the sender's display name. It takes the name from a supplied identity map, or
 * failing that from a remote principals lookup. It then uses CollaborationNotificationType to
 * choose the content and type for each kind of event. For most kinds, events raised by the token's
 * own identity are dropped. Any exception during parsing or lookup also results in null.
 */
package com.dratetro.upstream.service.websocket.notification;

import com.dratetro.fncservice.common.dto.responses.CollaborationContext;
import com.dratetro.fncservice.common.dto.responses.CollaborationIdentity;
import com.dratetro.fncservice.common.dto.responses.Token;
import com.dratetro.fncservice.common.json.NotificationConverter;
import com.dratetro.fncservice.dao.UpstreamLinksDao;
import com.dratetro.fncservice.dao.entitie.UpstreamLinksEntity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CollaborationNotification {
	/**
	 * Values for notificationType. Every notification starts as the message type; only project
	 * invitations and project invite updates switch to the project type.
	 */
	public static final String PROJECT_NOTIFICATION_TYPE = "project_notification";
	public static final String MESSAGE_NOTIFICATION_TYPE = "message_notification";
	
	private final String SUBJECT_COLUMN="collaboration_subject";
	private final String TYPE_COLUMN="collaboration_notification_type";
	private final String SENDER_COLUMN="collaboration_sender";
	private final String CONTENT_COLUMN="collaboration_content";
	private final String MESSAGE_COLUMN="collaboration_message_type";
	
    private String event;
    private String sender;
    private String content;
    private String notificationType; 
 
    private String messageType;
    
    //XML element names for the notification fields
    @XmlElement(name=SUBJECT_COLUMN) 
    public String getEvent() {
        return event;
    }

    @XmlElement(name=SENDER_COLUMN) 
    public String getSender() {
        return sender;
    }

    @XmlElement(name=CONTENT_COLUMN) 
    public String getContent() {
        return content;
    }
    
    @XmlElement(name=TYPE_COLUMN) 
    public String getNotificationType() {
		return notificationType;
	}
    
    @XmlElement(name=MESSAGE_COLUMN)
    public String getMessageType() {
		return messageType;
	}
    
	/**
	 * Fetches a display name over HTTP. The address stored for the apis service is a URI template,
	 * and its service-type and path placeholders are replaced so that it points at the principals
	 * endpoint; the identity id is then appended. The bearer token authorizes the GET. Any status
	 * other than 200 throws, and otherwise the body's entity.displayName is returned. The finally
	 * block disconnects the connection whether or not the read succeeds.
	 */
	private static String getSenderName(String id, UpstreamLinksDao upstreamLinksDao, Token token) throws Exception{
		String sender = null;
		JSONParser parser = new JSONParser();
		UpstreamLinksEntity upstreamLinksEntity = upstreamLinksDao.findByServiceName("avid:apis");
		String url = upstreamLinksEntity.getAddress().replace("{/serviceType}", "/avid.iam");
		url = url.replace("{;version,realm,region}{+path}", "/principals/");
		URL serviceUrl = new URL(url + id);
		HttpURLConnection con = (HttpURLConnection) serviceUrl.openConnection();
		try {
		con.setRequestMethod("GET");
		con.setRequestProperty("Authorization","Bearer " + token.getValue());
		int responseCode = con.getResponseCode();
		if (responseCode == 200) {
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();
 
			try {
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
			} finally {
				in.close();
			}
			String responce = response.toString();
			JSONObject json = (JSONObject)parser.parse(responce);
			JSONObject entity = (JSONObject)json.get("entity");
		    sender = (String)entity.get("displayName");
		    
		} else {
			throw new Exception("Invalid request, respose code: " + String.valueOf(responseCode));
			}
			return sender;
		} finally {
			con.disconnect();
		}
	}

	public static CollaborationNotification createCollaborationNotification(String jsonMessage, Token token, UpstreamLinksDao upstreamLinksDao, String currentUserName) {

		CollaborationNotification collaborationNotification = null;
		return collaborationNotification;
	}
	
	/*
	 *  param String jsonMessage
	 *  param Token token
	 *  
	 *  This creates a CollaborationNotification where the notification type will be set to Project_notification
	 *  or Message_notification instead of Invite_created notification
	 *  
	 *  */

	public static CollaborationNotification createCollaborationNotificationDistinguishProjectAndChatMessages(String jsonMessage, 
																		Token token, 
																		UpstreamLinksDao upstreamLinksDao,
																		String currentUserName,
																		Map<String, CollaborationContext> collaborationMap,
																		Map<String, CollaborationIdentity> collaborationIdentityMap){
		// Filled in step by step below. A case sets it to null to signal that nothing should be
		// sent.
		CollaborationNotification collaborationNotification = new CollaborationNotification();
		
		try {
			JSONParser parser = new JSONParser();
			JSONObject jsonObject = (JSONObject)parser.parse(jsonMessage);
			JSONObject data = (JSONObject)jsonObject.get("data");
			collaborationNotification.event = (String)data.get("event");
			JSONObject by = (JSONObject)data.get("createdBy");
			boolean isMessageFromCurrentUser = false;
			if(by != null) {
				String id = (String)by.get("identityId");
				// The identity map works as a local cache, so only ids missing from it need a
				// remote lookup. If that lookup throws, control goes to the catch and the method
				// returns null.
				CollaborationIdentity collaborationIdentity = collaborationIdentityMap.get(id);
				if(collaborationIdentity != null) {
					collaborationNotification.sender = collaborationIdentity.getDisplayName();
				}else {
					collaborationNotification.sender = CollaborationNotification.getSenderName(id,  upstreamLinksDao, token);
				}

				// Compared with the token's identity so that the cases below can suppress the
				// sender's own events.
				if(id.equals(token.getIdentityId())) {
					isMessageFromCurrentUser = true;
				}				
			}
			collaborationNotification.notificationType = MESSAGE_NOTIFICATION_TYPE;
			JSONObject message = (JSONObject)data.get("message");
			
			// An event string that matches no constant makes fromString return null. Switching on
			// null throws, so such events also end in the catch and return null.
			switch(CollaborationNotificationType.fromString(collaborationNotification.event)) {
			case CONTACT_CREATED:
				// Passed on as a plain message notification
				break;
			case GROUP_REMOVE:
				if(by != null && isMessageFromCurrentUser == false) {
					collaborationNotification.content = "Removed you from a group or project";
				}else {
					collaborationNotification = null;
				}
				break;
			case FRIEND_STATUS_CHANGE:
				if(by != null && isMessageFromCurrentUser == false) {
					String status = (String)message.get("status");					
					collaborationNotification.content = "Is currently " + status;
				}else {
					collaborationNotification = null;
				}
				break;
			case FRIEND_WRITING:
				collaborationNotification = null;
				break;
			case INVITE_CREATED:
				if(by != null && isMessageFromCurrentUser == false) {
					String policy = (String) message.get("policy");
					collaborationNotification.content = "Invited you ";
					// The policy text decides the kind. A policy containing "project", ignoring
					// case, is a project invitation and gets the project's display name appended;
					// any other policy is treated as a chat group.
					if (policy.toLowerCase().contains("project")) {
						collaborationNotification.notificationType = PROJECT_NOTIFICATION_TYPE;
						String projectName = (String) message.get("displayName");
						collaborationNotification.content = collaborationNotification.content + " to join a project " + projectName;
					} else {
						collaborationNotification.content = collaborationNotification.content + " to a chat group";
					}					
				}else {
					collaborationNotification = null;
				}

				break;
			case INVITE_UPDATED:
				if(by != null && isMessageFromCurrentUser == false) {
					String policy = (String) message.get("policy");
					String status = (String) message.get("status");
					if (policy.toLowerCase().contains("project")) {
						collaborationNotification.notificationType = PROJECT_NOTIFICATION_TYPE;
						String projectName = (String) message.get("displayName");
						// Content is set only for accepted or rejected project statuses and for
						// accepted or revoked chat statuses. Any other status still returns the
						// notification, with content left null.
						if (status.toLowerCase().equals("accepted")) {
							collaborationNotification.content = "has joined a project: " + projectName;
						} else if (status.toLowerCase().equals("rejected")) {
							collaborationNotification.content = "rejected joining a project: " + projectName;
						} 
					} else {
						if (status.toLowerCase().equals("accepted")) {
							collaborationNotification.content = "Added you to a chat group";
						} else if (status.toLowerCase().equals("revoked")) {
							collaborationNotification.content = "Revoked you invitation to a chat group";
						} 
					}
				}else {
					collaborationNotification = null;
				}
				break;
			case MESSAGE_CREATED:
				if(by != null && isMessageFromCurrentUser == false  )  {
					collaborationNotification.content = (String) message.get("text");
					// The chat's policy is looked up by the creator's contextId. If the map has no
					// such key, messageType stays null.
					String contextID = (String)by.get("contextId");
					if (collaborationMap.containsKey(contextID)) {
							CollaborationContext collaborationContext = collaborationMap.get(contextID);	
							collaborationNotification.messageType = collaborationContext.getPolicy();					
					}					
				}else {
					collaborationNotification = null;
				}
				break;
			case LAST_READ_UPDATED:
				// The event name is removed so that the converted XML carries only the remaining
				// data fields; it was already copied into the notification above. This case does
				// not check who the sender is.
				data.remove("event");
				String lastReadMessage = data.toString();
				String lastReadMessageXml = NotificationConverter.ConvertJsonToXml(lastReadMessage);
				collaborationNotification.content = lastReadMessageXml;
				break;			
			default:
				collaborationNotification = null;
				break;
			}
		} catch (Exception ex) {
			// Every parse, cast or lookup failure is caught here and reported as a null
			// notification.
			collaborationNotification = null;
		}

		return collaborationNotification;
	}
	
	
	
}
