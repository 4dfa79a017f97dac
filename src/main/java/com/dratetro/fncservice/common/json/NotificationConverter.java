/*
 * Turns a JSON object text into XML with org.json. The JSONObject constructor throws JSONException
 * when the text is not a JSON object.
 */
package com.dratetro.fncservice.common.json;

import org.json.JSONObject;
import org.json.XML;

public class NotificationConverter {
    public static String ConvertJsonToXml(String jsonMessage) {
        JSONObject json = new JSONObject(jsonMessage);
        String notificationXML = XML.toString(json);
        return notificationXML;
    }
}
