/*
 * Enumerates socket-notification failures, each with a fixed integer code from getErrorCode() and
 * a text from toString(). The codes are grouped by their hundreds digit. For example, 500 to 508
 * are all SOCKET_NOTIFICATION_MESSAGE_ entries and 600 to 609 are all USER_AGENT_ entries. Two
 * texts hold an %AppName placeholder that toString() fills from a per-thread value set by
 * setApplicationNameFormat(). Because that value lives in a ThreadLocal, a caller must set it on
 * the same thread, and before calling toString(), for the substitution to happen. The value then
 * stays for that thread on that constant until it is set again.
 */
package com.dratetro.fncservice.common.exceptions;

public enum SocketNotificationError {

    /**
     * SUCCESS has no case in toString(), so it prints the default text rather than its own name.
     */
    SUCCESS(0),
    FNC_OBJECT_EMPTY (200),
    JSON_PRODUCT_LIST_EMPTY (201),
    JSON_MESSAGE_WRONG_SYNTAX(300),
    JSON_MESSAGE_CANT_PARSE(301),
    BASIC_SOCKET_NOTIFICATION_NO_MESSAGE_SUBJECT(400),
    BASIC_SOCKET_NOTIFICATION_UNKNOWN_MESSAGE_SUBJECT (401),
    BASIC_SOCKET_NOTIFICATION_HANDLER_NOT_REGISTERED(402),
    SOCKET_NOTIFICATION_MESSAGE_CANT_PARSE(500),
    SOCKET_NOTIFICATION_MESSAGE_WRONG_TYPE(501),
    SOCKET_NOTIFICATION_MESSAGE_WRONG_SYNTAX(502),
    SOCKET_NOTIFICATION_MESSAGE_APPLICATION_NOT_ACCEPTABLE(503),
    SOCKET_NOTIFICATION_MESSAGE_WRONG_APPLICATION_NAME(504),
    SOCKET_NOTIFICATION_MESSAGE_IS_NULL(505),
    SOCKET_NOTIFICATION_MESSAGE_DATA_IS_NULL(506),
    SOCKET_NOTIFICATION_MESSAGE_COMPONENT_IS_NULL(507),
    SOCKET_NOTIFICATION_MESSAGE_APPLICATION_NAME_IS_EMPTY(508),
    USER_AGENT_IS_EMPTY(600),
    USER_AGENT_CANT_PARSE(601),
    USER_AGENT_WRONG_CLIENT_APPLICATION_NAME(602),
    USER_AGENT_WRONG_VERSION(603),
    USER_AGENT_NO_JSON_PRODUCT_FOUND(604),
    USER_AGENT_WRONG_VERSION_FORMAT(605),
    USER_AGENT_WRONG_SYNTAX(606),
    USER_AGENT_VERSION_IS_NOT_SUPPORTED_IN_APPMANAGER(607),
    USER_AGENT_VERSION_IS_NOT_SUPPORTED_IN_CLOUD(608),
    USER_AGENT_WRONG_NUMBER_FORMAT(609),
    CLIENT_APPLICATION_NOT_AUTHORIZED(700),
    USER_NOT_AUTHORIZED(701),
    FETCH_ENTITLEMENTS_FROM_UPSTREAM_ERROR(800),
    FETCH_DATABASE_SERVICE_ADDRESSES_ERROR(801),
    FETCH_AVID_RESOURCE_ENTITLEMENTS_ERROR(802),
    FETCH_AVID_RESOURCE_ALLOCATIONS_ERROR(803),
    GET_BUNDLED_PLUGINS_ERROR(804),
    SEND_INIT_DATA_ERROR(805),
    SCHEDULE_BEAN_INIT_ERROR(806),
    GET_PURCHASES_ERROR(807),
    UPDATE_ACCOUNT_AND_ENTITLEMENTS_BY_NEW_ACCESS_TOKEN_ERROR(808);


    /**
     * The integer reported to callers; toString() never uses it.
     */
    private final int socketNotificationErrorCode;
    // Each request thread names its own client application; the constants are shared by all
    private final ThreadLocal<String> applicationNameFormat = new ThreadLocal<String>();

    /**
     * Each constant gets one fixed code; no two constants in the list share a value.
     */
    private SocketNotificationError(int socketNotificationErrorCode) {
        this.socketNotificationErrorCode = socketNotificationErrorCode;
    }

