package com.dratetro.fncservice.dao.utils;

import com.dratetro.fncservice.common.service.impl.ApplicationResourcesImpl;
import com.dratetro.fncservice.common.utils.PathUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Loads new database, resets database and check if the database exists.
 * 
 *
 */
public class DbLoaderDerbyImpl implements DbLoader {
    /**
     * Number of existence checks deleteDb makes after deleting. The first check does not wait and
     * the other four wait 500 ms each, so at most about 2 s.
     */
    public static final int MAX_ATTEMPT_NUMBER = 5;

    public static final Logger logger = LoggerFactory.getLogger(DbLoaderDerbyImpl.class);

    /**
     * Holds the same object as dataSource; deleteDb changes the URL through this reference.
     */
    private DriverManagerDataSource driverManagerDataSource;

    private DataSource dataSource;

    private JdbcTemplate jdbcTemplate;

    private final String workDbName = "appmanager.db";

    /**
     * A DB path containing this name is deleted on every load, so each test run starts with an
     * empty database.
     */
    private final String testDbName = "test.db";

    /**
     * Add user and password to database to restrict access to database
     *
     * @param driver URL of the DB driver
     * @param connectionURL Database connection URL
     * @param user Name of user to access DB
     * @param password Password to access DB
     */
    public void addUser(String driver, String connectionURL, String user, String password) {
        // All property calls run on one connection that was opened before authentication is turned
        // on.
        Connection conn = null;
        Statement stat = null;
        PreparedStatement setProperty = null;

        // A missing driver class is only logged; the connection below is still attempted.
        try {
            Class.forName(driver);
            System.out.println(driver + " loaded.");
        } catch (ClassNotFoundException e) {
            logger.error("ClassNotFoundException: ");
            logger.error(e.getMessage());
            logger.error(
                    "\n Make sure your CLASSPATH variable contains %DERBY_HOME%\\lib\\derby.jar (${DERBY_HOME}/lib/derby.jar). \n");
        }

        try {
            // Create DB connection
            conn = DriverManager.getConnection(connectionURL);
            // Create statement
            stat = conn.createStatement();
            setProperty = conn.prepareStatement("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY(?, ?)");

            // Set permissions for DB access
            stat.executeUpdate(
                    "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.connection.requireAuthentication', 'true')");
            // Add user with password to DB account
            setProperty.setString(1, "derby.user." + user);
            setProperty.setString(2, password);
            setProperty.executeUpdate();
            // Set permissions for default DB user
            stat.executeUpdate(
                    "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.database.defaultConnectionMode', 'noAccess')");
            // Add to DB account users with full access permissions
            setProperty.setString(1, "derby.database.fullAccessUsers");
            setProperty.setString(2, user);
            setProperty.executeUpdate();
            // Add to DB account users with read only permission
            stat.executeUpdate(
                    "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.database.readOnlyAccessUsers', 'guest')");
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                if (setProperty != null) {
                    setProperty.close();
                }
                if (stat != null) {
                    stat.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                logger.error(e.getMessage());
            }
        }

    }

    /**
     * Define if access to DB restricted by password and user name
     *
     * @return True if access to DB restricted by password and user name, else false
     */
    private boolean isDatabaseAuthenticatable(String driver, DataSource dataSource) {
        // Reads derby.connection.requireAuthentication through the data source that carries
        // credentials.
        boolean isDatabaseAuthenticatable = false;
        Connection conn = null;
        Statement stat = null;

        try {
            Class.forName(driver);
            System.out.println(driver + " loaded.");
        } catch (ClassNotFoundException e) {
            logger.error("ClassNotFoundException: ");
            logger.error(e.getMessage());
            logger.error(
                    "\n Make sure your CLASSPATH variable contains %DERBY_HOME%\\lib\\derby.jar (${DERBY_HOME}/lib/derby.jar). \n");
        }

        try {
            // Create DB connection
            conn = dataSource.getConnection();
            // Create statement
            stat = conn.createStatement();

            // Read the authentication property
            ResultSet rs = stat
                    .executeQuery("VALUES SYSCS_UTIL.SYSCS_GET_DATABASE_PROPERTY('derby.connection.requireAuthentication')");

            // The property query returns one row; a property never set is NULL, which getBoolean
            // reads as false.
            rs.next();
            isDatabaseAuthenticatable = rs.getBoolean(1);
        } catch (SQLNonTransientConnectionException e) {
            isDatabaseAuthenticatable = true;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                if (stat != null) {
                    stat.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                logger.error(e.getMessage());
            }
        }

        return isDatabaseAuthenticatable;
    }

