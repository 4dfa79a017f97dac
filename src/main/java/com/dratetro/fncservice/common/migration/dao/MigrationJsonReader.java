/*
 * Builds a MigrationScript by letting Gson fill its fields from a JSON classpath resource. The
 * name goes to Class.getResourceAsStream, so a name without a leading slash resolves relative to
 * this class's package.
 */
package com.dratetro.fncservice.common.migration.dao;

import com.dratetro.fncservice.common.migration.MigrationScript;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrationJsonReader {

    public final static Logger logger = LoggerFactory.getLogger(MigrationJsonReader.class);

    private Gson gson = new Gson();

    private String filename;

    public MigrationJsonReader(String filename) {
        this.filename = filename;
    }

    public MigrationScript generateMigrationFromJsonFile() {
        // A missing resource gives a null stream, which InputStreamReader rejects.
        // try-with-resources closes the reader, and read or close failures surface as
        // UncheckedIOException.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(filename)))) {
            MigrationScript migrationScript = gson.fromJson(br, MigrationScript.class);

            return migrationScript;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