    public int getErrorCode(){
        return socketNotificationErrorCode;
    }

    /**
     * Only this constant's ThreadLocal is set. Setting a name on
     * USER_AGENT_VERSION_IS_NOT_SUPPORTED_IN_CLOUD has no effect on
     * USER_AGENT_VERSION_IS_NOT_SUPPORTED_IN_APPMANAGER. Passing null makes toString() skip the
     * substitution on this thread.
     */
    public void setApplicationNameFormat(String appFormat) {
        this.applicationNameFormat.set(appFormat);
    }


    /**
     * Apart from the two version-support cases and SUCCESS, every constant returns a string equal
     * to its own name. A new constant added without a case here would also fall through to the
     * default text.
     */
    public String toString() {
        String errorMessage = null;
        // The switch chooses only the base text; the placeholder is filled afterwards, below the
        // switch, for whichever text comes out of it.
        switch(this) {
            case FNC_OBJECT_EMPTY:
                errorMessage = "FNC_OBJECT_EMPTY";
                break;
            case JSON_PRODUCT_LIST_EMPTY:
                errorMessage = "JSON_PRODUCT_LIST_EMPTY";
                break;
            case  JSON_MESSAGE_WRONG_SYNTAX:
                errorMessage = "JSON_MESSAGE_WRONG_SYNTAX";
                break;
            case  JSON_MESSAGE_CANT_PARSE:
                errorMessage = "JSON_MESSAGE_CANT_PARSE";
                break;
            case  BASIC_SOCKET_NOTIFICATION_NO_MESSAGE_SUBJECT:
                errorMessage = "BASIC_SOCKET_NOTIFICATION_NO_MESSAGE_SUBJECT";
                break;
            case  BASIC_SOCKET_NOTIFICATION_UNKNOWN_MESSAGE_SUBJECT:
                errorMessage = "BASIC_SOCKET_NOTIFICATION_UNKNOWN_MESSAGE_SUBJECT";
                break;
            case  BASIC_SOCKET_NOTIFICATION_HANDLER_NOT_REGISTERED:
                errorMessage = "BASIC_SOCKET_NOTIFICATION_HANDLER_NOT_REGISTERED";
                break;
            case  SOCKET_NOTIFICATION_MESSAGE_CANT_PARSE:
                errorMessage = "SOCKET_NOTIFICATION_MESSAGE_CANT_PARSE";
                break;
            case  SOCKET_NOTIFICATION_MESSAGE_WRONG_TYPE:
                errorMessage = "SOCKET_NOTIFICATION_MESSAGE_WRONG_TYPE";
                break;
            case  SOCKET_NOTIFICATION_MESSAGE_WRONG_SYNTAX:
                errorMessage = "SOCKET_NOTIFICATION_MESSAGE_WRONG_SYNTAX";
                break;
            case  SOCKET_NOTIFICATION_MESSAGE_APPLICATION_NOT_ACCEPTABLE:
                errorMessage = "SOCKET_NOTIFICATION_MESSAGE_APPLICATION_NOT_ACCEPTABLE";
                break;
            case  SOCKET_NOTIFICATION_MESSAGE_WRONG_APPLICATION_NAME:
                errorMessage = "SOCKET_NOTIFICATION_MESSAGE_WRONG_APPLICATION_NAME";
                break;
            case   USER_AGENT_IS_EMPTY:
                errorMessage = "USER_AGENT_IS_EMPTY";
                break;
            case   USER_AGENT_CANT_PARSE:
                errorMessage = "USER_AGENT_CANT_PARSE";
                break;
            case   USER_AGENT_WRONG_CLIENT_APPLICATION_NAME:
                errorMessage = "USER_AGENT_WRONG_CLIENT_APPLICATION_NAME";
                break;
            case   USER_AGENT_WRONG_VERSION:
                errorMessage = "USER_AGENT_WRONG_VERSION";
                break;
            case   USER_AGENT_NO_JSON_PRODUCT_FOUND:
                errorMessage = "USER_AGENT_NO_JSON_PRODUCT_FOUND";
                break;
            case   USER_AGENT_WRONG_VERSION_FORMAT:
                errorMessage = "USER_AGENT_WRONG_VERSION_FORMAT";
                break;
            case SOCKET_NOTIFICATION_MESSAGE_IS_NULL:
                errorMessage = "SOCKET_NOTIFICATION_MESSAGE_IS_NULL";
                break;
            case SOCKET_NOTIFICATION_MESSAGE_DATA_IS_NULL:
                errorMessage = "SOCKET_NOTIFICATION_MESSAGE_DATA_IS_NULL";
                break;
            case SOCKET_NOTIFICATION_MESSAGE_COMPONENT_IS_NULL:
                errorMessage = "SOCKET_NOTIFICATION_MESSAGE_COMPONENT_IS_NULL";
                break;
            case SOCKET_NOTIFICATION_MESSAGE_APPLICATION_NAME_IS_EMPTY:
                errorMessage = "SOCKET_NOTIFICATION_MESSAGE_APPLICATION_NAME_IS_EMPTY";
                break;
            case USER_AGENT_WRONG_SYNTAX:
                errorMessage = "USER_AGENT_WRONG_SYNTAX";
                break;
            case USER_AGENT_VERSION_IS_NOT_SUPPORTED_IN_APPMANAGER:
                // These two texts are the only ones that contain %AppName, so only they change
                // when an application name has been set.
                errorMessage = "AppManager access denied, application %AppName is out of date. Please upgrade";
                break;
            case USER_AGENT_VERSION_IS_NOT_SUPPORTED_IN_CLOUD:
                errorMessage = "Platform access denied, application %AppName is out of date. Please upgrade";
                break;
            case   USER_AGENT_WRONG_NUMBER_FORMAT:
                errorMessage = "USER_AGENT_WRONG_NUMBER_FORMAT";
                break;
            case CLIENT_APPLICATION_NOT_AUTHORIZED:
                errorMessage = "CLIENT_APPLICATION_NOT_AUTHORIZED";
                break;
            case USER_NOT_AUTHORIZED:
                errorMessage = "USER_NOT_AUTHORIZED";
                break;
            case FETCH_ENTITLEMENTS_FROM_UPSTREAM_ERROR:
                errorMessage = "FETCH_ENTITLEMENTS_FROM_UPSTREAM_ERROR";
                break;
            case FETCH_DATABASE_SERVICE_ADDRESSES_ERROR:
                errorMessage = "FETCH_DATABASE_SERVICE_ADDRESSES_ERROR";
                break;
            case FETCH_AVID_RESOURCE_ENTITLEMENTS_ERROR:
                errorMessage = "FETCH_AVID_RESOURCE_ENTITLEMENTS_ERROR";
                break;
            case FETCH_AVID_RESOURCE_ALLOCATIONS_ERROR:
                errorMessage = "FETCH_AVID_RESOURCE_ALLOCATIONS_ERROR";
                break;
            case GET_BUNDLED_PLUGINS_ERROR:
                errorMessage = "GET_BUNDLED_PLUGINS_ERROR";
                break;
            case SEND_INIT_DATA_ERROR:
                errorMessage = "SEND_INIT_DATA_ERROR";
                break;
            case SCHEDULE_BEAN_INIT_ERROR:
                errorMessage = "SCHEDULE_BEAN_INIT_ERROR";
                break;
            case GET_PURCHASES_ERROR:
                errorMessage = "GET_PURCHASES_ERROR";
                break;
            case UPDATE_ACCOUNT_AND_ENTITLEMENTS_BY_NEW_ACCESS_TOKEN_ERROR:
                errorMessage = "UPDATE_ACCOUNT_AND_ENTITLEMENTS_BY_NEW_ACCESS_TOKEN_ERROR";
                break;
            // Reached only by SUCCESS, since every other constant has its own case.
            default:
                errorMessage = "SOCKET_NOTIFICATION_ERROR";
                break;
        }
        // A thread that never set a name gets the text with %AppName left in place.
        if(applicationNameFormat.get() != null){
            // For example, USER_AGENT_VERSION_IS_NOT_SUPPORTED_IN_CLOUD with the name "Editor 2.0"
            // gives "Platform access denied, application Editor 2.0 is out of date. Please
            // upgrade". String.replace changes every occurrence of the placeholder.
            errorMessage = errorMessage.replace("%AppName", applicationNameFormat.get());
        }

        return errorMessage;
    }
}
