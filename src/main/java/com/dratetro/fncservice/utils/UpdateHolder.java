/*
 * Tracks one product update from download through installation, holding its ProductUpdate, its
 * download and install status (UpdateInfoEntity) and a NotificationImpl that does the transfer. A
 * notification must be set through initNotification or setNotification before download, pause,
 * cancel or the secured-link flow. setNotification also creates the UpdateListener that the
 * install callbacks use. Changes made through setDownloadStatus drive persistence: COMPLETED saves
 * the status row, while ERROR, NOT_STARTED and CANCELLED delete the file and the row. The execute
 * methods check the finished file, mark the update as installing in UpdateService and start an
 * installer handler from the factory, and the send methods broadcast status changes through
 * WebSocketService.
 */
package com.dratetro.fncservice.utils;

import com.dratetro.fncservice.common.FTF.ToggleFeature;
import com.dratetro.fncservice.common.Product;
import com.dratetro.fncservice.common.ProductUpdate;
import com.dratetro.fncservice.common.Products;
import com.dratetro.fncservice.common.dto.ErrorEntity;
import com.dratetro.fncservice.common.dto.ProductDownloadStatus;
import com.dratetro.fncservice.common.dto.ProductInstallStatus;
import com.dratetro.fncservice.common.dto.SavableEntity;
import com.dratetro.fncservice.common.dto.Status;
import com.dratetro.fncservice.common.dto.UpdateInfoEntity;
import com.dratetro.fncservice.common.exceptions.ExceptionLogger;
import com.dratetro.fncservice.common.exceptions.FncServiceException;
import com.dratetro.fncservice.common.service.ApplicationResources;
import com.dratetro.fncservice.common.websocket.BasicSocketNotification;
import com.dratetro.fncservice.common.websocket.NotificationError;
import com.dratetro.fncservice.common.websocket.ProductStatusChangedMessage;
import com.dratetro.fncservice.dao.ProductDownloadStatusDao;
import com.dratetro.fncservice.dao.ProductUpdateDao;
import com.dratetro.fncservice.service.UpdateService;
import com.dratetro.fncservice.service.UtilsService;
import com.dratetro.fncservice.service.websocket.WebSocketService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.sql.Timestamp;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the container create a new instance on each lookup, so every update gets
 * its own status, notification and listener instead of sharing one.
 */
@Component
@Scope("prototype")
public class UpdateHolder implements Comparable<UpdateHolder>, SavableEntity
{
    @Autowired UpdateService updateService;
    @Autowired ProductUpdateDao productUpdateDao;
    @Autowired private UtilsService utilsService;
    @Autowired private ProductDownloadStatusDao productDownloadStatusDao;
    @Autowired private InstallerExecutionHandlerFactory installerExecutionHandlerFactory;
    @Autowired private ToggleFeature toggleFeature;
    @Autowired private WebSocketService webSocketService;

    /**
     * When any product of the update has this product code, compared without regard to case, the
     * install handlers are told not to wait for the installer to finish.
     */
    private static final String kAppManagerProductID = "{D1245AA9-3299-0245-1CC7-603D4DE332AA}";

    private static final Logger logger = LoggerFactory.getLogger(UpdateHolder.class);

    private ProductUpdate productUpdate;
    private NotificationImpl notification;
    /**
     * Holds the download and install status that the getters and setters below read and change;
     * reloadDownloadStatus can replace its download part with the stored one.
     */
    private UpdateInfoEntity updateInfoEntity = new UpdateInfoEntity();
    /**
     * Created by setNotification and null until then; the silent-install callbacks and
     * getInstallStatus call it without a null check.
     */
    private UpdateListener updateListener;
    /**
     * Byte size of the remote file, set by download or getDownloadSizeForSecuredLink;
     * refreshStatus, isBigUpdate and the secured-link space check read it, and while it is 0
     * refreshStatus reports 0 percent.
     */
    private long updateSize = 0;
    private boolean isImage = false;
    /**
     * Set only by executeSilentInstall and cleared by the three silent-install callbacks below.
     */
    private boolean silentInstallInProgress = false;
    private String mountedDiscPath = "";

    @Autowired private ApplicationResources resources;

    public static final String NOTIFICATION_SUBJECT_INSTALL = "avid.everywhere.appmanager.install";
    public static final String NOTIFICATION_SUBJECT_DOWNLOAD = "avid.everywhere.appmanager.download";
    public static final String NOTIFICATION_TYPE = "notification";
    /**
     * Used by sendDownloadErrorNotification(String) when only an error description is known.
     */
    public static final String GENERAL_ERROR_CODE = "1";

    /**
     * With this constructor the update must be given through setProductUpdate before other methods
     * are used, since nearly all of them read it.
     */
    public UpdateHolder()
    {

    }

    public boolean isSilentInstallInProgress()
    {
        return silentInstallInProgress;
    }

    public void setToggleFeature(ToggleFeature toggleFeature)
    {
        this.toggleFeature = toggleFeature;
    }

    public boolean isImage()
    {
        return isImage;
    }

    public void setImage(boolean image)
    {
        isImage = image;
    }

    public String getMountedDiscPath()
    {
        return mountedDiscPath;
    }

    public void setMountedDiscPath(String mountedDiscPath) {
        this.mountedDiscPath = mountedDiscPath;
    }

    public UpdateHolder(ProductUpdate productUpdate)
    {
        this.setProductUpdate(productUpdate);
    }

    /**
     * Stores the download status under the update id; getProductDownloadStatus throws while any
     * download error is recorded, so nothing is inserted in that case.
     */
    @Override
    public void saveEntityToDB()
    {
        productDownloadStatusDao.insert(getProductDownloadStatus(),
                this.productUpdate.getId());
    }

