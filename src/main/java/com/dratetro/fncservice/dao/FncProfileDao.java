/*
 * Declares storage for profiles keyed by group name and product code. Analytic and usage key-value
 * info is stored under a config and application id, and analytic values are read and incremented
 * under a group name and key. A per-profile changed flag can be set and queried, and batch insert
 * and delete are also declared.
 */
package com.dratetro.fncservice.dao;

import com.dratetro.fncservice.common.FncProfile;

import java.util.List;

public interface FncProfileDao {
	
	void insert(FncProfile fncProfile);
	public void insertAnalyticInfo(String configId, String applicationId, String key, String value);
	public void insertUsageInfo(String configId, String applicationId, String key, String value);
	FncProfile findByGroupNameAndProductCode(String groupName, String productCode);
	List<FncProfile> findChanged();
	public List<FncProfile> findAll();
	String findAnalyticValue(String groupName, String key, String value);
	void incrementAnalyticValue(String groupName, String key, String value);
	/**
	 * Overload that takes a list of keys in place of a single value.
	 */
	void incrementAnalyticValue(String groupName, String key, List<String> keys);
	public void resetUsageInfo(String groupName, String key);
	/**
	 * Marks one profile by group and product id; findChanged is the matching query for flagged
	 * profiles.
	 */
	void setChangedFlag(String groupName, String productId,boolean changed);
	void deleteByGroupNameAndProductCode(String groupName,String productCode);
	void insertBatch(List<FncProfile> fncProfile);

}
