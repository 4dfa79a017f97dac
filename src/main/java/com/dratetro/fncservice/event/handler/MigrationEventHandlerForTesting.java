/*
 * Runs schema migrations on MigrationsEvent, taking the target version from a product list JSON.
 * generateFnc reads known_productlist.json from the resources directory and falls back to the copy
 * packed in the archive. onApplicationEvent loads migration steps from the classpath
 * migration.json, binds them to the loader's data source and migrates from the stored db_version,
 * or from "0", up to the product list's version. Unlike MigrationsEventHandler it publishes no
 * follow-up event.
 */
package com.dratetro.fncservice.event.handler;

import com.dratetro.fncservice.common.FncSettings;
import com.dratetro.fncservice.common.json.Fnc;
import com.dratetro.fncservice.common.json.JsonFile;
import com.dratetro.fncservice.common.migration.MigrationScript;
import com.dratetro.fncservice.common.migration.dao.MigrationJsonReader;
import com.dratetro.fncservice.common.service.ApplicationResources;
import com.dratetro.fncservice.dao.FncSettingsDao;
import com.dratetro.fncservice.dao.utils.DbLoader;
import com.dratetro.fncservice.event.MigrationsEvent;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Start migrations handler
 */
public class MigrationEventHandlerForTesting implements ApplicationListener<MigrationsEvent> {
    public static final Logger logger = LoggerFactory.getLogger(MigrationEventHandlerForTesting.class);

    @Autowired
    private ApplicationResources applicationResources;

    @Autowired
    private DbLoader dbLoader;

    @Autowired
    FncSettingsDao fncSettingsDao;

    /**
     * Synchronized on the handler, so concurrent calls read the file one at a time. A syntax error
     * and a read failure in the local file both fall back to the archive copy; if that also fails
     * the result is null, and onApplicationEvent then skips migrating.
     */
    public synchronized Fnc generateFnc() {
        String fullFileName = applicationResources.getResourcesDirectory() + File.separator + "known_productlist.json";
        JsonFile jsonFile = new JsonFile(fullFileName);
        Fnc fnc = null;
        try {
            fnc = jsonFile.generateFncFromJsonFile();
        } catch (JsonSyntaxException e) {
            try {
                logger.info("json file is corrupted, therefor it will be read from war archive");
                fnc = jsonFile.generateFncFromJsonInJarArchive();
            } catch (IOException e1) {
                logger.info("json file can't be read from war archive, therefor it will be generated from db");
            }
        } catch (IOException e) {
            try {
                logger.info("json file was deleted or renamed, therefor it will be read from war archive");
                fnc = jsonFile.generateFncFromJsonInJarArchive();
            } catch (IOException e1) {
                logger.info("json file can't be read from war archive, therefor it will be generated from db");
            }
        }
        return fnc;
    }

    @Override
    public void onApplicationEvent(MigrationsEvent event) {
        String migrationJsonFile = "/com/dratetro/fncservice/db/migration/migration.json";
        MigrationJsonReader migrationJsonReader = new MigrationJsonReader(migrationJsonFile);
        MigrationScript migrationScript = migrationJsonReader.generateMigrationFromJsonFile();
        // The data source is taken from the loader at this moment, so the loader must already have
        // created it when this event is handled.
        migrationScript.setJdbcTemplate(new JdbcTemplate(dbLoader.getDataSource()));
        Fnc fnc = generateFnc();
        // With no DB file, migrations run from version "0". Both branches skip migrating when fnc
        // is null.
        if (!dbLoader.dbExists()) {
            if (fnc != null) {
                migrationScript.executeMigrations("0", fnc.getDbVersion());
            }
        } else {
            FncSettings fncSettings = fncSettingsDao.findByKey("db_version");
            // A database without a db_version row is treated as version "0". Example: stored "3"
            // and product list version "5" lead to executeMigrations("3", "5").
            if (fncSettings == null) {
                fncSettings = new FncSettings("db_version", "0");
            }
            String dbVersion = fncSettings.getValue();

            if (fnc != null) {
                migrationScript.executeMigrations(dbVersion, fnc.getDbVersion());
            }
        }
    }
}
