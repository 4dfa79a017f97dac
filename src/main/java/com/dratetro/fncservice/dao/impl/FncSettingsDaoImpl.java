/*
 * Persists string settings in FNC_SETTINGS as one row per settings_key. insert looks the key up
 * with findByKey and then either inserts a new row or overwrites the value of the existing one;
 * insertBatch repeats that for each element. findAll maps every row straight from the result list.
 */
package com.dratetro.fncservice.dao.impl;

import com.dratetro.fncservice.common.FncSettings;
import com.dratetro.fncservice.dao.FncSettingsDao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * Implementation of the FncSettingsDao interface with jdbc template
 */
@Repository
public class FncSettingsDaoImpl extends CommonDaoImpl implements FncSettingsDao {

	/**
	 * Upsert by key: a null lookup result leads to an insert, and any other result to
	 * updateExistingItem, which changes only settings_value.
	 */
	@Override
	public void insert(final FncSettings item) {
		FncSettings checkItem = null;

		checkItem = findByKey(item.getKey());
		if (checkItem == null) {
			insertNewItem(item);
		} else {
			updateExistingItem(item);
		}
	}

	private void insertNewItem(final FncSettings settings) {
		String sql = "insert into " + "FNC_SETTINGS" + " (settings_key, "
				+ "settings_value) VALUES (?, ?)";
		PreparedStatementCreator preparedStatementCreator = new PreparedStatementCreator() {

			@Override
			public PreparedStatement createPreparedStatement(
					Connection connection) throws SQLException {
				PreparedStatement ps = connection.prepareStatement(
						sql.toString(),
						PreparedStatement.NO_GENERATED_KEYS);
				ps.setString(1, settings.getKey());
				ps.setString(2, settings.getValue());

				return ps;
			}
		};
		this.update(preparedStatementCreator);
	}

	private void updateExistingItem(FncSettings settings) {
		final String sql = "update " + "FNC_SETTINGS"
				+ " set settings_value = ? where settings_key = ?";

		// Bind order follows the placeholders: the value first, then the key in the where clause.
		Object[] objects = { settings.getValue(), settings.getKey() };
		this.update(sql, objects);
	}

	@Override
	public FncSettings findByKey(final String key) {
		final String sql = "select * from " + "FNC_SETTINGS"
				+ " where settings_key = ?";

		// Copies both columns into a new FncSettings; the key is the only bind parameter of the
		// query.
		RowMapper<FncSettings> rowMapper = new RowMapper<FncSettings>() {
			public FncSettings mapRow(ResultSet rs, int rowNum)
					throws SQLException {
				FncSettings s = new FncSettings();
				s.setKey(rs.getString("settings_key"));
				s.setValue(rs.getString("settings_value"));
				return s;
			}
		};
		return (FncSettings) queryForObject(sql, new Object[] { key }, rowMapper);
	}

	@Override
	public List<FncSettings> findAll() {
		final String sql = "select * from " + "FNC_SETTINGS";

		List<FncSettings> settingsList = new ArrayList<>();

		List<Map<String, Object>> rows = this.queryForList(sql);
		if (rows != null) {
			for (Map row : rows) {
				FncSettings settings = new FncSettings();
				settings.setKey((String) row.get("settings_key"));
				settings.setValue((String) row.get("settings_value"));

				settingsList.add(settings);
			}
		}

		return settingsList;
	}

	/**
	 * Passes the statement text unchanged to batchUpdate.
	 */
	public void insertBatchSQL(String sql) {

		this.batchUpdate(sql);
	}

	/**
	 * Each element costs one lookup and one write through insert; a null list throws when the loop
	 * starts.
	 */
	@Override
	public void insertBatch(List<FncSettings> settingsList) {
		for (FncSettings settings : settingsList) {
			insert(settings);
		}

	}
}
