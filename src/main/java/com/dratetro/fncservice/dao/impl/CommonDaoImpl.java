/*
 * Gives the DAOs one lazily built JdbcTemplate over the data source that getDataSource returns,
 * plus wrappers around its query and update calls. Writes call dbLoader.changePermissions after
 * their attempt loop, and reads never touch the loader. Helpers convert between database values
 * and Java types (timestamps, 0/1 flags) and compare fields with null and empty treated alike.
 * probeCurrentDbTimestamp reads the database clock by writing, reading and deleting a marker row
 * in fnc_settings.
 */
package com.dratetro.fncservice.dao.impl;

import com.dratetro.fncservice.common.Category;
import com.dratetro.fncservice.dao.utils.DbLoader;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * Base for the DAOs. Every query and update helper retries without limit, pausing 500 ms each time
 * the failure message mentions a lock. Any other exception ends the loop: the key-holder updates
 * rethrow it, queries return their initial value (null or 0), and the other writes return
 * normally.
 */
public class CommonDaoImpl {	
	
	@Autowired
	protected DbLoader dbLoader;

	private JdbcTemplate jdbcTemplate;

	/**
	 * The lock is static, so it is shared by every DAO instance in the JVM. It keeps probe
	 * sequences from different DAOs from overlapping on the one marker key.
	 */
	private static final Object PROBE_LOCK = new Object();
		
	public JdbcTemplate getJdbcTemplate() {
		// The template is built on first use from getDataSource, which subclasses may override.
		// Once cached it is not rebuilt, so a later setDbLoader does not change the template's
		// data source.
		if (jdbcTemplate == null) {
			jdbcTemplate = new JdbcTemplate(getDataSource());
		}
		return jdbcTemplate;
	}
	
	public DataSource getDataSource() {
		return dbLoader.getDataSource();
	}
	
	public void setDbLoader(DbLoader dbLoader) {
		this.dbLoader = dbLoader;
	}
	
	private Date stringToDate(String text) {
		// Timestamp.valueOf accepts only the JDBC escape form (year-month-day
		// hours:minutes:seconds with an optional fraction) and throws IllegalArgumentException for
		// anything else.
		Timestamp timestamp = Timestamp.valueOf(text);
		Date date = new java.util.Date(timestamp.getTime());

		return date;
	}
	
	private Date timestampToDate(Timestamp timestamp) {
		Date date = new java.util.Date(timestamp.getTime());

		return date;
	}
	
	public Date objectToDate(Object timestamp) {
		if (timestamp instanceof String) {
			
			return stringToDate((String) timestamp);
		}

		// Any non-String value is cast to Timestamp. A null passes the cast and then fails at
		// getTime with a NullPointerException.
		return timestampToDate((Timestamp) timestamp);
	}

	/**
	 * Returns true only when the message contains "locked" in any case and the 500 ms sleep
	 * completed. An interrupt during the sleep gives false and the interrupt flag is set again.
	 */
	public boolean waitIfLocked(Exception e) {
		boolean result = false;

		// A null message can't be checked for a lock, so the trace is printed and the retry loop
		// ends.
		if (e.getMessage() == null) {
			e.printStackTrace();
			return result;
		}

		if (e.getMessage().toLowerCase().contains("locked")) {
			try {
				Thread.sleep(500);
				result = true;
			} catch (Exception e1) {
				Thread.currentThread().interrupt();
			}
		}

		return result;
	}

	/**
	 * null and false both give 0, and true gives 1.
	 */
	public int booleanToInt(Boolean value) {
		int result = 0;

		if (value != null) {
			if (value) {
				result = 1;
			}
		}

		return result;
	}

	/**
	 * null and 0 give false. Any other value, such as -1 or 2, gives true.
	 */
	public boolean intToBoolean(Integer value) {
		boolean result = false;

		if (value != null) {
			if (value != 0) {
				result = true;
			}
		}

		return result;
	}

	public void update(PreparedStatementCreator preparedStatementCreator) {
		boolean isLocked;

		do {
			isLocked = false;

			try {
				getJdbcTemplate().update(preparedStatementCreator);
			} catch (Exception e) {
				isLocked = waitIfLocked(e);
			}
		} while (isLocked);

		// This runs once after the loop, whether the last attempt succeeded or ended on a non-lock
		// error.
		dbLoader.changePermissions();
	}

	public long updateWithKeyHolderLongType(PreparedStatementCreator preparedStatementCreator) {
		KeyHolder holder = new GeneratedKeyHolder();

		boolean isLocked;

		do {
			isLocked = false;

			try {
				getJdbcTemplate().update(preparedStatementCreator, holder);
			} catch (Exception e) {
				isLocked = waitIfLocked(e);
				if (!isLocked) {
					// changePermissions runs before the rethrow, so the loader is called on the
					// failure path as well as after success.
					dbLoader.changePermissions();
					throw e;
				}
			}
		} while (isLocked);

		dbLoader.changePermissions();
		
		// GeneratedKeyHolder.getKey returns null when no key came back, which then fails at
		// longValue.
		return holder.getKey().longValue();
	}

	public int updateWithKeyHolder(PreparedStatementCreator preparedStatementCreator) {
		KeyHolder holder = new GeneratedKeyHolder();

		boolean isLocked;

		do {
			isLocked = false;

			try {
				getJdbcTemplate().update(preparedStatementCreator, holder);
			} catch (Exception e) {
				isLocked = waitIfLocked(e);
				if (!isLocked) {
					dbLoader.changePermissions();
					throw e;
				}
			}
		} while (isLocked);

		dbLoader.changePermissions();

		// intValue narrows the key: a generated id of 2147483648 comes back as -2147483648, so the
		// long variant is needed for ids beyond the int range.
		return holder.getKey().intValue();
	}	
	
