/*
 * Stores and reads the plugin rows tied to an entitlement in ACCOUNT.BUNDLED_PLUGINS through the
 * retrying JDBC helpers of CommonDaoImpl. Writes are one batch insert keyed by the entitlement id.
 * insertWithClean deletes before inserting, so the stored rows become exactly the given list. The
 * SKU query joins entitlements to find the active plugins of the account that the injected account
 * DAO reports as authenticated.
 */
package com.dratetro.fncservice.dao.impl;

import com.dratetro.fncservice.common.BundledPlugin;
import com.dratetro.fncservice.common.dto.responses.Account;
import com.dratetro.fncservice.dao.AccountDao;
import com.dratetro.fncservice.dao.BundledPluginsDao;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.stereotype.Repository;

@Repository
public class BundledPluginsDaoImpl extends CommonDaoImpl implements BundledPluginsDao {

	/**
	 * Injected by bean name, so account lookups go through the bean registered as
	 * accountDaoCached.
	 */
	@Resource(name = "accountDaoCached")
	private AccountDao accountDao;
	
	@Override
	public void insert(final String entitlementId, final List<BundledPlugin> bundledPlugins) throws Exception {
		String sqlInsertPluginsBatch = "INSERT INTO ACCOUNT.BUNDLED_PLUGINS (SKU, OWNERS_EMAIL, PRODUCT_NAME, NAME, AVID_SUBSCRIPTION_ID, SUBSCRIPTION_STATUS, SUBSCRIPTION_TYPE, END_DATE, START_DATE, ENTITLEMENT_ID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		
		// Spring calls setValues once for each index from 0 to getBatchSize() minus one, so row i
		// binds the i-th plugin, and every row gets the same entitlement id.
		BatchPreparedStatementSetter preparedStatementSetter = new BatchPreparedStatementSetter() { 
										
			@Override 
			public void setValues(PreparedStatement ps, int i) throws SQLException { 
				BundledPlugin bundledPlugin = bundledPlugins.get(i); 
				ps.setString(1, bundledPlugin.getSku()); 
				ps.setString(2, bundledPlugin.getOwnersEmail());
				ps.setString(3, bundledPlugin.getProductName()); 
				ps.setString(4, bundledPlugin.getName()); 
				// The fifth column is always bound to SQL NULL, whatever the plugin holds.
				ps.setString(5, null);
				ps.setString(6, bundledPlugin.getSubscriptionStatus());
				ps.setString(7, bundledPlugin.getSubscriptionType()); 
				ps.setString(8, bundledPlugin.getEndDate()); 
				ps.setString(9, bundledPlugin.getStartDate());
				ps.setString(10, entitlementId); 
				
			}
									
			@Override 
			public int getBatchSize() { 
				return bundledPlugins.size(); 
			} 
		}; 
		
		// insertBatch turns a DataAccessException into a false return, which is not read here, so
		// this method then returns normally. An empty list gives a batch of size zero.
		insertBatch(sqlInsertPluginsBatch, preparedStatementSetter);
	}
	
	@Override
	public void insertWithClean(final String entitlementId, final List<BundledPlugin> bundledPlugins) throws Exception {
		
		// The delete must come first, because inserting first would leave the earlier rows beside
		// the new ones.
		deleteByEntitlementId(entitlementId);
		
		insert(entitlementId, bundledPlugins);
		
	}
	
	@Override
	public List<BundledPlugin> findByEntitlementId(String entitlementId) throws Exception {
		
		String sqlFindPluginsByEntitlementId = "SELECT * FROM ACCOUNT.BUNDLED_PLUGINS WHERE ENTITLEMENT_ID = ?";
		Object[] objects = {entitlementId};
		List<BundledPlugin> bundledPlugins = new ArrayList<>();
		
		List<Map<String, Object>> rows = null;
		
		// A non-lock failure leaves rows null, which yields an empty list. Spring's column maps
		// ignore case, so the upper-case keys below match whatever case the driver reports.
		rows = queryForList(sqlFindPluginsByEntitlementId, objects);
		
		if (rows != null) {			
			for (Map row : rows) {
				BundledPlugin bundledPlugin = new BundledPlugin();
				
				// The cast relies on the driver returning Long for ID. The fifth column is not
				// read back.
				bundledPlugin.setId((Long)row.get("ID")); 
				bundledPlugin.setEntitlementId((String)row.get("ENTITLEMENT_ID")); 
				bundledPlugin.setOwnersEmail((String)row.get("OWNERS_EMAIL")); 
				bundledPlugin.setProductName((String)row.get("PRODUCT_NAME")); 
				bundledPlugin.setName((String)row.get("NAME")); 
				bundledPlugin.setSubscriptionStatus((String)row.get("SUBSCRIPTION_STATUS"));
				bundledPlugin.setSubscriptionType((String)row.get("SUBSCRIPTION_TYPE")); 
				bundledPlugin.setEndDate((String)row.get("END_DATE")); 
				bundledPlugin.setStartDate((String)row.get("START_DATE")); 				
				bundledPlugin.setSku((String)row.get("SKU")); 	
				
				bundledPlugins.add(bundledPlugin);
			}
		}
		
		return bundledPlugins;
	}
	
	@Override
	public Set<String> bundledPluginsSKUSet() throws Exception {
		
		// Only rows whose status is exactly 'Active' count. The Set keeps one copy of a SKU that
		// appears under several entitlements.
		String sqlFindPluginsByAccountId = "SELECT b.SKU FROM ACCOUNT.ENTITLEMENT e JOIN ACCOUNT.BUNDLED_PLUGINS b ON e.ID = b.ENTITLEMENT_ID WHERE e.ACCOUNT_ID = ? AND b.SUBSCRIPTION_STATUS = 'Active'";
		
		Set<String> bundledPluginsSKUSet = new HashSet<>();
		
		List<Map<String, Object>> rows = null;
		
		Account account = null;
		
		try {			
			account = accountDao.findAuthenticated();
					
			// With no authenticated account the query is skipped and an empty set is returned.
			if (account != null) {
		
				Object[] objects = {account.getId()};
				
				rows = queryForList(sqlFindPluginsByAccountId, objects);
				
				if (rows != null) {			
					for (Map row : rows) {
						bundledPluginsSKUSet.add((String)row.get("SKU"));
					}
				}
			}
		} catch (Exception e) {
			// Exceptions from the lookup or the mapping are printed and swallowed, so callers get
			// the set as filled so far, possibly empty.
			e.printStackTrace();
		}
		
		return bundledPluginsSKUSet;
	}
	
	@Override
	public void deleteByEntitlementId(String entitlementId) throws Exception {
		
		String sqlDeleteEntitlement = "DELETE FROM ACCOUNT.BUNDLED_PLUGINS WHERE ENTITLEMENT_ID = ?";
		Object[] objects = {entitlementId};
		
		update(sqlDeleteEntitlement, objects);	
		
	}
	
}
