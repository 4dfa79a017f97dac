/*
 * Opens the application's SQLite database through a DriverManagerDataSource pointed at the file
 * that getDbPath names. loadDb records whether the file existed, builds the data source, and for a
 * new file runs the v1.0 schema script and then widens permissions on the data and cache
 * directories. deleteDb and reloadDb remove the file and rebuild it. dbExists also deletes a
 * directory found at the database path. applicationResources must be set before a path can be
 * built outside test mode.
 */
package com.dratetro.fncservice.dao.utils;

import com.dratetro.fncservice.common.service.ApplicationResources;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

public class DbLoaderSqliteImpl implements DbLoader {
	public static final int MAX_ATTEMPT_NUMBER = 5;
	public static final Logger logger = LoggerFactory.getLogger(DbLoaderSqliteImpl.class);

	private DataSource dataSource;

    @Autowired
	private ApplicationResources applicationResources;

	private final String workDbName = "appmanager.db";
	private final String testDbName = "test.db";

	public void setApplicationResources(ApplicationResources applicationResources) {
		this.applicationResources = applicationResources;
	}

	/**
	 * If the daoTest system property is set to any value, the path is ./build/test.db; otherwise
	 * it is the configured database directory plus /appmanager.db.
	 */
	public String getDbPath() {
		StringBuilder dbLocation = new StringBuilder();
		if (System.getProperty("daoTest") == null) {
			dbLocation.append(applicationResources.getDbDirectory());
			dbLocation.append("/");
			dbLocation.append(workDbName);
		}
		else {
			dbLocation.append("./build/");
			dbLocation.append(testDbName);
		}
		return dbLocation.toString();
	}

	public void logAndWait(Exception e) {
		logger.error(e.getMessage(), e);
		try {
			Thread.sleep(500);
		} catch (Exception e1) {
		}
	}

	public void logAndWait(String message) {
		logger.info(message);
		try {
			Thread.sleep(500);
		} catch (Exception interrupt) {
		}
	}

	public void loadDb() {
		boolean isLocked;
		// An attempt that throws logs the error, waits 500 ms and starts again from the existence
		// check, with no limit on attempts.
		do {
			isLocked = false;
			try {
				// Existence is read first, because the schema script below creates the file and
				// this result decides whether that script runs.
				boolean dbExisted = dbExists();
				DriverManagerDataSource driverManagerDataSource = new DriverManagerDataSource();
				driverManagerDataSource.setDriverClassName("org.sqlite.JDBC");
				driverManagerDataSource.setUrl("jdbc:sqlite:" + getDbPath());
				Properties connectionProperties = new Properties();
				// SQLite enforces foreign keys only on connections that enable them, so the
				// property goes on every connection this data source opens.
				connectionProperties.setProperty("foreign_keys", "ON");
				driverManagerDataSource.setConnectionProperties(connectionProperties);
				dataSource = driverManagerDataSource;
				if (dataSource == null) {
					logger.error("Loading " + getDbPath() + " failed!");
				} else {
					logger.info( getDbPath() + " successfully loaded");
				}

				if (!dbExisted) {
					Resource resource = new ClassPathResource("com/dratetro/fncservice/db/migration/db_migration_script_v1.0.sql");
					JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
					// continueOnError is true, so a failing statement in the script is skipped
					// rather than ending the load.
					new ResourceDatabasePopulator(true, false, null, resource).execute(jdbcTemplate.getDataSource());
					changePermissions();
				}
			} catch (Exception e) {
				isLocked = true;
				logAndWait(e);
			}
		} while (isLocked);
	}

	@Override
	public boolean dbExists() {
		File file = new File(getDbPath());
		// A directory at the database path is removed and reported as no database, even when the
		// removal fails and only the error is logged.
		if (file.exists() && file.isDirectory()) {
			try {
				FileUtils.deleteDirectory(file);
			} catch (IOException e) {
				logger.error(e.getMessage());
			}
			return false;
		}
		return file.exists();
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public boolean deleteDb() {
		File file = new File(getDbPath());
		file.delete();
		// Existence is rechecked up to five times, with a 500 ms wait before each check after the
		// first. Example: gone at the third check leaves count 3 and returns true; present at all
		// five leaves count 0 and returns false.
		int count = MAX_ATTEMPT_NUMBER;
		while (count > 0 && dbExists()) {
			if (count != MAX_ATTEMPT_NUMBER) {
				logAndWait("DB file still exists. Try to delete again...");
			}
			count--;
		}
		if (count > 0) {
			logAndWait("DB file successfully deleted");
			return true;
		}
		logger.error("Can't delete DB file");
		return false;
	}

	public boolean reloadDb() {
		if (deleteDb()) {
			loadDb();
			return true;
		}
		return false;
	}

	@Override
	public boolean changePermissions() {
		applicationResources.changePermissions(applicationResources.getDbDirectory());
		applicationResources.changePermissions(applicationResources.getCacheDirectory());
		return true;
	}
}
