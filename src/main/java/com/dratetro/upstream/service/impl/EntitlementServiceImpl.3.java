package com.dratetro.upstream.service.impl;
import com.dratetro.fncservice.common.dto.responses.IncludedSupportContract;
import com.dratetro.fncservice.common.dto.responses.MyAvidSubscriptionDownload;
import com.dratetro.fncservice.common.dto.responses.Token;
import com.dratetro.fncservice.common.exceptions.ExceptionLogger;
import com.dratetro.fncservice.common.exceptions.OfflineModeException;
import com.dratetro.upstream.service.EntitlementService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONObject;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring bean that sends JSON over HTTP with a bearer token and parses entitlement and download
 * data from the JSON returned.
 */
@Component
public class EntitlementServiceImpl implements EntitlementService {

    public static final Logger logger = LoggerFactory.getLogger(EntitlementServiceImpl.class);
    
    private DateFormat formatter = null;

    @Override
    public String httpPostJsonRequest(final Token token, final String url, final String jsonMessageAsString) {
        String responseString = "";
        // This stays -1 when the request never completes. The check at the end then logs it as a
        // failed call.
        int statusCode = -1;

        try {
            final HttpClient client = HttpClientBuilder.create().build();
            final HttpPost post = new HttpPost(url.toString());

            post.addHeader("Accept", "application/json");
            post.addHeader("Content-Type", "application/json");
            post.addHeader("Authorization", "Bearer " + token.getValue());

            StringEntity requestEntity = new StringEntity(jsonMessageAsString);
            post.setEntity(requestEntity);

            HttpResponse response = client.execute(post);
            statusCode = response.getStatusLine().getStatusCode();
            BufferedReader rd = null;
            try {
                // readLine strips line terminators, so a multi-line body comes back joined into
                // one line.
                rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                StringBuilder result = new StringBuilder();
                String line = "";
                while ((line = rd.readLine()) != null) {
                    result.append(line);
                }

                responseString = result.toString();
            } catch (Exception e) {
                ExceptionLogger.logError(logger, e);
            } finally {
                try {
                    if (null != rd) {
                        rd.close();
                    }

                } catch (Exception e) {
                    ExceptionLogger.logError(logger, e);
                }
            }
        } catch (Exception e) {
            // A null token or url also lands here as a NullPointerException and leaves the result
            // at "".
            ExceptionLogger.logError(logger, e);
        }

        // Failures are only logged, never thrown. A non-2xx status still returns the body, and a
        // failed request returns "", so callers cannot tell an empty success from a failure by the
        // return value alone.
        if (statusCode < 200 || statusCode >= 300) {
            logger.error("Can't perform POST call. Error code from server " + statusCode + ", response " + "\"" + responseString + "\"");
        }
        return responseString;
    }

    @Override
    public String httpPatchJsonRequest(final Token token, final String url, final String jsonMessageAsString) {
        String responseString = "";
        // Same contract as httpPostJsonRequest: errors are logged, never thrown, and statusCode
        // stays -1 if the request does not complete.
        int statusCode = -1;

        try {
            final HttpClient client = HttpClientBuilder.create().build();
            final HttpPatch post = new HttpPatch(url.toString());

            post.addHeader("Accept", "application/json");
            post.addHeader("Content-Type", "application/json");
            post.addHeader("Authorization", "Bearer " + token.getValue());

            StringEntity requestEntity = new StringEntity(jsonMessageAsString);
            post.setEntity(requestEntity);

            HttpResponse response = client.execute(post);
            statusCode = response.getStatusLine().getStatusCode();
            BufferedReader rd = null;
            try {
                rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                StringBuilder result = new StringBuilder();
                String line = "";
                while ((line = rd.readLine()) != null) {
                    result.append(line);
                }

                responseString = result.toString();
            } catch (Exception e) {
                ExceptionLogger.logError(logger, e);
            } finally {
                try {
                    if (null != rd) {
                        rd.close();
                    }

                } catch (Exception e) {
                    ExceptionLogger.logError(logger, e);
                }
            }
        } catch (Exception e) {
            ExceptionLogger.logError(logger, e);
        }

        // As with POST, a non-2xx response body is still returned to the caller.
        if (statusCode < 200 || statusCode >= 300) {
            logger.error("Can't perform POST call. Error code from server " + statusCode + ", response " + "\"" + responseString + "\"");
        }
        return responseString;

    }

