package com.dratetro.fncservice.common.json;

import com.dratetro.fncservice.common.exceptions.ExceptionLogger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URLDecoder;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes the product list and analytics JSON at one file path. A copy packed in the
 * running jar serves as a fallback source.
 */
public class JsonFile {

    /**
     * Logger.
     */
    static public final Logger logger = LoggerFactory.getLogger(JsonFile.class);

    /**
     * Gson instance.
     */
    private Gson gson;

    /**
     * Json file path.
     */
    private String filename;

    /**
     * Name of json file located in jar archive.
     */
    private String backupJsonFilename = null;

    /**
     * Gets name of json file located in jar archive.
     * @return name of json file located in jar archive.
     */
    public String getBackupJsonFilename() {
        return backupJsonFilename;
    }

    /**
     * Sets name of json file located in jar archive.
     * @param backupJsonFilename name of json file to set.
     */
    public void setBackupJsonFilename(String backupJsonFilename) {
        this.backupJsonFilename = backupJsonFilename;
    }

    /**
     * Entry path inside the running jar. Only readJsonFromJarArchive uses it; the restore methods
     * copy backupJsonFilename instead.
     */
    public final String PATH_TO_KPL = "resources/known_productlist.json";

    /**
     * Public constructor.
     */
    public JsonFile(String filename) {
        gson = new Gson();
        this.filename = filename;
    }

    /**
     * Generate json file from DTO.
     * @param outputfile output file name.
     * @param fnc list of products DTO.
     */
    public void generateJsonFileFromFnc(String outputfile, Fnc fnc) {
        // Overwrites outputfile with the whole Fnc serialized by Gson. The writer is closed in
        // finally whether or not the write succeeds.
        String json = gson.toJson(fnc);

        Writer writer = null;

        try {
            writer = new FileWriter(outputfile);
            writer.write(json);
            writer.close();
        } catch (IOException e) {
            ExceptionLogger.logError(logger, e);
            throw new RuntimeException(e);
        }
        finally {
            try {
                if (writer != null) writer.close();
            }
            catch (Exception e) {
                ExceptionLogger.logError(logger, e);
            }
        }
    }

    /**
     * Path of the jar this class was loaded from, with percent escapes decoded so it opens as a
     * file. For example, "My%20Apps" becomes "My Apps".
     */
    private String getJarArchiveUrl() {
        String jarArchiveEncodedUrl = getClass().getProtectionDomain().getCodeSource().getLocation().getFile();
        return URLDecoder.decode(jarArchiveEncodedUrl.replace("+", "%2B"));
    }

    /**
     * Read DTO from json file located in jar archive.
     * @param gson external gson object.
     * @return DTO.
     */
    private Fnc readJsonFromJarArchive(Gson gson) throws IOException {
        // Reads PATH_TO_KPL straight from the jar without writing to disk. Any failure while
        // opening or parsing yields null rather than an exception.
        String jarArchiveDecodedUrl = getJarArchiveUrl();

        BufferedReader reader = null;
        JarFile jarFile = null;
        InputStreamReader isr = null;
        Fnc fnc = null;

        try {
            jarFile = new JarFile(jarArchiveDecodedUrl);
            JarEntry jarEntry = jarFile.getJarEntry(PATH_TO_KPL);
            InputStream input = jarFile.getInputStream(jarEntry);

            isr = new InputStreamReader(input);
            reader = new BufferedReader(isr);

            fnc = gson.fromJson(reader, Fnc.class);
        } catch (Exception e) {
            return fnc;
        }
        finally {
            if (reader != null) reader.close();
        }

        return fnc;
    }

    /**
     * Read json file from FS.
     * @param gson external gson object.
     * @return DTO.
     */
    private Fnc readJson(Gson gson, String filename) throws IOException {
        // try-with-resources closes the file even when parsing throws. Gson returns null for an
        // empty file.
        try (BufferedReader br = new BufferedReader(new FileReader(filename))) {
            return gson.fromJson(br, Fnc.class);
        }
    }

    /**
     * Read json file from FS.
     * @param gson external gson object.
     * @return DTO.
     */
    private Analytics readJsonAnalytics(Gson gson, String filename) throws IOException {
        try (BufferedReader br = new BufferedReader(new FileReader(filename))) {
            return gson.fromJson(br, Analytics.class);
        }
    }

