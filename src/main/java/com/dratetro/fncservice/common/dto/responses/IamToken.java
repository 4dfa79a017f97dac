/*
 * Builds a read-only view of an access token from the token service's JSON. createIamTokenByJson
 * parses the text, finds the "entity" object, reads six values as strings and the three timestamps
 * as Dates through JSONHandler, and assigns them straight to the private fields. The class has no
 * setters, so those fields are assigned only in createIamTokenByJson. An instance made with the
 * implicit constructor has every field null. Callers then read the values through plain getters,
 * for example getExpiresAt to see when the token runs out.
 */
package com.dratetro.fncservice.common.dto.responses;

import com.dratetro.fncservice.common.json.JSONHandler;

import java.util.Date;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The cloud's description of an access token, as the current-token service answers it. The token
 * fields sit in the "entity" object, the same one a prolong answer carries:
 * {"entity":{"id", "identityId", "identityMasterRegion", "contextId", "contextMasterRegion",
 * "masterRegion", "createdAt", "updatedAt", "expiresAt"}}.
 */
public class IamToken {
    /**
     * Only this key is read at the top level; all the other keys are looked up inside the object
     * it holds.
     */
    public static final String ENTITY_FIELD = "entity";
    public static final String ID_FIELD = "id";
    public static final String IDENTITY_ID_FIELD = "identityId";
    public static final String IDENTITY_MASTER_REGION_FIELD = "identityMasterRegion";
    public static final String CONTEXT_ID_FIELD = "contextId";
    public static final String CONTEXT_MASTER_REGION_FIELD = "contextMasterRegion";
    public static final String MASTER_REGION_FIELD = "masterRegion";
    public static final String CREATED_AT_FIELD = "createdAt";
    public static final String UPDATED_AT_FIELD = "updatedAt";
    public static final String EXPIRES_AT_FIELD = "expiresAt";

    private String id;
    private String identityId;
    private String identityMasterRegion;
    private String contextId;
    private String contextMasterRegion;
    private String masterRegion;
    private Date createdAt;
    private Date updatedAt;
    private Date expiresAt;

    /**
     * Text that is not JSON throws ParseException; fields are read the way JSONHandler reads them.
     */
    public static IamToken createIamTokenByJson(String jsonString) throws Exception {
        JSONHandler jsonHandler = new JSONHandler();
        // The text must parse to a JSON object that holds an object under "entity"; any other
        // shape fails one of the casts with ClassCastException.
        JSONObject jsonObject = (JSONObject) new JSONParser().parse(jsonString);
        JSONObject entity = (JSONObject) jsonObject.get(ENTITY_FIELD);

        IamToken iamToken = new IamToken();
        // The fields are assigned directly because the class exposes no setters to go through.
        iamToken.id = jsonHandler.readStringField(entity, ID_FIELD);
        iamToken.identityId = jsonHandler.readStringField(entity, IDENTITY_ID_FIELD);
        iamToken.identityMasterRegion = jsonHandler.readStringField(entity, IDENTITY_MASTER_REGION_FIELD);
        iamToken.contextId = jsonHandler.readStringField(entity, CONTEXT_ID_FIELD);
        iamToken.contextMasterRegion = jsonHandler.readStringField(entity, CONTEXT_MASTER_REGION_FIELD);
        iamToken.masterRegion = jsonHandler.readStringField(entity, MASTER_REGION_FIELD);
        // The dates depend on JSONHandler.readDateField, so a timestamp format it cannot read
        // shows up here as whatever that method returns or throws.
        iamToken.createdAt = jsonHandler.readDateField(entity, CREATED_AT_FIELD);
        iamToken.updatedAt = jsonHandler.readDateField(entity, UPDATED_AT_FIELD);
        iamToken.expiresAt = jsonHandler.readDateField(entity, EXPIRES_AT_FIELD);
        return iamToken;
    }

    public String getId() {
        return id;
    }

    public String getIdentityId() {
        return identityId;
    }

    public String getIdentityMasterRegion() {
        return identityMasterRegion;
    }

    public String getContextId() {
        return contextId;
    }

    public String getContextMasterRegion() {
        return contextMasterRegion;
    }

    public String getMasterRegion() {
        return masterRegion;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public Date getExpiresAt() {
        return expiresAt;
    }
}