    /**
     * synchronized on this instance, so this call and getSubscriptionsAsJsonStringFromService
     * never run at the same time on one bean. Returns null when a non-network, non-application
     * exception is logged.
     */
    private synchronized String getMyAvidProductsAsJsonStringFromService(String address, String cookieName, String cookieValue) throws OfflineModeException, AppManError {
        String output = null;

        try {
            HttpClient client = HttpClientBuilder.create().build();
            HttpGet get = new HttpGet(address);
            get.addHeader("Accept", "application/json");

            // The same value is sent both as a bearer token and as a cookie, and only when both
            // name and value are non-null. Otherwise the request goes out unauthenticated.
            if (cookieName != null && cookieValue != null) {
                get.addHeader("Authorization", "Bearer " + cookieValue);
                get.addHeader("Cookie", cookieName + "=" + cookieValue);
            }

            // The catch order matters. UnknownHostException and AppManError must come before the
            // generic Exception, or they would be logged and swallowed instead of reaching the
            // caller.
            output = makeAttemptsUsingClientConnection(address, client, get);
        }

        // Host can't be resolved: switch to offline mode
        catch (UnknownHostException e) {
            throw new OfflineModeException();
        }
        // Application errors are passed on unchanged
        catch (AppManError ex) {
            throw ex;
        } catch (Exception e) {
            ExceptionLogger.logError(logger, e, "Exception occured (getMyAvidProductsAsJsonStringFromService) " + "during retrieving data from " + "\"" + address + "\".");
        }

        return output;
    }

    /**
     * Despite the name, this asks for application/xml. The body is returned as the service sends
     * it. It shares the same monitor and null-on-other-failure rule as the products call.
     */
    private synchronized String getSubscriptionsAsJsonStringFromService(String address, String cookieName, String cookieValue) throws OfflineModeException, AppManError {
        String output = null;

        try {
            HttpClient client = HttpClientBuilder.create().build();
            HttpGet get = new HttpGet(address);

            get.addHeader("Accept", "application/xml");

            if (cookieName != null && cookieValue != null) {
                get.addHeader("Authorization", "Bearer " + cookieValue);
                get.addHeader("Cookie", cookieName + "=" + cookieValue);
            }

            output = makeAttemptsUsingClientConnection(address, client, get);
        }

        // Host can't be resolved: switch to offline mode
        catch (UnknownHostException e) {
            throw new OfflineModeException();
        }
        // Application errors are passed on unchanged
        catch (AppManError ex) {
            throw ex;
        } catch (Exception e) {
            ExceptionLogger.logError(logger, e, "Exception occured (getSubscriptionsAsJsonStringFromService) " + "during retrieving data from " + "\"" + address + "\".");
        }

        return output;
    }

    /**
     * Removes every match of the given regular expression from the xml returned by the service.
     * 
     * @param xml - incoming (to modify) xml
     * @param stringToRemove - regular expression of the text which should be removed
     * @return modified xml
     */
    private String preHandleResponse(String xml, String stringToRemove) {
        String substringToRemove = stringToRemove;
        // The second argument is a regular expression, so characters like . or $ must be escaped
        // to be removed literally. For example, "</?a>" turns "<a>x</a>" into "x". A null xml
        // throws NullPointerException.
        String handledXML = xml.replaceAll(substringToRemove, "");

        return handledXML;
    }

    /**
     * Reads JSON node/field with given field name and returns its value as string. If the field name
     * is not found or its value is "null" returns empty string.
     * 
     * @Deprecated use the typed readers instead: readIntegerField, readBooleanField, readDateField.
     */
    @Deprecated
    private String readStringField(org.json.simple.JSONObject jsonObj, String fieldName) {
        Object obj = jsonObj.get(fieldName);

        if (null != obj) {
            String value = obj.toString();

            // "null" in any case, which json-simple gives for a JSON null only if it arrives as
            // text, is mapped to "". This method therefore never returns null.
            if (!value.equalsIgnoreCase("null")) {
                return value;
            }
        }

        return "";
    }