    /**
     * Creates an Apache Derby database instance.
     */
    public void DbLoaderDerbyImpl1() {
        // Runs the same steps as loadDb once, with no retry loop and no special handling of
        // DataAccessResourceFailureException.
        final String appManagerPortProperty = "AppManagerPort";
        boolean dbExisted = dbExists();
        String driver = "org.apache.derby.jdbc.EmbeddedDriver";
        String dbName = getDbPath();
        String connectionURL = "jdbc:derby:" + dbName + ";create=true;user=appman;password=DB_PASSWORD";
        String initConnectionURL = "jdbc:derby:" + dbName + ";create=true";

        // dbExisted still holds the value from before the deletion, so a fresh test DB gets its
        // user only because the authentication check returns false.
        if (dbName.contains(testDbName) && dbExisted) {
            deleteDb();
        }

        // Set driver and url to connect to DB
        driverManagerDataSource = new DriverManagerDataSource();
        driverManagerDataSource.setDriverClassName(driver);
        driverManagerDataSource.setUrl(connectionURL);
        dataSource = driverManagerDataSource;

        // Create user that can access DB
        // Set permission to not restricted user by password and user name
        if (!dbExisted || !isDatabaseAuthenticatable(driver, dataSource)) {
            addUser(driver, initConnectionURL, "appman", "DB_PASSWORD");
        }

        if (dataSource == null) {
            logger.error("Loading " + getDbPath() + " failed!");
        } else {
            logger.info(getDbPath() + " successfully loaded");
        }

        jdbcTemplate = new JdbcTemplate(dataSource);
        try {
            // This probe query is the first statement sent with the credentials. If it fails, for
            // example because another process holds the DB, the JVM exits with status 0.
            jdbcTemplate.execute("select * from SYS.SYSTABLES");
            try {
                // The port is written only once the DB is reachable; a non-numeric value is logged
                // and otherwise ignored.
                String appManagerPort = System.getProperty(appManagerPortProperty);
                if (appManagerPort != null && !appManagerPort.isEmpty()) {
                    ApplicationResourcesImpl.writePortNumber(Integer.parseInt(appManagerPort));
                }
            } catch (NumberFormatException formatException) {
                logger.error("AppManager port parsing error!");
            }
        } catch (DataAccessException e) {
            logger.error("Can't access DB. Another instance of AppManagerHelper is running or permissions issue");
            System.exit(0);
        }
    }

    /**
     * Creates an Apache Derby database instance, retrying while it fails.
     */
    @Override
    public void loadDb() {
        // Repeats the whole setup, pausing 500 ms between tries, until no exception escapes; there
        // is no attempt limit.
        boolean exception;
        do {
            exception = false;
            try {
                final String appManagerPortProperty = "AppManagerPort";
                boolean dbExisted = dbExists();
                String driver = "org.apache.derby.jdbc.EmbeddedDriver";
                String dbName = getDbPath();
                String connectionURL = "jdbc:derby:" + dbName + ";create=true;user=appman;password=DB_PASSWORD";

                if (dbName.contains(testDbName) && dbExisted) {
                    deleteDb();
                }

                // Set driver and url to connect to DB
                driverManagerDataSource = new DriverManagerDataSource();
                driverManagerDataSource.setDriverClassName(driver);
                driverManagerDataSource.setUrl(connectionURL);
                dataSource = driverManagerDataSource;

                // This URL has no credentials, because addUser connects before any user exists.
                String initConnectionURL = "jdbc:derby:" + dbName + ";create=true";
                // Create user that can access DB
                // Set permission to not restricted user by password and user name
                if (!dbExisted
                        || !isDatabaseAuthenticatable(driver, dataSource)) {
                    addUser(driver, initConnectionURL, "appman", "DB_PASSWORD");
                }

                if (dataSource == null) {
                    logger.error("Loading " + getDbPath() + " failed!");
                } else {
                    logger.info(getDbPath() + " successfully loaded");
                }

                jdbcTemplate = new JdbcTemplate(dataSource);
                try {
                    jdbcTemplate.execute("select * from SYS.SYSTABLES");
                    try {
                        String appManagerPort = System.getProperty(appManagerPortProperty);
                        if (appManagerPort != null && !appManagerPort.isEmpty()) {
                            ApplicationResourcesImpl.writePortNumber(Integer.parseInt(appManagerPort));
                        }
                    } catch (NumberFormatException formatException) {
                        logger.error("AppManager port parsing error!");
                    }
                } catch (DataAccessException e) {
                    logger.error("Can't access DB. Another instance of AppManagerHelper is running or permissions issue");
                    System.exit(0);
                }
            } catch (DataAccessResourceFailureException e) {
                logger.info("ERROR in DbLoaderDerbyImpl class " + e.getMessage());
                throw new DataAccessResourceFailureException(e.getMessage());
            } catch (Exception e) {
                exception = true;
                logAndWait(e);
            }

        } while (exception);

    }

