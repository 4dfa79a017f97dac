/*
 * JAXB adapter that converts between the key/value XML form AnalyticsPairs and the in-memory
 * UsageInfoPairs. Each key maps to an action, and entry order is kept in both directions.
 */
package com.dratetro.fncservice.common.dto.adapter;

import com.dratetro.fncservice.common.UsageInfo;
import com.dratetro.fncservice.common.dto.AnalyticsPairs;
import com.dratetro.fncservice.common.dto.InfoPair;
import com.dratetro.fncservice.common.dto.UsageInfoPairs;

import java.util.Iterator;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class InfoListAdapter extends XmlAdapter<AnalyticsPairs, UsageInfoPairs> {

    @Override
    public UsageInfoPairs unmarshal(AnalyticsPairs instance) throws Exception {
        UsageInfoPairs usageInfo = new UsageInfoPairs();

        // An empty pair list yields an empty UsageInfoPairs.
        for (InfoPair pair : instance.getPairs()) {
            usageInfo.add(new UsageInfo(pair.getKey(), pair.getValue()));
        }

        return usageInfo;
    }

    @Override
    public AnalyticsPairs marshal(UsageInfoPairs instance) throws Exception {
        AnalyticsPairs pairs = new AnalyticsPairs();
        // Uses the iterator UsageInfoPairs inherits, adding one InfoPair per entry to the list
        // getPairs returns.
        Iterator<UsageInfo> it = instance.iterator();
        while (it.hasNext()) {
            UsageInfo map = it.next();
            pairs.getPairs().add(new InfoPair(map.getAction(), map.getValue()));
        }
        return pairs;
    }
}
