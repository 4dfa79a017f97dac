package com.dratetro.fncservice.scheduler.json;

import com.dratetro.fncservice.common.FTF.ToggleFeature;
import com.dratetro.fncservice.common.exceptions.ExceptionLogger;
import com.dratetro.fncservice.common.json.Analytics;
import com.dratetro.fncservice.common.json.Fnc;
import com.dratetro.fncservice.impl.PlatformServiceRequest;
import com.dratetro.fncservice.impl.PlatformServiceResponse;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonUpdater {
    
    private static Logger logger = LoggerFactory.getLogger(JsonUpdater.class);
    
    private static final String kplFilePattern = "{\"products\"";
    private static final String analyticsFilePattern = "{\"products\"";
    private static final String platformServiceCurrentVersionPattern = "currentVersion";
    private static final String platformServiceDownloadVersionPattern = "version";
    private static final String jsonLatestVersionPattern = "latestVersion";
    private static final String jsonDownloadLinkPattern = "downloadLink";
    private static String latestAnalyticsVersionAddress = "http://localhost:8090/getLatestAnalyticsVersion";
    private static String analyticsDownloadLinkAddress = "http://localhost:8090/getAnalyticsDownloadLink";
    private static String latestKplVersionAddress = "http://localhost:8090/getLatestKplVersion";
    private static String kplDownloadLinkAddress = "http://localhost:8090/getKplDownloadLink";
    
    
    
    /**
     * Method for persisting updates into a json file
     *
     * @param an analytics which contains information about current version and
     * download link
     * @param targetFile path of target file
     * @return name of destination file if new json's version is available,
     * otherwise null
     */
    public static String updateMapping(Analytics an, String targetFile, ToggleFeature toggleFeature) throws Exception {

        if (an == null || targetFile == null) {
            throw new IllegalArgumentException("Wrong updateJson arguments");
        }
        if (an.getJsonUpdateServer() == null) {
            throw new IllegalArgumentException("Product server isn't present in current json file");
        }

        File srcFile = new File(targetFile + ".tmp");

        JsonVersion jsonVersion = new JsonVersion(an.getVersion());

        if (jsonVersion == null || jsonVersion.getMajorVersion() == null || jsonVersion.getMinorVersion() == null) {
            throw new IllegalArgumentException("Wrong current json version");
        }

        String destFileName = null;

        if (toggleFeature == null || !toggleFeature.FTFGetToggle("/Application Manager Helper/Platform Service analytics and kpl")) {

            boolean isNewJsonAvailable = false;

            jsonVersion.incrementMinorVersion();

            String newJsonContent = "";

            // try successive minor versions until a download fails or yields an incorrect file
            while (true) {

                try {

                    URL url = new URL(JsonUrl.getAnalyticsUrl(an.getJsonUpdateServer(), jsonVersion));

                    logger.info("Attempting to download analytics.json file, version: " + jsonVersion + " from URL: " + url.toString());

                    newJsonContent = IOUtils.toString(url);

                    if (checkIfJsonIsCorrect(newJsonContent, analyticsFilePattern)) {
                        FileUtils.writeStringToFile(srcFile, newJsonContent);
                    } else {
                        break;
                    }

                    isNewJsonAvailable = true;

                } catch (MalformedURLException e) {
                    throw new IllegalArgumentException("Wrong analytics.json URL");
                } catch (IOException e) {
                    break;
                }

                jsonVersion.incrementMinorVersion();
            }

            try {

                // replacement of the json file will take place only if new version of json file is available
                if (isNewJsonAvailable) {
                    File destFile = new File(targetFile);
                    FileUtils.copyFile(srcFile, destFile);
                    destFileName = destFile.getName();
                    srcFile.delete();
                }

            } catch (IOException e) {
                throw new Exception("Error during update of json file");
            }

        } else {
            
            try {
                // first, after getting current version of analytics file 
                // we get the latest version that is hosted in Platform Service
                String address = latestAnalyticsVersionAddress;
                address = address.concat("?");
                address = address.concat(platformServiceCurrentVersionPattern);
                address = address.concat("=");
                address = address.concat(jsonVersion.toString());

                PlatformServiceRequest kplRequest = new PlatformServiceRequest(address);
                PlatformServiceResponse kplResponse = kplRequest.sendRequest();

                if (kplResponse != null) {

                    JsonVersion latestVersion = new JsonVersion(kplResponse.getValue(jsonLatestVersionPattern));

                    // second, after getting the latest version we check if we are currently using the latest one
                    if (!latestVersion.equals(jsonVersion)) {

                        // last, when we know that we aren't currently using the latest version of analytics file,
                        // we get the link to the new file
                        address = analyticsDownloadLinkAddress;
                        address = address.concat("?");
                        address = address.concat(platformServiceDownloadVersionPattern);
                        address = address.concat("=");
                        address = address.concat(latestVersion.toString());

                        kplRequest = new PlatformServiceRequest(address);
                        kplResponse = kplRequest.sendRequest();

                        if (kplResponse != null) {
                            // we have the download link to the analytics file
                            URL newestKplUrl = new URL(kplResponse.getValue(jsonDownloadLinkPattern));

                            logger.info("Attempting to download known_productlist.json file version: " + jsonVersion + " from URL: " + newestKplUrl.toString());

                            String newJsonContent = IOUtils.toString(newestKplUrl);

                            if (checkIfJsonIsCorrect(newJsonContent, kplFilePattern)) {
                                // we've just downloaded a new analytics file and now we replace
                                // the old json under old path
                                FileUtils.writeStringToFile(srcFile, newJsonContent);
                                File destFile = new File(targetFile);
                                FileUtils.copyFile(srcFile, destFile);
                                destFileName = destFile.getName();
                            } else {
                                throw new Exception("Incorrect analytics file was downloaded");
                            }
                        }
                    }
                }
                // at the end we're deleting the temp file
                srcFile.delete();
            } catch (Exception ex){
                ExceptionLogger.logError(logger, ex);
            }
        }

        return destFileName;
    }
    
    private static boolean checkIfJsonIsCorrect(String jsonContent, String beginPattern){
        return jsonContent.trim().replaceAll("\\s|\\r", "").startsWith(beginPattern);
    }
    
    /**
     * Method for persisting updates into a json file
     *
     * @param fnc fnc which contains information about current version and
     * download link
     * @param targetFile path of target file
     * @return name of destination file if new json's version is available,
     * otherwise null
     */
    public static String updateJson(Fnc fnc, String targetFile, ToggleFeature toggleFeature) throws Exception {

        if (fnc == null || targetFile == null) {
            throw new IllegalArgumentException("Wrong updateJson arguments");
        }
        if (fnc.getJsonUpdateServer() == null) {
            throw new IllegalArgumentException("Product server isn't present in current json file");
        }

        File srcFile = new File(targetFile + ".tmp");

        JsonVersion jsonVersion = new JsonVersion(fnc.getVersion());

        if (jsonVersion == null || jsonVersion.getMajorVersion() == null || jsonVersion.getMinorVersion() == null) {
            throw new IllegalArgumentException("Wrong current json version");
        }

        String destFileName = null;

        if (toggleFeature == null || !toggleFeature.FTFGetToggle("/Application Manager Helper/Platform Service analytics and kpl")) {
            
            boolean isNewJsonAvailable = false;

            jsonVersion.incrementMinorVersion();

            String newJsonContent = "";

            // try successive minor versions until a download fails or yields an incorrect file
            while (true) {

                try {

                    URL url = new URL(JsonUrl.getUrl(fnc.getJsonUpdateServer(), jsonVersion));

                    logger.info("Attempting to download known_productlist.json file version: " + jsonVersion + " from URL: " + url.toString());

                    newJsonContent = IOUtils.toString(url);

                    if (checkIfJsonIsCorrect(newJsonContent, kplFilePattern)) {
                        FileUtils.writeStringToFile(srcFile, newJsonContent);
                    } else {
                        break;
                    }

                    isNewJsonAvailable = true;

                } catch (MalformedURLException e) {
                    throw new IllegalArgumentException("Wrong known_productlist.json URL");
                } catch (IOException e) {
                    break;
                }

                jsonVersion.incrementMinorVersion();
            }

            try {

                // replacement in product list json will take place only if new version of json file is available
                if (isNewJsonAvailable) {
                    File destFile = new File(targetFile);
                    if (destFile != null) {
                        FileUtils.copyFile(srcFile, destFile);
                        destFileName = new String(destFile.getName());
                    }
                    srcFile.delete();
                }

            } catch (IOException e) {
                throw new Exception("Error during update of json file");
            }
        } else {

            try {
                // first, after getting current version of kpl file 
                // we get the latest version that is hosted in Platform Service
                String address = latestKplVersionAddress;
                address = address.concat("?");
                address = address.concat(platformServiceCurrentVersionPattern);
                address = address.concat("=");
                address = address.concat(jsonVersion.toString());

                PlatformServiceRequest kplRequest = new PlatformServiceRequest(address);
                PlatformServiceResponse kplResponse = kplRequest.sendRequest();

                if (kplResponse != null) {

                    JsonVersion latestVersion = new JsonVersion(kplResponse.getValue(jsonLatestVersionPattern));

                    // second, after getting the latest version we check if we are currently using the latest one
                    if (!latestVersion.equals(jsonVersion)) {

                        // last, when we know that we aren't currently using the latest version of kpl file,
                        // we get the link to the new file
                        address = kplDownloadLinkAddress;
                        address = address.concat("?");
                        address = address.concat(platformServiceDownloadVersionPattern);
                        address = address.concat("=");
                        address = address.concat(latestVersion.toString());

                        kplRequest = new PlatformServiceRequest(address);
                        kplResponse = kplRequest.sendRequest();

                        if (kplResponse != null) {
                            // we have the download link to the kpl file
                            URL newestKplUrl = new URL(kplResponse.getValue(jsonDownloadLinkPattern));

                            logger.info("Attempting to download known_productlist.json file version: " + jsonVersion + " from URL: " + newestKplUrl.toString());

                            String newJsonContent = IOUtils.toString(newestKplUrl);

                            if (checkIfJsonIsCorrect(newJsonContent, kplFilePattern)) {
                                // we've just downloaded a new kpl file and now we replace
                                // the old json under old path
                                FileUtils.writeStringToFile(srcFile, newJsonContent);
                                File destFile = new File(targetFile);
                                FileUtils.copyFile(srcFile, destFile);
                                destFileName = destFile.getName();
                            } else {
                                throw new Exception("Incorrect kpl file was downloaded");
                            }
                        }
                    }
                    // at the end we're deleting the temp file
                    srcFile.delete();
                }
            } catch (Exception ex) {
                ExceptionLogger.logError(logger, ex);
            }
        }

        return destFileName;
    }

}
