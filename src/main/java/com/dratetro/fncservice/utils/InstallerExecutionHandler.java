/*
 * Runs an update installer on its own thread and reports progress to an UpdateListener. As a
 * prototype bean, each factory request gets a fresh instance whose setters are called before it is
 * started. run signals install start, then for a ".zip" extension extracts the archive, waits for
 * the unzip to finish and locates the named executable inside it; for ".dmg" or any other
 * extension it uses the update file directly. The installer runs through
 * ApplicationResources.execute, and its exit code or a mapped error entity goes back to the
 * listener.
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
public class InstallerExecutionHandler extends Thread {

    final static Logger logger = LoggerFactory.getLogger(InstallerExecutionHandler.class);

    private File updateFile;
    private String extension;
    private UpdateListener updateListener;
    private Boolean doNotWaitUntilFinish = false;
    private String installerFileName;
    
    @Autowired
    private ApplicationResources resources;

    /**
     * The package-private constructor means instances come from the bean factory, which also
     * autowires the resources field.
     */
    InstallerExecutionHandler() {
    }

    @Override
    public void run() {
        try {
            updateListener.OnInstallStart();
            File installer;
            // Matching is case-insensitive and needs the leading dot: ".ZIP" is extracted, while
            // "zip" falls through to the generic installer branch.
            if (StringUtils.equalsIgnoreCase(".zip", this.extension)) {
                logger.info("extracting zip... ");
                File extractedDirectory = null;
                extractedDirectory = resources.extractArchive(this.updateFile, updateListener.getUnzipProgressMonitorPtr());
                
                // Blocks on the listener until it reports that the unzip has finished, so the
                // executable lookup runs only after extraction.
                updateListener.waitForUnzipProcessFinish();
                logger.info("Update extracted to " + extractedDirectory);

                installer = resources.getExecutableFile(extractedDirectory, this.installerFileName);
            } else if (StringUtils.equalsIgnoreCase(".dmg", this.extension)) {
                logger.info("executing dmg... ");
                installer = this.updateFile;
            } else {
                logger.info("executing installer... ");
                installer = this.updateFile;
            }
            try {
                int exitCode = resources.execute(installer, this.doNotWaitUntilFinish, this.installerFileName);
                updateListener.OnInstallEnd(exitCode);
            } catch (IOException e) {
                updateListener.onInstallError(new ErrorEntity("13", e.getClass(), e.getMessage()));
            } catch (InterruptedException e) {
                updateListener.onInstallError(new ErrorEntity("14", e.getClass(), e.getMessage()));
            }
        } catch (FncServiceException e) {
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
