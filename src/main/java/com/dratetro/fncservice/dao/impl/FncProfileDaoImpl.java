/*
 * Persists profiles keyed by the pair of group name and product code across three tables.
 * FNC_PROFILE holds one row with the changed flag, ANALYTIC_INFO holds key/value rows and
 * USAGE_INFO holds action/value rows for the same pair. Writes load the profile with
 * findByGroupNameAndProductCode and then branch to insertNewItem or updateExistingItem. Reads
 * rebuild a full profile from one query for the profile row plus two more per row, one for its
 * analytic map and one for its usage list. Analytic keys are merged by key, while usage entries
 * are only appended, so callers clear or replace the usage list before saving a loaded profile.
 */
package com.dratetro.fncservice.dao.impl;

import com.dratetro.fncservice.common.FncProfile;
import com.dratetro.fncservice.common.UsageInfo;
import com.dratetro.fncservice.dao.FncProfileDao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * Implementation of the FncProfileDao interface with jdbc template
 */
@Repository
public class FncProfileDaoImpl extends CommonDaoImpl implements FncProfileDao {

    /**
     * Upsert by pair. A profile lacking group name or product code is dropped without an error.
     * Otherwise a found row gets its flag updated and its analytics merged, and a missing one is
     * inserted together with all its analytic and usage entries.
     */
    @Override
    public void insert(FncProfile item) {
        FncProfile checkItem = null;
        if (item.getGroupName() == null || item.getProductCode() == null) {
            return;
        }

        // Any non-null result counts as an existing profile; this lookup also runs the analytic
        // and usage queries for the pair.
        checkItem = findByGroupNameAndProductCode(item.getGroupName(), item.getProductCode());
        if (checkItem != null) {
            updateExistingItem(item);
        } else {
            insertNewItem(item);
        }
    }

    /**
     * Stores one analytic key/value for the pair, creating the profile flagged as changed when
     * none is found. A null group, product or key throws, while a null value is passed through and
     * written as is.
     */
    @Override
    public void insertAnalyticInfo(String groupName, String productCode, String key, String value)
            throws IllegalArgumentException {
        if (groupName == null || productCode == null || key == null) {
            throw new IllegalArgumentException();
        }

        FncProfile item = findByGroupNameAndProductCode(groupName, productCode);
        if (item != null) {
            // The loaded usage list mirrors rows already in USAGE_INFO, and updateExistingItem
            // appends every entry it gets, so the list is emptied here to keep those rows from
            // being written a second time.
            if (item.getUsageInfo() != null) {
                item.getUsageInfo().clear();
            }
            // Other keys loaded with the profile stay in the map and are rewritten with their own
            // unchanged values during the update.
            item.addAnalyticInfo(key, value);

            updateExistingItem(item);
        } else {
            item = new FncProfile();
            item.setGroupName(groupName);
            item.setProductCode(productCode);
            item.setChanged(true);
            item.addAnalyticInfo(key, value);

            insertNewItem(item);
        }
    }

    /**
     * Writes one ANALYTIC_INFO row without checking for an existing key; updateExistingItem makes
     * that check before choosing between this and updateAnalyticInfoSql.
     */
    private void insertAnalyticInfoSql(final String groupName, final String productCode,
            final String key, final String value) {
        String sql = "insert into " + "ANALYTIC_INFO" + " (group_name, product_code, "
                + "info_key, info_value) VALUES (?, ?, ?, ?)";

        PreparedStatementCreator preparedStatementCreator = new PreparedStatementCreator() {

            @Override
            public PreparedStatement createPreparedStatement(Connection connection)
                    throws SQLException {
                PreparedStatement ps = connection.prepareStatement(sql.toString(),
                        PreparedStatement.NO_GENERATED_KEYS);
                ps.setString(1, groupName);
                ps.setString(2, productCode);
                ps.setString(3, key);
                ps.setString(4, value);
                return ps;
            }
        };
        this.update(preparedStatementCreator);
    }

    private void updateAnalyticInfoSql(final String groupName, final String productCode,
            final String key, final String value) {
        String sql = "update " + "ANALYTIC_INFO"
                + " set info_value = ? where group_name = ? and product_code = ? and info_key = ?";

        // Bind order follows the placeholders: the new value first, then the three columns of the
        // where clause.
        Object[] objects = {value, groupName, productCode, key};
        this.update(sql, objects);
    }

