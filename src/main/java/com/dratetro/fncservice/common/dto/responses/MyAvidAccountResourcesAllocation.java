/*
 * Holds one resource's id and total utilization as strings. The annotated getters map them to
 * elements named resourceId and total.
 */
package com.dratetro.fncservice.common.dto.responses;

import javax.xml.bind.annotation.XmlElement;

public class MyAvidAccountResourcesAllocation {
    public static final String RESOURCE_ID_FIELD = "resourceId";
    public static final String TOTAL_UTILIZATION_FIELD = "total";

    protected String resourceId;
    protected String totalUtilization;

    @XmlElement(name = RESOURCE_ID_FIELD)
    public String getResourceIdField() {
        return resourceId;
    }

    public void setResourceIdField(String resourceId) {
        this.resourceId = resourceId;
    }

    @XmlElement(name = TOTAL_UTILIZATION_FIELD)
    public String getTotalUtilizationField() {
        return totalUtilization;
    }

    /**
     * Stores the argument as the total utilization. It stays text, so no numeric parsing or range
     * check happens here.
     */
    public void setTotalUtilizationField(String price) {
        this.totalUtilization = price;
    }
}
