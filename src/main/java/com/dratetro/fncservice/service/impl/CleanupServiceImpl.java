/*
 * Deletes stale entries from the updates and downloads directories, keeping only those that belong
 * to currently available updates. At bean start-up it collects the extraction directories of
 * available archive updates and deletes everything else in the updates directory. It then clears
 * the installed-update ids; failures during this step are only logged. Download cleanup keeps each
 * available update's file plus its in-progress twin, whose name is built by inserting a postfix
 * before the extension. Both download methods are synchronized on this bean, so a cleanup and a
 * full removal never overlap.
 */
package com.dratetro.fncservice.service.impl;

import com.dratetro.fncservice.common.exceptions.FncServiceException;
import com.dratetro.fncservice.common.service.ApplicationResources;
import com.dratetro.fncservice.common.service.CleanupService;
import com.dratetro.fncservice.common.utils.PathUtils;
import com.dratetro.fncservice.service.UpdateService;
import com.dratetro.fncservice.utils.UpdateHolder;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CleanupServiceImpl implements CleanupService, InitializingBean {

    /**
     * Logs under the CleanupService interface name rather than this class name.
     */
    public static final Logger logger = LoggerFactory.getLogger(CleanupService.class);

    @Autowired
    ApplicationResources applicationResources;

    @Autowired
    UpdateService updateService;

    @Autowired
    UpdateHashMapImpl updateMap;

    @Override
    public void afterPropertiesSet() throws Exception {
        // The whole start-up cleanup is wrapped so that any Throwable is only logged and bean
        // creation still succeeds.
        try {
            logger.info("Cleanup extracted directory");
            String updatesDirectory = applicationResources.getUpdatesDirectory();
            ArrayList<String> actualFilesNames = new ArrayList<>();
            for (String s : updateService.getAvailableUpdatesIds()) {
                try {
                    UpdateHolder updateHolder = updateMap.get(s);
                    // Only archive updates with a known file path have an extraction directory to
                    // keep.
                    if (updateHolder.isArchive() && updateHolder.getUpdateFilePath() != null) {
                        String extractionDirectoryPath = applicationResources.getExtractionDirectoryPath(new File(updateHolder
                                .getUpdateFilePath()));
                        actualFilesNames.add(extractionDirectoryPath);
                    }
                } catch (FncServiceException e) {
                    // Error code "2" is skipped silently. Any other FncServiceException is logged,
                    // and the loop moves on to the next id.
                    if (!e.getErrorEntity().getErrorCode().equals("2")) {
                        logger.error("Cleanup error", e);
                    }
                }
            }
            File updatesDir = new File(updatesDirectory);
            // Keeps the entries whose absolute path equals one of the collected strings and
            // deletes every other file or directory.
            cleanupDirectory(updatesDir, actualFilesNames);
            // Runs only when everything above completed; an earlier exception skips it.
            updateService.clearInstalledUpdateIds();
        } catch (Throwable e) {
            logger.error("Error while clean updates directory ", e);
        }
    }

    @Override
    public void removeIPCAPITempFiles() {
        // removing old ISUSMP_TEMP
        String userTempDirPath = PathUtils.getUserLocalTempDirectory();
        File tempDir = new File(userTempDirPath);
        for (File file : tempDir.listFiles()) {
            // Only top-level entries starting with ISUSMP_ and ending with _TEMP are removed.
            // deleteQuietly removes directories recursively and ignores failures.
            if (file.getName().startsWith("ISUSMP_") && file.getName().endsWith("_TEMP")) {
                FileUtils.deleteQuietly(file);
            }
        }
    }

    @Override
    public synchronized void cleanupDownloads() {
        logger.info("Cleanup downloads");

        ArrayList<String> actualFilesNames = new ArrayList<String>();

        for (String updateid : updateService.getAvailableUpdatesIds()) {
            UpdateHolder updateHolder = updateMap.get(updateid);
            logger.info("Update with id " + updateid + " is actual. Path is " + updateHolder
                    .getUpdateFilePath());
            String updatePath;
            // Updates without a file path add nothing to the keep list.
            if (null != (updatePath = updateHolder.getUpdateFilePath())) {
                File file = new File(updatePath);
                // Absolute paths are used because cleanupFileList compares against
                // File.getAbsolutePath.
                String fileName = file.getAbsolutePath();
                actualFilesNames.add(fileName);
                // The partly downloaded file for the same update is kept too. For example,
                // /d/pkg.zip also keeps /d/pkg_download_in_progress.zip.
                actualFilesNames.add(addPostfixToFilename(fileName, "_download_in_progress"));
            }

        }
        String downloadsDirectory = applicationResources.getDownloadsDirectory();
        File downloads = new File(downloadsDirectory);
        File[] files = downloads.listFiles();

        cleanupFileList(files, actualFilesNames);
    }

    protected String addPostfixToFilename(String fileName, String postfix) {

        // Inserts the postfix before the last dot, or appends it when there is no dot. With
        // postfix "_p", "a.b.zip" becomes "a.b_p.zip" and "file" becomes "file_p".
        int dotIndex = fileName.lastIndexOf('.');
        StringBuilder sb = new StringBuilder();
        if (dotIndex >= 0) {
            sb.append(fileName.substring(0, dotIndex));
            sb.append(postfix);
            sb.append(fileName.substring(dotIndex, fileName.length()));
        } else {
            sb.append(fileName);
            sb.append(postfix);
        }
        return sb.toString();

    }

    protected void cleanupDirectory(File directory, ArrayList<String> actualFilesNames) {
        // Null or non-directory input is ignored, so a missing updates directory means nothing is
        // deleted.
        if (directory == null) {
            return;
        }
        if (!directory.isDirectory()) {
            return;
        }
        File[] files = directory.listFiles();
        cleanupFileList(files, actualFilesNames);
    }

    protected void cleanupFileList(File[] filesToDelete, ArrayList<String> actualFilesNames) {
        // An entry is kept only on an exact string match against its absolute path. Anything not
        // listed, including subdirectories, is deleted recursively without reporting failures.
        for (File file : filesToDelete) {
            if (actualFilesNames.contains(file.getAbsolutePath())) {
                logger.info("Detected Actual file: " + file.getAbsolutePath());
            } else {
                logger.info("Remove file: " + file.getAbsolutePath());
                FileUtils.deleteQuietly(file);
            }
        }
    }


    @Override
    public synchronized void removeAllDownloads() {
        // Deletes every entry in the downloads directory with no keep list, unlike
        // cleanupDownloads.
        String downloadsDirectory = applicationResources.getDownloadsDirectory();
        File downloads = new File(downloadsDirectory);
        for (File file : downloads.listFiles()) {
            FileUtils.deleteQuietly(file);
        }

    }


}
