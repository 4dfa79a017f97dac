package com.dratetro.fncservice.common.dto.responses;

import java.util.HashMap;
import java.util.Map;

/**
 * A collaboration context the user belongs to: its id, the name of its policy (which tells the
 * kind of notification its messages become) and its identities by id.
 */
public class CollaborationContext {

    private String id;
    private String policy;

    /**
     * Starts empty, so identities can be put into it as they are read.
     */
    private Map<String, CollaborationIdentity> collaborationIdentityMap = new HashMap<String, CollaborationIdentity>();

    public CollaborationContext(String id, String policy) {
        this.id = id;
        this.policy = policy;
    }

    public String getPolicy() {
        return policy;
    }

    public Map<String, CollaborationIdentity> getCollaborationIdentityMap() {
        return collaborationIdentityMap;
    }
}
