/*
 * Handles product update requests by finding an in-memory holder for the update and delegating to
 * it, then wrapping the holder's status in a response object. There are two ways to find a holder.
 * One uses product code and version through the ProductHolderHashSetImpl set. The other uses an
 * update id through UpdateHashMapImpl, which loads an update from the db and caches it on first
 * lookup. Polling download progress also promotes a STARTED download to IN_PROGRESS.
 * Silent-install completion and termination unmount a mounted disc image before the holder records
 * the outcome. Product lists and the session id setting go straight to the DAOs.
 */
package com.dratetro.fncservice.service.impl;

import com.dratetro.fncservice.common.FncSettings;
import com.dratetro.fncservice.common.Product;
import com.dratetro.fncservice.common.ProductUpdate;
import com.dratetro.fncservice.common.Products;
import com.dratetro.fncservice.common.dto.ErrorEntity;
import com.dratetro.fncservice.common.dto.ProductDownloadStatus;
import com.dratetro.fncservice.common.dto.ProductInstallStatus;
import com.dratetro.fncservice.common.dto.Status;
import com.dratetro.fncservice.common.dto.responses.DownloadStatus;
import com.dratetro.fncservice.common.dto.responses.InstallStatus;
import com.dratetro.fncservice.common.exceptions.ExceptionLogger;
import com.dratetro.fncservice.common.exceptions.FncServiceException;
import com.dratetro.fncservice.common.service.ApplicationResources;
import com.dratetro.fncservice.common.service.ProductService;
import com.dratetro.fncservice.dao.FncSettingsDao;
import com.dratetro.fncservice.dao.ProductDao;
import com.dratetro.fncservice.utils.ProductHolder;
import com.dratetro.fncservice.utils.UpdateHolder;

