package com.dratetro.fncservice.common;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Marshals as a Data root with one AnalyticsItem element per pair. A null list writes no items.
 */
@XmlRootElement(
    name = "Data"
)
public class AppManagerAnalytics {
    private List<AppManagerAnalyticsPair> appManagerAnalyticsPairs;

    @XmlElement(name = "AnalyticsItem")
    public List<AppManagerAnalyticsPair> getAppManagerAnalyticsPairs() {
        return appManagerAnalyticsPairs;
    }

    public void setAppManagerAnalyticsPairs(List<AppManagerAnalyticsPair> appManagerAnalyticsPairs) {
        this.appManagerAnalyticsPairs = appManagerAnalyticsPairs;
    }

}
