/*
 * Runs an update installer on its own thread in the same way as InstallerExecutionHandler, but
 * executes it through executeSilentInstallWithoutCredentials. As a prototype bean it is obtained
 * fresh from the factory, which sets the file, extension, listener, wait flag and installer name
 * before the caller starts it. run reports start to the listener, then for a ".zip" extension
 * extracts the archive, waits for the unzip to complete and finds the named executable; ".dmg" and
 * any other extension run the update file itself. The exit code, or an error entity built from the
 * exception, is delivered to the listener.
 */
package com.dratetro.fncservice.utils;

import com.dratetro.fncservice.common.dto.ErrorEntity;
import com.dratetro.fncservice.common.exceptions.FncServiceException;
import com.dratetro.fncservice.common.service.ApplicationResources;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class NoCredentialsSilentInstallerExecutionHandler extends Thread {

    final static Logger logger = LoggerFactory.getLogger(InstallerExecutionHandler.class);

    private File updateFile;
    private String extension;
    private UpdateListener updateListener;
    /**
     * This is a boxed Boolean defaulting to false, but the factory always overwrites it, so a null
     * argument replaces the default.
     */
    private Boolean doNotWaitUntilFinish = false;
    private String installerFileName;
    
    @Autowired
    private ApplicationResources resources;

    NoCredentialsSilentInstallerExecutionHandler() {
    }

    @Override
    public void run() {
        try {
            updateListener.OnInstallStart();
            File installer;
            // Matching is case-insensitive and needs the dot: ".Zip" is extracted, while "zip"
            // goes to the plain-installer branch.
            if (StringUtils.equalsIgnoreCase(".zip", this.extension)) {
                logger.info("extracting zip (no-credentials silent install)... ");
                File extractedDirectory = null;
                extractedDirectory = resources.extractArchive(this.updateFile, updateListener.getUnzipProgressMonitorPtr());
                
                // Blocks on the listener until it reports that the unzip has finished, so the
                // executable lookup follows extraction.
                updateListener.waitForUnzipProcessFinish();
                logger.info("Update extracted to (no-credentials silent install) " + extractedDirectory);

                installer = resources.getExecutableFile(extractedDirectory, this.installerFileName);
            } else if (StringUtils.equalsIgnoreCase(".dmg", this.extension)) {
                logger.info("executing dmg (no-credentials silent install)... ");
                installer = this.updateFile;
            } else {
                logger.info("executing installer (no-credentials silent install)... ");
                installer = this.updateFile;
            }
            try {
                // IOException and InterruptedException from execution are reported with codes "13"
                // and "14", and the thread does not rethrow them.
                int exitCode = resources.executeSilentInstallWithoutCredentials(installer, this.doNotWaitUntilFinish, this.installerFileName);
                updateListener.OnInstallEnd(exitCode);
            } catch (IOException e) {
                updateListener.onInstallError(new ErrorEntity("13", e.getClass(), e.getMessage()));
            } catch (InterruptedException e) {
                updateListener.onInstallError(new ErrorEntity("14", e.getClass(), e.getMessage()));
            }
        } catch (FncServiceException e) {
            // Service errors pass their own entity, archive errors become code "10" with the
            // update file path, and anything else is wrapped whole.
            updateListener.onInstallError(e.getErrorEntity());
        } catch (ZipException e) {
            updateListener.onInstallError(new ErrorEntity("10", 
                    e.getClass(), e.getMessage() + " path = " + this.updateFile.toString()));
        } catch (Throwable e) {
            updateListener.onInstallError(new ErrorEntity(e));
        }
    }

    public void setUpdateListener(UpdateListener updateListener) {
        this.updateListener = updateListener;
    }

	public void setResources(ApplicationResources resources) {
		this.resources = resources;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public void setUpdateFile(File updateFile) {
		this.updateFile = updateFile;
	}

	public void setDoNotWaitUntilFinish(Boolean doNotWaitUntilFinish) {
		this.doNotWaitUntilFinish = doNotWaitUntilFinish;
	}

	public void setInstallerFileName(String installerFileName) {
		this.installerFileName = installerFileName;
	}

}
