/*
 * Declares storage for bundled plugins keyed by entitlement id: two insert variants, lookup and
 * delete by entitlement id, and a set of all plugin SKUs. Every method declares Exception.
 */
package com.dratetro.fncservice.dao;

import com.dratetro.fncservice.common.BundledPlugin;

import java.util.List;
import java.util.Set;

public interface BundledPluginsDao {
	
	void insert(String entitlementId, List<BundledPlugin> bundledPluginList) throws Exception;
	void insertWithClean(String entitlementId, List<BundledPlugin> bundledPluginList) throws Exception;
	List<BundledPlugin> findByEntitlementId(String entitlementId) throws Exception ;
	Set<String> bundledPluginsSKUSet() throws Exception;
	void deleteByEntitlementId(String entitlementId) throws Exception;
}