    /**
     * Called by setDownloadStatus when the status moves to ERROR, NOT_STARTED or CANCELLED.
     */
    public void removeDownloadStatusFromDB() {
        productDownloadStatusDao.deleteById(this.productUpdate.getId());
    }

    /**
     * Starts a download and returns the result of the notification's download, or returns true
     * without doing anything when a download is already STARTED or IN_PROGRESS. The order matters:
     * an old finished or failed file is removed first, then the update is re-read from the
     * database so that a changed URL replaces the old one before a target path is chosen.
     */
    public boolean download()
    {
        if (notification == null)
        {
            throw new FncServiceException(new ErrorEntity("23", null, "Notification message " +
                    "is not init for " + productUpdate));
        }
        // A COMPLETED or ERROR download is started again from the beginning, so its old file has
        // to go before a new path is picked.
        if (getDownloadStatus().equals(Status.COMPLETED) || getDownloadStatus().equals(Status.ERROR))
        {
            removeUpdateFile();
        }
        ProductUpdate productUpdateFromDb = null;
        // Runs only when the database still has the update and it differs from the cached one; the
        // old file belongs to the old URL, so it is removed and the notification is pointed at the
        // new URL.
        if (getProductUpdate() != null && (productUpdateFromDb = productUpdateDao.findById(getProductUpdate().getId())) != null && !getProductUpdate().equals(productUpdateFromDb))
        {
            logger.info("Update was changed");
            logger.info("old update = " + productUpdate);
            logger.info("new update = " + productUpdateFromDb);

            removeUpdateFile();
            productUpdate = productUpdateFromDb;
            logger.info("Update holder synchronized. id=" + getProductUpdate().getId() + " new download url is " + getProductUpdate().getDownloadUrl());
            notification.setNewDownloadUrl(getProductUpdate().getDownloadUrl());
        }
        if (!getDownloadStatus().equals(Status.STARTED)  && !getDownloadStatus().equals(Status.IN_PROGRESS))
        {
            // A CANCELLED download keeps its earlier path; every other status gets a fresh path
            // that does not clash with existing files.
            if (!getDownloadStatus().equals(Status.CANCELLED))
            {
                initDownloadFile();
            }
            // With CANCELLED no new path is built, so a blank stored path stops here with error 1.
            String absoluteUpdatePath = getUpdateFilePath();
            if (StringUtils.isBlank(absoluteUpdatePath))
            {
                throw new FncServiceException(new ErrorEntity("1", null, "empty download file path"));
            }
            // The size is fetched before the space check and kept in updateSize for refreshStatus
            // and isBigUpdate.
            updateSize = utilsService.getFileSizeLong(productUpdate.getDownloadUrl());
            utilsService.checkIsEnoughSpace(new File(resources.getDownloadsDirectory()), updateSize);
            // Errors are cleared on the entity directly because getProductDownloadStatus throws
            // while any remain, which would also make saveEntityToDB fail when the download
            // completes.
            updateInfoEntity.getDownloadStatus().getErrors().clear();
            setDownloadStatus(Status.STARTED);
            logger.info("Downloading update with id " + productUpdate.getId() + " to " + absoluteUpdatePath);
            return notification.download(absoluteUpdatePath, true);
        }
        return true;
    }

    /**
     * First step of the secured-link flow: runs the same checks as download but returns the URL to
     * be sized instead of starting, or null when a download is already STARTED or IN_PROGRESS. The
     * caller then passes that URL to getDownloadSizeForSecuredLink and its result to
     * finishPreparationOfDownloadForSecuredLink.
     */
    public String prepareDownloadForSecuredLink()
    {
        if (notification == null)
        {
            throw new FncServiceException(new ErrorEntity("23", null, "Notification message " +
                    "is not init for " + productUpdate));
        }
        if (getDownloadStatus().equals(Status.COMPLETED) || getDownloadStatus().equals(Status.ERROR))
        {
            removeUpdateFile();
        }
        ProductUpdate productUpdateFromDb = null;
        if (getProductUpdate() != null && !getProductUpdate().equals(productUpdateFromDb = productUpdateDao.findById(getProductUpdate().getId())))
        {
            // The stored update differs, so pass the new download URL on to the notification
            logger.info("Update was changed");
            logger.info("old update = " + productUpdate);
            logger.info("new update = " + productUpdateFromDb);

            removeUpdateFile();
            productUpdate = productUpdateFromDb;
            logger.info("Update holder synchronized. id=" + getProductUpdate().getId() + " new download url is " + getProductUpdate().getDownloadUrl());
            notification.setNewDownloadUrl(getProductUpdate().getDownloadUrl());
        }
        if (!getDownloadStatus().equals(Status.STARTED)  && !getDownloadStatus().equals(Status.IN_PROGRESS))
        {
            if (!getDownloadStatus().equals(Status.CANCELLED))
            {
                initDownloadFile();
            }

            // The URL is handed back rather than fetched here, so the caller decides how the
            // secured link is sized.
            String downloadUrlForRetrieveFileSize = getProductUpdate().getDownloadUrl();
            return downloadUrlForRetrieveFileSize;
        }
        return null;
    }

    /**
     * Returns the size and also stores it, because finishPreparationOfDownloadForSecuredLink
     * checks free space against the stored field, not against its argument.
     */
    public long getDownloadSizeForSecuredLink(String downloadUrl)
    {
        // "updateSize" is an instance variable common to the whole class
        updateSize = utilsService.getFileSizeLongForSecuredLink(downloadUrl);
        return updateSize;
    }