    /**
     * Returns an empty map, never null, when the pair has no analytic rows; if two rows share a
     * key, the one read later wins.
     */
    private Map<String, String> findAnalyticInfoSql(final String groupName, final String productCode) {
        final String sql = "select * from " + "ANALYTIC_INFO"
                + " where group_name = ? and product_code = ?";
        Object[] objects = {groupName, productCode};
        Map<String, String> profiles = new HashMap<>();
        List<Map<String, Object>> rows = this.queryForList(sql, objects);
        if (rows != null) {
            for (Map row : rows) {
                FncProfile profile = new FncProfile();
                profiles.put((String) row.get("info_key"), (String) row.get("info_value"));
            }
        }

        return profiles;
    }

    /**
     * Inserts the profile row first and then one child row per analytic entry and per usage entry.
     * Unlike updateExistingItem, it skips neither null analytic keys nor usage entries without an
     * action.
     */
    private void insertNewItem(final FncProfile profile) {

        String sql = "insert into " + "FNC_PROFILE" + " (group_name, product_code, "
                + "is_changed) VALUES (?, ?, ?)";

        PreparedStatementCreator preparedStatementCreator = new PreparedStatementCreator() {

            @Override
            public PreparedStatement createPreparedStatement(Connection connection)
                    throws SQLException {
                PreparedStatement ps = connection.prepareStatement(sql.toString(),
                        PreparedStatement.NO_GENERATED_KEYS);
                ps.setString(1, profile.getGroupName());
                ps.setString(2, profile.getProductCode());
                ps.setInt(3, booleanToInt(profile.isChanged()));
                return ps;
            }
        };
        this.update(preparedStatementCreator);

        if (profile.getAnalyticInfo() != null) {
            for (String key : profile.getAnalyticInfo().keySet()) {
                insertAnalyticInfoSql(profile.getGroupName(), profile.getProductCode(), key,
                        profile.getAnalyticInfo().get(key));
            }
        }

        if (profile.getUsageInfo() != null) {
            for (UsageInfo usageInfo : profile.getUsageInfo()) {
                insertUsageInfoSql(profile.getGroupName(), profile.getProductCode(),
                        usageInfo.getAction(), usageInfo.getValue());
            }
        }
    }

    /**
     * Updates only the changed flag on FNC_PROFILE and then merges analytics: stored keys are
     * updated, new keys are inserted, and stored keys missing from the map are left alone.
     * Example: stored {a=1} with profile {a=2, b=5} gives one update for a and one insert for b.
     * Usage entries are appended, not merged.
     */
    private void updateExistingItem(final FncProfile profile) {
        String sql = "update " + "FNC_PROFILE"
                + " set is_changed = ? where group_name = ? and product_code = ?";

        Object[] objects = {booleanToInt(profile.isChanged()), profile.getGroupName(),
                profile.getProductCode()};
        this.update(sql, objects);

        // Read once before the loop, so each insert-or-update choice reflects the rows stored
        // before this call.
        Map<String, String> existingAnalytics = findAnalyticInfoSql(profile.getGroupName(), profile.getProductCode());
        Map<String, String> analytics = profile.getAnalyticInfo();
        if (analytics != null) {
            for (String key : profile.getAnalyticInfo().keySet()) {
                if (key == null)
                    continue;

                if (existingAnalytics != null && existingAnalytics.keySet().contains(key)) {
                    updateAnalyticInfoSql(profile.getGroupName(), profile.getProductCode(),
                                          key, analytics.get(key));
                } else {
                    insertAnalyticInfoSql(profile.getGroupName(), profile.getProductCode(), key, analytics.get(key));
                }
            }
        }

        if (profile.getUsageInfo() != null) {
            for (UsageInfo usageInfo : profile.getUsageInfo()) {
                // Entries without an action are skipped; every other entry becomes a new
                // USAGE_INFO row, even when an identical row already exists.
                if (usageInfo.getAction() == null)
                    continue;

                insertUsageInfoSql(profile.getGroupName(), profile.getProductCode(),
                        usageInfo.getAction(), usageInfo.getValue());
            }
        }
    }

