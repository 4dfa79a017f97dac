/*
 * Finds the chain of SQL migration scripts that takes a database from one version to another, and
 * can run that chain. The migrations list is filled by Gson in MigrationJsonReader. A JdbcTemplate
 * must be set before either execute method is called. Each execute call sorts the list and walks
 * backwards from the step that ends at versionTo, following each step's fromVer. It collects the
 * steps, newest first, into migrationsAsLinkedList. If the chain starts at versionFrom,
 * executeMigrations runs the scripts oldest first; otherwise both lists are cleared and nothing
 * runs.
 */
package com.dratetro.fncservice.common.migration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

public class MigrationScript {

    static final Logger logger = LoggerFactory.getLogger(MigrationScript.class);
    /**
     * Every known step; sortMigrations re-sorts it in place by target version before each chain is
     * built.
     */
    private List<Migration> migrations = new ArrayList<>();
    /**
     * Chain for the current call, stored from the step that reaches versionTo back towards
     * versionFrom, so it is read in reverse to run scripts.
     */
    private List<Migration> migrationsAsLinkedList = new LinkedList<>();
    private JdbcTemplate jdbcTemplate;

    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Arrays.sort on an Object[] casts each element to Comparable, so it relies on
     * Migration.compareTo. The same list object is then refilled in ascending toVer order.
     */
    private void sortMigrations() {
        logger.info("sort migrations list");
        Object[] migrationArray = migrations.toArray();
        Arrays.sort(migrationArray);
        migrations.clear();
        for (int i = 0; i < migrationArray.length; i++) {
            migrations.add((Migration) migrationArray[i]);
        }
    }

    /**
     * Uses exact string equality, so "1.0" does not match "1.0.0". Returns the first match in list
     * order, which after sorting is the earliest of any duplicates.
     */
    private Migration getMigrationByDbToVersion(String dbToVersion) {
        for (Migration migration : migrations) {
            if (migration.getToVer().equals(dbToVersion)) {
                return migration;
            }
        }
        return null;
    }

    /**
     * Reports whether some step of the built chain starts exactly at dbFromVersion.
     */
    private Migration getMigrationByDbFromVersionInLinkedList(String dbFromVersion) {
        for (Migration migration : migrationsAsLinkedList) {
            if (migration.getFromVer().equals(dbFromVersion)) {
                return migration;
            }
        }
        return null;
    }

    /**
     * Example: steps 1.0→1.1, 1.1→1.2 and 1.2→2.0, asked for 1.0 to 2.0. The walk adds 1.2→2.0,
     * then 1.1→1.2, then 1.0→1.1, and stops because that step starts at 1.0.
     */
    private void buildOptimalSequenceOfMigrations(String versionFrom, String versionTo) {
        Migration migration = getMigrationByDbToVersion(versionTo);
        if (migration != null) {
            migrationsAsLinkedList.add(migration);
        }

        // If no step ends at the current step's fromVer, the loop ends early, and the chain never
        // reaches versionFrom.
        while (migration != null && !migration.getFromVer().equals(versionFrom)) {
            migration = getMigrationByDbToVersion(migration.getFromVer());
            if (migration != null) {
                migrationsAsLinkedList.add(migration);
            }
        }

        //this list will contain sequence of migrations required to update db from version versionFrom to versionTo
    }

    /**
     * Leaves the iterator after the last element, so hasPrevious and previous can walk the list
     * from its end back to its start.
     */
    private void moveToStartPosition(ListIterator listIterator){
        while (listIterator.hasNext()) {
            listIterator.next();
        }
    }

    public List<Migration> getMigrationsAsLinkedList() {
        return migrationsAsLinkedList;
    }

    /**
     * Goes through the same steps as executeMigrations, including clearing both lists when the
     * chain is incomplete. It runs no script, so the chosen chain can be read through
     * getMigrationsAsLinkedList.
     */
    public void executeMigrationsTest(String versionFrom, String versionTo) {
        // The comparison is plain string equality, so "1.0" and "1.0.0" still go on to build a
        // chain.
        if (versionFrom.equals(versionTo)) {
            logger.info("VersionFrom: " + versionFrom + " and versionTo: " + versionTo + " are the same. Migrations don't require");
            return;
        }
        if (jdbcTemplate != null) {
            sortMigrations();
            buildOptimalSequenceOfMigrations(versionFrom, versionTo);
            // A chain is usable only if one of its steps starts at versionFrom; otherwise the
            // backward walk broke off before reaching it.
            if (getMigrationByDbFromVersionInLinkedList(versionFrom) != null) {
                ListIterator<Migration> listIterator = migrationsAsLinkedList.listIterator();
                moveToStartPosition(listIterator);
            } else {
                logger.info("Too old dbVersion. Migration will not be done");
                migrationsAsLinkedList.clear();
                migrations.clear();
            }
        } else {
            // With no JdbcTemplate, the call fails before either list is sorted or changed.
            throw new NullPointerException("jdbcTemplate is null");
        }
    }

    public void executeMigrations(String versionFrom, String versionTo) {
        if (versionFrom.equals(versionTo)) {
            logger.info("VersionFrom: " + versionFrom + " and versionTo: " + versionTo + " are the same. Migrations don't require");
            return;
        }
        if (jdbcTemplate != null) {
            sortMigrations();
            buildOptimalSequenceOfMigrations(versionFrom, versionTo);
            if (getMigrationByDbFromVersionInLinkedList(versionFrom) != null) {
                ListIterator<Migration> listIterator = migrationsAsLinkedList.listIterator();
                moveToStartPosition(listIterator);
                // Reading backwards runs the oldest step first, for example 1.0→1.1 before
                // 1.1→1.2.
                while (listIterator.hasPrevious()) {
                    final Migration migration = listIterator.previous();
                    logger.info(migration.getToVer());
                    // Scripts are looked up on the classpath under the migration folder by
                    // scriptName alone.
                    Resource resource = new ClassPathResource("com/dratetro/fncservice/db/migration/" + migration.getScriptName());
                    // The first argument, continueOnError, is true, so a failing SQL statement is
                    // logged and skipped rather than stopping the script or the later ones.
                    new ResourceDatabasePopulator(true, false, null, resource).execute(jdbcTemplate.getDataSource());
                }
            } else {
                logger.info("Too old dbVersion. Migration will not be done");
                migrationsAsLinkedList.clear();
                migrations.clear();
            }
        } else {
            throw new NullPointerException("jdbcTemplate is null");
        }
    }
}
