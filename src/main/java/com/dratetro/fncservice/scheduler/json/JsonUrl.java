/*
 * Builds download URLs for versioned JSON files on a product server, nesting a major-version
 * folder and a major.minor subfolder under the server base.
 */
package com.dratetro.fncservice.scheduler.json;

public class JsonUrl {

    public static String getAnalyticsUrl(String productServer, JsonVersion jsonVersion) {
        StringBuilder jsonUrl = new StringBuilder();
        jsonUrl.append(productServer);
        // A slash is appended only when missing, so bases given with or without a trailing slash
        // both yield exactly one separator.
        if (productServer.endsWith("/") == false) {
            jsonUrl.append("/");
        }

        jsonUrl.append("analytics");
        jsonUrl.append("/");
        jsonUrl.append(jsonVersion.getMajorVersion());
        jsonUrl.append("/");
        jsonUrl.append(jsonVersion.getMajorVersion());
        jsonUrl.append(".");
        jsonUrl.append(jsonVersion.getMinorVersion());
        jsonUrl.append("/analytics.json");
        return jsonUrl.toString();
    }

    public static String getUrl(String productServer, JsonVersion jsonVersion) {
        StringBuilder jsonUrl = new StringBuilder();
        jsonUrl.append(productServer);
        if (productServer.endsWith("/") == false) {
            jsonUrl.append("/");
        }
        jsonUrl.append(jsonVersion.getMajorVersion());
        jsonUrl.append("/");
        jsonUrl.append(jsonVersion.getMajorVersion());
        jsonUrl.append(".");
        jsonUrl.append(jsonVersion.getMinorVersion());
        jsonUrl.append("/known_productlist.json");
        return jsonUrl.toString();
    }
}