    /**
     * Get path to DB directory
     *
     * @return Path to DB directory
     */
    @Override
    public String getDbPath() {
        // If the daoTest property is set to any value, the path is ./build/test.db, relative to
        // the working directory. Otherwise, with a DB directory D, the path is "D/appmanager.db".
        StringBuilder dbLocation = new StringBuilder();

        if (System.getProperty("daoTest") == null) {
            dbLocation.append(PathUtils.getDbDirectory());
            dbLocation.append("/");
            dbLocation.append(workDbName);

        } else {
            dbLocation.append("./build/");
            dbLocation.append(testDbName);
        }

        return dbLocation.toString();
    }

    /**
     * Logs the exception and waits before the next attempt.
     *
     * @param e {@link Exception}
     */
    @Override
    public void logAndWait(Exception e) {
        // An interruption is swallowed, which clears the thread's interrupt status.
        logger.error(e.getMessage(), e);
        try {
            Thread.sleep(500);
        } catch (Exception e1) {
            // Do nothing
        }
    }

    /**
     * Waits before the next attempt; the message is logged only if the wait is interrupted.
     *
     * @param message - log message.
     */
    @Override
    public void logAndWait(String message) {
        try {
            Thread.sleep(500);
        } catch (Exception interrupt) {
            logger.info(message);
        }
    }

    /**
     * Check if files of DB is exists.
     *
     * @return Returns true if the DB directory exists and is not empty
     */
    @Override
    public boolean dbExists() {
        // Side effect: a plain file at the DB path, or an empty directory there, is deleted and
        // reported as absent. Only a non-empty directory counts as a database.
        boolean exists = true;
        File file = new File(getDbPath());
        if (file.exists() && !file.isDirectory()) {
            file.delete();
            exists = false;
        } else if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null && files.length == 0) {
                file.delete();
                exists = false;
            }
        }
        // Re-checks existence after any deletion above; a path that does not exist gives false.
        return file.exists() && exists;
    }

    /**
     * Gets DataSource.
     *
     * @return - {@link DataSource}
     */
    @Override
    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * Delete file of DB.
     *
     * @return - true, if delete is successful
     */
    @Override
    public boolean deleteDb() {
        File file = new File(getDbPath());

        // Without a data source nothing holds the DB open, so the directory is removed directly.
        if (dataSource == null) {
            try {
                FileUtils.deleteDirectory(file);
            } catch (IOException e) {
                logger.error(e.getMessage());
                logger.error("Can't delete DB file");
                logger.error("dataSource is empty");
                return false;
            }
            return true;
        }

        try (Connection connection = dataSource.getConnection()) {
            connection.commit();
        } catch (SQLException e) {
            logger.error("");
        }

        // With shutdown=true, the next getConnection shuts down the embedded database so its files
        // are released before deletion. The data source keeps this URL until loadDb replaces it.
        driverManagerDataSource.setUrl(
                "jdbc:derby:" + getDbPath() + ";user=appman;password=DB_PASSWORD;shutdown=true");

        // Derby reports a successful shutdown by throwing SQLException, so the catch is the
        // expected path.
        try {
            dataSource.getConnection();
        } catch (SQLException e) { // Must trigger an exception when shutdown database.
            logger.info("DB shutdown");
        }

        int attempt = MAX_ATTEMPT_NUMBER;
        try {
            FileUtils.deleteDirectory(file);
        } catch (IOException e) {
            logger.error(e.getMessage());
            return false;
        }

        // dbExists also removes an empty leftover directory on each check.
        for (; attempt > 0 && dbExists(); attempt--) {
            if (attempt != MAX_ATTEMPT_NUMBER) {
                logAndWait("DB file still exists. Try to delete again...");
            }
        }

        // attempt is 0 only if all five checks still found the DB. Success costs one more 500 ms
        // pause.
        if (attempt > 0) {
            logAndWait("DB file successfully deleted");
            return true;
        }

        logger.error("Can't delete DB file");
        return false;
    }

    /**
     * To delete and load DB.
     *
     * @return if delete and load are successful.
     */
    @Override
    public boolean reloadDb() {
        // loadDb runs only after a successful delete. If deletion fails, the data source may be
        // left holding the shutdown URL.
        if (deleteDb()) {
            loadDb();
            return true;
        }
        return  false;
    }

    /**
     * Set readable and writable permission to the DB and cache directories.
     *
     * @return - always true
     */
    @Override
    public boolean changePermissions() {
        // Returns true no matter what the two PathUtils calls do.
        PathUtils.changePermissions(PathUtils.getDbDirectory());
        PathUtils.changePermissions(PathUtils.getCacheDirectory());
        return true;
    }
}
