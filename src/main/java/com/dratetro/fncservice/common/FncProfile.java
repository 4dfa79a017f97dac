package com.dratetro.fncservice.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Access type NONE means only groupName and productCode are bound to XML. analyticInfo, usageInfo
 * and changed are never written.
 */
@XmlRootElement(name = FncProfile.ROOT_ELEMENT_NAME)
@XmlAccessorType(XmlAccessType.NONE)
public class FncProfile {

    public static final String ROOT_ELEMENT_NAME = "FncProfile";
    public static final String PRODUCT_GROUP_NAME_ELEMENT_NAME = "ProductGroupName";
    public static final String PRODUCT_CODE_ELEMENT_NAME = "ProductCode";

    @XmlElement(name = PRODUCT_GROUP_NAME_ELEMENT_NAME)
    String groupName;
    @XmlElement(name = PRODUCT_CODE_ELEMENT_NAME)
    String productCode;

    /**
     * Setters may replace these collections with null. The add and remove methods recreate an
     * empty one on demand.
     */
    Map<String, String> analyticInfo = new HashMap<String, String>();
    List<UsageInfo> usageInfo = new ArrayList<UsageInfo>();
    /**
     * Set by the add and remove methods whenever the content actually changes. Only setChanged
     * clears it.
     */
    boolean changed;

    /**
     * Putting an equal value for an existing key leaves changed untouched. A null newValue for an
     * existing key throws NullPointerException.
     */
    public void addAnalyticInfo(String key, String newValue) {
        if (analyticInfo == null) {
            analyticInfo = new HashMap<String, String>();
        }

        if (analyticInfo.containsKey(key)) {
            String oldValue = analyticInfo.get(key);
            if (!newValue.equals(oldValue)) {
                analyticInfo.put(key, newValue);
                changed = true;
            }

        } else {
            analyticInfo.put(key, newValue);
            changed = true;
        }
    }

    /**
     * Removing an absent key changes nothing and leaves changed as it was.
     */
    public void removeAnalyticInfo(String key) {
        if (analyticInfo == null) {
            analyticInfo = new HashMap<String, String>();
        }

        if (analyticInfo.containsKey(key)) {
            analyticInfo.remove(key);
            changed = true;
        }
    }

    /**
     * Every call appends, so duplicate entries pile up and each one marks the profile changed.
     */
    public void addUsageInfo(String action, String value) {
        if (usageInfo == null) {
            usageInfo = new ArrayList<UsageInfo>();
        }

        usageInfo.add(new UsageInfo(action, value));
        changed = true;
    }

    public FncProfile() {
    }

    public FncProfile(String groupName, String productCode) {
        this.groupName = groupName;
        this.productCode = productCode;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public Map<String, String> getAnalyticInfo() {
        return analyticInfo;
    }

    public void setAnalyticInfo(Map<String, String> analyticInfo) {
        this.analyticInfo = analyticInfo;
    }

    public List<UsageInfo> getUsageInfo() {
        return usageInfo;
    }

    public void setUsageInfo(List<UsageInfo> usageInfo) {
        this.usageInfo = usageInfo;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FncProfile that = (FncProfile) o;

        // changed takes part in equality, so two profiles with the same content differ while only
        // one has pending changes.
        if (changed != that.changed) return false;
        if (analyticInfo != null ? !analyticInfo.equals(that.analyticInfo) : that.analyticInfo != null)
            return false;
        if (groupName != null ? !groupName.equals(that.groupName) : that.groupName != null) return false;
        if (productCode != null ? !productCode.equals(that.productCode) : that.productCode != null)
            return false;
        if (usageInfo != null ? !usageInfo.equals(that.usageInfo) : that.usageInfo != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields as equals. The hash changes whenever the content or changed does,
        // so do not mutate a profile while it is a key in a hash map or set.
        int result = groupName != null ? groupName.hashCode() : 0;
        result = 31 * result + (productCode != null ? productCode.hashCode() : 0);
        result = 31 * result + (analyticInfo != null ? analyticInfo.hashCode() : 0);
        result = 31 * result + (usageInfo != null ? usageInfo.hashCode() : 0);
        result = 31 * result + (changed ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "FncProfile{" +
                "groupName='" + groupName + '\'' +
                ", productCode='" + productCode + '\'' +
                ", analyticInfo=" + analyticInfo +
                ", usageInfo=" + usageInfo +
                ", changed=" + changed +
                '}';
    }
}
