package com.dratetro.fncservice.dao.utils;

import javax.sql.DataSource;

/**
 * Locates, creates, deletes and reloads the application database. reloadDb relies on deleteDb
 * succeeding before loadDb runs, and logAndWait supplies the pause between retry attempts.
 */
public interface DbLoader {

    /**
     * @return Returns path to the database inside the DB directory.
     */
    String getDbPath();

    /**
     * Waits before the next attempt.
     *
     * @param e
     *            {@link Exception}
     */
    void logAndWait(Exception e);

    /**
     * Waits before the next attempt.
     *
     * @param message - log message.
     */
    void logAndWait(String message);

    /**
     * Load DB from DB directory.
     */
    void loadDb();

    /**
     * Check if files of DB is exists.
     *
     * @return Returns true if the DB directory exists and is not empty
     */
    boolean dbExists();

    /**
     * Gets DataSource.
     *
     * @return - {@link DataSource}
     */
    DataSource getDataSource();

    /**
     * Delete file of DB.
     *
     * @return - true, if delete is successful
     */
    boolean deleteDb();

    /**
     * To delete and load DB.
     * 
     * @return if delete and load are successful.
     */
    boolean reloadDb();

    /**
     * Set readable and writable permission to the DB and cache directories.
     * 
     * @return - always true
     */
    boolean changePermissions();


}