    /**
     * Must follow getDownloadSizeForSecuredLink: free space is checked against updateSize, while
     * the size argument goes only to downloadForSecuredLink. It also relies on the path chosen in
     * prepareDownloadForSecuredLink and throws error 1 if that path is blank.
     */
    public boolean finishPreparationOfDownloadForSecuredLink(final long size)
    {
        String absoluteUpdatePath = getUpdateFilePath();
        if (StringUtils.isBlank(absoluteUpdatePath))
        {
            throw new FncServiceException(new ErrorEntity("1", null, "empty download file path"));
        }
        utilsService.checkIsEnoughSpace(new File(resources.getDownloadsDirectory()), updateSize);
        updateInfoEntity.getDownloadStatus().getErrors().clear();
        setDownloadStatus(Status.STARTED);
        logger.info("Downloading update with id " + productUpdate.getId() + " to " + absoluteUpdatePath);
        return notification.downloadForSecuredLink(absoluteUpdatePath, true, size);
    }

    /**
     * Changes the URL in the cached update, its database row and the notification together, so the
     * next transfer uses it; a notification must already be set.
     */
    public void updateDownloadUrl(String downloadUrl)
    {
        getProductUpdate().setDownloadUrl(downloadUrl);
        productUpdateDao.updateDownloadUrlById(getProductUpdate().getId(), downloadUrl);
        notification.setNewDownloadUrl(getProductUpdate().getDownloadUrl());
    }

    /**
     * Builds the notification from the current download URL and reuses a saved download path as
     * its file name, so a reloaded download keeps writing to the same file. It throws when
     * download errors are recorded, through getProductDownloadStatus.
     */
    public void initNotification() throws MalformedURLException
    {
        setNotification(new NotificationImpl(productUpdate.getDownloadUrl()));
        if (StringUtils.isNotEmpty(getProductDownloadStatus().getUpdateFilePath()))
        {
            getNotification().setFilename(getProductDownloadStatus().getUpdateFilePath());
        }
    }

    /**
     * True when the remote size exceeds Integer.MAX_VALUE (2147483647 bytes), so it cannot fit in
     * an int; before any size is fetched updateSize is 0 and the result is false.
     */
    public boolean isBigUpdate()
    {
        return updateSize > Integer.MAX_VALUE;
    }

    /**
     * Recomputes progress from the bytes on disk: 250 bytes of a 1000-byte update gives 250 * 100
     * / 1000 = 25 percent. It throws error 21 when the file is missing and reports 0 percent for
     * an empty file or an unknown size.
     */
    public void refreshStatus()
    {
        String updateFilePath = getUpdateFilePath();
        File file = new File(updateFilePath);
        if (file.exists())
        {
            long fileLength = file.length();
            if (fileLength > 0 && updateSize > 0)
            {
                // Multiplying before dividing keeps integer precision; dividing first would give 0
                // for every partly downloaded file.
                Long donePercents = (fileLength * 100) / updateSize;
                setDownloadDonePercents(donePercents.intValue());
            }
            else
            {
                setDownloadDonePercents(0);
            }
        }
        else
        {
            throw new FncServiceException(new ErrorEntity("21", null, "Update not exist at " + updateFilePath));
        }
        // The total is set from updateSize even when that is still 0.
        setDownloadTotalSize(updateSize);
    }

    /**
     * Hashes the file content with MD5 and compares the lowercase hex with the md5Hex stored in
     * the download status, so the stored value must be lowercase to match. A read failure is only
     * logged and leaves md5Hex null, which counts as a mismatch: the file is removed and error 19
     * is thrown.
     */
    public void checkMd5(File file) throws FncServiceException
    {

        String md5Hex = null;
        //Get file input stream for reading the file content
        FileInputStream fileInputStream = null;

        try
        {
            fileInputStream = new FileInputStream(file);

            md5Hex = DigestUtils.md5Hex(fileInputStream);

            fileInputStream.close();
        }
        catch (FileNotFoundException exception)
        {
            ExceptionLogger.logError(logger, exception, "Creation of the MD5 checksum - file not found.");
        }
        catch (IOException exception)
        {
            ExceptionLogger.logError(logger, exception, "IO error during creation of the MD5 checksum");
        }

        if ((md5Hex == null || md5Hex.isEmpty()) || (updateInfoEntity == null) || (updateInfoEntity.getDownloadStatus() == null) || !(md5Hex.toLowerCase().equals(updateInfoEntity.getDownloadStatus().getMd5Hex())))
        {
            logger.error("MD5 check of the \"" + file.getPath() + "\" file failed");
            removeUpdateFile();
            throw new FncServiceException(new ErrorEntity("19", null, "MD5 check failed for: " + file.getPath()));
        }
    }

