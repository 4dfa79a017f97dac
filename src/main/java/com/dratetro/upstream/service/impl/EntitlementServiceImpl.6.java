package com.dratetro.upstream.service.impl;

import com.dratetro.fncservice.common.BundledPlugin;
import com.dratetro.fncservice.common.Product;
import com.dratetro.fncservice.common.dto.responses.Account;
import com.dratetro.fncservice.common.dto.responses.Address;
import com.dratetro.fncservice.common.dto.responses.Entitlement;
import com.dratetro.fncservice.common.dto.responses.Entitlements;
import com.dratetro.fncservice.common.dto.responses.ProductCodeVersion;
import com.dratetro.fncservice.common.dto.responses.ProductDetail;
import com.dratetro.fncservice.common.dto.responses.ProductDetailCollection;
import com.dratetro.fncservice.common.dto.responses.Token;
import com.dratetro.fncservice.common.exceptions.ExceptionLogger;
import com.dratetro.fncservice.common.exceptions.OfflineModeException;
import com.dratetro.fncservice.common.exceptions.SocketNotificationError;
import com.dratetro.fncservice.common.exceptions.SocketNotificationErrorException;
import com.dratetro.fncservice.common.json.Fnc;
import com.dratetro.fncservice.common.json.JsonProduct;
import com.dratetro.fncservice.common.serialization.XmlClassSerializer;
import com.dratetro.fncservice.common.service.ScheduleBean;
import com.dratetro.fncservice.common.websocket.BasicSocketNotification;
import com.dratetro.fncservice.common.websocket.NotificationError;
import com.dratetro.fncservice.common.websocket.ProductDetailsContent;
import com.dratetro.fncservice.dao.AccountDao;
import com.dratetro.fncservice.dao.BundledPluginsDao;
import com.dratetro.fncservice.dao.EntitlementDao;
import com.dratetro.fncservice.dao.ProductDao;
import com.dratetro.fncservice.dao.PurchasedPluginsDao;
import com.dratetro.fncservice.dao.RowEntitlementsDao;
import com.dratetro.fncservice.dao.UpstreamLinksDao;
import com.dratetro.fncservice.dao.entitie.PurchasedPluginsEntity;
import com.dratetro.fncservice.dao.entitie.RowEntitlementsEntity;
import com.dratetro.fncservice.dao.entitie.UpstreamLinksEntity;
import com.dratetro.fncservice.dao.service.DatabaseUtils;
import com.dratetro.fncservice.event.SendMessageEvent;
import com.dratetro.fncservice.event.publisher.EventPublisher;
import com.dratetro.upstream.service.EntitlementService;
import com.damnhandy.uri.template.UriTemplate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Loads subscriptions, free entitlements and bundled plugins for an account from upstream and
 * stores them through the DAOs. It also publishes the account's product details as a socket
 * notification.
 */
@Component
public class EntitlementServiceImpl implements EntitlementService {
    public    static final Logger logger = LoggerFactory.getLogger(EntitlementServiceImpl.class);

    @Resource(name = "accountDaoCached")
    private AccountDao accountDao;

    @Autowired
    EventPublisher eventPublisher;

    @Autowired
    private DatabaseUtils databaseUtils;

    @Autowired
    private PurchasedPluginsDao purchasedPluginsDao;

    @Autowired
    private ScheduleBean scheduleBean;

    @Autowired
    private ProductDao productDao;

    // for BundledPlugins from avid.account.sf
    @Autowired
    private BundledPluginsDao bundledPluginsDao;

    @Autowired
    private RowEntitlementsDao rowEntitlementsDao;

    @Autowired
    private UpstreamLinksDao upstreamLinksDao;

    @Autowired
    private EntitlementDao entitlementDao;

    /**
     * getFreeEntitlementsSKUByToken fills this field and fetchEntitlementsFromUpstream reads it
     * afterwards, so that call must come first. As a Spring component this bean is shared, so
     * concurrent fetches for different accounts use the same field.
     */
    private List<BundledPlugin> freeEntitlementBundlePlugins;