    /**
     * Reads JSON node/field with given field name and returns its value as Integer. If the field name is
     * not found returns null.
     */
    private Integer readIntegerField(org.json.simple.JSONObject jsonObj, String fieldName) {
        Object obj = jsonObj.get(fieldName);

        if (null != obj) {
            String objAsString = obj.toString();

            if (!objAsString.equalsIgnoreCase("null") && !objAsString.equalsIgnoreCase("")) {
                // json-simple hands numbers over as Long or Double, so a Long 5 reads as 5, but a
                // Double 5.0 becomes "5.0" and parseInt throws NumberFormatException. So does any
                // value outside the int range, such as 3000000000, and any non-numeric text.
                return Integer.parseInt(objAsString);
            }
        }
        return null;
    }

    /**
     * Reads JSON node/field with given field name and returns its value as Boolean. If the field name is
     * not found returns null.
     */
    private Boolean readBooleanField(org.json.simple.JSONObject jsonObj, String fieldName) {
        Object obj = jsonObj.get(fieldName);

        if (null != obj) {
            String objAsString = obj.toString();

            if (!objAsString.equalsIgnoreCase("null") && !objAsString.equalsIgnoreCase("")) {
                // Only "true", in any case, gives TRUE; every other non-empty text, such as "yes"
                // or "1", gives FALSE rather than null.
                return Boolean.parseBoolean(objAsString);
            }
        }
        return null;
    }
    
    /**
     * Reads JSON node/field with given field name and returns its value as Date. If the field name is
     * not found returns null.
     */
    private Date readDateField(org.json.simple.JSONObject jsonObj, String fieldName) throws Exception {
        Object dateAsObject = jsonObj.get(fieldName);

        if (null != dateAsObject) {
            String dateAsString = dateAsObject.toString();

            if (null != dateAsString && !dateAsString.equalsIgnoreCase("null") && !dateAsString.equalsIgnoreCase("")) {
            	// A new SimpleDateFormat is made on each call because that class keeps mutable
            	// parse state. Text that does not match the pattern throws ParseException to the
            	// caller.
            	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

                return formatter.parse(dateAsString);
            }
        }
        return null;
    }

	public Collection<IncludedSupportContract> getIncludedSupportContractFromJSONObject(org.json.simple.JSONObject jsonIncludedSupportContract)
	        throws Exception 
	{
		 Collection<IncludedSupportContract> includedSupportContractCollection = new ArrayList<IncludedSupportContract>();
		 IncludedSupportContract includedSupportContract = new IncludedSupportContract();

		 // Id, Name, AutoRenew, SubscriptionStatus and Description must all be present, since a
		 // missing key makes toString throw NullPointerException. The dates are optional and may
		 // stay null.
		 String id = jsonIncludedSupportContract.get("Id").toString();
		 String name = jsonIncludedSupportContract.get("Name").toString();
		 // new Boolean(String) is true only for "true" in any case, so "1" or "yes" become false.
		 Boolean autoRenew = new Boolean(jsonIncludedSupportContract.get("AutoRenew").toString());
		 String subscriptionSupportStatus = jsonIncludedSupportContract.get("SubscriptionStatus").toString();
		 String description = jsonIncludedSupportContract.get("Description").toString();
		 Date startDate = readDateField(jsonIncludedSupportContract, "StartDate");
		 Date endDate = readDateField(jsonIncludedSupportContract, "EndDate");
		
	     includedSupportContract.setId(id);
	     includedSupportContract.setSupportName(name);
	     includedSupportContract.setAutoRenew(autoRenew);
	     includedSupportContract.setStartSupportDate(startDate);
	     includedSupportContract.setEndSupportDate(endDate);
	     includedSupportContract.setDescription(description);
	     includedSupportContract.setSubscriptionSupportStatus(subscriptionSupportStatus);
	
	     includedSupportContractCollection.add(includedSupportContract);
	
	     // The collection always holds exactly one contract, built from the single object passed
	     // in.
	     return includedSupportContractCollection;
	}
	