    /**
     * Starts an install of a downloaded update. Checks run in this order: download COMPLETED
     * (error 22), no install already STARTED, IN_PROGRESS or UNZIPPING (error 15), file present
     * (error 11), then an MD5 match unless the feature toggle is on. Reading the install status
     * also throws any pending install error.
     */
    public void execute()
    {
        if (!getDownloadStatus().equals(Status.COMPLETED))
        {
            throw new FncServiceException(new ErrorEntity("22", null, "not downloaded update "));
        }
        if (getInstallStatus().getStatus().equals(Status.IN_PROGRESS) || getInstallStatus().getStatus().equals(Status.STARTED) || getInstallStatus().getStatus().equals(Status.UNZIPPING))
        {
            throw new FncServiceException(new ErrorEntity("15", null, "This update installation already started."));
        }
        File file = new File(getUpdateFilePath());
        if (!file.exists())
        {
            throw new FncServiceException(new ErrorEntity("11", null, "Cant find file: " + file.getPath()));
        }
        else
        {
            // Check for FTF() on My Avid API caller
            if (!(toggleFeature.FTFGetToggle("/Application Manager/My Avid API"))) {
                checkMd5(file);
            }
        }
        // From here the update is marked as installing in UpdateService and its install status is
        // reset to STARTED with no errors before the handler runs.
        addInstallingMark();
        getInstallStatus().setStatus(Status.STARTED);
        getInstallStatus().getErrors().clear();
        // The handler receives the extension with its leading dot, as cutExtension returns it, for
        // example .zip.
        String extension = cutExtension(productUpdate.getDownloadUrl());
        Boolean doNotWaitUntilFinish = false;
        // The handler is told not to wait when any product matches the product code above or its
        // name starts with the given prefix.
        for (Product p : productUpdate.getProducts()) {
            if (p.getProductCode().equalsIgnoreCase(UpdateHolder.kAppManagerProductID) || p.getProductName().startsWith("Avid Link")) {
                doNotWaitUntilFinish = true;
                break;
            }
        }

        // Only the first product's installer name is used; more than one product, or none, is
        // logged, and with none the handler gets a null name.
        Product product = null;
        if (productUpdate != null) {
            Products products = productUpdate.getProducts();
            if (products != null) {
                List<Product> productList = products.getList();
                if (productList != null && productList.size() > 0) {
                    if (productList.size() > 1) {
                        logger.error("UpdateHolder: Product update contains more than one product");
                    }
                    product = productList.get(0);
                } else {
                    logger.error("UpdateHolder: Product update doesn't contain any products in the list");
                }
            } else {
                logger.error("UpdateHolder: No products exists for product update");
            }
        } else {
            logger.error("UpdateHolder: No product update exists");
        }
        String installerFileName = null;
        if (product != null) {
            // Figure out the correct installer filename based on the OS.

            String osName = System.getProperty("os.name");
            if (osName.equals("Mac OS X")) {
                installerFileName = product.getMacInstallerExecutable();
            } else {
                installerFileName = product.getWinInstallerExecutable();
            }
        }
        // The handler gets updateListener, the same listener that setNotification registered with
        // the notification.
        InstallerExecutionHandler installerExecutionHandler = installerExecutionHandlerFactory.createInstallerExecutionHandler(
                file, extension, updateListener, doNotWaitUntilFinish, installerFileName);
        installerExecutionHandler.start();
    }

    // Execute the silent install without a logged in user's credentials
    public void executeNoCredentialsSilentInstall()
    {
        // Same checks and steps as execute; only the error texts and the handler type differ, and
        // silentInstallInProgress is not set here.
        if (!getDownloadStatus().equals(Status.COMPLETED))
        {
            throw new FncServiceException(new ErrorEntity("22", null, "not downloaded update (no-credentials silent install) "));
        }
        if (getInstallStatus().getStatus().equals(Status.IN_PROGRESS) || getInstallStatus().getStatus().equals(Status.STARTED) || getInstallStatus().getStatus().equals(Status.UNZIPPING))
        {
            throw new FncServiceException(new ErrorEntity("15", null, "This update installation already started (no-credentials silent install)."));
        }
        File file = new File(getUpdateFilePath());
        if (!file.exists())
        {
            throw new FncServiceException(new ErrorEntity("11", null, "Cant find file (no-credentials silent install): " + file.getPath()));
        }
        else
        {
            // Check for FTF() on My Avid API caller
            if (!(toggleFeature.FTFGetToggle("/Application Manager/My Avid API"))) {
                checkMd5(file);
            }
        }
        addInstallingMark();
        getInstallStatus().setStatus(Status.STARTED);
        getInstallStatus().getErrors().clear();
        String extension = cutExtension(productUpdate.getDownloadUrl());
        Boolean doNotWaitUntilFinish = false;
        for (Product p : productUpdate.getProducts()) {
            if (p.getProductCode().equalsIgnoreCase(UpdateHolder.kAppManagerProductID) || p.getProductName().startsWith("Avid Link")) {
                doNotWaitUntilFinish = true;
                break;
            }
        }

        Product product = null;
        if (productUpdate != null) {
            Products products = productUpdate.getProducts();
            if (products != null) {
                List<Product> productList = products.getList();
                if (productList != null && productList.size() > 0) {
                    if (productList.size() > 1) {
                        logger.error("UpdateHolder: Product update contains more than one product (no-credentials silent install)");
                    }
                    product = productList.get(0);
                } else {
                    logger.error("UpdateHolder: Product update doesn't contain any products in the list (no-credentials silent install)");
                }
            } else {
                logger.error("UpdateHolder: No products exists for product update (no-credentials silent install)");
            }
        } else {
            logger.error("UpdateHolder: No product update exists (no-credentials silent install)");
        }
        String installerFileName = null;
        if (product != null) {
            // Figure out the correct installer filename based on the OS.

            String osName = System.getProperty("os.name");
            if (osName.equals("Mac OS X")) {
                installerFileName = product.getMacInstallerExecutable();
            } else {
                installerFileName = product.getWinInstallerExecutable();
            }
        }
        NoCredentialsSilentInstallerExecutionHandler noCredentialsSilentInstallerExecutionHandler = installerExecutionHandlerFactory.createNoCredentialsSilentInstallerExecutionHandler(
                file, extension, updateListener, doNotWaitUntilFinish, installerFileName);
        noCredentialsSilentInstallerExecutionHandler.start();
    }

