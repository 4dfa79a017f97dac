/*
 * Collects per-product analytics values and usage counts from stored profiles, turns them into
 * analytics requests and sends them, and records analytics key/value pairs received as XML.
 * uploadAnalyticAndUsageInfoToServer is the combined path: it stores the product mapping in a
 * field, checks a feature toggle and a last-upload timestamp, builds one request map from profile
 * analytics and one from usage, merges them per product code and sends one request per changed
 * profile. The two single-kind upload methods reuse the mapping field set by that call.
 * putAppManagerAnalytics compares incoming pairs with an in-memory profile loaded at startup and
 * persists only pairs that differ.
 */
package com.dratetro.fncservice.impl;

import com.dratetro.fncservice.common.AppManagerAnalytics;
import com.dratetro.fncservice.common.AppManagerAnalyticsPair;
import com.dratetro.fncservice.common.FTF.ToggleFeature;
import com.dratetro.fncservice.common.FncProfile;
import com.dratetro.fncservice.common.FncSettings;
import com.dratetro.fncservice.common.UsageInfo;
import com.dratetro.fncservice.common.exceptions.ExceptionLogger;
import com.dratetro.fncservice.common.json.Analytics;
import com.dratetro.fncservice.common.json.AnalyticsProduct;
import com.dratetro.fncservice.common.service.AnalyticInfoService;
import com.dratetro.fncservice.dao.FncProfileDao;
import com.dratetro.fncservice.dao.FncSettingsDao;
import com.dratetro.fncservice.dao.ProductDao;

import isus.USAgent;

import java.io.IOException;
import java.io.StringReader;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The class implements of the AnalyticInfoService interface.
 * Contains method for parsing analytics info from database and sending the
 * result to Google Analytics.
 *
 */
@Component
public class AnalyticInfoImpl implements AnalyticInfoService {

    public static final Logger logger = LoggerFactory.getLogger(AnalyticInfoImpl.class);

    @Autowired
    private FncProfileDao fncProfileDao;

    @Autowired
    private ProductDao productDao;

    @Autowired
    private FncSettingsDao fncSettingsDao;

    @Autowired
    private ToggleFeature toggle;

    /**
     * Product mapping from the latest uploadAnalyticAndUsageInfoToServer call; both request
     * builders look products up here, so they see whatever that call last stored.
     */
    private Analytics analyticsMapping;

    /**
     * In-memory copy of the fixed profile used by putAppManagerAnalytics to detect repeated pairs;
     * it is updated as pairs arrive but is not itself written back.
     */
    private FncProfile appManagerFncProfile = null;

    /**
     * Settings key under which the time of the last combined upload is kept as LocalDateTime text.
     */
    private final String analyticsUploadConstant = "lastAnalyticsUpload";

    @PostConstruct
    public void init() throws Exception {
        // Loads the fixed profile once at startup; when none is stored, an empty one is kept in
        // memory only, so every pair received afterwards counts as a change until it is cached.
        appManagerFncProfile = fncProfileDao.findByGroupNameAndProductCode("avid data",
                "{D1245AA9-3299-0245-1CC7-603D4DE332AA}");
        if (null == appManagerFncProfile) {
            appManagerFncProfile = new FncProfile("avid data", "{D1245AA9-3299-0245-1CC7-603D4DE332AA}");
            Map<String, String> appManagerAnalyticsInfo = new HashMap<>();
            appManagerFncProfile.setAnalyticInfo(appManagerAnalyticsInfo);
        }
    }

    public void setFncProfileDao(FncProfileDao fncProfileDao) {
        this.fncProfileDao = fncProfileDao;
    }

    public FncProfileDao getFncProfileDao() {
        return fncProfileDao;
    }