	public void update(String sql, Object[] objects) {
		boolean isLocked;

		do {
			isLocked = false;
			
			try {
				getJdbcTemplate().update(sql, objects);
			} catch (Exception e) {
				isLocked = waitIfLocked(e);
			}
		} while (isLocked);
		
		dbLoader.changePermissions();
	}

	public <T extends Object> List<T> query(String sql, Object[] objects, RowMapper rowMapper) {
		List<T> list = null;

		boolean isLocked;

		do {
			isLocked = false;

			try {
				list = getJdbcTemplate().query(sql, objects, rowMapper);
			} catch (Exception e) {
				isLocked = waitIfLocked(e);
			}
		} while (isLocked);

		return list;
	}

	public Object queryForObject(String sql, Object[] objects, RowMapper rowMapper) {
		Object object = null;

		boolean isLocked;

		do {
			isLocked = false;

			try {
				object = getJdbcTemplate().queryForObject(sql, objects, rowMapper);
			} catch (Exception e) {
				isLocked = waitIfLocked(e);
			}
		} while (isLocked);

		return object;
	}

	public List<Map<String, Object>> queryForList(String sql, Object[] objects) {
		List<Map<String, Object>> rows = null;

		boolean isLocked;

		do {
			isLocked = false;

			try {
				rows = getJdbcTemplate().queryForList(sql, objects);
			} catch (Exception e) {
				isLocked = waitIfLocked(e);
			}
		} while (isLocked);

		return rows;
	}

	public int queryForInt(String sql, Object[] objects) {
		int result = 0;

		boolean isLocked;

		do {
			isLocked = false;

			try {
				// A SQL NULL fails when it is unboxed into int. That exception is caught like any
				// other, so NULL, no row and non-lock errors all return 0.
				result = getJdbcTemplate().queryForObject(sql, objects, Integer.class);
			} catch (Exception e) {
				isLocked = waitIfLocked(e);
			}
		} while (isLocked);

		return result;
	}

	public List<Map<String, Object>> queryForList(String sql) {
		List<Map<String, Object>> rows = null;

		boolean isLocked;

		do {
			isLocked = false;

			try {
				rows = getJdbcTemplate().queryForList(sql);
			} catch (Exception e) {
				isLocked = waitIfLocked(e);
			}
		} while (isLocked);

		return rows;
	}

	public void batchUpdate(String sql) {
		boolean isLocked;

		do {
			isLocked = false;

			try {
				getJdbcTemplate().batchUpdate(sql);
			} catch (Exception e) {
				isLocked = waitIfLocked(e);
			}
		} while (isLocked);

		dbLoader.changePermissions();
	}

	public void update(String sql) {
		boolean isLocked;

		do {
			isLocked = false;

			try {
				getJdbcTemplate().update(sql);
			} catch (Exception e) {
				isLocked = waitIfLocked(e);
			}
		} while (isLocked);

		dbLoader.changePermissions();
	}

	public Map<String, Object> queryForMap(String sql) {
		Map<String, Object> map = null;

		boolean isLocked;

		do {
			isLocked = false;

			try {
				// Spring's queryForMap throws unless exactly one row comes back, and that failure
				// leaves map null.
				map = getJdbcTemplate().queryForMap(sql);
			} catch (Exception e) {
				isLocked = waitIfLocked(e);
			}
		} while (isLocked);

		return map;
	}

	public Date probeCurrentDbTimestamp() {
		// The database casts its own current_timestamp to text, so the probe reports the server's
		// clock and not this JVM's.
		String sqlInsertToken = "insert into fnc_settings (settings_key, settings_value) values ('current_timestamp_probe', cast(current_timestamp as varchar(100)))";
		String sqlSelectToken = "select * from fnc_settings where settings_key = 'current_timestamp_probe'";
		String sqlDeleteToken = "delete from fnc_settings where settings_key = 'current_timestamp_probe'";

		Map<String, Object> map;
		// Insert, read and delete run as one unit under the lock. Two marker rows present at once
		// would make queryForMap fail and the method return null.
		synchronized (PROBE_LOCK) {
			update(sqlInsertToken);
			map = queryForMap(sqlSelectToken);
			update(sqlDeleteToken);
		}

		if (map != null) {
			if (map.containsKey("settings_value")) {
				// The value is the text written by the insert and is parsed by stringToDate, so it
				// must be in the form Timestamp.valueOf accepts.
				return objectToDate(map.get("settings_value"));
			}
		}
		return null;
	}

	public boolean isFieldsEqual(String field1, String field2) {

		// Null and the empty string are treated alike: (null, "") is equal, ("", "a") is not, and
		// a single space counts as non-empty.
		boolean isEmpty1 = field1 == null || field1.length() == 0;
		boolean isEmpty2 = field2 == null || field2.length() == 0;

		if (isEmpty1 || isEmpty2) {
			if (isEmpty1 && isEmpty2) {
				return true;
			} else {
				return false;
			}
		}
		return field1.equals(field2);
	}

	public boolean isFieldsEqual(Category category1, Category category2) {

		boolean result = true;

		// Two nulls are equal and one null is not. Otherwise Category.equals decides.
		if (category1 != null && category2 != null) {
			result = category1.equals(category2);
		} else {
			if (category1 != category2) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Unlike the other write helpers this one makes a single attempt with no lock retry and does
	 * not call changePermissions. It reports a DataAccessException only by returning false, and
	 * other exceptions propagate.
	 */
	public boolean insertBatch(String sql, BatchPreparedStatementSetter preparedStatementSetter) {

		boolean result = true;

		try {
			getJdbcTemplate().batchUpdate(sql, preparedStatementSetter);
		} catch (DataAccessException e) {
			result = false;
		}

		return result;
	}
}