    /**
     * Like execute, but creates a silent handler, gives it the update id and sets
     * silentInstallInProgress before starting it.
     */
    public void executeSilentInstall()
    {
        if (!getDownloadStatus().equals(Status.COMPLETED))
        {
            throw new FncServiceException(new ErrorEntity("22", null, "not downloaded update "));
        }
        if (getInstallStatus().getStatus().equals(Status.IN_PROGRESS) || getInstallStatus().getStatus().equals(Status.STARTED) || getInstallStatus().getStatus().equals(Status.UNZIPPING))
        {
            throw new FncServiceException(new ErrorEntity("15", null, "This update installation already started."));
        }
        File file = new File(getUpdateFilePath());
        if (!file.exists())
        {
            throw new FncServiceException(new ErrorEntity("11", null, "Cant find file: " + file.getPath()));
        }
        else
        {
            // Check for FTF() on My Avid API caller
            if (!(toggleFeature.FTFGetToggle("/Application Manager/My Avid API"))) {
                checkMd5(file);
            }
        }
        addInstallingMark();
        getInstallStatus().setStatus(Status.STARTED);
        getInstallStatus().getErrors().clear();
        String extension = cutExtension(productUpdate.getDownloadUrl());
        Boolean doNotWaitUntilFinish = false;
        for (Product p : productUpdate.getProducts()) {
            if (p.getProductCode().equalsIgnoreCase(UpdateHolder.kAppManagerProductID) || p.getProductName().startsWith("Avid Link")) {
                doNotWaitUntilFinish = true;
                break;
            }
        }

        Product product = null;
        if (productUpdate != null) {
            Products products = productUpdate.getProducts();
            if (products != null) {
                List<Product> productList = products.getList();
                if (productList != null && productList.size() > 0) {
                    if (productList.size() > 1) {
                        logger.error("UpdateHolder: Product update contains more than one product");
                    }
                    product = productList.get(0);
                } else {
                    logger.error("UpdateHolder: Product update doesn't contain any products in the list");
                }
            } else {
                logger.error("UpdateHolder: No products exists for product update");
            }
        } else {
            logger.error("UpdateHolder: No product update exists");
        }
        String installerFileName = null;
        if (product != null) {
            // Figure out the correct installer filename based on the OS.

            String osName = System.getProperty("os.name");
            if (osName.equals("Mac OS X")) {
                installerFileName = product.getMacInstallerExecutable();
            } else {
                installerFileName = product.getWinInstallerExecutable();
            }
        }
        SilentInstallerExecutionHandler silentInstallerExecutionHandler = installerExecutionHandlerFactory.createSilentInstallerExecutionHandler(
                file, extension, updateListener, doNotWaitUntilFinish, installerFileName);
        silentInstallerExecutionHandler.setUpdateId(productUpdate.getId());
        // Set before start, so a callback that arrives quickly from the handler cannot be
        // overwritten by a later assignment of true.
        silentInstallInProgress = true;

        silentInstallerExecutionHandler.start();
    }

    // Silent install has finished - this resets the in-progress flag prior to the OnInstallEnd call.
    public void silentInstallFinished(Integer exitCode) {
        silentInstallInProgress = false;
        // Needs updateListener, which exists only after setNotification has run.
        updateListener.OnInstallEnd(exitCode);
    }

    // Silent installer was terminated before finishing.
    public void silentInstallerTerminated()
    {
        silentInstallInProgress = false;
        // Errors are cleared first so getInstallStatus stops throwing; the end is then reported
        // with exit code 0.
        updateInfoEntity.getInstallStatus().getErrors().clear();
        updateListener.OnInstallEnd(0);
    }

    // When the silent installer is not trusted, signatures don't match
    public void silentInstallerNotTrusted()
    {
        silentInstallInProgress = false;
        // Error 18 is read only once: the next getInstallStatus call clears it, removes the file,
        // reports an install end and then throws it.
        getInstallStatus().getErrors().add(new ErrorEntity("18", null,
                "Silent installer file is not properly signed"));
    }

    public void addInstallingMark()
    {
        // Records the update id in UpdateService's set of installing updates; removeInstallingMark
        // takes it out again.
        updateService.addInstallingUpdatesIds(getProductUpdate().getId());
    }

    public void removeInstallingMark()
    {
        updateService.removeInstallingUpdatesIds(getProductUpdate().getId());
    }

    /**
     * The extension is compared without regard to case, so .ZIP also counts; a URL without an
     * extension throws through cutExtension.
     */
    public boolean isArchive()
    {
        return StringUtils.equalsIgnoreCase(".zip", cutExtension(productUpdate.getDownloadUrl()));
    }

    /**
     * Only IN_PROGRESS or ON_HOLD downloads can be cancelled, and the CANCELLED status then
     * deletes the file and the status row through setDownloadStatus. Any other status is only
     * logged.
     */
    public void cancelDownload()
    {
        if (notification == null)
        {
            throw new FncServiceException(new ErrorEntity("23", null, "Notification message " +
                    "is not init for " + productUpdate));
        }
        Status status = getDownloadStatus();
        if (status.equals(Status.IN_PROGRESS) || status.equals(Status.ON_HOLD))
        {
            notification.cancelDownload();
            setDownloadStatus(Status.CANCELLED);
        }
        else
        {
            logger.warn("Smb is trying to stop downloading of update with download status = " + status);
        }
    }

    private void removeUpdateFile()
    {
        notification.removeFile();
    }