	private List<MyAvidSubscriptionDownload> parseUpdatedSecuredLinks(String updatedSecuredLinksAsJson) throws Exception {

        final String MY_AVID_OS_IDENTIFIER_WIN = "win";
        final String MY_AVID_OS_IDENTIFIER_MAC = "mac";

        List<MyAvidSubscriptionDownload> downloads = new ArrayList<MyAvidSubscriptionDownload>();

        String osName = System.getProperty("os.name");
        String currentOs = null;

        // The os.name system property selects which downloads apply to this machine.
        if (null == osName) {
            logger.error("Can't retrieve OS type from environment properties");
            // Null, not an empty list, is the signal that the OS could not be determined. Callers
            // must tell the two apart.
            return null;
        } else {
            if (osName.equals("Mac OS X")) {
                currentOs = MY_AVID_OS_IDENTIFIER_MAC;
            } else if (osName.toLowerCase().contains("win")) {
                currentOs = MY_AVID_OS_IDENTIFIER_WIN;
            } else {
                // Any OS other than the exact "Mac OS X" string or a name containing "win" ends
                // parsing with null. The JSON is never read in that case.
                return null;
            }
        }

        // The top-level JSON must be an array. An object here throws ClassCastException, and
        // malformed text throws ParseException to the caller.
        JSONArray myAvidUpdatedSecuredLinksJsonarray = (JSONArray) new JSONParser().parse(updatedSecuredLinksAsJson);

        for (int j = 0; j < myAvidUpdatedSecuredLinksJsonarray.size(); j++) {
            org.json.simple.JSONObject jsonObj = (org.json.simple.JSONObject) myAvidUpdatedSecuredLinksJsonarray.get(j);
            String id = readStringField(jsonObj, "Id");
            String productCode = readStringField(jsonObj, "ProductCode");
            String version = readStringField(jsonObj, "Version");
            String description = readStringField(jsonObj, "Description");
            String size = readStringField(jsonObj, "Size");
            String operatingSystemType = readStringField(jsonObj, "OperatingSystemType");
            String downloadLink = readStringField(jsonObj, "DownloadLink");
            String installerName = readStringField(jsonObj, "InstallerName");
            String metadata = readStringField(jsonObj, "Metadata");

            // Unlike the subscription and downloadable product parsers, only an exact match with
            // currentOs is kept here. No contains-based normalization is done.
            if (null != productCode && !productCode.isEmpty() && null != version && !version.isEmpty() && null != operatingSystemType && !operatingSystemType.isEmpty()
                    && operatingSystemType.equals(currentOs)) {

                // product codes are returned wrapped in brackets
                if (!productCode.startsWith("{")) {
                    StringBuilder productCodeBracketsWrapper = new StringBuilder();
                    productCodeBracketsWrapper.append("{");
                    productCodeBracketsWrapper.append(productCode);
                    productCodeBracketsWrapper.append("}");
                    productCode = productCodeBracketsWrapper.toString();
                }

                MyAvidSubscriptionDownload myAvidSubscriptionDownload = new MyAvidSubscriptionDownload();

                myAvidSubscriptionDownload.setId(id);
                myAvidSubscriptionDownload.setProductCode(productCode);
                myAvidSubscriptionDownload.setVersion(version);
                myAvidSubscriptionDownload.setDescription(description);
                myAvidSubscriptionDownload.setSize(size);
                myAvidSubscriptionDownload.setOperatingSystemType(operatingSystemType);
                myAvidSubscriptionDownload.setDownloadLink(downloadLink);
                myAvidSubscriptionDownload.setInstallerName(installerName);
                myAvidSubscriptionDownload.setMetadata(metadata);
                downloads.add(myAvidSubscriptionDownload);
            }
        }

        return downloads;
    }

