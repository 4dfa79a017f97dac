/*
 * Declares how analytics key/value data and usage pairs are stored for a product group and product
 * code. They can be stored as one entry, as a map together with usage pairs, or as named arrays,
 * and they can be read back as one container.
 */
package com.dratetro.fncservice.service;

import com.dratetro.fncservice.common.dto.InfoArraysContainer;
import com.dratetro.fncservice.common.dto.InfoContainer;
import com.dratetro.fncservice.common.dto.SimpleAnalyticsInfoEntity;
import com.dratetro.fncservice.common.dto.UsageInfoPairs;

import java.util.Map;

public interface AnalyticsInfoService {
    void putAnalyticsInfo(SimpleAnalyticsInfoEntity simpleAnalyticsInfoEntity);

    void putInfo(String productGroupName, String productCode, Map<String, String> analyticPairs, UsageInfoPairs usageInfoPairs);

    void putInfoArrays(String productGroupName, String productCode, InfoArraysContainer infoArraysContainer);

    InfoContainer getInfo(String productName, String productVersion);
}
