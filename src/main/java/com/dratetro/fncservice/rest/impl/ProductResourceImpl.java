/*
 * Exposes product download, install, update-query and message operations over REST, mostly by
 * delegating each call to ProductService, UpdateService or the DAOs and reshaping the result. Two
 * reply styles coexist. Response-returning methods wrap the service result as the entity of an
 * HTTP 202 Accepted response. String-returning methods either answer the text "true" or marshal a
 * status object to XML with JAXB. The heaviest logic is in putExternalRefreshable: it reconciles
 * requested refresh flags against stored products, spreads them to products sharing an
 * entitlement, and then asks ScheduleBean for either an update check or a database refresh.
 */
package com.dratetro.fncservice.rest.impl;

import com.dratetro.fncservice.common.Product;
import com.dratetro.fncservice.common.ProductMessage;
import com.dratetro.fncservice.common.ProductMessageInfo;
import com.dratetro.fncservice.common.ProductMessageInfoList;
import com.dratetro.fncservice.common.ProductUpdate;
import com.dratetro.fncservice.common.ProductUpdateInfo;
import com.dratetro.fncservice.common.ProductUpdateInfoList;
import com.dratetro.fncservice.common.Products;
import com.dratetro.fncservice.common.dto.DtoUpdates;
import com.dratetro.fncservice.common.dto.ErrorEntity;
import com.dratetro.fncservice.common.dto.ExternalRefreshableProduct;
import com.dratetro.fncservice.common.dto.ExternalRefreshableProductsContainer;
import com.dratetro.fncservice.common.dto.ProductDownloadStatus;
import com.dratetro.fncservice.common.dto.ProductInstallStatus;
import com.dratetro.fncservice.common.dto.SimpleResponseEntity;
import com.dratetro.fncservice.common.dto.Status;
import com.dratetro.fncservice.common.dto.responses.DownloadStatus;
import com.dratetro.fncservice.common.dto.responses.InstallStatus;
import com.dratetro.fncservice.common.exceptions.ExceptionLogger;
import com.dratetro.fncservice.common.service.ProductService;
import com.dratetro.fncservice.common.service.ScheduleBean;
import com.dratetro.fncservice.dao.ProductDao;
import com.dratetro.fncservice.dao.ProductMessageDao;
import com.dratetro.fncservice.dao.ProductUpdateDao;
import com.dratetro.fncservice.rest.ProductResource;
import com.dratetro.fncservice.service.UpdateService;

