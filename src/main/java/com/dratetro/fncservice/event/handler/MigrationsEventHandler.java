/*
 * Migrates the database schema on MigrationsEvent and then announces completion with
 * MigrationsFinishedEvent. Migration steps come from the classpath migration.json and run on a
 * JdbcTemplate over the loader's data source. The target version comes from the product list that
 * DatabaseUtils builds. The start version is "0" when there is no database file, and the stored
 * db_version setting otherwise.
 */
package com.dratetro.fncservice.event.handler;

import com.dratetro.fncservice.common.FncSettings;
import com.dratetro.fncservice.common.json.Fnc;
import com.dratetro.fncservice.common.migration.MigrationScript;
import com.dratetro.fncservice.common.migration.dao.MigrationJsonReader;
import com.dratetro.fncservice.dao.FncSettingsDao;
import com.dratetro.fncservice.dao.service.DatabaseUtils;
import com.dratetro.fncservice.dao.utils.DbLoader;
import com.dratetro.fncservice.event.MigrationsEvent;
import com.dratetro.fncservice.event.MigrationsFinishedEvent;
import com.dratetro.fncservice.event.publisher.EventPublisher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Start migrations handler
 */
@Component
public class MigrationsEventHandler implements ApplicationListener<MigrationsEvent> {
    public static final Logger logger = LoggerFactory.getLogger(MigrationsEventHandler.class);

    @Autowired
    private DatabaseUtils databaseUtils;

    @Autowired
    private DbLoader dbLoader;

    @Autowired
    FncSettingsDao fncSettingsDao;

    @Autowired
    private EventPublisher eventPublisher;

    @Override
    public void onApplicationEvent(MigrationsEvent event) {
        String migrationJsonFile = "/com/dratetro/fncservice/db/migration/migration.json";
        MigrationJsonReader migrationJsonReader = new MigrationJsonReader(migrationJsonFile);
        MigrationScript migrationScript = migrationJsonReader.generateMigrationFromJsonFile();
        migrationScript.setJdbcTemplate(new JdbcTemplate(dbLoader.getDataSource()));
        Fnc fnc = databaseUtils.generateFnc();
        if (!dbLoader.dbExists()) {
            migrationScript.executeMigrations("0", fnc.getDbVersion());
        } else {
            FncSettings fncSettings = fncSettingsDao.findByKey("db_version");
            // A missing db_version row counts as "0", so a database file without the setting
            // migrates from the first step up to the product list's version.
            if (fncSettings == null) {
                fncSettings = new FncSettings("db_version", "0");
            }
            String dbVersion = fncSettings.getValue();

            if (fnc != null) {
                migrationScript.executeMigrations(dbVersion, fnc.getDbVersion());
            }
        }
        // Reached only when nothing above throws, so a failed migration leaves
        // MigrationsFinishedEvent unpublished.
        eventPublisher.publishEvent(MigrationsFinishedEvent.class);
    }
}