    @Override
    public FncProfile findByGroupNameAndProductCode(String groupName, String productCode) {
        final String sql = "select * from " + "FNC_PROFILE"
                + " where group_name = ? and product_code = ?";

        Object[] objects = {groupName, productCode};

        // Each mapped row runs two further queries, so a found profile comes back with its
        // analytic map and usage list already filled.
        RowMapper<FncProfile> rowMapper = new RowMapper<FncProfile>() {
            public FncProfile mapRow(ResultSet rs, int rowNum) throws SQLException {
                FncProfile p = new FncProfile();
                p.setGroupName(rs.getString("group_name"));
                p.setProductCode(rs.getString("product_code"));
                p.setChanged(intToBoolean(rs.getInt("is_changed")));
                p.setAnalyticInfo(findAnalyticInfoSql(rs.getString("group_name"),
                        rs.getString("product_code")));
                p.setUsageInfo(findUsageInfoSql(rs.getString("group_name"),
                				                rs.getString("product_code")));
                return p;
            }
        };

        return (FncProfile) queryForObject(sql, objects, rowMapper);
    }

    /**
     * Returns the profiles whose stored is_changed is above zero, each filled with its analytics
     * and usage by two extra queries per row.
     */
    @Override
    public List<FncProfile> findChanged() {
        final String sql = "select * from " + "FNC_PROFILE" + " where is_changed > 0";

        List<FncProfile> profiles = new ArrayList<>();

        List<Map<String, Object>> rows = this.queryForList(sql);
        if (rows != null) {
            for (Map row : rows) {
                FncProfile profile = new FncProfile();
                profile.setGroupName((String) row.get("group_name"));
                profile.setProductCode((String) row.get("product_code"));
                // The raw column value is parsed from its string form, so whichever numeric type
                // the driver returns for is_changed is accepted.
                profile.setChanged(intToBoolean(Integer.parseInt(String.valueOf(row
                        .get("is_changed")))));
                profile.setAnalyticInfo(findAnalyticInfoSql((String) row.get("group_name"),
                                                           (String) row.get("product_code")));
                profile.setUsageInfo(findUsageInfoSql((String) row.get("group_name"),
                                                           (String) row.get("product_code")));

                profiles.add(profile);
            }

        }

        return profiles;
    }

    /**
     * Removes all usage info tuples from database, which matches the groupName
     * and the productCode in the database.
     * <p>
     * Note that usage info doesn't exist out of tuples (group name, product
     * code...). Therefore these usage info values seem to be ignored. All usage
     * info for the usage info tuples are cleared.
     * 
     * @param groupName
     *            the name of the group from the tuple, which should be removed
     * @param productCode
     *            the product code from the tuple, which should be removed
     */
    @Override
    public void resetUsageInfo(String groupName, String productCode) {

        // Only USAGE_INFO rows are removed; the profile row, its flag and its analytic rows stay.
        final String sql = "delete from " + "USAGE_INFO" + " where group_name = ? "
                + "and product_code = ?";

        Object[] objects = { groupName, productCode };
        update(sql, objects);
    }

    /**
     * Writes the flag alone; when the pair has no row, the update matches nothing and no profile
     * is created.
     */
    @Override
    public void setChangedFlag(String groupName, String productCode, boolean isChanged) {
        String sql = "update " + "FNC_PROFILE"
                + " set is_changed = ? where group_name = ? and product_code = ?";

        Object[] objects = {booleanToInt(isChanged), groupName, productCode};
        update(sql, objects);
    }

    /**
     * Uses the same row mapping as findChanged but without the flag filter, so n profiles cost 1 +
     * 2n queries.
     */
    @Override
    public List<FncProfile> findAll() {
        final String sql = "select * from " + "FNC_PROFILE";

        List<FncProfile> profiles = new ArrayList<>();

        List<Map<String, Object>> rows = this.queryForList(sql);
        if (rows != null) {
            for (Map row : rows) {
                FncProfile profile = new FncProfile();
                profile.setGroupName((String) row.get("group_name"));
                profile.setProductCode((String) row.get("product_code"));
                profile.setChanged(intToBoolean(Integer.parseInt(String.valueOf(row
                        .get("is_changed")))));
                profile.setAnalyticInfo(findAnalyticInfoSql((String) row.get("group_name"),
                                                           (String) row.get("product_code")));
                profile.setUsageInfo(findUsageInfoSql((String) row.get("group_name"),
                                                           (String) row.get("product_code")));
                profiles.add(profile);
            }
        }

        return profiles;
    }