    /**
     * Moving to NOT_STARTED deletes the file and the stored status when the status actually
     * changes; the percent is reset afterwards.
     */
    public void cleanUpdate()
    {
        setDownloadStatus(Status.NOT_STARTED);
        setDownloadDonePercents(0);
    }

    /**
     * Switches between IN_PROGRESS and ON_HOLD and forwards the call, so the same method both
     * pauses and resumes. COMPLETED, NOT_STARTED and CANCELLED throw error 7; other statuses such
     * as STARTED keep their status but still reach notification.pauseDownload.
     */
    public void pauseDownload()
    {
        if (notification == null)
        {
            throw new FncServiceException(new ErrorEntity("23", null, "Notification message " +
                    "is not init for " + productUpdate));
        }
        Status status = getDownloadStatus();
        if (status.equals(Status.COMPLETED))
        {
            throw new FncServiceException(new ErrorEntity("7", null, "Already downloaded " + getProductUpdate()));
        }
        if (status.equals(Status.NOT_STARTED))
        {
            throw new FncServiceException(new ErrorEntity("7", null, "Not started yet " + getProductUpdate()));
        }
        if (status.equals(Status.CANCELLED))
        {
            throw new FncServiceException(new ErrorEntity("7", null, "Download cancelled " + getProductUpdate()));
        }
        if (status.equals(Status.IN_PROGRESS ))
        {
            setDownloadStatus(Status.ON_HOLD);
        }
        else if (status.equals(Status.ON_HOLD ))
        {
            setDownloadStatus(Status.IN_PROGRESS);
        }
        notification.pauseDownload();
    }

    public String getUpdateFilePath()
    {
        return updateInfoEntity.getDownloadStatus().getUpdateFilePath();
    }

    /**
     * Returns the same stored download path as getUpdateFilePath.
     */
    public String getExtractedFilePath()
    {
        return updateInfoEntity.getDownloadStatus().getUpdateFilePath();
    }

    /**
     * Builds the target path from the downloads directory and the URL's base name and extension;
     * for a URL ending in setup.exe it is setup.exe, or setup_1.exe, setup_2.exe and so on while
     * earlier names already exist.
     */
    public void initDownloadFile()
    {
        String downloadDirectory = resources.getDownloadsDirectory() + File.separator;
        String baseFileName = getBaseFileName();
        String extension = cutExtension(productUpdate.getDownloadUrl());
        updateInfoEntity.getDownloadStatus().setUpdateFilePath(getFileName(downloadDirectory, baseFileName, extension, null).getAbsolutePath());
    }

    /**
     * FilenameUtils.getBaseName drops the directory part and the last extension, so a URL ending
     * in /setup.exe yields setup; a null URL throws error 1 first.
     */
    private String getBaseFileName()
    {
        String downloadUrl = productUpdate.getDownloadUrl();
        if (downloadUrl == null)
        {
            throw new FncServiceException(new ErrorEntity("1", null, "Download URL is empty for " + productUpdate));
        }
        return FilenameUtils.getBaseName(downloadUrl);
    }

    /**
     * A null counter means the plain name. After a clash, counter goes from 0 to 1 and rises by
     * one for each existing file: with base setup and extension .zip, if setup.zip and setup_1.zip
     * exist, setup_2.zip is returned. The recursion depth grows with the number of existing
     * copies.
     */
    @SuppressWarnings("checkstyle:EmptyBlock")
    private File getFileName(String downloadsPath, String fileBaseName, String fileExtension, Integer counter)
    {
        StringBuilder filePath = new StringBuilder(downloadsPath);
        filePath.append(fileBaseName);
        if (counter != null)
        {
            filePath.append("_");
            filePath.append(counter);
        }
        else
        {
            counter = 0;
        }
        filePath.append(fileExtension);
        File file = new File(filePath.toString());
        if (!file.exists())
        {
            return file;
        }
        return getFileName(downloadsPath, fileBaseName, fileExtension, ++counter);
    }

    /**
     * Returns the extension with its dot. The query part is cut off first, and a dot counts only
     * when it comes after the last slash: /a/setup.zip?x=1 gives .zip, while in /v1.2/setup the
     * only dot lies before the last slash, so error 6 is thrown; with no dot or slash at all both
     * indexes are -1 and it also throws.
     */
    private String cutExtension(String url)
    {
        if (StringUtils.isBlank(url))
        {
            throw new FncServiceException(new ErrorEntity("6", null, "url can't be blank"));
        }
        String path = url;
        //Let's just remove anything from  '?' if present 
        int urlArgumentsSeparator = path.indexOf('?');
        if (urlArgumentsSeparator != -1)
        {
            path = path.substring(0, urlArgumentsSeparator);
        }
        int extensionStart = path.lastIndexOf('.');
        String extension = extensionStart > path.lastIndexOf('/') ? path.substring(extensionStart) : "";
        if (StringUtils.isBlank(extension))
        {
            throw new FncServiceException(new ErrorEntity("6", null, "Cant cutout extension from url:" +
                    url));
        }
        return extension;
    }

    private boolean isDownloaded()
    {
        return productUpdate.isDownloaded();
    }

    public NotificationImpl getNotification()
    {
        return notification;
    }

    /**
     * Besides storing the notification, creates a new UpdateListener for this holder and registers
     * it, so each call adds one more listener to the given notification.
     */
    public void setNotification(NotificationImpl notification)
    {
        this.notification = notification;
        this.updateListener = new UpdateListener(this);
        notification.addUpdateListener(updateListener);
    }