import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProductServiceImpl implements ProductService
{
    final static Logger logger = LoggerFactory.getLogger( ProductServiceImpl.class );

    /**
     * Holders keyed by product code and version; a lookup can yield null, which download,
     * getProductDownloadProgress, install and deleteProductUpdates check before using the holder.
     */
    @Autowired
    ProductHolderHashSetImpl productHolders;

    @Autowired
    private ApplicationResources applicationResources;

    @Autowired
    private ProductDao productDao;

    @Autowired 
    private FncSettingsDao fncSettingsDao;

    /**
     * Throws error "2" when no holder exists for the pair. Otherwise it asks the holder to
     * download its latest update and pairs that update's status with the holder's product.
     */
    @Override
    public DownloadStatus download( String productCode, String version )
    {
        ProductHolder productHolder = productHolders.get( productCode, version );
        if ( productHolder == null )
        {
            throw new FncServiceException( new ErrorEntity( "2", null,
                    "Update for product " + productCode + ":" + version + " not found" ) );
        }
        productHolder.downloadLatestUpdate();

        DownloadStatus downloadStatus = new DownloadStatus( productHolder.getLatestUpdateDownloadStatus()
                .getStatus(), productHolder.getProduct() );

        return downloadStatus;
    }

    /**
     * Promotes STARTED to IN_PROGRESS before reading the status, so the first poll after a
     * download starts already reports IN_PROGRESS.
     */
    @Override
    public ProductDownloadStatus getProductDownloadProgress( String productCode, String version )
    {
        ProductHolder productHolder = productHolders.get( productCode, version );
        if ( productHolder == null )
        {
            throw new FncServiceException( new ErrorEntity( "2", null,
                    "Downloading of update for product " + productCode + ":" + version + " not started yet" ) );
        }
        UpdateHolder latestUpdate = productHolder.getLatestUpdate();
        setInProgressStatus( latestUpdate );
        return latestUpdate.getProductDownloadStatus();
    }

    /**
     * Only STARTED is changed, so later polls leave the status as it is; getDownloadStatus() must
     * not return null, since equals is called on it.
     */
    void setInProgressStatus( UpdateHolder update )
    {
        if ( update.getDownloadStatus().equals( Status.STARTED ) )
        {
            logger.info( "change status to in progress" );
            update.setDownloadStatus( Status.IN_PROGRESS );
        }
    }

    /**
     * Error "22" means no holder was ever registered for the pair, which the message reports as
     * the update not having been downloaded.
     */
    @Override
    public InstallStatus install( String productCode, String version )
    {
        ProductHolder productHolder = productHolders.get( productCode, version );
        if ( productHolder == null )
        {
            throw new FncServiceException( new ErrorEntity( "22", null,
                    "Update for product " + productCode + ":" + version + " wasn't downloaded" ) );
        }
        productHolder.installLatestUpdate();
        
        InstallStatus installStatus = new InstallStatus( productHolder.getLatestUpdateInstallStatus().getStatus(), productHolder.getProduct() );
        
        return installStatus;
    }

    /**
     * Assumes a holder exists for the pair, as the holder is used without a null check before the
     * cancel.
     */
    @Override
    public ProductDownloadStatus cancelDownload( String productCode, String version )
    {
        ProductHolder productHolder = productHolders.get( productCode, version );
        productHolder.cancelLastUpdateDownload();
        return productHolder.getLatestUpdateDownloadStatus();
    }

    @Override
    public ProductDownloadStatus pauseDownload( String productCode, String version )
    {
        ProductHolder productHolder = productHolders.get( productCode, version );
        productHolder.pauseLastUpdateDownload();
        return productHolder.getLatestUpdateDownloadStatus();
    }

    /**
     * The id-based variants act on one specific update rather than a product's latest one; the
     * lookup throws FncServiceException when the id is not in the db.
     */
    @Override
    public ProductDownloadStatus cancelDownload( String productUpdateId )
    {
        UpdateHolder updateHolder = getUpdateHolder( productUpdateId );
        updateHolder.cancelDownload();
        return updateHolder.getProductDownloadStatus();
    }

    @Override
    public ProductDownloadStatus pauseDownload( String productUpdateId )
    {
        UpdateHolder updateHolder = getUpdateHolder( productUpdateId );
        updateHolder.pauseDownload();
        return updateHolder.getProductDownloadStatus();
    }

    @Override
    public ProductInstallStatus getProductInstallStatus( String productCode, String version )
    {
        ProductHolder productHolder = productHolders.get( productCode, version );
        return productHolder.getLatestUpdateInstallStatus();
    }

    /**
     * Cache of holders by update id; its get returns a cached holder, builds and caches one from
     * the db on a miss, or throws for an unknown id.
     */
    @Autowired
    private UpdateHashMapImpl updateHashMap;

    /**
     * Single entry point for the id-based lookups; every method below that takes an update id
     * resolves it here.
     */
    private UpdateHolder getUpdateHolder( String productUpdateId )
    {
        UpdateHolder update = updateHashMap.get( productUpdateId );
        return update;
    }

    /**
     * The three secured-link preparation calls only forward to the holder, which owns the
     * preparation state between them.
     */
    @Override
    public String prepareDownloadForSecuredLink( String productUpdateId )
    {
        UpdateHolder updateHolder = getUpdateHolder( productUpdateId );

        return updateHolder.prepareDownloadForSecuredLink();
    }

    @Override
    public long getDownloadSizeForSecuredLink( String productUpdateId, String downloadUrl )
    {
        UpdateHolder updateHolder = getUpdateHolder( productUpdateId );

        return updateHolder.getDownloadSizeForSecuredLink( downloadUrl );
    }

    @Override
    public boolean finishPreparationOfDownloadForSecuredLink( String productUpdateId, long size )
    {
        UpdateHolder updateHolder = getUpdateHolder( productUpdateId );

        return updateHolder.finishPreparationOfDownloadForSecuredLink( size );
    }

    /**
     * Starts nothing: unlike download(productUpdateId), it only reports the holder's current
     * download status together with the update's products.
     */
    @Override
    public DownloadStatus downloadForSecuredLink( String productUpdateId )
    {
        UpdateHolder updateHolder = getUpdateHolder( productUpdateId );

        DownloadStatus downloadStatus = new DownloadStatus( updateHolder.getDownloadStatus(), updateHolder.getProductUpdate().getProducts() );
        return downloadStatus;
    }

    @Override
    public void updateDownloadUrl( String productUpdateId, String downloadUrl )
    {
        UpdateHolder updateHolder = getUpdateHolder( productUpdateId );

        updateHolder.updateDownloadUrl( downloadUrl );
    }

    @Override
    public ProductUpdate getProductUpdateById( String productUpdateId )
    {
        UpdateHolder updateHolder = getUpdateHolder( productUpdateId );

        return updateHolder.getProductUpdate();
    }
    
    /**
     * Triggers the download on the holder first, so the returned status reflects whatever state
     * download() left behind.
     */
    @Override
    public DownloadStatus download( String productUpdateId )
    {
        UpdateHolder updateHolder = getUpdateHolder( productUpdateId );
        updateHolder.download();

        DownloadStatus downloadStatus = new DownloadStatus( updateHolder.getDownloadStatus(), updateHolder.getProductUpdate().getProducts() );
        return downloadStatus;
    }
    
    /**
     * Same STARTED to IN_PROGRESS promotion as the code-and-version variant, applied to the update
     * with this id.
     */
    @Override
    public ProductDownloadStatus getProductDownloadProgress( String productUpdateId )
    {
        UpdateHolder updateHolder = getUpdateHolder( productUpdateId );
        setInProgressStatus( updateHolder );
        return updateHolder.getProductDownloadStatus();
    }
    
    @Override
    public ProductInstallStatus getProductInstallStatus( String productUpdateId )
    {
        UpdateHolder updateHolder = getUpdateHolder( productUpdateId );
        return updateHolder.getInstallStatus();
    }
    
    /**
     * Runs the installer through execute() and then reports the resulting install status with the
     * update's products.
     */
    @Override
    public InstallStatus install( String productUpdateId )
    {
        UpdateHolder updateHolder = getUpdateHolder( productUpdateId );
        updateHolder.execute();
        
        InstallStatus installStatus = new InstallStatus( updateHolder.getInstallStatus().getStatus(), updateHolder.getProductUpdate().getProducts() );
        
        return installStatus;
    }
    
    @Override
    public InstallStatus noCredentialsSilentInstall(String productUpdateId){
        
        UpdateHolder updateHolder = getUpdateHolder( productUpdateId );
        updateHolder.executeNoCredentialsSilentInstall();
        
        InstallStatus installStatus = new InstallStatus( updateHolder.getInstallStatus().getStatus(), updateHolder.getProductUpdate().getProducts() );
        
        return installStatus;
    }
    
    /**
     * Only forwards the end notification to the holder for that id; no status is returned.
     */
    @Override
    public void installFinished( String productUpdateId )
    {
        UpdateHolder updateHolder = getUpdateHolder( productUpdateId );
        if (updateHolder != null) {
        	updateHolder.sendInstallEndNotification();
        }
    }
    
    @Override
    public void installCancelled( String productUpdateId )
    {
        UpdateHolder updateHolder = getUpdateHolder( productUpdateId );
        if (updateHolder != null) {
        	updateHolder.sendInstallCancelledNotification();
        }
    }
    
    @Override
    public InstallStatus silentInstall( String productUpdateId )
    {
        UpdateHolder updateHolder = getUpdateHolder( productUpdateId );
        updateHolder.executeSilentInstall();
        
        InstallStatus installStatus = new InstallStatus( updateHolder.getInstallStatus().getStatus(), updateHolder.getProductUpdate().getProducts() );
        
        return installStatus;
    }
    
    /**
     * Only image-based updates are unmounted. IO and interruption failures are logged and not
     * rethrown, so callers go on to record the install outcome.
     */
    public void unmountImage( UpdateHolder updateHolder )
    {
        if ( updateHolder.isImage() )
        {
            try
            {
                applicationResources.unmountImage( updateHolder.getMountedDiscPath() );
            }
            catch ( IOException e )
            {
                ExceptionLogger.logError( logger, e );
            }
            catch ( InterruptedException e )
            {
                ExceptionLogger.logError( logger, e );
            }
        }
    }
    
    /**
     * Unmounts before finishing, so the image is released before the holder records the exit code
     * and sets the final install status.
     */
    @Override
    public InstallStatus silentInstallFinished( String productUpdateId, Integer exitCode )
    {
        // Retrieve update
        UpdateHolder updateHolder = getUpdateHolder( productUpdateId );
        
        // Unmount image
        unmountImage( updateHolder );
        
        // Finish update
        updateHolder.silentInstallFinished( exitCode );
        
        InstallStatus installStatus = new InstallStatus( updateHolder.getInstallStatus().getStatus(), updateHolder.getProductUpdate().getProducts() );
        
        return installStatus;
    }
    
    /**
     * Visits only updates already cached in the map. Each one still in silent install is unmounted
     * and then marked as terminated; a cached update that is not in progress is left alone.
     */
    @Override
    public void silentInstallTerminateAll()
    {
        // Retrieve all updates
        for ( String productUpdateId : updateHashMap.keySet() )
        {
            // If the installation was in progress
            UpdateHolder updateHolder = getUpdateHolder( productUpdateId );
            if ( updateHolder.isSilentInstallInProgress() )
            {
                // Unmount image
                unmountImage( updateHolder );
                
                // Terminate update
                updateHolder.silentInstallerTerminated();
            }
        }
    }
    
    @Override
    public void silentInstallerNotTrusted( String productUpdateId )
    {
        // Retrieve update
        UpdateHolder updateHolder = getUpdateHolder( productUpdateId );
        
        // Finish update
        updateHolder.silentInstallerNotTrusted();
    }
    
	/**
	 * Stores the id as a settings row named "sessionId" through insert on every call; the DAO
	 * decides whether a repeat call replaces or adds a row.
	 */
	@Override
	public void setSessionId( String sessionId )
	{
		FncSettings setting = new FncSettings( "sessionId", sessionId );
		fncSettingsDao.insert( setting );
		
	}

	@Override
	public Products getProducts()
	{
		final Products allProducts = getProductDao().findAll();
		return allProducts;
	}

	/**
	 * Loads all products and removes non-matching ones in place. StringUtils.equals is null-safe,
	 * so a null code keeps only products with a null code. For example, codes A, B, A filtered by
	 * A return two products.
	 */
	@Override
	public Products getProducts( String productCode )
	{
		final Products allProducts = getProductDao().findAll();
		Iterator<Product> iterator = allProducts.iterator();
		while ( iterator.hasNext() )
		{
			Product next = iterator.next();
			if ( !StringUtils.equals( productCode, next.getProductCode() ) )
			{
				iterator.remove();
			}
		}
		return allProducts;
	}

    /**
     * Does nothing when no holder exists for the pair; otherwise it cleans every update the holder
     * owns.
     */
    @Override
    public void deleteProductUpdates( String productCode, String version )
    {
        ProductHolder productHolder = productHolders.get( productCode, version );
        if ( productHolder != null )
        {
            for ( UpdateHolder updateHolder : productHolder.getUpdates() )
            {
                updateHolder.cleanUpdate();
            }
        }
    }
    
    /**
     * Goes through the caching get, so an id missing from the db throws instead of returning null.
     */
    @Override
    public void deleteProductUpdate( String productUpdateId )
    {
        UpdateHolder updateHolder = updateHashMap.get( productUpdateId );
        updateHolder.cleanUpdate(); 
    }

	public ApplicationResources getApplicationResources()
	{
		return applicationResources;
	}

	/**
	 * The setters replace collaborators that field injection otherwise supplies.
	 */
	public void setApplicationResources( ApplicationResources applicationResources )
	{
		this.applicationResources = applicationResources;
	}

	public ProductDao getProductDao()
	{
		return productDao;
	}

	public void setProductDao( ProductDao productDao )
	{
		this.productDao = productDao;
	}


	/**
	 * Direct DAO lookup by product code and version; the holders and the cache are not involved.
	 */
	@Override
	public Product getProduct( String productCode, String productVersion )
	{
		return getProductDao().findByProductCodeAndFncVersion( productCode, productVersion );
	}

    public void setUpdateHashMap( UpdateHashMapImpl updateHashMap )
    {
        this.updateHashMap = updateHashMap;
    }


}