    /**
     * With the waiting-time toggle on, the wait is skipped and this returns true. Otherwise it
     * parses the text written at the last upload; ChronoUnit.HOURS.between truncates, so an upload
     * at 10:00 and a check at 09:30 next day gives 23 hours and passes, while 22 hours 59 minutes
     * gives 22 and fails. The combined upload checks that the setting exists before calling this.
     */
    private boolean doesTimeForAnalyticsPassed() {
        if (!toggle.FTFGetToggle("/Application Manager Helper/Analytics Waiting Time")) {
            FncSettings analyticsDateSettings = fncSettingsDao.findByKey(analyticsUploadConstant);
            LocalDateTime lastDate = LocalDateTime.parse(analyticsDateSettings.getValue());
            long hoursPassed = ChronoUnit.HOURS.between(lastDate, LocalDateTime.now());
            return hoursPassed >= 23;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dratetro.fncservice.common.service.AnalyticInfoService#
     * uploadAnalyticInfoToServer()
     */
    @Override
    public boolean uploadAnalyticInfoToServer() {

        // With the toggle off nothing is sent; the method returns true either way, and a failed
        // send is logged per request without stopping the loop.
        boolean isToggleOn = toggle.FTFGetToggle("/Application Manager Helper/Google Analytics");

        if (isToggleOn) {

            Map<String, AnalyticsRequest> requestMap = createAnalyticsInfoRequestMap();

            logger.info("Analytics are being uploaded");
            for (AnalyticsRequest request : requestMap.values()) {

                try {
                    request.sendRequest();
                } catch (IOException ex) {
                    ExceptionLogger.logError(logger, ex);
                }
                logger.info("Analytics have been uploaded");
            }
        }
        return true;
    }

    /**
     * The method parses the given usage info for the given product.
     *
     * @param currentProduct
     *            The given product
     * @return AnalyticsRequest object
     */
    private AnalyticsRequest parseUsageAnalyticsRequest(AnalyticsProduct currentProduct,
            List<UsageInfo> usageInfoCountList) {

        // Only usage entries whose action appears in the product's usage mapping contribute. The
        // mapped short key decides the kind, checked case-insensitively with "cm" before "cd", so
        // a key containing both counts as a metric and one containing neither is ignored.
        AnalyticsRequest request = new AnalyticsRequest();
        request.setToggle(toggle);
        request.setTrackingId(currentProduct.getTrackingId());
        request.setApplicationName(currentProduct.getProductName());
        Map<String, String> usageMetricsMap = new HashMap<>();
        Map<String, List<String>> usageDimensionValueListMap = new HashMap<>();
        // create metrics and dimensions values maps
        for (String action : currentProduct.getUsageMapping().keySet()) {
            String shortKey = currentProduct.getUsageMapping().get(action);
            for (UsageInfo usageInfo : usageInfoCountList) {
                if (action.equals(usageInfo.getAction())) {
                     // Metric values are summed as integers and stored back as text: entries "3"
                     // and "5" under one key give "8". A value that is not an integer is logged
                     // and skipped, leaving the running sum unchanged.
                     if (shortKey.toLowerCase().contains("cm")) {
                            try {
                                // if this is custom metric than sum the values
                                // of usages
                                Integer currentMetricValue = Integer.valueOf(usageInfo.getValue());
                                String stringMetricCounter = usageMetricsMap.get(shortKey);
                                Integer metricCounter = null != stringMetricCounter
                                        ? Integer.valueOf(usageMetricsMap.get(shortKey))
                                        : null;
                                if (null != metricCounter) {
                                    metricCounter += currentMetricValue;
                                    usageMetricsMap.replace(shortKey, metricCounter.toString());
                                } else {
                                    usageMetricsMap.put(shortKey, currentMetricValue.toString());
                                }
                            } catch (NumberFormatException ex) {
                                logger.warn("Given analytics data is incorrect");
                            }
                     } else if (shortKey.toLowerCase().contains("cd")) {
                            // Dimension values are gathered with duplicates kept so their
                            // frequencies can be counted afterwards.
                            List<String> dimensionsValueList = usageDimensionValueListMap.get(shortKey);
                            if (null != dimensionsValueList) {
                                dimensionsValueList.add(usageInfo.getValue());
                                usageDimensionValueListMap.replace(shortKey, dimensionsValueList);
                            } else {
                                dimensionsValueList = new ArrayList<>();
                                dimensionsValueList.add(usageInfo.getValue());
                                usageDimensionValueListMap.put(shortKey, dimensionsValueList);
                            }
                        }
                    }
                }
        }
                // An empty result map tells the callers to leave this product out.
                request.getCustomDimensionsAndMetricsMap().putAll(usageMetricsMap);
        // select most used dimensions and construct map from them
        Map<String, String> usageDimensionMap = getUsageInfoMostUsedDimensionsMap(usageDimensionValueListMap);
        request.getCustomDimensionsAndMetricsMap().putAll(usageDimensionMap);

        return request;
    }

    /**
     * For each dimension key, counts how often each value occurs and keeps the most frequent:
     * values a, b, a give a=2 and b=1, so a is chosen. Because the comparison is strictly greater,
     * a tie goes to whichever value the HashMap iterates first, which has no defined order. A key
     * with an empty list produces no entry.
     */
    private Map<String, String> getUsageInfoMostUsedDimensionsMap(Map<String, List<String>> usageInfoDimensionListMap) {
        Map<String, String> usageInfoDimensionMap = new HashMap<>();
        for (String key : usageInfoDimensionListMap.keySet()) {
            Map<String, Integer> usageDimensionValueCount = new HashMap<>();
            for (String value : usageInfoDimensionListMap.get(key)) {
                // choose the most used value for the dimension
                Integer currentCount = usageDimensionValueCount.get(value);
                if (null != currentCount) {
                    currentCount += 1;
                    usageDimensionValueCount.replace(value, currentCount);
                } else {
                    usageDimensionValueCount.put(value, 1);
                }
            }
            Integer biggestCount = 0;
            String mostPopularValue = null;
            for (String value : usageDimensionValueCount.keySet()) {
                Integer currentValue = usageDimensionValueCount.get(value);
                if (currentValue > biggestCount) {
                    biggestCount = currentValue;
                    mostPopularValue = value;
                }
            }
            if (null != mostPopularValue) {
                usageInfoDimensionMap.put(key, mostPopularValue);
            }
        }
        return usageInfoDimensionMap;
    }

    /**
     * The method creates the usage info request for every product.
     * It also removes usage information from the database.
     *
     * @return Map<String productCode, AnalyticsRequest requestObject>
     */
    private Map<String, AnalyticsRequest> createUsageInfoRequestMap() {

        // Builds one usage request per product whose mapping entry has version "*", keyed by
        // product code, so a later profile with the same code replaces an earlier entry. Usage is
        // reset in storage for every such product even when its request is empty and left out, so
        // building this map consumes the counts whether or not anything is later sent.
        Map<String, AnalyticsRequest> requestMap = new HashMap<>();

        List<FncProfile> fncProfileList = fncProfileDao.findAll();

        for (FncProfile fncProfile : fncProfileList) {

            try {

                String pc = fncProfile.getProductCode();
                String groupName = fncProfile.getGroupName();
                AnalyticsProduct currentProduct = analyticsMapping.findProductByCode(pc);

                if (currentProduct != null && currentProduct.getProductVersion().equals("*")) {
                List<UsageInfo> usageInfoCountList = fncProfile.getUsageInfo();
                AnalyticsRequest request = parseUsageAnalyticsRequest(currentProduct, usageInfoCountList);
                if (0 < request.getCustomDimensionsAndMetricsMap().size()) {
                    requestMap.put(pc, request);
                    }
                logger.info("reset usage info");
                    fncProfileDao.resetUsageInfo(groupName, pc);
                }
            } catch (Exception ex) {
                // A failure on one profile is logged and the loop moves on to the next.
                ExceptionLogger.logError(logger, ex);
            }
        }

        return requestMap;

    }

    /**
     * The method creates the analytics info request for every product.
     *
     * @return Map<String productCode, AnalyticsRequest requestObject>
     */
    private Map<String, AnalyticsRequest> createAnalyticsInfoRequestMap() {

        // Builds one analytics request per product with mapping version "*", translating each
        // stored key through the product's analytics mapping: stored lang=en and os=x with mapping
        // lang to cd1 give a request holding only cd1=en. Unmapped keys are dropped, and a product
        // with no mapped values gets no request.
        Map<String, AnalyticsRequest> requestMap = new HashMap<>();

        List<FncProfile> fncProfileList = fncProfileDao.findAll();

        for (FncProfile fncProfile : fncProfileList) {

            try {

                String pc = fncProfile.getProductCode();

                AnalyticsProduct currentProduct = analyticsMapping.findProductByCode(pc);

                if (currentProduct != null && currentProduct.getProductVersion().equals("*")) {
                Map<String, String> analyticInfoMap = fncProfile.getAnalyticInfo();

                AnalyticsRequest request = new AnalyticsRequest();
                request.setToggle(toggle);
                request.setTrackingId(currentProduct.getTrackingId());
                request.setApplicationName(currentProduct.getProductName());

                logger.info("\n");
                for (String key : analyticInfoMap.keySet()) {

                        String realKey = currentProduct.getAnalyticsMapping().get(key);

                        if (realKey != null) {
                        request.getCustomDimensionsAndMetricsMap().put(realKey, analyticInfoMap.get(key));
                    }
                }
                if (0 < request.getCustomDimensionsAndMetricsMap().size()) {
                    requestMap.put(pc, request);
                }
                }
            } catch (Exception ex) {
                ExceptionLogger.logError(logger, ex);
            }
        }

        return requestMap;

    }

    /*
     * (non-Javadoc)
     *
     * @see com.dratetro.fncservice.common.service.AnalyticInfoService#
     * uploadUsageInfoToServer()
     */
    @Override
    public boolean uploadUsageInfoToServer() {

        boolean isToggleOn = toggle.FTFGetToggle("/Application Manager Helper/Google Analytics");

        if (isToggleOn) {

            Map<String, AnalyticsRequest> requestMap = createUsageInfoRequestMap();

            logger.info("Usage is being uploaded");
            for (AnalyticsRequest request : requestMap.values()) {

                try {
                    request.sendRequest();
                } catch (IOException ex) {
                    ExceptionLogger.logError(logger, ex);
                }
                logger.info("Usage has been uploaded");
            }
        }
        return true;
    }

    @Override
    public void uploadAnalyticAndUsageInfoToServer(USAgent agent, String language, String notificationServerUrl,
            String system, Analytics analyticsMapping) {

        // The profile list is read before the usage map is built, so the changed flags checked
        // below are those present on entry.
        List<FncProfile> fncProfileList = fncProfileDao.findAll();

        // Kept for this call and for later single-kind upload calls.
        this.analyticsMapping = analyticsMapping;

        boolean isGoogleAnalyticsToggleOn = toggle.FTFGetToggle("/Application Manager Helper/Google Analytics");

        if (isGoogleAnalyticsToggleOn) {

            // Proceeds when no upload was ever recorded or enough time has passed; the timestamp
            // is written before any request is built or sent, so a failed send still starts a new
            // waiting period.
            if (null == fncSettingsDao.findByKey(analyticsUploadConstant) || doesTimeForAnalyticsPassed()) {

                // update last upload date
                FncSettings analyticsUploadTimeSettings = new FncSettings(analyticsUploadConstant,
                        LocalDateTime.now().toString());
                fncSettingsDao.insert(analyticsUploadTimeSettings);

                Map<String, AnalyticsRequest> analyticsRequestMap = createAnalyticsInfoRequestMap();
                // Building the usage map resets stored usage for every mapped product, including
                // profiles not marked changed, which are not sent below.
                Map<String, AnalyticsRequest> usageRequestMap = createUsageInfoRequestMap();

                logger.info("Analytics info and usage are being uploaded");
                for (FncProfile fncProfile : fncProfileList) {
                    if (fncProfile.isChanged()) {
                        AnalyticsRequest analyticsInfoRequest = analyticsRequestMap.get(fncProfile.getProductCode());
                        AnalyticsRequest usageInfoRequest = usageRequestMap.get(fncProfile.getProductCode());
                        AnalyticsRequest analyticsInfoAndUsageRequest = null;
                        // When both requests exist, usage values are added into the analytics
                        // request and replace any analytics value under the same key; otherwise
                        // whichever one exists is sent, and with neither nothing is sent.
                        if (null != analyticsInfoRequest && null != usageInfoRequest) {
                            analyticsInfoAndUsageRequest = analyticsInfoRequest;
                            analyticsInfoAndUsageRequest.getCustomDimensionsAndMetricsMap()
                                    .putAll(usageInfoRequest.getCustomDimensionsAndMetricsMap());
                        } else if (null == analyticsInfoRequest && null != usageInfoRequest) {
                            analyticsInfoAndUsageRequest = usageInfoRequest;
                        } else if (null == usageInfoRequest && null != analyticsInfoRequest) {
                            analyticsInfoAndUsageRequest = analyticsInfoRequest;
                        }

                        try {
                            if (null != analyticsInfoAndUsageRequest) {
                                analyticsInfoAndUsageRequest.sendRequest();
                            }
                        } catch (IOException ex) {
                            ExceptionLogger.logError(logger, ex);
                        }
                        // The changed flag is cleared whether the send succeeded, failed with
                        // IOException, or had nothing to send.
                        fncProfileDao.setChangedFlag(fncProfile.getGroupName(), fncProfile.getProductCode(), false);
                    }
                }
                logger.info("Analytics info and usage have being uploaded");
            }
        }
    }

    @Override
    public boolean putAppManagerAnalytics(String analyticsMessage) {

        // Starts true and is set false by any invalid input, including a single bad pair; the
        // remaining pairs are still processed after one.
        boolean result = true;

        if (analyticsMessage != null && analyticsMessage.length() > 0) {
            try {
                JAXBContext jaxbContext = JAXBContext.newInstance(AppManagerAnalytics.class);
                Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
                // parse without DTDs and external entities
                XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
                xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(new StringReader(analyticsMessage));
                AppManagerAnalytics appManagerAnalytics = (AppManagerAnalytics) jaxbUnmarshaller.unmarshal(xmlStreamReader);

                if (appManagerAnalytics != null && appManagerAnalytics.getAppManagerAnalyticsPairs() != null) {

                    // A fresh profile under the fixed group name and product code holds only the
                    // pairs that differ from the cache: with cache lang=en and incoming lang=en
                    // and os=win, only os=win is stored.
                    FncProfile fncProfile = new FncProfile(
                            "avid data",
                            "{D1245AA9-3299-0245-1CC7-603D4DE332AA}"
                    );
                    Map<String, String> appManagerAnalyticsInfo = new HashMap<>();

                    boolean isDataChanged = false;
                    for (AppManagerAnalyticsPair appManagerAnalyticsPair : appManagerAnalytics.getAppManagerAnalyticsPairs()) {

                        String keyString = appManagerAnalyticsPair.getKey();
                        String valueString = appManagerAnalyticsPair.getValue();
                        if (null == keyString || null == valueString || keyString.isEmpty()) {
                            logger.error("AppManager UI sent analytics notification with wrong key/value pair");
                            result = false;
                        } else {
                            // A pair equal to its cached value is skipped; otherwise the cache is
                            // updated at once, so a repeat of the same pair later in the same
                            // message is also skipped.
                            if (appManagerFncProfile.getAnalyticInfo().containsKey(keyString) && valueString.equals(appManagerFncProfile.getAnalyticInfo().get(keyString))) {
                                continue;
                            } else {
                                isDataChanged = true;
                            }
                            appManagerAnalyticsInfo.put(keyString, valueString);
                            appManagerFncProfile.getAnalyticInfo().put(keyString, valueString);
                        }
                    }
                    // Nothing is written when every pair matched the cache or was invalid; the
                    // changed flag marks the record for the next combined upload.
                    if (isDataChanged) {
                        fncProfile.setChanged(true);
                        fncProfile.setAnalyticInfo(appManagerAnalyticsInfo);
                        fncProfileDao.insert(fncProfile);
                    }
                } else {
                    logger.error("AppManager UI sent analytics notification with wrong format");
                    result = false;
                }

            } catch (JAXBException | XMLStreamException e) {
                // Parse failures are logged and set result false, as do empty input, a wrong
                // shape, or a bad pair.
                ExceptionLogger.logError(logger, e);
                result = false;
            }
        } else {
            logger.error("AppManager UI sent null analytics");
            result = false;
        }
        return result;
    }
}
