/*
 * Aggregates a user's product data: a subscription block, downloads grouped in a two-level map, a
 * list of not-yet-downloaded entries and cloud bundles keyed by string. The root element is
 * ArrayOfMyAvidProductsViewModel. Only the subscription getter carries an explicit element name,
 * Subscriptions. The other properties are filled and read through plain accessors.
 */
package com.dratetro.fncservice.common.dto.responses;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ArrayOfMyAvidProductsViewModel")
public class MyAvidProducts {
    /**
     * Nested map of downloads, reached by an outer string key and then an inner one. It starts
     * null, so callers must check for null before looking up either level.
     */
    protected Map<String, Map<String, MyAvidSubscriptionDownload>> myAvidDownloadMap = null;
    public static final String USER_INFO_FIELD = "UserInfo";
    public static final String SUBSCRIPTIONS_FIELD = "Subscriptions";
    public static final String DOWNLOADABLE_PRODUCT_FIELD = "DownloadableProduct";
    public static final String ORDER_ITEMS_FIELD = "OrderItems";
    public static final String FREE_PLUGINS_FIELD = "FreePlugins";
    public static final String CLOUD_BUNDLES_FIELD = "CloudBundles";
    public static final String NOT_YET_DOWNLOADED_FIELD = "NotYetDownloaded";

    protected MyAvidSubscription Subscriptions;

    /**
     * The list and the bundle map below also start null rather than empty until their setters run,
     * so a fresh instance returns null from both getters.
     */
    protected List<NotYetDownloaded> notYetDownloadedList = null;
    protected Map<String, MyAvidCloudBundlesField> cloudBundlesFieldMap = null;

    @XmlElement(name = SUBSCRIPTIONS_FIELD)
    public MyAvidSubscription getSubscriptions() {
        return Subscriptions;
    }

    public void setSubscriptions(MyAvidSubscription subscriptions) {
        Subscriptions = subscriptions;
    }

    public Map<String, Map<String, MyAvidSubscriptionDownload>> getMyAvidDownloadMap() {
        return myAvidDownloadMap;
    }

    public void setMyAvidDownloadMap(Map<String, Map<String, MyAvidSubscriptionDownload>> myAvidDownloadMap) {
        this.myAvidDownloadMap = myAvidDownloadMap;
    }

    public List<NotYetDownloaded> getNotYetDownloadedList() {
        return notYetDownloadedList;
    }

    public void setNotYetDownloadedList(List<NotYetDownloaded> notYetDownloadedList) {
        this.notYetDownloadedList = notYetDownloadedList;
    }

    public Map<String, MyAvidCloudBundlesField> getCloudBundlesFieldMap() {
        return cloudBundlesFieldMap;
    }

    public void setCloudBundlesFieldMap(Map<String, MyAvidCloudBundlesField> cloudBundlesFieldMap) {
        this.cloudBundlesFieldMap = cloudBundlesFieldMap;
    }
}