    /**
     * Uses the stored download status only when its file still exists on disk; otherwise, or on
     * any failure, the status in memory stays as it was.
     */
    public void reloadDownloadStatus()
    {
        ProductDownloadStatus synchronizedStatus =  productDownloadStatusDao.findById(productUpdate.getId());
        if (synchronizedStatus != null && synchronizedStatus.getUpdateFilePath() != null)
        {
            try
            {
                if (new File(synchronizedStatus.getUpdateFilePath()).exists())
                {
                    updateInfoEntity.setDownloadStatus(synchronizedStatus);
                }
                else
                {
                    logger.info("status reload filed. File " + synchronizedStatus.getUpdateFilePath() + " not exist.");
                }
            }
            catch (Throwable e)
            {
                logger.error("status reload filed.", e);
            }
        }
    }

    public synchronized ProductUpdate getProductUpdate() {
        return productUpdate;
    }

    public void setProductUpdate(ProductUpdate productUpdate) {
        this.productUpdate = productUpdate;
    }

    public Product getFirstRelatedProduct()
    {
        return productUpdate.getProducts().get(0);
    }

    public void setResources(ApplicationResources resources)
    {
        this.resources = resources;
    }

    /**
     * Throws the first recorded download error, with a ConnectException as cause, instead of
     * returning the status; saveEntityToDB and initNotification therefore fail while errors
     * remain.
     */
    public ProductDownloadStatus getProductDownloadStatus()
    {
        List<ErrorEntity> errors = updateInfoEntity.getDownloadStatus().getErrors();
        if (!updateInfoEntity.getDownloadStatus().getErrors().isEmpty())
        {
            throw new FncServiceException(errors.get(0), new ConnectException());
        }
        return updateInfoEntity.getDownloadStatus();
    }

    public Status getDownloadStatus()
    {
        return updateInfoEntity.getDownloadStatus().getStatus();
    }

    /**
     * Acts only on a real change, so setting the same status again does nothing. COMPLETED inserts
     * the status row; ERROR, NOT_STARTED and CANCELLED remove the downloaded file and the row; any
     * other status only changes memory.
     */
    public void setDownloadStatus(Status status)
    {
        if (!getDownloadStatus().equals(status))
        {
            updateInfoEntity.getDownloadStatus().setStatus(status);
            if (status.equals(Status.COMPLETED))
            {
                saveEntityToDB();
            }
            else if (status.equals(Status.ERROR) || status.equals(Status.NOT_STARTED) || status.equals(Status.CANCELLED))
            {
                removeUpdateFile();
                removeDownloadStatusFromDB();
            }
        }
    }

    public void setMd5Hex(String md5Hex)
    {
        updateInfoEntity.getDownloadStatus().setMd5Hex(md5Hex);
    }

    /**
     * Writes only when the stored value is null or differs from the new one; the second half of
     * the condition comes down to that.
     */
    public void setDownloadDonePercents(int donePercents)
    {
        if ((updateInfoEntity.getDownloadStatus().getDonePercents() == null) ||
            ((updateInfoEntity.getDownloadStatus().getDonePercents() != null) && (updateInfoEntity.getDownloadStatus().getDonePercents().intValue() != donePercents)))
        {
            updateInfoEntity.getDownloadStatus().setDonePercents(donePercents);
        }
    }

    public void setUnzipDonePercents(int unzipPercents)
    {
        if ((updateInfoEntity.getInstallStatus().getDoneUnzipPercents() == null) ||
            ((updateInfoEntity.getInstallStatus().getDoneUnzipPercents() != null) && (updateInfoEntity.getInstallStatus().getDoneUnzipPercents().intValue() != unzipPercents)))
        {
            updateInfoEntity.getInstallStatus().setDoneUnzipPercents(unzipPercents);
        }
    }

    public void setDownloadTotalSize(long totalSize)
    {
        updateInfoEntity.getDownloadStatus().setTotalSize(totalSize);
    }

    /**
     * Prefers the stored total and otherwise asks for the size of the URL again, without storing
     * the result.
     */
    public long getDownloadTotalSize()
    {
        logger.info("getDownloadTotalSize has been called");
        if (updateInfoEntity.getDownloadStatus().getTotalSize() != null)
        {
            return updateInfoEntity.getDownloadStatus().getTotalSize();
        }
        return utilsService.getFileSizeLong(productUpdate.getDownloadUrl());
    }

    public void setTransferRate(int transferRate)
    {
        updateInfoEntity.getDownloadStatus().setTransferRate(transferRate);
    }

    /**
     * Returns the install status only when no error is pending, and otherwise throws the first
     * error. Error 18 is used up on the first read (cleared, file removed, install end reported
     * with 0), so later reads succeed; other errors keep throwing until they are cleared.
     */
    public ProductInstallStatus getInstallStatus()
    {
        List<ErrorEntity> errors = updateInfoEntity.getInstallStatus().getErrors();
        if (!errors.isEmpty())
        {
            if (errors.get(0).getErrorCode().equals("18"))
            {
                ErrorEntity error = errors.get(0);
                errors.clear();
                removeUpdateFile();
                updateListener.OnInstallEnd(0);
                throw new FncServiceException(error);
            }
            else
                throw new FncServiceException(errors.get(0));
        }
        return updateInfoEntity.getInstallStatus();
    }

    /**
     * True while the database still holds an update with this id.
     */
    public boolean isActual()
    {
        return null != productUpdateDao.findById(getProductUpdate().getId());
    }

    public void setInstallerExecutionHandlerFactory(InstallerExecutionHandlerFactory installerExecutionHandlerFactory)
    {
        this.installerExecutionHandlerFactory = installerExecutionHandlerFactory;
    }