    /**
     * For each stored bundled plugin, this looks up products by "P/N:" plus the SKU with all
     * whitespace removed, so SKU "AB 12" becomes "P/N:AB12". A failure is only logged. If it
     * happens before the final add, the entitlement gets no product codes.
     */
    private void attachBundledPluginsToEntitlements(Entitlement entitlement) {

        try {
            List <BundledPlugin> bundledPluginList = bundledPluginsDao.findByEntitlementId(entitlement.getId());

            Collection <ProductCodeVersion> productCodeVersionCollection = new ArrayList<>();

            for (BundledPlugin bundledPlugin :
                    bundledPluginList) {
                String sku = bundledPlugin.getSku();
                Collection <Product> productByEntitlementIdCollection = productDao.findProductByEntitlementId("P/N:" + sku.replaceAll("\\s+",""));

                for (Product product:
                     productByEntitlementIdCollection) {

                    ProductCodeVersion productCodeVersion = new ProductCodeVersion();
                    productCodeVersion.setProductCode(product.getProductCode());
                    productCodeVersion.setProductVersion(product.getFncVersion());
                    productCodeVersion.setProductName(product.getProductName());
                    productCodeVersionCollection.add(productCodeVersion);
                }
            }

            entitlement.addProductCodeVersions(productCodeVersionCollection);

        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    @Override
    public void getProductDetails(Account account) throws Exception {
        if (account != null) {
            // The work runs on a new thread, so the caller returns at once. Failures inside it are
            // only logged below and never reach the caller.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Token token = account.getTokenByName("avidAccessToken");
                        String productDetailAsXmlString = "";

                        Collection<Entitlement> entitlementCollection = account.getEntitlementCollection();
                        // An account without entitlements is neither stored nor notified.
                        if (entitlementCollection.size() > 0) {
                            for (Entitlement entitlement : entitlementCollection
                                    ) {
                                String redemptionCode = entitlement.getRedemptionCode();
                                Date endDate = entitlement.getEndDate();
                                // Only entitlements with a redemption code are queried for
                                // licensing info.
                                if (redemptionCode.equals("") == false && endDate.toString().equals("") == false) {
                                    StringBuilder address = new StringBuilder(getAvidEntitlementsServer() + "api/subscriptions/licensinginfo");
                                    address.append("?redemptionCode=");
                                    address.append(redemptionCode);
                                    address.append("&subscriptionEndDate=");
                                    address.append(endDate.toString());
                                    productDetailAsXmlString = getSubscriptionsAsJsonStringFromService(address.toString(), "avidAccessToken", token.getValue());

                                    // An empty response skips only this entitlement. It keeps
                                    // whatever product detail collection it already had.
                                    if (productDetailAsXmlString == null || productDetailAsXmlString.isEmpty()) {
                                        logger.error("Can't fetch product details from upstream");
                                        continue;
                                    } else {
                                        productDetailAsXmlString = preHandleResponse(productDetailAsXmlString, "xmlns=\"http://schemas.datacontract.org/2004/07/Avid.Web.Services.ViewModels\"");
                                    }

                                    ProductDetailCollection productDetailCollection = getProductDetailsAsXmlStringFromService(productDetailAsXmlString);
                                    entitlement.setProductDetailCollection(productDetailCollection);
                                }
                            }
                            account.setEntitlementCollection(entitlementCollection);
                            accountDao.insert(account);

                            // wait dbReady
                            Object lockObject = new Object();
                            scheduleBean.setObjectToNotify(lockObject);
                            synchronized (lockObject) {
                                while (scheduleBean.isDbReady() == false) {
                                    lockObject.wait(120000L);
                                }
                            }

                            Collection<ProductDetail> productDetailCollection = new ArrayList<>();

                            String xmlToSend = "";

                            // This rereads the account after the insert, so the notification is
                            // built from what the database holds.
                            Account accountByEmail = accountDao.findByEmail(account.getEmail());
                            Collection<Entitlement> entitlementCollectionAfterDatabaseUpdate = accountByEmail.getEntitlementCollection();
                            if (entitlementCollectionAfterDatabaseUpdate != null && entitlementCollectionAfterDatabaseUpdate.size() > 0) {
                                for (Entitlement entitlement :
                                        entitlementCollectionAfterDatabaseUpdate
                                        ) {
                                    Collection<ProductDetail> productDetailCollectionFromEntitlement = entitlement.getProductDetailCollection();

                                    String machineName = entitlement.getMachineName();
                                    String productLine = entitlement.getProductLine();
                                    // Here the whitespace-free product line is used as is, without
                                    // the "P/N:" prefix used for bundled plugin SKUs.
                                    Collection<Product> productByEntitlementIdCollection = productDao.findProductByEntitlementId(productLine.replaceAll("\\s+",""));

                                    Collection<ProductCodeVersion> productCodeVersionCollection = new ArrayList<>();
                                    for (Product product :
                                            productByEntitlementIdCollection) {
                                        ProductCodeVersion productCodeVersion = new ProductCodeVersion();

                                        productCodeVersion.setProductCode(product.getProductCode());
                                        productCodeVersion.setProductVersion(product.getFncVersion());

                                        productCodeVersionCollection.add(productCodeVersion);
                                    }

                                    // Every product detail of one entitlement shares the same code
                                    // list instance and gets its entitlement's machine name.
                                    for (ProductDetail productDetail : productDetailCollectionFromEntitlement) {
                                        productDetail.setProductCodeVersionCollection(productCodeVersionCollection);
                                        productDetail.setMachineName(machineName);
                                    }

                                    productDetailCollection.addAll(productDetailCollectionFromEntitlement);
                                }

                                ProductDetailCollection pDC = new ProductDetailCollection();
                                pDC.setCollection(productDetailCollection);

                                ProductDetailsContent data = new ProductDetailsContent();
                                data.setData(pDC);

                                BasicSocketNotification<ProductDetailsContent> productDetailsNotification =
                                        BasicSocketNotification.createNotification("productDetails", "avid.productDetails.update", data);

                                NotificationError error = new NotificationError();
                                // The success code is attached as an error element even on
                                // success.
                                error.setErrorCode(Integer.toString(SocketNotificationError.SUCCESS.getErrorCode()));

                                productDetailsNotification.addError(error);
                                xmlToSend = XmlClassSerializer.getXmlStringByClass(productDetailsNotification);
                                // Line breaks are removed and the xsi:type attribute and its
                                // namespace declaration are cut out. The replaced text must match
                                // the serializer output exactly, or it stays in.
                                xmlToSend = xmlToSend.replaceAll("\\r|\\n","").replaceAll(" xsi:type=\"entitlementContent\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"","");
                                eventPublisher.publishEvent(SendMessageEvent.class,
                                        xmlToSend, "productDetails", "avid.productDetails.update");
                            } else {
                                // This also covers a reread account that has no entitlements.
                                logger.error("Product details notification is empty and hasn't been sent");
                            }
                        }
                    } catch (Exception e) {
                        ExceptionLogger.logError(logger, e);
                    }
                }
            }).start();
        } else {
            logger.error("Account is null");

        }
    }



    /**
     * The entitlement ID is inserted unescaped into the JSON filter on parentSubscriptionId. Any
     * failure, including a null response, is rethrown as GET_BUNDLED_PLUGINS_ERROR.
     */
    private List<BundledPlugin> getBundledPluginByEntitlementId(String entitlementId, Token token) throws SocketNotificationErrorException {

        List<BundledPlugin> bundledPlugins = null;
        // fetch SKUs from avid.account.sf
        try {
            String encodedFilter = "[{\"field\":\"parentSubscriptionId\",\"operator\":\"=\",\"value\":\"" + entitlementId + "\"}]";
            UpstreamLinksEntity avidServiceTemplate = upstreamLinksDao.findByServiceName("avid:services");
            String path = new StringBuilder().append("/principals/")
                    .append(token.getIdentityId()).append("/subscriptions")
                    .append("?includeFields=Id,Name,SubscriptionStatus,SubscriptionType,ProductName,OwnersEmail,EndDate,StartDate,SKU&filters=")
                    .append(encodedFilter)
                    .toString();

            String url = buildAddressFromURITemplate(avidServiceTemplate.getAddress(), "avid.account.sf", path);
            String jsonString = getSkuAsJsonStringFromService(url, "avidAccessToken", token.getValue());

            if (jsonString == null) {
                throw new Exception("Can't get bundled plugins by entitlement id");
            }
            bundledPlugins = BundledPlugin.getBundledPluginByJson(jsonString);
        } catch (Exception e) {
            ExceptionLogger.logError(logger, e);
            throw new SocketNotificationErrorException(SocketNotificationError.GET_BUNDLED_PLUGINS_ERROR);
        }
        return bundledPlugins;
    }

    /**
     * The local list shadows the field, so this method never changes the field. Every purchased
     * plugin is checked against every product. A SKU contained in the entitlement IDs of n
     * products yields n identical entries.
     */
    public Collection<BundledPlugin> getBundlePluginsByOrderItems() {
        List<BundledPlugin> freeEntitlementBundlePlugins = new ArrayList<>();
        List<PurchasedPluginsEntity> allPurchasedPlugins = purchasedPluginsDao.findAll();
        Fnc fnc = databaseUtils.generateFnc();
        List<JsonProduct> products = fnc.getProducts();
        for (PurchasedPluginsEntity purchasedPluginsEntity:
                allPurchasedPlugins) {
            for (JsonProduct jsonProduct:
                    products) {
                // Empty values are skipped because contains("") is true for every string, which
                // would match every product.
                if (jsonProduct.getEntitlementID().equals("") == false &&
                        purchasedPluginsEntity.getSku().equals("") == false) {
                    if (jsonProduct.getEntitlementID().contains(purchasedPluginsEntity.getSku())) {
                        BundledPlugin bundledPlugin = new BundledPlugin();
                        bundledPlugin.setEntitlementId("");
                        bundledPlugin.setName("freeEntitlementPlugin");
                        bundledPlugin.setSubscriptionStatus("Active");
                        bundledPlugin.setSubscriptionType("");
                        bundledPlugin.setProductName("");
                        bundledPlugin.setOwnersEmail("");
                        bundledPlugin.setEndDate("");
                        bundledPlugin.setStartDate("");
                        bundledPlugin.setSku(purchasedPluginsEntity.getSku());
                        freeEntitlementBundlePlugins.add(bundledPlugin);
                    }
                }
            }
        }
        return freeEntitlementBundlePlugins;
    }

    /**
     * A free entitlement is created only when at least one purchased plugin matched a product. The
     * matched plugins themselves are not kept.
     */
    private Entitlement getFreeEntitlementByOrderItems(Account account) {
        Entitlement freeEntitlement = null;
        Collection<BundledPlugin> freeEntitlementBundlePlugins = getBundlePluginsByOrderItems();
        if (freeEntitlementBundlePlugins != null && freeEntitlementBundlePlugins.size() > 0) {
            freeEntitlement = getFreeEntitlement(account.getId(), "FreeEntitlement", "FreeEntitlement");
            freeEntitlement.setProductLine("PL");
        }
        return freeEntitlement;
    }


    /**
     * Errors are logged and null is returned, so this never throws despite its signature. On an
     * empty or null response the field keeps its previous value.
     */
    private Entitlement getFreeEntitlementsSKUByToken(Account account) throws SocketNotificationErrorException {
        Entitlement freeEntitlement = null;
        try {
            Token token = account.getTokenByName("avidAccessToken");

            UpstreamLinksEntity avidServiceTemplate = upstreamLinksDao.findByServiceName("avid:services");
            String path = "/principals/" + token.getIdentityId() + "/free-entitlements";

            String url = buildAddressFromURITemplate(avidServiceTemplate.getAddress(), "avid.account.sf", path);
            String jsonString = getSkuAsJsonStringFromServiceForFreeEntitlement(url, "avidAccessToken", token.getValue());

            if (jsonString == null || jsonString.equals("")) {
                throw new Exception("Can't get bundled plugins by entitlement id");
            }
            freeEntitlementBundlePlugins = BundledPlugin.getFreeEntitlementBundledPluginByJson(jsonString);
            if (freeEntitlementBundlePlugins != null && freeEntitlementBundlePlugins.size() > 0) {
                freeEntitlement = getFreeEntitlement(account.getId(), "FreeEntitlement", "FreeEntitlement");
                freeEntitlement.setProductLine("PL");
            }
        } catch (Exception e) {
            ExceptionLogger.logError(logger, e);

        }
        return freeEntitlement;
    }

    /**
     * Entries named "FreeEntitlement" are skipped because their plugins come from the
     * free-entitlements endpoint. An entitlement with no plugins keeps its previously stored rows,
     * since insertWithClean is not called. The first failure stops the loop, and entitlements
     * handled before it stay stored.
     */
    private void getBundledPlugins(Collection<Entitlement> entitlementCollection, Token token) throws SocketNotificationErrorException {
        // fetch SKUs from avid.account.sf
        try {
            for (Entitlement entitlement :
                    entitlementCollection) {
                if (entitlement.getProductName() != null &&
                        entitlement.getProductName().equals("FreeEntitlement")) {
                    continue;
                }

                List<BundledPlugin> bundledPlugins = getBundledPluginByEntitlementId(entitlement.getId(), token);
                if (bundledPlugins != null && bundledPlugins.size() > 0) {
                    bundledPluginsDao.insertWithClean(entitlement.getId(), bundledPlugins);
                }
            }
        }catch (Exception e) {
            AppManError appManError = new AppManError(
                    ErrorType.ENTITLEMENTS_ERROR,
                    ErrorSubtype.ENTITLEMENTS_ERROR_BUNDLED);

            appManError.setErrorInternalDescription("Error while getting bundled plugins");
            appManError.setErrorInternalId("BUNDLED_PLUGINS_ERROR");

            // send error to UI
            sendErrorToUI(appManError);

            ExceptionLogger.logError(logger, e);
            throw new SocketNotificationErrorException(SocketNotificationError.GET_BUNDLED_PLUGINS_ERROR);
        }
    }

    @Override
    public void fetchEntitlementsFromUpstream(Account account) throws SocketNotificationErrorException, OfflineModeException {

        // This holds a failure from the purchase or bundled plugin steps while processing goes on.
        // A later failure overwrites an earlier one, and the finally block throws what is left.
        SocketNotificationError error = null;
        try {
            if (account == null) {
                throw new Exception("Account is null");
            }
            try {
                getPurchases(account);
            }
            catch (SocketNotificationErrorException e) {
                error = e.getSocketNotificationError();
            }

            Token token = account.getTokenByName("avidAccessToken");
            // A token whose value is "0" ends the fetch here. Purchases were already fetched, and
            // a recorded purchase error still throws from the finally block.
            if (token != null && token.getValue().equals("0")) {
                return;
            }

            UpstreamLinksEntity avidServiceTemplate = upstreamLinksDao.findByServiceName("avid:services");
            String path = "/principals/" + token.getIdentityId() + "/subscriptions";

            String url = buildAddressFromURITemplate(avidServiceTemplate.getAddress(), "avid.account.sf", path);
            String entitlementsAsJsonString = getSubscriptionsAsJsonStringFromService(url, token.getName(), token.getValue());

            if (entitlementsAsJsonString == null) {
                throw new Exception("Can't fetch subscriptions from upstream");
            }
            // An empty body returns without storing anything and without touching the cached
            // account.
            if (entitlementsAsJsonString.isEmpty()) {
                return;
            }

            Entitlements entitlements = getEntitlementsFromJson(entitlementsAsJsonString);

            Collection<Entitlement> cancelledEntitlements = null;
            // Cancelled entries are collected first and removed in a second loop. Removing them in
            // this loop would change the collection while it is being iterated.
            for (Entitlement entitlement :
                    entitlements) {
                if (entitlement.getSubscriptionStatus() != null && entitlement.getSubscriptionStatus().equals("Cancelled")) {
                    if (cancelledEntitlements == null) {
                        cancelledEntitlements = new ArrayList<Entitlement>();
                    }
                    cancelledEntitlements.add(entitlement);
                }
            }

            if (cancelledEntitlements != null) {
                for (Entitlement entitlement :
                        cancelledEntitlements) {
                    entitlementDao.deleteById(entitlement.getId());
                    entitlements.remove(entitlement);
                }
                // accountDao is the cached DAO, and the rows were deleted through entitlementDao.
                // Clearing the caches stops later reads from returning the deleted entitlements.
                accountDao.clearCaches();
            }

            RowEntitlementsEntity rowEntitlementsEntity = new RowEntitlementsEntity();
            rowEntitlementsEntity.setKey("MARKETPLACE_SUBSCRIPTIONS");
            rowEntitlementsEntity.setValue(entitlementsAsJsonString);
            rowEntitlementsEntity.setAccountId(account.getId());
            // The raw response is stored, including the cancelled entries that were just removed
            // from the list.
            rowEntitlementsDao.insert(rowEntitlementsEntity);

            account.addEntitlementCollection(entitlements);

            Entitlement freeEntitlement = getFreeEntitlementsSKUByToken(account);
            if (freeEntitlement != null) {
                account.getEntitlementCollection().add(freeEntitlement);
            }

            Entitlement freeEntitlementByOrderItems = getFreeEntitlementByOrderItems(account);
            if (freeEntitlementByOrderItems != null) {
                account.getEntitlementCollection().add(freeEntitlementByOrderItems);
            }

            // The entitlements are stored before the address fetch, so a failed address fetch
            // below leaves them stored.
            accountDao.insert(account);

            if (account.getAddressCollection() == null || account.getAddressCollection().size() == 0) {
                path = "/principals/" + token.getIdentityId();

                url = buildAddressFromURITemplate(avidServiceTemplate.getAddress(), "avid.account.sf", path);
                String addressAsJsonString = getSubscriptionsAsJsonStringFromService(url, token.getName(), token.getValue());

                if (addressAsJsonString == null || addressAsJsonString.isEmpty()) {
                    throw new Exception("Can't fetch Avid Account SF from upstream");
                }

                Address address = Address.getAddressFromJsonString(addressAsJsonString);
                account.addAddressToAddressCollection(address);
                // The email is taken from the address. getProductDetails later reloads the account
                // by this email.
                account.setEmail(address.getUserEmail());

                accountDao.insert(account);
            }

            try {
                // Only the upstream entitlements are passed here. The free entitlement's plugins
                // were fetched earlier and are stored separately.
                getBundledPlugins(entitlements, token);
                if (freeEntitlement != null) {
                    bundledPluginsDao.insertWithClean(freeEntitlement.getId(), freeEntitlementBundlePlugins);
                }
            }
            catch (SocketNotificationErrorException e) {
                error = e.getSocketNotificationError();
            }
        } catch (OfflineModeException e) {
            throw e;
        }
        catch (AppManError ex) {
            ex.setErrorTypeAndSubtype(ErrorType.ENTITLEMENTS_ERROR, ErrorSubtype.ENTITLEMENTS_ERROR_SUBSCRIPTIONS);
            ex.setErrorInternalDescription("Error while retriving subscriptions from service: " + ex.getErrorInternalDescription());
            ex.setErrorInternalId("SUBSCRIPTIONS_ERROR");

            // send error to UI
            sendErrorToUI(ex);
        }
        catch (Exception e) {
            AppManError appManError = new AppManError(
                    ErrorType.ENTITLEMENTS_ERROR,
                    ErrorSubtype.ENTITLEMENTS_ERROR_SUBSCRIPTIONS);
            appManError.setErrorInternalDescription("Error while retriving subscriptions from service: " + e.getMessage());
            appManError.setErrorInternalId("SUBSCRIPTIONS_ERROR");

            // send error to UI
            sendErrorToUI(appManError);

            ExceptionLogger.logError(logger, e);
            throw new SocketNotificationErrorException(SocketNotificationError.FETCH_ENTITLEMENTS_FROM_UPSTREAM_ERROR);
        }
        finally {
            // An exception thrown here replaces any exception thrown by the catch blocks above.
            if (error != null) {
                throw new SocketNotificationErrorException(error);
            }
        }
    }

    /**
     * This expands the template with serviceType, path and an empty value under the single key
     * "version,realm,region". Which characters of path get percent-encoded depends on the operator
     * the template uses for it.
     */
    public static String buildAddressFromURITemplate(String addressTemplate, String serviceType, String path) {

        Map<String, Object> serviceTypeMap = new HashMap<>();
        serviceTypeMap.put("serviceType", serviceType);
        serviceTypeMap.put("version,realm,region", "");
        serviceTypeMap.put("path", path);

        String avidAccountServiceAddress = UriTemplate.fromTemplate(addressTemplate).set(serviceTypeMap).expand();

        return avidAccountServiceAddress;
    }
}
