/*
 * JAXB root carrying an analytics key/value map and a set of usage info pairs, each turned into
 * XML through its own adapter. The two-argument constructor fills the collections the object
 * already owns rather than keeping the caller's, while the setters swap the references.
 */
package com.dratetro.fncservice.common.dto;

import com.dratetro.fncservice.common.UsageInfo;
import com.dratetro.fncservice.common.dto.adapter.InfoListAdapter;
import com.dratetro.fncservice.common.dto.adapter.InfoMapAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "InfoContainer")
@XmlAccessorType(XmlAccessType.NONE)
public class InfoContainer {

    /**
     * Starts empty rather than null, so the constructor and getters can use it at once.
     */
    @XmlJavaTypeAdapter(InfoMapAdapter.class)
    private Map <String, String> analyticsInfo = new HashMap<>();

    @XmlJavaTypeAdapter(InfoListAdapter.class)
    private UsageInfoPairs usageInfo = new UsageInfoPairs();

    public InfoContainer() {
    }

    /**
     * Passing a null map throws a NullPointerException from putAll.
     */
    public InfoContainer(final Map<String, String> analyticsInfo, final List<UsageInfo> usageInfo) {
        this.analyticsInfo.putAll(analyticsInfo);
        this.usageInfo.addAll(usageInfo);
    }

    public Map<String, String> getAnalyticsInfo() {
        return this.analyticsInfo;
    }

    public UsageInfoPairs getUsageInfo() {
        return this.usageInfo;
    }

    public void setAnalyticsInfo(final Map<String, String> analyticsInfo) {
        this.analyticsInfo = analyticsInfo;
    }

    public void setUsageInfo(final UsageInfoPairs usageInfo) { this.usageInfo = usageInfo; }

    /**
     * Prints only the analytics entries; for example, a map {a=1} gives InfoContainer{ key='a'
     * value='1' }, and usage info is left out.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : analyticsInfo.entrySet()) {
            builder.append(" key='").append(entry.getKey()).append("' value='").append(entry.getValue()).append("' ");
        }
        return "InfoContainer{" +
                builder.toString() +
                '}';
    }
}
