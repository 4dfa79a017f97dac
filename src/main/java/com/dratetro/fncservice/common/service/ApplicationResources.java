/*
 * Declares what the service needs from the local platform: directories, archive extraction,
 * running installers, disk images, Windows privilege checks and a few shared constants. Callers
 * must handle the declared checked exceptions. Extraction throws ZipException from zip4j. The
 * execute, mount and Windows query methods throw IOException and InterruptedException.
 */
package com.dratetro.fncservice.common.service;

import com.dratetro.fncservice.common.websocket.SilentInstallContent;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.progress.ProgressMonitor;

public interface ApplicationResources {
    /**
     * Holds the same literal as the filename constant in ScheduleBean, but the two are separate
     * declarations, so changing one leaves the other as it was.
     */
    public String KNOWN_PRODUCTLIST_FILENAME = "known_productlist.json";
    public boolean ALLOW_DATA_COLLECTION_POPUP = true;
    /**
     * The limit is in megabytes, not bytes.
     */
    public int MAX_SIZE_OF_HELPER_LOG_FILE_MB = 50;
    /**
     * These three constants are key names, not values.
     */
    public String BOOT_TIME = "bootTime";
    public String RESTART_REQUIRED = "restartRequired";
    public String REQUIRED_COUNT = "requiredCount";

    public String getApplicationDirectory();

    public String getDbDirectory();

    public String getUpdatesDirectory();

    public String getDownloadsDirectory();

    public String getCacheDirectory();

    public String getOsName();

    public String getWinFormatLocalizationID();

    public String getResourcesDirectory();

    File extractArchive(File f, ObjPtr<ProgressMonitor> zipMonitor) throws ZipException;

    /**
     * Same as the overload above, with an added thumbnail file name.
     */
    File extractArchive(File f, ObjPtr<ProgressMonitor> zipMonitor, String thumbnailFileName) throws ZipException;

    String getExtractionDirectoryPath(File file);

    /**
     * isLaunchExe is a boxed Boolean, so a caller may pass null. The same holds for the other
     * Boolean parameters below.
     */
    int execute(File file, Boolean isLaunchExe, String command) throws IOException,
            InterruptedException;

    int executeSilentInstallWithoutCredentials(File file, Boolean writeOutput,
                                               String arguments) throws IOException, InterruptedException;

    String mountImage(File diskImageFile) throws IOException, InterruptedException;

    void unmountImage(String mountedPath) throws IOException, InterruptedException;

    /**
     * Its mountedPath has the same String form that mountImage returns and unmountImage takes.
     */
    SilentInstallContent getSilentInstallCommandLineFromImage(File installer,
                                                              Boolean isSilentInstall, String command,
                                                              String mountedPath) throws IOException,
            InterruptedException;

    SilentInstallContent getSilentInstallCommandLine(File installer, Boolean isSilentInstall,
                                                     String command) throws IOException, InterruptedException;

    File getExecutableFile(File baseDir, String remainingpath);

    File getSilentInstallExecutableFile(File baseDir, String remainingpath);

    public boolean clearCacheFolder();

    boolean changePermissions(String str);

    boolean isWinUserHasAdminPrivileges() throws IOException, InterruptedException;

    boolean isWinUacEnabled() throws IOException, InterruptedException;

    /**
     * @return true if {@DataAllowed} mark is set
     */
    public boolean isAllowCollectSystemAndUsageData();

    boolean isIgnoreAppUpdateValidation();

    boolean currentHelperLogFileSizeIsAcceptable();
}
