/*
 * Usage action/value pairs kept in a list, each written as a pair element.
 */
package com.dratetro.fncservice.common.dto;

import com.dratetro.fncservice.common.UsageInfo;
import com.dratetro.fncservice.common.service.AbstractElementsList;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class UsageInfoPairs extends AbstractElementsList<UsageInfo> {

    @XmlElement(name = "pair")
    private List<UsageInfo> pairs = new ArrayList<UsageInfo>();

    /**
     * Builds the UsageInfo here and appends straight to the backing list rather than through the
     * inherited add.
     */
    public void add(String action, String value) {
        pairs.add(new UsageInfo(action, value));
    }

    @Override
    protected List getList() {
        return pairs;
    }
}