    @SuppressWarnings("unused")
	private void parseSubscriptionDownloads(org.json.simple.JSONObject myAvidProductsJsonObject, Map<String, Map<String, MyAvidSubscriptionDownload>> downloadsByProductCode, String currentOs) {
        /**
         * Getting details of Subscription
         */
        JSONArray myAvidSubscriptionJsonArray = (JSONArray) myAvidProductsJsonObject.get("Subscriptions");

        // A response without Subscriptions adds nothing and leaves the map unchanged.
        if (myAvidSubscriptionJsonArray == null) {
            return;
        }

        for (int i = 0; i < myAvidSubscriptionJsonArray.size(); i++) {
            org.json.simple.JSONObject myAvidSubscriptionJson = (org.json.simple.JSONObject) myAvidSubscriptionJsonArray.get(i);
            // Each subscription must carry a ProductLicense object. If it is missing,
            // readStringField is called on null and throws NullPointerException.
            org.json.simple.JSONObject myAvidProductLicenseJson = (org.json.simple.JSONObject) myAvidSubscriptionJson.get("ProductLicense");
            
            // The license end date and redemption code are read once and copied onto every
            // download of this subscription.
            String endDate = readStringField(myAvidProductLicenseJson, "EndDate");
            String redemptionCode = readStringField(myAvidProductLicenseJson, "AvidRedemptionCode");

            JSONArray myAvidSubscriptionDownloadsJsonArray = (JSONArray) myAvidSubscriptionJson.get("Downloads");

            if (myAvidSubscriptionDownloadsJsonArray != null) {
                for (int j = 0; j < myAvidSubscriptionDownloadsJsonArray.size(); j++) {
                    org.json.simple.JSONObject jsonObj = (org.json.simple.JSONObject) myAvidSubscriptionDownloadsJsonArray.get(j);

                    String id = readStringField(jsonObj, "Id");
                    String productCode = readStringField(jsonObj, "ProductCode");
                    String version = readStringField(jsonObj, "Version");
                    String description = readStringField(jsonObj, "Description");
                    String size = readStringField(jsonObj, "Size");
                    String operatingSystemType = readStringField(jsonObj, "OperatingSystemType");
                    String downloadLink = readStringField(jsonObj, "DownloadLink");
                    String installerName = readStringField(jsonObj, "InstallerName");
                    String metadata = readStringField(jsonObj, "Metadata");

                    if (null != productCode && !productCode.isEmpty() && null != version && !version.isEmpty() && null != operatingSystemType && !operatingSystemType.isEmpty()) {

                        if (!operatingSystemType.equals(currentOs)) {
                            // An OS type that contains the current OS identifier (e.g. "Windows-AVX"
                            // for "win") is accepted and normalized to currentOs; others are skipped
                            if (operatingSystemType.toLowerCase().contains(currentOs)) {
                                operatingSystemType = currentOs;
                            } else {
                                continue;
                            }
                        }

                        // product codes are returned wrapped in brackets
                        if (!productCode.startsWith("{")) {
                            StringBuilder productCodeBracketsWrapper = new StringBuilder();
                            productCodeBracketsWrapper.append("{");
                            productCodeBracketsWrapper.append(productCode);
                            productCodeBracketsWrapper.append("}");
                            productCode = productCodeBracketsWrapper.toString();
                        }
                        
                        MyAvidSubscriptionDownload myAvidSubscriptionDownload = new MyAvidSubscriptionDownload();

                        myAvidSubscriptionDownload.setId(id);
                        myAvidSubscriptionDownload.setProductCode(productCode);
                        myAvidSubscriptionDownload.setVersion(version);
                        myAvidSubscriptionDownload.setDescription(description);
                        myAvidSubscriptionDownload.setSize(size);
                        myAvidSubscriptionDownload.setOperatingSystemType(operatingSystemType);
                        myAvidSubscriptionDownload.setDownloadLink(downloadLink);
                        myAvidSubscriptionDownload.setInstallerName(installerName);
                        myAvidSubscriptionDownload.setMetadata(metadata);
                        myAvidSubscriptionDownload.setEndDate(endDate);
                        myAvidSubscriptionDownload.setRedemptionCode(redemptionCode);

                        Map<String, MyAvidSubscriptionDownload> versionsForProductCode = downloadsByProductCode.get(productCode);
                        if (versionsForProductCode == null) {
                            versionsForProductCode = new HashMap<String, MyAvidSubscriptionDownload>();
                            downloadsByProductCode.put(productCode, versionsForProductCode);
                        }
                        // The first download seen for a product code and version wins; later
                        // duplicates, including those from other subscriptions, are dropped. The
                        // caller's map is filled in place and may already hold entries from an
                        // earlier parse.
                        if (!versionsForProductCode.containsKey(version)) {
                            versionsForProductCode.put(version, myAvidSubscriptionDownload);
                        }
                    }
                }
            }
        }
    }

