/*
 * JAXB adapter turning AnalyticsPairs into a plain String map and back, with one map entry per
 * pair.
 */
package com.dratetro.fncservice.common.dto.adapter;

import com.dratetro.fncservice.common.dto.AnalyticsPairs;
import com.dratetro.fncservice.common.dto.InfoPair;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class InfoMapAdapter extends XmlAdapter<AnalyticsPairs, Map<String, String>> {

    @Override
    public Map<String, String> unmarshal(AnalyticsPairs instance) throws Exception {
        HashMap<String, String> map = new HashMap<String, String>();
        for (InfoPair pair : instance.getPairs()) {
            // A later pair with the same key replaces an earlier one, so pairs (a,1) and (a,2)
            // unmarshal to {a=2}, and a round trip can lose entries.
            map.put(pair.getKey(), pair.getValue());
        }
        return map;
    }

    @Override
    public AnalyticsPairs marshal(Map<String, String> instance) throws Exception {
        AnalyticsPairs pairs = new AnalyticsPairs();
        // Pairs follow the map's own iteration order, which for a HashMap is unspecified.
        Iterator<Map.Entry<String, String>> it = instance.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> map = it.next();
            pairs.getPairs().add(new InfoPair(map.getKey(), map.getValue()));
        }
        return pairs;
    }
}
