package com.dratetro.fncservice.common.dto.responses;

/**
 * An identity taking part in a collaboration context, read from the context's "identities" array:
 * its id and the display name shown as the sender of collaboration notifications.
 */
public class CollaborationIdentity {

    private String id;
    private String displayName;

    public CollaborationIdentity(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