    public void setUtilsService(UtilsService utilsService)
    {
        this.utilsService = utilsService;
    }

    public void setProductDownloadStatusDao(ProductDownloadStatusDao productDownloadStatusDao)
    {
        this.productDownloadStatusDao = productDownloadStatusDao;
    }

    /**
     * Orders holders by start date, oldest first; Timestamp.valueOf needs the form yyyy-[m]m-[d]d
     * hh:mm:ss[.f...] and throws IllegalArgumentException for any other text.
     */
    @Override
    public int compareTo(UpdateHolder other)
    {
        String thisTimeStamp = this.getProductUpdate().getStartDate();
        String objectTimeStamp = other.getProductUpdate().getStartDate();
        Timestamp thisTimestamp = Timestamp.valueOf(thisTimeStamp);
        Timestamp objectTimestamp = Timestamp.valueOf(objectTimeStamp);
        return thisTimestamp.compareTo(objectTimestamp);
    }

    /**
     * Start, pause, resume and cancel messages carry progress 0; completion messages carry 100.
     */
    public void sendInstallStartNotification()
    {
        sendWebSocketNotification(NOTIFICATION_SUBJECT_INSTALL, Status.IN_PROGRESS);
    }

    public void sendInstallEndNotification()
    {
        sendWebSocketNotification(NOTIFICATION_SUBJECT_INSTALL, Status.COMPLETED, 100, null);
    }

    public void sendInstallCancelledNotification()
    {
        sendWebSocketNotification(NOTIFICATION_SUBJECT_INSTALL, Status.CANCELLED);
    }

    public void sendDownloadBeginNotification()
    {
        sendWebSocketNotification(NOTIFICATION_SUBJECT_DOWNLOAD, Status.IN_PROGRESS);
    }

    public void sendDownloadProgressNotification(int donePercents)
    {
        sendWebSocketNotification(NOTIFICATION_SUBJECT_DOWNLOAD, Status.IN_PROGRESS, donePercents, null);
    }

    public void sendDownloadCompleteNotification()
    {
        sendWebSocketNotification(NOTIFICATION_SUBJECT_DOWNLOAD, Status.COMPLETED, 100, null);
    }

    public void sendDownloadPauseNotification()
    {
        sendWebSocketNotification(NOTIFICATION_SUBJECT_DOWNLOAD, Status.ON_HOLD);
    }

    public void sendDownloadResumeNotification()
    {
        sendWebSocketNotification(NOTIFICATION_SUBJECT_DOWNLOAD, Status.IN_PROGRESS);
    }

    public void sendDownloadCancelledNotification()
    {
        sendWebSocketNotification(NOTIFICATION_SUBJECT_DOWNLOAD, Status.CANCELLED);
    }

    /**
     * Wraps the description in an ErrorEntity with the general error code 1 and sends it with
     * progress 0.
     */
    public void sendDownloadErrorNotification(String errorDescription)
    {
        ErrorEntity errorEntity = new ErrorEntity();
        errorEntity.setErrorCode(GENERAL_ERROR_CODE);
        errorEntity.setErrorDescription(errorDescription);
        sendWebSocketNotification(NOTIFICATION_SUBJECT_DOWNLOAD, Status.ERROR, 0, errorEntity);
    }

    public void sendDownloadErrorNotification(ErrorEntity error)
    {
        sendWebSocketNotification(NOTIFICATION_SUBJECT_DOWNLOAD, Status.ERROR, 0, error);
    }

    public void sendInstallErrorNotification(ErrorEntity message)
    {
        sendWebSocketNotification(NOTIFICATION_SUBJECT_INSTALL, Status.ERROR, 0, message);
    }

    private void sendWebSocketNotification(String subject, Status status)
    {
        sendWebSocketNotification(subject, status, 0, null);
    }

    /**
     * Builds one message with the given subject, the type notification and the update's SKU, PID
     * and MID, then broadcasts it to every subscriber. The product name and version come from the
     * first product; a NullPointerException there is logged and the message is still sent without
     * them.
     */
    private void sendWebSocketNotification(String subject, Status status, int progress, ErrorEntity errorEntity)
    {
        BasicSocketNotification<ProductStatusChangedMessage> message = new BasicSocketNotification<>();
        message.setSubject(subject);
        message.setType(NOTIFICATION_TYPE);
        ProductStatusChangedMessage productStatusChangedMessage = new ProductStatusChangedMessage();
        productStatusChangedMessage.setSKU(productUpdate.getSku());
        productStatusChangedMessage.setPID(productUpdate.getPid());
        productStatusChangedMessage.setMID(productUpdate.getMid());

        try
        {
            productStatusChangedMessage.setProductName(productUpdate.getProducts().getList().get(0).getProductName());
            productStatusChangedMessage.setFncVersion(productUpdate.getProducts().getList().get(0).getFncVersion());
        }
        catch (NullPointerException e)
        {
            ExceptionLogger.logError(logger, e, "Can't get product for update");
        }
        productStatusChangedMessage.setStatus(status.toString());
        productStatusChangedMessage.setProgress(progress);
        message.setData(productStatusChangedMessage);
        // The error's message text goes into moreInfo, next to its code and description.
        if (errorEntity != null)
        {
            NotificationError notificationError = new NotificationError();
            notificationError.setErrorCode(errorEntity.getErrorCode());
            notificationError.setErrorDescription(errorEntity.getErrorDescription());
            notificationError.setMoreInfo(errorEntity.getErrorMessage());
            message.addError(notificationError);
        }
        webSocketService.notifyAllProductStateChangesSubscribes(message);
    }
}
