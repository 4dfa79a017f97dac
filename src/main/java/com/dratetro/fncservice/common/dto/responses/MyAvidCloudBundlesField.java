package com.dratetro.fncservice.common.dto.responses;

/**
 * One entry of the CloudBundles object of the MyAvid products response: a cloud resource type
 * (SubscriptionRT) and the limit the user's subscription gives for it, both kept as text.
 */
public class MyAvidCloudBundlesField {

    private String limit;
    private String subscriptionRT;

    public String getLimit() {
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public void setSubscriptionRT(String subscriptionRT) {
        this.subscriptionRT = subscriptionRT;
    }
}