    @Override
    public void deleteByGroupNameAndProductCode(String groupName, String productCode) {
        final String sql = "delete from " + "FNC_PROFILE"
                + " where group_name = ? and product_code = ?";
        final String sqlAnalyticInfo = "delete from " + "ANALYTIC_INFO"
                + " where group_name = ? and product_code = ?";
        final String sqlUsageInfo = "delete from " + "USAGE_INFO"
                + " where group_name = ? and product_code = ?";

        // Nothing is deleted unless the profile row is found. If it is, analytic and usage rows
        // for the pair go before the profile row itself.
        FncProfile item = findByGroupNameAndProductCode(groupName, productCode);
        if (item != null) {
            this.update(sqlAnalyticInfo, new Object[] {groupName, productCode});
            this.update(sqlUsageInfo, new Object[] {groupName, productCode});
            this.update(sql, new Object[] {groupName, productCode});
        }
    }

    /**
     * Hands the given statement text unchanged to batchUpdate.
     */
    public void insertBatchSQL(final String sql) {

        this.batchUpdate(sql);
    }

    /**
     * Calls insert once per profile, so each element costs its own lookup and writes, and entries
     * lacking group or product are skipped. A null list throws when the loop starts.
     */
    @Override
    public void insertBatch(final List<FncProfile> profiles) {
        for (FncProfile profile : profiles) {
            insert(profile);
        }
    }

    /**
     * Appends one usage entry for the pair, creating the profile flagged as changed when none is
     * found; a null group, product or key throws.
     */
    @Override
    public void insertUsageInfo(String groupName, String productCode, String key, String value)
            throws IllegalArgumentException {

        if (groupName == null || productCode == null || key == null) {
            throw new IllegalArgumentException();
        }

        FncProfile item = findByGroupNameAndProductCode(groupName, productCode);
        if (item != null) {
            // Replacing the loaded list with only the new entry makes updateExistingItem append
            // exactly one USAGE_INFO row instead of copying every stored entry again.
            List<UsageInfo> usageInfoList = new ArrayList<>();
            UsageInfo usageInfo = new UsageInfo(key, value);
            usageInfoList.add(usageInfo);
            item.setUsageInfo(usageInfoList);

            updateExistingItem(item);
        } else {
            item = new FncProfile();
            item.setGroupName(groupName);
            item.setProductCode(productCode);
            item.setChanged(true);
            List<UsageInfo> usageInfoList = new ArrayList<>();
            UsageInfo usageInfo = new UsageInfo(key, value);
            usageInfoList.add(usageInfo);
            item.setUsageInfo(usageInfoList);

            insertNewItem(item);
        }
    }
    
    private void insertUsageInfoSql(final String groupName, final String productCode,
            final String action, final String value) {
    String sql = "insert into " + "USAGE_INFO" + " (group_name, product_code, "
            + "usage_action, usage_value) VALUES (?, ?, ?, ?)";

    PreparedStatementCreator preparedStatementCreator = new PreparedStatementCreator() {

        @Override
        public PreparedStatement createPreparedStatement(Connection connection)
                throws SQLException {
            PreparedStatement ps = connection.prepareStatement(sql.toString(),
                    PreparedStatement.NO_GENERATED_KEYS);
            ps.setString(1, groupName);
            ps.setString(2, productCode);
            ps.setString(3, action);
            ps.setString(4, value);
            return ps;
        }
    };
    this.update(preparedStatementCreator);
}
    
    /**
     * Returns all entries of the USAGE_INFO table for groupName and productCode.
     * 
     * @param groupName The group name of the wanted usage information.
     * @param productCode The product code of the wanted usage information.
     * 
     * @return List of found usage informations. Are empty if there are no rows.
     */
    private List<UsageInfo> findUsageInfoSql(final String groupName, final String productCode) {
        final String sql = "select * from " + "USAGE_INFO"
                + " where group_name = ? and product_code = ?";
        Object[] objects = {groupName, productCode};
        List<UsageInfo> usageInfo = new ArrayList(); 
    			
        List<Map<String, Object>> rows = this.queryForList(sql, objects);				
        if (rows != null) {
            for (Map row : rows) {                
                // Each row becomes its own entry, so duplicate action/value rows stay separate.
                usageInfo.add(new UsageInfo(((String) row.get("usage_action")), (String) row.get("usage_value")));
            }
        }        

        return usageInfo;
    }
    
