/*
 * Receives USAgent download events and the installer's progress calls, turning each into a status
 * change and a notification on one shared UpdateHolder. A download runs OnDownloadBegin, then
 * repeated OnDownloadProgress calls, then either OnDownloadComplete or OnDownloadError, with
 * optional pause and resume in between. OnDownloadComplete checks the file size against the
 * reported total and fetches an MD5 hash stored next to the download URL. Installation goes
 * through OnInstallStart, then waitForUnzipProcessFinish for archives, then OnInstallEnd or
 * onInstallError. Every handler dereferences updateHolder, so the no-argument constructor leaves a
 * listener that fails until a holder exists.
 */
package com.dratetro.fncservice.utils;

import com.dratetro.fncservice.common.dto.ErrorEntity;
import com.dratetro.fncservice.common.dto.SavableEntity;
import com.dratetro.fncservice.common.dto.Status;
import com.dratetro.fncservice.common.exceptions.ExceptionLogger;
import com.dratetro.fncservice.common.service.ObjPtr;

import isus.IUpdateEvents;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import net.lingala.zip4j.progress.ProgressMonitor;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateListener implements IUpdateEvents, SavableEntity {
	public static Logger logger = LoggerFactory.getLogger(UpdateListener.class); 
	
	private UpdateHolder updateHolder;
	
	/**
	 * Whatever monitor the extraction code stores here is what waitForUnzipProcessFinish polls. If
	 * it holds none, no waiting happens.
	 */
	private ObjPtr<ProgressMonitor> unzipProgressMonitorPtr = new ObjPtr<ProgressMonitor>();
	
	private static int counter = 0;
	/**
	 * Counts progress callbacks between log lines. The count is reset after each log, so only
	 * about one in a thousand callbacks is logged.
	 */
	private int inProgressEventCounter = 0;
	/**
	 * Holds the last percentage that was notified. It is reset in OnDownloadBegin so a new
	 * download still notifies its first change.
	 */
	private int previousDownloadDonePercents = 0;

	public UpdateListener() {

	}

	public UpdateListener(UpdateHolder updateHolder) {
		this();
		this.updateHolder = updateHolder;
	}

	@Override
	public boolean OnInstallStart() {
		updateHolder.getInstallStatus().setStatus(Status.IN_PROGRESS);
		updateHolder.sendInstallStartNotification();
		logger.info("INSTALL IN_PROGRESS");
		return true;
	}

	@Override
	public boolean OnInstallEnd(int exitCode) {
		updateHolder.getInstallStatus().setStatus(Status.COMPLETED);
		updateHolder.removeInstallingMark();
		logger.info("INSTALL ENDED with code " + exitCode);
		return true;
	}

	@Override
	public boolean OnDownloadBegin() {
		
		updateHolder.setDownloadStatus(Status.IN_PROGRESS);
		previousDownloadDonePercents = 0;		
		updateHolder.sendDownloadBeginNotification();
		
		logger.info("DOWNLOAD BEGIN");
		return true;
	}

	@Override
	public boolean OnDownloadProgress(int donePercents, int totalSize, int transferRate) {
		// A negative percentage skips storing both percent and rate. The total size is stored only
		// when positive, so an unknown size of 0 does not overwrite a known one.
		if (donePercents >= 0) {
			updateHolder.setDownloadDonePercents(donePercents);
			updateHolder.setTransferRate(transferRate);
		}
			
		if(totalSize > 0)
			updateHolder.setDownloadTotalSize(new Long(totalSize));
		
		++inProgressEventCounter;
		// Logs on the 1001st call and then resets the count, so 3000 callbacks produce 2 log
		// lines.
		if(inProgressEventCounter > 1000) {
			logger.info("Download progress " + donePercents + " "+ totalSize+ " " +transferRate);
			inProgressEventCounter = 0;
		}
		
		// Notifies only on change. For example, the sequence 40, 40, 41 after a previous value of
		// 39 sends 40 and then 41.
		if(previousDownloadDonePercents != donePercents) {
			previousDownloadDonePercents = donePercents;
			
			updateHolder.sendDownloadProgressNotification(donePercents);
		}
		
		return true;
	}

  @Override
  public boolean OnDownloadComplete() {
    String updateFilePath = updateHolder.getUpdateFilePath();
    File file = new File(updateFilePath);
    if (file.exists()) {
      long fileLength = file.length();

      // The file length on disk must equal the total size last reported through
      // OnDownloadProgress. Otherwise the download is marked as an error below.
      if (fileLength == updateHolder.getDownloadTotalSize()) {
        String md5Hex = "no_md5Hex";
        try {

          if (updateHolder == null)
            throw  new Exception("UpdateHolder is null.");

          if (updateHolder.getProductUpdate() == null)
            throw new Exception("ProductUpdate is null.");

          if (updateHolder.getProductUpdate().getDownloadUrl() == null
                  || updateHolder.getProductUpdate().getDownloadUrl().isEmpty())
            throw new Exception("DownloadUrl is null or empty.");


          // The MD5 file lives beside the download, found by dropping the last extension and
          // adding ".md5". For example, ".../setup.zip" becomes ".../setup.md5".
          URL md5HexUrl = new URL(FilenameUtils.removeExtension(updateHolder.getProductUpdate()
                          .getDownloadUrl()) + ".md5");

          BufferedReader bufferedReader = new BufferedReader(
                  new InputStreamReader(md5HexUrl.openStream()));
          try {

          // the hash is the first token of the first line that is not a ';' comment
          String inputLine = null;
          while ((inputLine = bufferedReader.readLine()) != null) {
            if (inputLine.startsWith(";")) continue;

            String[] tokens = inputLine.split(" ");
            if (tokens.length > 0) {
              md5Hex = tokens[0];
              break;
            }
          }

          } finally {
            bufferedReader.close();
          }
        } catch (MalformedURLException e) {
          ExceptionLogger.logError(logger, e, "Wrong URL of the MD5 file on CDN.");
        } catch (IOException e) {
          ExceptionLogger.logError(logger, e, "IO error during retrieval of the MD5 file contents.");
        } catch (Exception e) {
          ExceptionLogger.logError(logger, e, "Can't retrieve MD5 file: " + e.getMessage());
        }

        // Any failure above leaves "no_md5Hex". The download is still marked complete in that
        // case, and the hash is lower-cased before it is stored.
        updateHolder.setMd5Hex(md5Hex.toLowerCase());

        updateHolder.setDownloadStatus(Status.COMPLETED);
        updateHolder.sendDownloadCompleteNotification();

        logger.info("DOWNLOAD COMPLETE");
      } else {
        // A size mismatch records error code "1" with both sizes in the message and sends an error
        // notification.
        updateHolder.setDownloadStatus(Status.ERROR);
        String errorMessage = "Actually downloaded file size is " + fileLength
                + " different than on server " + updateHolder.getDownloadTotalSize();

        logger.error("DOWNLOAD ERROR " + errorMessage);

        updateHolder.getProductDownloadStatus().getErrors().add(new ErrorEntity("1", null, errorMessage));
        updateHolder.sendDownloadErrorNotification(errorMessage);
      }
    } else {
      updateHolder.setDownloadStatus(Status.ERROR);
      String errorMessage = "Downloaded file is not exist";

      logger.error("DOWNLOAD ERROR " + errorMessage);

      updateHolder.getProductDownloadStatus().getErrors().add(new ErrorEntity("1", null, errorMessage));
      updateHolder.sendDownloadErrorNotification(errorMessage);
    }

    return true;
  }
	
	public void onDownloadPause() {
		logger.info("DOWNLOAD ON HOLD.");
		updateHolder.setDownloadStatus(Status.ON_HOLD);
		updateHolder.sendDownloadPauseNotification();
	}
	
	public void onDownloadResume() {
		logger.info("DOWNLOAD RESUME.");
		updateHolder.setDownloadStatus(Status.IN_PROGRESS);
		updateHolder.sendDownloadResumeNotification();
	}
	
	@Override
	public boolean OnDownloadError(String message) {
		// The exact text "Download Cancelled" separates a cancel from a failure. A cancel sets
		// CANCELLED and records no error entry.
		if(StringUtils.equals(message, "Download Cancelled")) {
			updateHolder.setDownloadStatus(Status.CANCELLED);
			updateHolder.sendDownloadCancelledNotification();
			
			logger.error("DOWNLOAD Cancelled ");
		}
		else {
			updateHolder.setDownloadStatus(Status.ERROR);
			
			logger.error("DOWNLOAD ERROR " + message);
			
			updateHolder.getProductDownloadStatus().getErrors().add(new ErrorEntity("1", null, message));
			updateHolder.sendDownloadErrorNotification(message);
		}
		
		return true;
	}
	
	public boolean OnDownloadError(ErrorEntity error) {
		updateHolder.setDownloadStatus(Status.ERROR);
		
		logger.error(error.getErrorMessage(), error);
		
		updateHolder.getProductDownloadStatus().getErrors().add(error);
		updateHolder.sendDownloadErrorNotification(error);
		
		return true;
	}
	
	public void onInstallError(ErrorEntity message) {
		// Error code "11" also marks the download as failed. Every other code changes only the
		// install status.
		if ("11".equals(message.getErrorCode())) {
			updateHolder.setDownloadStatus(Status.ERROR);
		}
				
		updateHolder.getInstallStatus().setStatus(Status.ERROR);
		updateHolder.getInstallStatus().getErrors().add(message);

		// The installing mark is removed on error just as in OnInstallEnd, so the install is no
		// longer marked as running after a failure.
		updateHolder.removeInstallingMark();
		updateHolder.sendInstallErrorNotification(message);
		
		logger.error("INSTALL ERROR ");
	}

	@Override
	public void saveEntityToDB() {
		updateHolder.saveEntityToDB();
	}

	public ObjPtr<ProgressMonitor> getUnzipProgressMonitorPtr() {
		return unzipProgressMonitorPtr;
	}
	
	public void waitForUnzipProcessFinish() {
		updateHolder.getInstallStatus().setStatus(Status.UNZIPPING);
		logger.info("UNZIPPING IN_PROGRESS");
		
		ProgressMonitor progressMonitor = unzipProgressMonitorPtr.get();
		if (progressMonitor != null) {			
			// Polls once a second, copying the monitor's percentage to the holder, until the
			// monitor reports ready. An interrupt restores the thread's interrupt flag and stops
			// waiting early.
			while (progressMonitor.getState() != ProgressMonitor.STATE_READY) {
				try {
					updateHolder.setUnzipDonePercents(progressMonitor.getPercentDone());
					Thread.currentThread().sleep(1000);
				} catch (InterruptedException exception) {
					logger.info("Unzipping was interrupted");
					Thread.currentThread().interrupt();
					break;
				}
			}
			// Forced to 100 once waiting stops, including after an interrupt.
			updateHolder.setUnzipDonePercents(100);
		}
		
		// Returns the status from UNZIPPING to IN_PROGRESS so that the installer steps which
		// follow are shown as installing.
		updateHolder.getInstallStatus().setStatus(Status.IN_PROGRESS);
		logger.info("INSTALL IN_PROGRESS");
	}
	
	public UpdateHolder getUpdateHolder() {
		return updateHolder;
	}
}