import java.io.StringWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProductResourceImpl implements ProductResource {
	public static final Logger logger = LoggerFactory.getLogger(TokenResourceImpl.class);
    @Autowired
    private ProductService productService;
	@Autowired
	private ProductUpdateDao productUpdateDao;
    @Autowired
    private ProductMessageDao productMessageDao;
	@Autowired
	private UpdateService updateService;
	@Autowired
	private ProductDao productDao;

	/**
	 * Used to request a database refresh (setSessionId, putExternalRefreshable) or a forced update
	 * check (putExternalRefreshable).
	 */
	@Autowired
	ScheduleBean scheduleBean;

	public ProductResourceImpl() {
    	
    }

	/**
	 * Starts the download through the service and replies 202 Accepted with the returned
	 * DownloadStatus; the HTTP code is 202 whatever that status reports.
	 */
	@Override
	public Response download(String productCode, String version) {
		DownloadStatus info = this.productService.download(productCode, version);
		return Response.status(Response.Status.ACCEPTED).entity(info).build();
	}

	
	@Override
	public Response install(String productCode, String version) {
		InstallStatus productInformation = this.productService.install(productCode, version);
		return Response.status(Response.Status.ACCEPTED).entity(productInformation).build();
	}

	/**
	 * Even a progress query replies 202 Accepted, so callers must read the status inside the
	 * entity rather than the HTTP code.
	 */
	@Override
	public Response downloadProgress(String productCode, String version) {
		ProductDownloadStatus productDownloadProgress = this.productService.getProductDownloadProgress(
				productCode, version);
		return Response.status(Response.Status.ACCEPTED).entity(productDownloadProgress).build();
	}

	@Override
	public Response installStatus(String productCode, String version) {
		ProductInstallStatus productInstallStatus = this.productService.getProductInstallStatus(productCode, version);
		return Response.status(Response.Status.ACCEPTED).entity(productInstallStatus).build();
	}

	/**
	 * Cancels by product code and version; the reply carries the resulting download status, not a
	 * plain confirmation.
	 */
	@Override
	public Response cancelDownload(String productCode, String version) {
		ProductDownloadStatus productDownloadProgress = this.productService.cancelDownload(productCode, version);
		return Response.status(Response.Status.ACCEPTED).entity(productDownloadProgress).build();
	}
	
	@Override
	public String prepareDownloadForSecuredLink(String productUpdateId) {
		return productService.prepareDownloadForSecuredLink(productUpdateId);
	}
	
	@Override
	public long getDownloadSizeForSecuredLink(String productUpdateId, String downloadUrl) {
		return productService.getDownloadSizeForSecuredLink(productUpdateId, downloadUrl);
	}
	
	@Override
	public boolean finishPreparationOfDownloadForSecuredLink(String productUpdateId, long size) {
		return productService.finishPreparationOfDownloadForSecuredLink(productUpdateId, size);
	}
	
	/**
	 * Marshals the DownloadStatus to an XML string, registering Status and Product in the same
	 * context. A JAXBException is only logged, and whatever text was written before the failure,
	 * possibly none, is returned.
	 */
	@Override
	public String downloadForSecuredLink(String productUpdateId) {
		DownloadStatus info = this.productService.downloadForSecuredLink(productUpdateId);		
		StringWriter responseString = new StringWriter();
		try {			
			
			// A new JAXBContext is built on every call; the same holds for each XML-returning
			// method in this class.
			JAXBContext jaxbContext = JAXBContext.newInstance(DownloadStatus.class, Status.class, Product.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.marshal(info, responseString);
		} catch (JAXBException e) {
			ExceptionLogger.logError(logger, e);
		}
		return responseString.toString();	
	}

	@Override
	public void updateDownloadUrl(String productUpdateId, String downloadUrl){
		productService.updateDownloadUrl(productUpdateId, downloadUrl);
	}
	
	@Override
	public ProductUpdate getProductUpdateById(String productUpdateId){
		return productService.getProductUpdateById(productUpdateId);
	}

	/**
	 * Same XML marshalling pattern as downloadForSecuredLink, but starts a regular download for
	 * the update id.
	 */
	@Override
	public String download(String productUpdateId) {
		DownloadStatus info = this.productService.download(productUpdateId);		
		StringWriter responseString = new StringWriter();
		try {			
			
			JAXBContext jaxbContext = JAXBContext.newInstance(DownloadStatus.class, Status.class, Product.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.marshal(info, responseString);
		} catch (JAXBException e) {
			ExceptionLogger.logError(logger, e);
		}
		return responseString.toString();	
	}

	/**
	 * Returns the service's InstallStatus as XML; a marshalling failure is logged and yields
	 * partial or empty text.
	 */
	@Override
	public String install(String productUpdateId) {
		InstallStatus info = productService.install(productUpdateId);
		StringWriter responseString = new StringWriter();
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(InstallStatus.class, Status.class, Product.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.marshal(info, responseString);
		} catch (JAXBException e) {			
			ExceptionLogger.logError(logger, e);
		}
		return responseString.toString();	
	}

	/**
	 * Same as install, but goes through the service's no-credentials silent install path.
	 */
	@Override
	public String noCredentialsSilentInstall(String productUpdateId) {
		InstallStatus info = productService.noCredentialsSilentInstall(productUpdateId);
		StringWriter responseString = new StringWriter();
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(InstallStatus.class, Status.class, Product.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.marshal(info, responseString);
		} catch (JAXBException e) {			
			ExceptionLogger.logError(logger, e);
		}
		return responseString.toString();	
	}

	/**
	 * Answers "true" once the service call returns; an exception thrown by the service propagates
	 * instead of producing a reply.
	 */
	@Override
	public String installFinished(String productUpdateId) {
		productService.installFinished(productUpdateId);
		return Boolean.TRUE.toString();
	}
	
	@Override
	public String installCancelled(String productUpdateId) {
		productService.installCancelled(productUpdateId);
		return Boolean.TRUE.toString();
	}
	

	@Override
	public String productDefinitionAutoGenerated(String productUpdateId) {
		List<Product> products = productUpdateDao.getFncProductsByProductUpdate(productUpdateId);
		
		if (products != null) {
			for (Product product : products) {
				productDao.updateProductByGenerateProdDef(product, false);
			}
		} else {
			logger.error("Can't reset ProdDef auto-generation: no products found for update");
		}
		
		return Boolean.TRUE.toString();
	}
	
	@Override
	public String silentInstall(String productUpdateId) {
		InstallStatus info = productService.silentInstall(productUpdateId);
		StringWriter responseString = new StringWriter();
		try {			
			JAXBContext jaxbContext = JAXBContext.newInstance(InstallStatus.class, Status.class, Product.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.marshal(info, responseString);
		} catch (JAXBException e) {
			ExceptionLogger.logError(logger, e);
		}
		return responseString.toString();	
	}

	/**
	 * Passes the installer's exit code through to the service and returns the resulting
	 * InstallStatus as XML.
	 */
	@Override
	public String silentInstallFinished(String productUpdateId, Integer exitCode) {		
		InstallStatus info = productService.silentInstallFinished(productUpdateId, exitCode);
		StringWriter responseString = new StringWriter();
		try {			
			JAXBContext jaxbContext = JAXBContext.newInstance(InstallStatus.class, Status.class, Product.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.marshal(info, responseString);
		} catch (JAXBException e) {
			ExceptionLogger.logError(logger, e);
		}
		return responseString.toString();	
	}

	@Override
	public String silentInstallTerminateAll() {
		productService.silentInstallTerminateAll();
		return Boolean.TRUE.toString();
	}
	
	@Override
	public String silentInstallerNotTrusted(String productUpdateId) {
		productService.silentInstallerNotTrusted(productUpdateId);
		return Boolean.TRUE.toString();
	}

	/**
	 * The database refresh is requested only after the service has stored the new session id.
	 */
	@Override
	public String setSessionId(String sessionId) {
		productService.setSessionId(sessionId);
		scheduleBean.sendDatabaseRefresh();
		return Boolean.TRUE.toString();
	}

	@Override
	public String downloadProgress(String productUpdateId) {
		ProductDownloadStatus productDownloadProgress = this.productService.getProductDownloadProgress(productUpdateId);
		
		StringWriter responseString = new StringWriter();
		try {			
			
			// Unlike the download and install replies, this context registers ErrorEntity in place
			// of Product.
			JAXBContext jaxbContext = JAXBContext.newInstance(ProductDownloadStatus.class, Status.class, ErrorEntity.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.marshal(productDownloadProgress, responseString);
		} catch (JAXBException e) {
			ExceptionLogger.logError(logger, e);
		}
		return responseString.toString();	
	}

	@Override
	public String installStatus(String productUpdateId) {
		  ProductInstallStatus installStatus = productService.getProductInstallStatus(productUpdateId);
		
		StringWriter responseString = new StringWriter();
		try {			
			
			JAXBContext jaxbContext = JAXBContext.newInstance(ProductInstallStatus.class, Status.class, ErrorEntity.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.marshal(installStatus, responseString);
		} catch (JAXBException e) {
			ExceptionLogger.logError(logger, e);
		}
		return responseString.toString();	
	}

	/**
	 * Pause replies with a Response, while cancelDownload(String) for the same kind of id replies
	 * with XML text.
	 */
	@Override
	public Response pauseDownload(String productUpdateId) {
		ProductDownloadStatus productDownloadProgress = this.productService.pauseDownload(productUpdateId);
		return Response.status(Response.Status.ACCEPTED).entity(productDownloadProgress).build();
	}
	
	@Override
	public String cancelDownload(String productUpdateId) {
		ProductDownloadStatus productDownloadProgress = this.productService.cancelDownload(productUpdateId);
		StringWriter responseString = new StringWriter();
		try {			
			
			JAXBContext jaxbContext = JAXBContext.newInstance(ProductDownloadStatus.class, Status.class, ErrorEntity.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.marshal(productDownloadProgress, responseString);
		} catch (JAXBException e) {
			ExceptionLogger.logError(logger, e);
		}
		return responseString.toString();	
	}

	/**
	 * The getUpdates overloads narrow the query by product code and version, by product code only,
	 * or by the criteria alone; each replies 202 with the DtoUpdates.
	 */
	@Override
	public Response getUpdates(String productCode, String version, ProductUpdate criteriaUpdate) {
		DtoUpdates updates = this.updateService.getUpdates(productCode, version , criteriaUpdate);
		return Response.status(Response.Status.ACCEPTED).entity(updates).build();
	}
	
	@Override
	public Response getUpdates(String productCode, ProductUpdate criteriaUpdate) {
		
		DtoUpdates updates = this.updateService.getUpdates(productCode, criteriaUpdate);
		return Response.status(Response.Status.ACCEPTED).entity(updates).build();
	}
	
	/**
	 * Builds criteria whose only field set here is the id and reuses the criteria-based query, so
	 * the reply has the same DtoUpdates shape as getUpdates(criteria).
	 */
	@Override
	public Response getUpdate(String updateId) {
		
		ProductUpdate criateria = new ProductUpdate();
		criateria.setId(updateId);
		DtoUpdates updates = this.updateService.getUpdates(criateria);
		return Response.status(Response.Status.ACCEPTED).entity(updates).build();
	}
	
	/**
	 * Deletes the updates for a product code and version and confirms with a SimpleResponseEntity
	 * holding true.
	 */
	@Override
	public Response deleteUpdate(String productCode, String version) {
		this.productService.deleteProductUpdates(productCode, version);
		return Response.status(Response.Status.ACCEPTED).entity(new SimpleResponseEntity(Boolean.TRUE)).build();
	}
	
	@Override
	public String deleteUpdate(String updateId) {		
		this.productService.deleteProductUpdate(updateId);
		return Boolean.TRUE.toString();
	}

	@Override
	public Response getUpdates(ProductUpdate criteriaUpdate) {
		DtoUpdates updates = this.updateService.getUpdates(criteriaUpdate);
		return Response.status(Response.Status.ACCEPTED).entity(updates).build();
	}

	
	/**
	 * Builds one ProductUpdateInfo per product and update pair: for each product from the service,
	 * the DAO is queried by product id and each update is merged with its product. Example: two
	 * products with 3 and 0 updates give 3 entries. The list is then marshalled to XML.
	 */
	@Override
	public String productUpdateInfoList() {
		ProductUpdateInfoList productUpdateInfoList = new ProductUpdateInfoList();
		Products products = productService.getProducts();
		for (Product product : products) {
			List<ProductUpdate> updates = productUpdateDao.findByFncProductId(product.getId());
			for (ProductUpdate update : updates) {
				ProductUpdateInfo updateInfoItem = new ProductUpdateInfo();
				updateInfoItem.populateWithProductAndProductUpdate(product, update);
				productUpdateInfoList.addUpdateInfo(updateInfoItem);
			}
		}
		
		StringWriter responseString = new StringWriter();
		try {			
			JAXBContext jaxbContext = JAXBContext.newInstance(ProductUpdateInfoList.class, ProductUpdateInfo.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.marshal(productUpdateInfoList, responseString);
		} catch (JAXBException e) {
			ExceptionLogger.logError(logger, e);
		}
		return responseString.toString();
	}

	/**
	 * Same pairing as productUpdateInfoList, but over each product's stored messages.
	 */
	@Override
	public String productMessageInfoList() {
		ProductMessageInfoList productMessageInfoList = new ProductMessageInfoList();
		Products allProducts = productService.getProducts();
		for (Product product : allProducts) {
			List<ProductMessage> messages = productMessageDao.findByFncProductId(product.getId());
			for (ProductMessage message : messages) {
				ProductMessageInfo messageInfoItem = new ProductMessageInfo();
				messageInfoItem.populateWithProductAndProductMessage(product, message);
				productMessageInfoList.addMessageInfo(messageInfoItem);
			}
		}
		
		StringWriter responseString = new StringWriter();
		try {			
			JAXBContext jaxbContext = JAXBContext.newInstance(ProductMessageInfoList.class, ProductMessageInfo.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.marshal(productMessageInfoList, responseString);
		} catch (JAXBException e) {
			ExceptionLogger.logError(logger, e);
		}
		return responseString.toString();
	}

	/**
	 * Marks every stored message as viewed in one DAO call and replies "true".
	 */
	@Override
	public String setAllMessagesViewedByUser() {
		productMessageDao.updateAllMessagesAsViewedByUser();
		return Boolean.TRUE.toString();
	}
	
	public void setUpdateService(UpdateService updateService) {
		this.updateService = updateService;
	}
	
	public void setProductService(ProductService productService) {
		this.productService = productService;
    }
	
    /**
     * Applies the requested externally-refreshable flags to stored products and returns "true"
     * when at least one change calls for an update check, otherwise "false". Requested entries are
     * matched to stored products by product code and FNC version. Set membership relies on
     * ExternalRefreshableProduct's equals and hashCode.
     */
    @Override
    public String putExternalRefreshable(ExternalRefreshableProductsContainer externalRefreshableProductsContainer)
    {
    	// Becomes true when any status change, as judged by setExternalRefreshableStatus, warrants
    	// a fresh update check.
    	boolean performCheckForUpdates = false;    
    	Set<ExternalRefreshableProduct> enabledProducts = new HashSet<>();
    	Set<ExternalRefreshableProduct> disabledProducts = new HashSet<>();
    	for (ExternalRefreshableProduct product : externalRefreshableProductsContainer.getExternalRefreshableProducts())
    	{
    		ExternalRefreshableProduct productFromDb = productDao.findExternalRefreshableProduct (
    				product.getProductCode(), product.getFncVersion());
    		// Requested products with no stored match are skipped entirely, including
    		// related-product discovery.
    		if (productFromDb == null) {
    			continue;
    		}
    		
    		// The stored object, not the request object, goes into the sets, so later writes act
    		// on the database record.
    		if (product.isExternalRefreshable()) {
    			enabledProducts.add(productFromDb);
    		} else {
    			disabledProducts.add(productFromDb);
    		}
    		
			// related products discovery: add the ones with some common entitlement
    		if (productFromDb.getCategory().contains("Artist Suite") && 
    			!productFromDb.getProductCode().equals("{C5A79F18-4DFD-AA65-2903-591F19F96137}") &&
    			!productFromDb.getProductCode().equals("{C5A79F18-4DFD-AA65-2903-591F340866E0}")) {
    			
    			// A non-empty entitlement sent with the request wins; otherwise the stored one is
    			// used. Example: request "" and stored "E1,E2" gives "E1,E2".
    			String entitlementId = null;
    			if (product.getEntitlementId() != null && !product.getEntitlementId().isEmpty()) {
    				entitlementId = product.getEntitlementId();
    			} else {
    				entitlementId = productFromDb.getEntitlementId();
    			}
    			
    			// Related products take the requested flag of the product that led to them.
    			if (product.isExternalRefreshable()) {
    				addRelatedProducts(enabledProducts, productFromDb, entitlementId);
    			} else {
    				addRelatedProducts(disabledProducts, productFromDb, entitlementId);
    			}
			}
			
		}    	
    	
    	// remove products from set of disabled (isExternalRefreshable == false), if they are also
    	// presented in set of enabled (isExternalRefreshable == true)
    	for (ExternalRefreshableProduct product : enabledProducts) {
    		// A product requested both ways, directly or through a shared entitlement, ends up
    		// only in the enabled set.
    		if (disabledProducts.contains(product)) {
    			disabledProducts.remove(product);
    		}
    	}
    	
    	// Enabled products are written before disabled ones; the sets are now disjoint, so no
    	// product is written twice.
    	for (ExternalRefreshableProduct product : enabledProducts) {
    		if (setExternalRefreshableStatus(product, true /*setEnabled*/)) {
    			performCheckForUpdates = true;	// flag to perform 'checkForUpdates'
    		}
    	}
    	
    	for (ExternalRefreshableProduct product : disabledProducts) {
    		if (setExternalRefreshableStatus(product, false /*setEnabled*/)) {
    			performCheckForUpdates = true;	// flag to perform 'checkForUpdates'
    		}
    	}
    	
    	// Exactly one of the two scheduler calls is made: a forced update check when some change
    	// needs it, otherwise a database refresh.
    	if (performCheckForUpdates) {
    		scheduleBean.updateAnyway();
		} else {
			scheduleBean.sendDatabaseRefresh();
		}
    	
    	Boolean coolboolean =  new Boolean(performCheckForUpdates);	
    	return coolboolean.toString();
    }
    
    /**
     * Writes the new flag only when it differs from the stored one, then reports whether the
     * change needs an update check. That is true when enabling a product with no stored updates,
     * or disabling one that has updates. Example: enabling with 0 updates gives true, enabling
     * with 3 updates gives false, and an unchanged flag gives false with no write.
     */
    private boolean setExternalRefreshableStatus(ExternalRefreshableProduct product, boolean status) {
		boolean statusChanged = false;
		
		if (status != product.isExternalRefreshable()) {
			// Mutates the passed-in stored object, then persists it.
			product.setExternalRefreshable(status);
			productDao.updateExternalRefreshableProductStatus(product);

			boolean updatesAvailable = false;
			if (productUpdateDao.getNumberOfUpdatesForProductId(product.getFncProductId()) > 0) {
				updatesAvailable = true;
			}
			
			// the change matters only when the new status and the availability of updates differ
			if((  status && !updatesAvailable) || 
			   ( !status &&  updatesAvailable) ) {				
				statusChanged = true;
			}
		}
		
		return statusChanged;
	}
    
    /**
     * Adds to the given set every stored product that shares any of the comma-separated
     * entitlements, skipping the main product itself. Null or empty inputs return without change.
     */
    private void addRelatedProducts(Set<ExternalRefreshableProduct> products, 
    								ExternalRefreshableProduct mainProduct, String entitlementId) {

    	if (products == null || mainProduct == null || entitlementId == null
    			|| entitlementId.isEmpty()) {
    		return;
    	}
    	
    	String entitlementArray[] = splitEntitlements(entitlementId);
    	
    	if (entitlementArray == null || entitlementArray.length == 0) {
    		return;
    	}
    	
    	// One DAO lookup per entitlement; a product found under several entitlements appears once
    	// in the set.
    	for (String entitlement : entitlementArray) {
			List<ExternalRefreshableProduct> relatedProducts =
					productDao.findExternalRefreshableProductsByEntitlementId(entitlement);
			
			for (ExternalRefreshableProduct product : relatedProducts) {
				// exclude the main product from the related items
				if (product.equals(mainProduct)) {
					continue;
				}
				
				products.add(product);
			}
		}
	}
	
	/**
	 * Strips all whitespace and splits on commas, returning null only for an empty string.
	 * Example: " E1, E2 ,E3" becomes "E1,E2,E3" and then three entries. String.split drops
	 * trailing empty entries, so "E1," yields one.
	 */
	private String[] splitEntitlements(String entitlementId) {
		String result[] = null;
		
		if (entitlementId.length() > 0) {
			entitlementId = entitlementId.replaceAll("\\s", "");
			result = entitlementId.split(",");
		}

		return result;
	}

	/**
	 * Replies with "true" in a SimpleResponseEntity as soon as any stored update has a download or
	 * install status of UNZIPPING, IN_PROGRESS or STARTED, and "false" otherwise. Any exception,
	 * including the two thrown here for a missing DAO or a null list, is logged and leaves the
	 * answer "false".
	 */
	@Override
	public Response isAnyDownloadOrInstallInProgress() {
		Boolean result = false;
		
		try {
			if (productUpdateDao == null) {
				throw new Exception("ProductUpdateDao is not available. Can't check if any downloads or installs in progress.");
			}

			List<ProductUpdate> productUpdateList = productUpdateDao.findAll();
			if (productUpdateList == null) {
				throw new Exception("List of product updates is null.  Can't check if any downloads or installs in progress.");
			}
			
			for (ProductUpdate productUpdate : productUpdateList) {
				String productUpdateId = productUpdate.getId();
				
				// Updates without an id are logged and skipped; the id printed in that log line is
				// always null.
				if (productUpdateId == null) {
					logger.error("Can't get download and install status for productUpdateId = " + productUpdateId);
					continue;
				}
				
				// Get the download progress of this product update
				ProductDownloadStatus productDownloadProgress = this.productService.getProductDownloadProgress(productUpdateId);
				// Download status is checked before install status, and the first match stops the
				// scan.
				if (productDownloadProgress != null) {
					Status downloadStatus = productDownloadProgress.getStatus();

					if (downloadStatus != null && (downloadStatus == Status.UNZIPPING
							|| downloadStatus == Status.IN_PROGRESS || downloadStatus == Status.STARTED)) 
					{
						result = true;
						break;
					}
				}
				
				// Get the install progress of this product update
				ProductInstallStatus productInstallStatus = this.productService.getProductInstallStatus(productUpdateId);
				if (productInstallStatus != null) {
					Status installStatus = productInstallStatus.getStatus();

					if (installStatus != null && (installStatus == Status.UNZIPPING
							|| installStatus == Status.IN_PROGRESS || installStatus == Status.STARTED)) 
					{
						result = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			ExceptionLogger.logError(logger, e);
		}
		
		return Response.status(Response.Status.ACCEPTED).entity(new SimpleResponseEntity(result.toString())).build();
	}	
}