    /**
     * Increments, in the given map, the integer value stored as a string for each key, starting
     * absent keys at 1. Example: keys [a, b] on {a=4} give {a=5, b=1} and true. On {a=x} it
     * appends an error naming the key and returns false at a, leaving b untouched. A null list or
     * null map appends a message and returns false, and a null errorMsg returns false at once.
     */
    private boolean checkAndIncrement(List<String> keys, Map<String, String> analyticInfo, StringBuilder errorMsg) {
    	boolean statusOk = true;
    	
    	if (errorMsg == null)
    		return false;
    	
    	if (keys == null) {
    		errorMsg.append("No keys in the list!");
    		return false;
    	}
    	
    	if (analyticInfo == null) {
    		errorMsg.append("Map is null!");
    		return false;
    	}
    	
    	for (String key : keys ) {
    		if (analyticInfo.containsKey(key)){
        		String value = analyticInfo.get(key);
        		
        		int intValue = 0;
        		try {
        			intValue = Integer.parseInt(value);
        		}
        		catch (NumberFormatException e) {
        			errorMsg.append("Can't increment '" + value + "' for key " + key);
            		statusOk = false;
            		break;
        		}
        		
        		// Increment
        		++intValue;
        		
        		analyticInfo.put(key, Integer.toString(intValue));
        		
        	}
        	else {
        		analyticInfo.put(key, "1");
        	}
    	}
    		
    	return statusOk;
    }
    
    /**
     * Loads or creates the profile, increments in memory through checkAndIncrement and saves with
     * updateExistingItem. When a value fails to parse, the exception is thrown before any analytic
     * row is written, but a newly created profile row has already been inserted.
     */
    private void incrementAnalyticValues(String groupName, String productCode, List<String> keys) {
    	
    	if (groupName != null && productCode != null && keys != null) {
    		
    		boolean successful = false;
    		StringBuilder errorMessage = new StringBuilder(); 
    		
    		FncProfile item = findByGroupNameAndProductCode(groupName, productCode);
    		if (item == null) {
    			item = new FncProfile();
    			item.setGroupName(groupName);
    			item.setProductCode(productCode);
    			item.setChanged(true);
    			
    			insertNewItem(item);    			
            }
    		
    		// Usage entries are emptied so the save below does not append copies of the stored
    		// usage rows.
    		if (item.getUsageInfo() != null) {
                item.getUsageInfo().clear();
            }
    		
    		Map<String, String> analyticInfo = item.getAnalyticInfo();
    		if (analyticInfo == null)
    			analyticInfo = new HashMap<>();

    		 successful = checkAndIncrement(keys, analyticInfo, errorMessage);
    		 
    		 if (successful) {
    			 
    			 // After a successful increment, the profile is flagged as changed even when its
    			 // stored flag was clear.
    			 item.setChanged(true);
    			 updateExistingItem(item);
    		 }
    		 else {
    			 throw new IllegalArgumentException(errorMessage.toString());
    		 }
    		         
    	} else {
    		throw new IllegalArgumentException("Null pointer in argument! (groupName = " + 
    				groupName +
    				", productCode = " +
    				productCode +
    				", keys = " + 
    				keys + ")");
    	}
    	
    }

    
    /**
     * A null key produces an empty list, which increments nothing but still saves the pair with
     * the changed flag set, creating the profile if it is absent.
     */
    @Override
    public void incrementAnalyticValue(String groupName, String productCode, String key) {   	
    	
    	List<String> keys = new ArrayList<>();
    	if (key != null)
    		keys.add(key);
    	 
    	incrementAnalyticValues(groupName, productCode, keys);    	
    }

    @Override
    public void incrementAnalyticValue(String groupName, String productCode, List<String> keys) {
    	
    	incrementAnalyticValues(groupName, productCode, keys);
    	
    }
    
    /**
     * Reads one stored value for the key and returns the string as stored, without parsing it as a
     * number.
     */
    @Override
    public String findAnalyticValue(String groupName, String productCode, String key ) {
    	
    	final String sql =  "select * from " + "ANALYTIC_INFO"
                + " where group_name = ? and product_code = ? and info_key = ?";

        Object[] objects = {groupName, productCode, key};

        RowMapper<String> rowMapper = new RowMapper<String>() {
            public String mapRow(ResultSet rs, int rowNum) throws SQLException {
                return(rs.getString("info_value"));                
            }
        };

        return (String) queryForObject(sql, objects, rowMapper); 	
    }
    
}
