/*
 * Maps each event name string from the collaboration feed to a constant that the notification
 * factory switches on.
 */
package com.dratetro.upstream.service.websocket.notification;

public enum CollaborationNotificationType {
	MESSAGE_CREATED("avid.collaboration.message.created"), 
	INVITE_CREATED("avid.collaboration.invite.created"),
	CONTACT_CREATED("avid.collaboration.contact.created"),
	INVITE_UPDATED("avid.collaboration.invite.updated"),
	GROUP_REMOVE("avid.collaboration.identity.banished"),
	FRIEND_STATUS_CHANGE("avid.collaboration.identity.status.updated"),
	FRIEND_WRITING("avid.collaboration.identity.writing"),
	LAST_READ_UPDATED("avid.collaboration.message.unreadCount.updated");
	
    private String notificationName;
    private CollaborationNotificationType(String name) {
    	this.notificationName = name;
    }
    
    public String getValue() {
    	return this.notificationName;
    }
    
    /**
     * Scans all constants and compares names ignoring case, so an event with different casing
     * still matches. No match, including a null value, returns null.
     */
    public static CollaborationNotificationType fromString(String value) {
    	for (CollaborationNotificationType type: CollaborationNotificationType.values()) {
    		if (type.notificationName.equalsIgnoreCase(value)) {
    			return type;
    		}
    	}
    	return null;
    }


}