    /**
     * Generate Fnc from json file.
     * @return Fnc json object if everything is alright; Otherwise null.
     */
    public Fnc generateFncFromJsonFile() throws IOException, JsonSyntaxException {
        // A missing file surfaces as IOException, and malformed content as JsonSyntaxException.
        Fnc fnc = null;

        fnc = readJson(gson, filename);

        // On a null result the Gson is replaced and the file is read once more. A file that is
        // still empty returns null.
        if (fnc == null){
            gson = new Gson();
            fnc = readJson(gson, filename);
        }

        return fnc;
    }

    /**
     * Copy resource file from jar archive to file system.
     * @param relativeFilePath path to the file within a jar archive.
     * @param absoluteDestinationPath absolute path within file system.
     */
    private void copyFileResourceFromJarArchiveToFS(String relativeFilePath, String absoluteDestinationPath) throws IOException, JsonSyntaxException {
        // Copies the jar entry to absoluteDestinationPath in 4 KB chunks, replacing any existing
        // file. Copy failures are logged and rethrown as IOException; a failure closing the jar is
        // only logged.
        InputStream inputStreamToResource = null;
        OutputStream outputStream = null;
        JarFile jarFile = null;

        try {
            String decodedURLToCurrentJar = getJarArchiveUrl();
            jarFile = new JarFile(decodedURLToCurrentJar);
            JarEntry jarEntry = jarFile.getJarEntry(relativeFilePath);
            inputStreamToResource = jarFile.getInputStream(jarEntry);

            if (inputStreamToResource == null) {
                throw new Exception("Cannot get resource \"" + inputStreamToResource + "\" from Jar file.");
            }

            int readBytes;
            byte[] buffer = new byte[4096];
            outputStream = new FileOutputStream(absoluteDestinationPath);
            // read returns -1 at end of stream, which ends the loop.
            while ((readBytes = inputStreamToResource.read(buffer)) > 0) {
                outputStream.write(buffer, 0, readBytes);
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new IOException("Cannot get resource \"" + inputStreamToResource + "\" from Jar file.");
        } finally {
            try {
                if (inputStreamToResource != null) inputStreamToResource.close();
            } catch (Exception e) {
                logger.error(e.getMessage());
                throw new IOException("Can't close resources \"" + inputStreamToResource + "\" and from Jar file.\n");
            }

            try {
                if (outputStream != null) outputStream.close();
            } catch (Exception e) {
                logger.error(e.getMessage());
                throw new IOException("Can't close resources \"" + outputStream + "\" in FileSystem.\n");
            }

            try {
                if (jarFile != null) jarFile.close();
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }
    }

    /**
     * Copy backup json file from archive to file system and read it.
     * @return Fnc json object.
     */
    public Fnc generateFncFromJsonInJarArchive() throws IOException, JsonSyntaxException {
        // Fails before touching the file on disk when no backup entry name has been set.
        if (backupJsonFilename == null) {
            throw new IOException();
        }

        // Overwrites filename with the jar copy whatever it held before, so the following read
        // sees the packaged list.
        copyFileResourceFromJarArchiveToFS(backupJsonFilename, filename);

        return generateFncFromJsonFile();
    }

    /**
     * Generate Analytics from json file.
     * @return Analytics json object if everything is alright; Otherwise null.
     */
    public Analytics generateAnalyticsFromJsonFile() throws IOException, JsonSyntaxException {
        // Same null retry as generateFncFromJsonFile, mapping the content to Analytics.
        Analytics an = readJsonAnalytics(gson, filename);

        if (an == null){
            gson = new Gson();
            an = readJsonAnalytics(gson, filename);
        }

        return an;
    }

    /**
     * Copy backup json file from archive to file system and read analytics from it.
     * @return Analytics json object.
     */
    public Analytics generateAnalyticsFromJsonInJarArchive() throws IOException, JsonSyntaxException {
        // Same restore as generateFncFromJsonInJarArchive; the written file is then read as
        // Analytics.
        if (backupJsonFilename == null) {
            throw new IOException();
        }

        copyFileResourceFromJarArchiveToFS(backupJsonFilename, filename);

        return generateAnalyticsFromJsonFile();
    }

}
