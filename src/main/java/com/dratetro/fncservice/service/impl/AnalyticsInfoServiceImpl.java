/*
 * Records analytics key/value data and usage pairs into product profiles through the profile DAO.
 * Nothing is recorded unless the application resources allow collecting system and usage data.
 * Each write path builds a fresh profile for the group name and product code, fills it, marks it
 * changed and passes it to the DAO insert. Reads look up the stored profile by group name and
 * product code. putInfo first strips blank-valued entries from the incoming map, so only non-blank
 * values reach the profile.
 */
package com.dratetro.fncservice.service.impl;

import com.dratetro.fncservice.common.FncProfile;
import com.dratetro.fncservice.common.dto.InfoArrayPair;
import com.dratetro.fncservice.common.dto.InfoArraysContainer;
import com.dratetro.fncservice.common.dto.InfoContainer;
import com.dratetro.fncservice.common.dto.SimpleAnalyticsInfoEntity;
import com.dratetro.fncservice.common.dto.UsageInfoPairs;
import com.dratetro.fncservice.common.service.ApplicationResources;
import com.dratetro.fncservice.common.utils.ProductCodeGenerator;
import com.dratetro.fncservice.dao.FncProfileDao;
import com.dratetro.fncservice.service.AnalyticsInfoService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AnalyticsInfoServiceImpl implements AnalyticsInfoService {

    @Autowired
    FncProfileDao fncProfileDao;


    @Autowired
    private ApplicationResources applicationResources;

    @Override
    public void putAnalyticsInfo(SimpleAnalyticsInfoEntity simpleAnalyticsInfoEntity) {
        // When collection is not allowed, the call is ignored without any error.
        if (applicationResources.isAllowCollectSystemAndUsageData()) {
            // Writes the single key/value straight through the DAO without building a profile.
            fncProfileDao.insertAnalyticInfo(simpleAnalyticsInfoEntity.getProductGroupName(), simpleAnalyticsInfoEntity.getProductCode(), simpleAnalyticsInfoEntity.getKey(), simpleAnalyticsInfoEntity.getValue());
        }
    }

    @Override
    public void putInfo(String groupName, String productCode, Map<String, String> analyticsInfoReport, UsageInfoPairs usageInfoPairs) {
        if (applicationResources.isAllowCollectSystemAndUsageData()) {
            FncProfile fncProfile = null;

            // This runs before the emptiness check below, so a map holding only blank values
            // becomes empty and no profile is built for it. It removes entries from the caller's
            // own map.
            List<String> analyticsCounters = extractCounters(analyticsInfoReport);

            // A profile is built only when there is something to store. If both the map and the
            // usage pairs are null or empty, nothing is inserted.
            if (analyticsInfoReport != null && !analyticsInfoReport.isEmpty()) {
                fncProfile = getFncProfile(groupName, productCode);
                fncProfile.getAnalyticInfo().putAll(analyticsInfoReport);
                fncProfile.setChanged(true);
            }

            if (usageInfoPairs != null && !usageInfoPairs.isEmpty()) {
                // Reuses the profile from the analytics branch so that both kinds of data go into
                // a single insert.
                if (fncProfile == null) {
                    fncProfile = getFncProfile(groupName, productCode);
                }
                fncProfile.getUsageInfo().addAll(usageInfoPairs);
                fncProfile.setChanged(true);
            }
            // fncProfile is still null only when both inputs were empty, and then the insert is
            // skipped.
            if (fncProfile != null) {
                fncProfileDao.insert(fncProfile);
            }

            if (!analyticsCounters.isEmpty()) {
            }

        }

    }

    @Override
    public void putInfoArrays(String groupName, String productCode, InfoArraysContainer infoArraysContainer) {
        if (applicationResources.isAllowCollectSystemAndUsageData()) {
            FncProfile fncProfile = null;

            fncProfile = getFncProfile(groupName, productCode);
            // infoArraysContainer must not be null, because its pair list is read directly.
            List<InfoArrayPair> infoArrayPairs = infoArraysContainer.getListPairs();

            for (InfoArrayPair infoArrayPair : infoArrayPairs) {
                // Called once per pair, before the hashes for that pair's features are computed.
                ProductCodeGenerator.generate_table();
                for (String featureName : infoArrayPair.getValue()) {
                    // Each feature is stored with its own name as the value, under a key derived
                    // from the pair's key plus an underscore and the feature name. For example,
                    // pair key "ui" with feature "save" stores "save" under getHashCode("ui_",
                    // "save").
                    fncProfile.getAnalyticInfo().put(ProductCodeGenerator.getHashCode(infoArrayPair.getKey() + "_", featureName), featureName);
                }

            }

            if (fncProfile != null) {
                fncProfile.setChanged(true);
                fncProfileDao.insert(fncProfile);
            }

        }
    }

    /**
     * Removes entries with blank values from the map and returns their keys.
     */
    private List<String> extractCounters(Map<String, String> pairs) {
        // Returns an empty list for a null map. Entries are removed through the iterator, because
        // removing through the map during iteration would throw ConcurrentModificationException
        // for the standard map types.
        List<String> counters = new ArrayList<>();
        if (pairs == null) {
            return counters;
        }

        Iterator<Map.Entry<String, String>> iterator = pairs.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> pair = iterator.next();
            // isBlank treats null, empty and whitespace-only values as blank. For example, {a=1,
            // b=" "} is left as {a=1} and [b] is returned.
            if (StringUtils.isBlank(pair.getValue())) {
                counters.add(pair.getKey());
                iterator.remove();
            }
        }

        return counters;
    }

    @Override
    public InfoContainer getInfo(String productName, String productVersion) {
        // productName is passed as the group name and productVersion as the product code.
        FncProfile fncProfile = fncProfileDao.findByGroupNameAndProductCode(productName, productVersion);
        if (fncProfile == null) {
            // A missing profile is an error here rather than an empty container.
            throw new IllegalArgumentException("Cant find profile " + productName + " for productCode " + productVersion);
        }
        return new InfoContainer(fncProfile.getAnalyticInfo(), fncProfile.getUsageInfo());
    }

    /**
     * Unlike getInfo, a missing stored profile falls back to a fresh profile that is never
     * inserted. Returns null when the key is absent.
     */
    public String getAnalyticsInfo(String groupName, String productCode, String key) {
        FncProfile fncProfile = fncProfileDao.findByGroupNameAndProductCode(groupName, productCode);
        if (fncProfile == null) {
            fncProfile = getFncProfile(groupName, productCode);
        }
        String result = null;
        if (fncProfile.getAnalyticInfo().containsKey(key)) {
            // The cast is needed because the analytic info map is read as holding plain objects.
            result = (String) fncProfile.getAnalyticInfo().get(key);
        }
        return result;
    }

    /**
     * Returns a new, unsaved profile for the group and code, and never reads from the DAO.
     */
    private FncProfile getFncProfile(String groupName, String productCode) {
        FncProfile fncProfile = null;
        if (fncProfile == null) {
            fncProfile = new FncProfile(groupName, productCode);
        }
        return fncProfile;
    }

    //Setters
    public void setFncProfileDao(FncProfileDao fncProfileDao) {
        // Lets the DAO and resources be supplied without field injection.
        this.fncProfileDao = fncProfileDao;
    }

    public void setApplicationResources(ApplicationResources applicationResources) {
        this.applicationResources = applicationResources;
    }
}
