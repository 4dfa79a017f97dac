/*
 * Runs one silent installation on its own thread and reports each step through an UpdateListener,
 * which updates the shared UpdateHolder. It first prepares the installer from the downloaded
 * update file: a zip is extracted and searched for the installer, a dmg is flagged as a disk
 * image, and any other file is used as is. It then asks ApplicationResources for the
 * silent-install command data, mounting the image first when needed. Finally it publishes that
 * data as a one-line XML socket notification. The setters must all be called before start(),
 * because run() reads updateListener, extension, updateFile, installerFileName,
 * doNotWaitUntilFinish and updateId.
 */
package com.dratetro.fncservice.utils;

import com.dratetro.fncservice.common.FncSettings;
import com.dratetro.fncservice.common.dto.ErrorEntity;
import com.dratetro.fncservice.common.exceptions.FncServiceException;
import com.dratetro.fncservice.common.exceptions.SocketNotificationError;
import com.dratetro.fncservice.common.serialization.XmlClassSerializer;
import com.dratetro.fncservice.common.service.ApplicationResources;
import com.dratetro.fncservice.common.websocket.BasicSocketNotification;
import com.dratetro.fncservice.common.websocket.NotificationError;
import com.dratetro.fncservice.common.websocket.SilentInstallContent;
import com.dratetro.fncservice.dao.FncSettingsDao;
import com.dratetro.fncservice.event.SendMessageEvent;
import com.dratetro.fncservice.event.publisher.EventPublisher;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup a fresh handler, which matters because a Thread can be started
 * only once and the fields hold state for a single update.
 */
@Component
@Scope("prototype")
public class SilentInstallerExecutionHandler extends Thread {

	final static Logger logger = LoggerFactory.getLogger(InstallerExecutionHandler.class);
	
 	private File updateFile;
 	private File installer;
 	private String extension;
 	private UpdateListener updateListener;
 	/**
 	 * Defaults to false and is passed unchanged into both command-line builders.
 	 */
 	private Boolean doNotWaitUntilFinish = false;
 	private String installerFileName;
 	private String updateId;
 	
 	@Autowired
 	private ApplicationResources resources;
 	@Autowired
    EventPublisher eventPublisher;
	@Autowired
	private FncSettingsDao fncSettingsDao;
	
	SilentInstallerExecutionHandler() {

	}

	@Override
	public void run() {
		// Read first and outside the try, so updateListener must be set before start().
		UpdateHolder updateHolder = updateListener.getUpdateHolder();
		try {
			// Marks the install in progress and notifies before extraction, so clients see a
			// status even while a large archive unzips.
			updateListener.OnInstallStart();
			if (StringUtils.equalsIgnoreCase(".zip", extension)) {
				logger.info("extracting zip... ");
				File extractedDirectory = null;				
				// The listener's monitor pointer is handed to the extractor, and
				// waitForUnzipProcessFinish then polls it. Locating the executable before that
				// wait ends could miss files that have not been written yet.
				extractedDirectory = resources.extractArchive(updateFile, updateListener.getUnzipProgressMonitorPtr());
				updateListener.waitForUnzipProcessFinish();

				logger.info("Update extracted to " + extractedDirectory);
				// The installer is looked up inside the extracted directory by installerFileName.
				installer = resources.getSilentInstallExecutableFile(extractedDirectory, installerFileName);
			}

			else if (StringUtils.equalsIgnoreCase(".dmg", extension)) {
				logger.info("executing dmg... ");
				installer = updateFile;
				// Only sets the flag. The mount happens below because isImage() is read back from
				// the holder, so an image flag already set on the holder also leads to mounting.
				updateHolder.setImage(true);
			} else {
				logger.info("executing silent installer... ");
				installer = updateFile;
			}

			SilentInstallContent data = null;
			
			try {
				if (updateHolder.isImage()) {
					String mountedDiscPath = resources.mountImage(installer);
					if (mountedDiscPath == null || mountedDiscPath.isEmpty()) {
						// A null or empty mount path escapes the IOException and
						// InterruptedException catches and reaches the Throwable catch, which
						// wraps it in a generic ErrorEntity.
						throw new Exception("Can't mount image for silent installation");
					}
					// The mount path is kept on the shared holder so that other code working with
					// this update can reach it.
					updateHolder.setMountedDiscPath(mountedDiscPath);
					data = resources.getSilentInstallCommandLineFromImage(installer, doNotWaitUntilFinish, installerFileName, mountedDiscPath);
				} else 
					data = resources.getSilentInstallCommandLine(installer, doNotWaitUntilFinish, installerFileName);
				
				// Declared to throw Exception, so its failures fall through to the outer catches.
				sendSilentInstallNotificationBySocket(data);
				
			
			} catch (IOException e) {
				// Error codes used here: IOException gives "13", InterruptedException gives "14",
				// and ZipException gives "10" with the update file path appended.
				// FncServiceException supplies its own entity.
				updateListener.onInstallError(new ErrorEntity("13", e.getClass(), e.getMessage()));
			} catch (InterruptedException e) {
				updateListener.onInstallError(new ErrorEntity("14", e.getClass(), e.getMessage()));
			}
		} catch (FncServiceException e) {
			updateListener.onInstallError(e.getErrorEntity());
		} catch (ZipException e) {
			updateListener.onInstallError(new ErrorEntity("10", e.getClass(), e.getMessage() + " path = "
					+ updateFile.toString()));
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

	public String getUpdateId() {
		return updateId;
	}

	public void setUpdateId(String updateId) {
		this.updateId = updateId;
	}
	
	/**
	 * Stamps the update id on the content, adds the session id when the settings key "sessionId"
	 * exists, and wraps the content as a "silent_install" notification. It then serializes that to
	 * XML and publishes it as a SendMessageEvent on the same type and path.
	 */
	public void sendSilentInstallNotificationBySocket(SilentInstallContent data) throws Exception {
		String xmlToSend = "";
		data.setUpdateId(updateId);
		FncSettings session = fncSettingsDao.findByKey("sessionId");
		if(session != null) {
			data.setSessionId(session.getValue());
		}
		BasicSocketNotification<SilentInstallContent> silentInstallNotification =  
				BasicSocketNotification.createNotification("silent_install", "avid.productDetails.silentInstall", data);
		NotificationError error = new NotificationError();
		// The success code travels as an entry in the notification's error list, which is how this
		// notification carries its status.
		error.setErrorCode(Integer.toString(SocketNotificationError.SUCCESS.getErrorCode()));
		silentInstallNotification.addError(error);
		xmlToSend = XmlClassSerializer.getXmlStringByClass(silentInstallNotification);
		// Removes CR and LF so the XML is a single line, then strips the xsi:type attribute
		// together with its schema-instance namespace declaration.
		xmlToSend = xmlToSend.replaceAll("\\r|\\n", "").replaceAll(" xsi:type=\"entitlementContent\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"", "");
		eventPublisher.publishEvent(SendMessageEvent.class, xmlToSend, "silent_install", "avid.productDetails.silentInstall");
	}
}
