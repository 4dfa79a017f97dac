package com.dratetro.fncservice.common.json;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.DatatypeConverter;

import org.json.simple.JSONObject;
import org.springframework.stereotype.Component;

/**
 * Typed readers for json-simple objects.
 */
@Component
public class JSONHandler {

    /**
     * Reads JSON node/field with given field name and returns its value as string. If the field name
     * is not found or its value is "null" returns empty string.
     */
    public String readStringField(JSONObject jsonObj, String fieldName) {
        Object obj = jsonObj.get(fieldName);

        if (null != obj) {
            String value = obj.toString();

            if (!value.equalsIgnoreCase("null")) {
                return value;
            }
        }

        return "";
    }

    /**
     * Reads JSON node/field with given field name and returns its value as Date. The value is an
     * xs:dateTime (ISO 8601) string such as "2017-03-01T10:15:30.000Z". If the field name is not
     * found returns null.
     */
    public Date readDateField(JSONObject jsonObj, String fieldName) {
        String dateAsString = readOptionalField(jsonObj, fieldName);

        if (null != dateAsString) {
            return DatatypeConverter.parseDateTime(dateAsString).getTime();
        }
        return null;
    }

    /**
     * Reads JSON node/field with given field name and returns the date it starts with, in the form
     * yyyy-MM-dd; a time after the date is ignored. If the field name is not found returns null.
     */
    public static Date readDateFieldSimpleFormat(JSONObject jsonObj, String fieldName) throws Exception {
        String dateAsString = readOptionalField(jsonObj, fieldName);

        if (null != dateAsString) {
            return new SimpleDateFormat("yyyy-MM-dd").parse(dateAsString);
        }
        return null;
    }

    /**
     * The value as string, or null when the field is missing, empty or "null".
     */
    private static String readOptionalField(JSONObject jsonObj, String fieldName) {
        Object obj = jsonObj.get(fieldName);

        if (null != obj) {
            String objAsString = obj.toString();

            if (!objAsString.equalsIgnoreCase("null") && !objAsString.equalsIgnoreCase("")) {
                return objAsString;
            }
        }
        return null;
    }
}