    @SuppressWarnings("unused")
	private void parseDownloadableProductDownloads(org.json.simple.JSONObject myAvidProductsJsonObject, Map<String, Map<String, MyAvidSubscriptionDownload>> downloadsByProductCode,
            String currentOs) {
        /**
         * Getting details of download
         */
        JSONArray myAvidDownloadableProductJsonArray = (JSONArray) myAvidProductsJsonObject.get("DownloadableProduct");

        // A response without DownloadableProduct adds nothing and leaves the map unchanged.
        if (myAvidDownloadableProductJsonArray == null) {
            return;
        }

        for (int i = 0; i < myAvidDownloadableProductJsonArray.size(); i++) {
            org.json.simple.JSONObject myAvidDownloadableProductJson = (org.json.simple.JSONObject) myAvidDownloadableProductJsonArray.get(i);
            String redemptionCode = readStringField(myAvidDownloadableProductJson, "CODE");

            JSONArray myAvidDownloadableProductDownloadsJsonArray = (JSONArray) myAvidDownloadableProductJson.get("Downloads");

            if (myAvidDownloadableProductDownloadsJsonArray != null) {
                for (int j = 0; j < myAvidDownloadableProductDownloadsJsonArray.size(); j++) {
                    org.json.simple.JSONObject jsonObj = (org.json.simple.JSONObject) myAvidDownloadableProductDownloadsJsonArray.get(j);

                    String id = readStringField(jsonObj, "Id");
                    String productCode = readStringField(jsonObj, "ProductCode");
                    String version = readStringField(jsonObj, "Version");
                    String description = readStringField(jsonObj, "Description");
                    String size = readStringField(jsonObj, "Size");
                    String operatingSystemType = readStringField(jsonObj, "OperatingSystemType");
                    String downloadLink = readStringField(jsonObj, "DownloadLink");
                    String installerName = readStringField(jsonObj, "InstallerName");
                    String metadata = readStringField(jsonObj, "Metadata");

                    if (null != productCode && !productCode.isEmpty() && null != version && !version.isEmpty() && null != operatingSystemType && !operatingSystemType.isEmpty()) {

                        if (!operatingSystemType.equals(currentOs)) {
                            // An OS type that contains the current OS identifier (e.g. "Windows-AVX"
                            // for "win") is accepted and normalized to currentOs; others are skipped
                            if (operatingSystemType.toLowerCase().contains(currentOs)) {
                                operatingSystemType = currentOs;
                            } else {
                                continue;
                            }
                        }

                        // product codes are returned wrapped in brackets
                        if (!productCode.startsWith("{")) {
                            StringBuilder productCodeBracketsWrapper = new StringBuilder();
                            productCodeBracketsWrapper.append("{");
                            productCodeBracketsWrapper.append(productCode);
                            productCodeBracketsWrapper.append("}");
                            productCode = productCodeBracketsWrapper.toString();
                        }

                        MyAvidSubscriptionDownload myAvidSubscriptionDownload = new MyAvidSubscriptionDownload();

                        myAvidSubscriptionDownload.setId(id);
                        myAvidSubscriptionDownload.setProductCode(productCode);
                        myAvidSubscriptionDownload.setVersion(version);
                        myAvidSubscriptionDownload.setDescription(description);
                        myAvidSubscriptionDownload.setSize(size);
                        myAvidSubscriptionDownload.setOperatingSystemType(operatingSystemType);
                        myAvidSubscriptionDownload.setDownloadLink(downloadLink);
                        myAvidSubscriptionDownload.setInstallerName(installerName);
                        myAvidSubscriptionDownload.setMetadata(metadata);
                        myAvidSubscriptionDownload.setRedemptionCode(redemptionCode);
                        // Downloadable products carry no license, so there is no end date. The
                        // redemption code comes from the product's CODE field instead.
                        myAvidSubscriptionDownload.setEndDate(null);
                        
                        Map<String, MyAvidSubscriptionDownload> versionsForProductCode = downloadsByProductCode.get(productCode);
                        if (versionsForProductCode == null) {
                            versionsForProductCode = new HashMap<String, MyAvidSubscriptionDownload>();
                            downloadsByProductCode.put(productCode, versionsForProductCode);
                        }
                        // As in the subscription parser, an existing product code and version pair
                        // is never replaced, so entries already put there by
                        // parseSubscriptionDownloads keep their end date.
                        if (!versionsForProductCode.containsKey(version)) {
                            versionsForProductCode.put(version, myAvidSubscriptionDownload);
                        }
                    }
                }
            }
        }
    }

    
}
