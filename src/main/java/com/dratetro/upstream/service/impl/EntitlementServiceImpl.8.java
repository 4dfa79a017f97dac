package com.dratetro.upstream.service.impl;
import com.dratetro.fncservice.common.FTF.ToggleFeature;
import com.dratetro.fncservice.common.dto.responses.Account;
import com.dratetro.fncservice.common.dto.responses.Address;
import com.dratetro.fncservice.common.dto.responses.Entitlement;
import com.dratetro.fncservice.common.dto.responses.IncludedSupportContract;
import com.dratetro.fncservice.common.dto.responses.PurchasePlugin;
import com.dratetro.fncservice.common.dto.responses.Token;
import com.dratetro.fncservice.common.exceptions.ExceptionLogger;
import com.dratetro.fncservice.common.exceptions.SocketNotificationError;
import com.dratetro.fncservice.common.exceptions.SocketNotificationErrorException;
import com.dratetro.fncservice.common.json.NotificationConverter;
import com.dratetro.fncservice.common.service.ScheduleBean;
import com.dratetro.fncservice.dao.AccountDao;
import com.dratetro.fncservice.dao.EntitlementDao;
import com.dratetro.fncservice.dao.PurchasedPluginsDao;
import com.dratetro.fncservice.dao.RowEntitlementsDao;
import com.dratetro.fncservice.dao.TokenDao;
import com.dratetro.fncservice.dao.UpstreamLinksDao;
import com.dratetro.fncservice.dao.entitie.EntitlementEntity;
import com.dratetro.fncservice.dao.entitie.PurchasedPluginsEntity;
import com.dratetro.fncservice.dao.entitie.RowEntitlementsEntity;
import com.dratetro.fncservice.dao.entitie.TokenEntity;
import com.dratetro.fncservice.dao.entitie.UpstreamLinksEntity;
import com.dratetro.fncservice.event.publisher.EventPublisher;
import com.dratetro.upstream.service.EntitlementService;
import com.dratetro.upstream.service.event.TokenUpdatedEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import javax.annotation.Resource;
import javax.xml.bind.UnmarshalException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EntitlementServiceImpl implements EntitlementService {

    public static final Logger logger = LoggerFactory.getLogger(EntitlementServiceImpl.class);

    @Resource(name = "accountDaoCached")
    private AccountDao accountDao;
    @Autowired
    private TokenDao tokenDao;
    @Autowired
    EventPublisher eventPublisher;
    @Autowired
    private PurchasedPluginsDao purchasedPluginsDao;

    @Autowired private ScheduleBean scheduleBean;

    @Autowired private ProlongToken prolongToken;
    @Autowired
    private RowEntitlementsDao rowEntitlementsDao;

    @Autowired
    private UpstreamLinksDao upstreamLinksDao;
    @Autowired private ToggleFeature toggleFeature;

    @Autowired
    private EntitlementDao entitlementDao;

    private ItemsPostponedUntilAccountCreated accountPostponedItems = null;


    @Override
    public void updateAccountAndEntitlementsByNewAccessToken(String tokenAccess, String refreshToken) throws Exception {
        Token token = null;
        Account account = null;
        TokenEntity tokenEntity = null;
        boolean isTokenValid = false;
        List<SocketNotificationError> errors = new ArrayList<>();

        UpstreamLinksEntity upstreamLinksEntity = upstreamLinksDao.findByServiceName("avid-auth:token-current");

        if (tokenAccess != null && !tokenAccess.equals("0")) {
            token = new Token(
                    "avidAccessToken",
                    tokenAccess,
                    "",
                    new Date(),
                    new Date(),
                    new Date(),
                    upstreamLinksEntity.getAddress(),
                    null);
            isTokenValid = token.isTokenValid();
        }

        if (token != null && !token.getValue().equals("0") && isTokenValid) {
            // Behind a feature toggle, the token reaches the UI before the account is fetched. A
            // failure while fetching or converting unread messages is only logged and does not
            // stop the login.
            if (toggleFeature.FTFGetToggle("/Application Manager/Early Token")) {
                sendEarlyTokenToUI(token);
                try {
                    String myAvidResponse = getMyAvidUnreadMessages(token);
                    String xmlResponse = NotificationConverter.ConvertJsonToXml(myAvidResponse);
                    sendNotificationToUI("appmanager_unreadMessages", "avid.appmanager.chatNotification", xmlResponse);

                } catch (Exception e) {
                    ExceptionLogger.logError(logger, e);
                }
            }
            UpstreamLinksEntity avidServiceTemplate = upstreamLinksDao.findByServiceName("avid:services");
            String path = "/principals/" + token.getIdentityId();
            String url = buildAddressFromURITemplate(avidServiceTemplate.getAddress(), "avid.account.sf",path);
            try {
                String addressAsJsonString = getSubscriptionsAsJsonStringFromService(url, token.getName(), token.getValue());
                // A null or empty response counts as an invalid token. The recorded error is sent
                // by the invalid-token branch further down.
                if(addressAsJsonString != null &&!addressAsJsonString.isEmpty())
                {
                    Address address = Address.getAddressFromJsonString(addressAsJsonString);
                    if(refreshToken != null && !refreshToken.isEmpty())
                    {
                        sendStoredDataBySocket(address.getUserEmail(),refreshToken);
                    }
                    // First check if account with same Email exists
                    account = accountDao.findByEmail(address.getUserEmail());

                    // If account with same Email doesn't exist, then create a new one for the user
                    if (account == null) {
                        // A new account starts with id 0 and the email from the address, and is
                        // stored by the insert below.
                        account = new Account(0L, address.getUserEmail(), "", true, "", "");
                    }
                    account.setAuthenticated(true);

                    // Add address to the user account
                    account.addAddressToAddressCollection(address);

                    Collection<Token> tokenCollection = new ArrayList<>();
                    tokenCollection.add(token);
                    account.setTokenCollection(tokenCollection);


                    // Update info in the database
                    accountDao.resetAllAuthenticatedAccounts();
                    accountDao.insert(account);
                    // Items queued before the account existed are applied now that it is stored.
                    accountPostponedItems.fillAccountWithPosponedItems(account);
                    eventPublisher.publishEvent(TokenUpdatedEvent.class, token);
                    addNewAvidslaveToken("");

                } else {
                    logger.error("Can't fetch address (Avid Account SF) from upstream during update account and entitlements by new access token");
                    isTokenValid = false;
                    errors.add(SocketNotificationError.UPDATE_ACCOUNT_AND_ENTITLEMENTS_BY_NEW_ACCESS_TOKEN_ERROR);
                }
            } catch (UnmarshalException e) {
                ExceptionLogger.logError(logger, e);
            } catch (AppManError ex) {
                ex.setErrorTypeAndSubtype(ErrorType.ENTITLEMENTS_ERROR, ErrorSubtype.ENTITLEMENTS_ERROR_SUBSCRIPTIONS);
                ex.setErrorInternalDescription("Error while getting subscriptions: " + ex.getErrorInternalDescription());
                ex.setErrorInternalId("SUBSCRIPTIONS_ERROR");
                sendErrorToUI(ex);
            }
        }

        try {
            // An access token of "0" means logout. It never enters the fetch block above because
            // of the check before the Token is built.
            if (tokenAccess != null && tokenAccess.equals("0")){
                prolongToken.setIsTokenValid(false);
                prolongToken.logout();
            }
            // A status of 400 or more ends the call here: the token value becomes "401", the UI is
            // told, and nothing is written to the database.
            if (token != null && token.getStatusCode() >= 400){
                token.setValue("401");
                prolongToken.setIsTokenValid(false);
                sendTokenIsNotValid(token);
                return;
            }
            token = getTokenByAccount(account);
            // The scheduled update runs only when a real access token was passed in, and the
            // account is read again after it has run.
            if(token != null && token.isTokenValid() && tokenAccess != null && !tokenAccess.equals("0")) {
                scheduleBean.updateAnyway();
                account = accountDao.findByEmail(account.getEmail());
            }

            // Reached when no token was passed, the address fetch returned nothing, or
            // Token.isTokenValid() said no. The value "0" marks the token as expired.
            if (!isTokenValid) {
                token.setValue("0");
                // The token is stored only when it already belongs to an account.
                if(token.getAccountId() != null) {
                    insertTokenIntoDatabase(token);
                }

                // If there is no account yet, fall back to the authenticated one
                if (account == null) {
                    account = accountDao.findAuthenticated();
                }

                // Mark token as no longer valid
                if(account != null) {
                    Token accountToken = account.getTokenByName("avidAccessToken");

                    // Force expiration
                    accountToken.setValue("0");
                    accountDao.insert(account);
                }
                else {
                    logger.error("Token is not valid (or 0) and account is null");
                }
                sendTokenBySocket(account, token, errors, true);
            }
        } catch (Exception e) {
            ExceptionLogger.logError(logger, e, "Updating account and entitlements by new access token failed.");
            // Store the token as expired; this needs both `token` and `account` and does not fetch them again.
            if (token != null && account != null) {
                tokenEntity = new TokenEntity(token.getName(), token.getValue(), token.getRefresh(), token.getCreatedTime(), token.getExpiredTime(), token.getUpdateTime(), token.getIdentityId(), token.getIdentityMasterRegion(),
                        token.getIamTokenId(), token.getContextId(), token.getContextMasterRegion(), token.getMasterRegion(), account.getId());
                if (tokenEntity != null) {
                    // Force an expired value
                    tokenEntity.setValue("0");
                    tokenDao.insert(tokenEntity);
                }
            }
            else {
                // Report which of token and account is missing
                StringBuilder errorString = new StringBuilder();
                errorString.append("Can't create token entity in the exception handler. ");
                if (token == null)
                    errorString.append("Token is null. ");
                if (account == null)
                    errorString.append("Account is null. ");
                logger.error(errorString.toString());
            }

        }
    }

    /**
     * Adds the .AVIDSLAVE cookie to the authenticated account, or keeps it postponed until the account exists.
     * @param tokenString Token AVIDSLAVE.
     */
    @Override
    public void addNewAvidslaveToken(String tokenString) throws Exception {
        try {
            accountPostponedItems.addPostponedCookie(".AVIDSLAVE",tokenString);
            Account account = accountDao.findAuthenticated();
            if (account != null) {
                Token token = getTokenByAccount(account);
                if (token != null && token.getValue()!= null&& !token.getValue().isEmpty() && !token.getValue().equals("0")) {
                    accountPostponedItems.fillAccountWithPosponedItems(account);
                }
            } else {
                logger.info("Avidslave token received before account was created. Postpone adding of avidslave token to the account");
            }
        } catch (Exception e) {
            ExceptionLogger.logError(logger, e, "Exception occured in the addNewAvidslaveToken.");
        }
    }

    /**
     * Keeps the decimal form of the UUID's high 64 bits minus its first character. For -1234 that
     * gives "1234"; for 1234 it gives "234". The result therefore never starts with a minus sign.
     */
    private String generateUUID() {
        UUID uuid = UUID.randomUUID();
        Long uuidAsLong = uuid.getMostSignificantBits();
        String idAsString = uuidAsLong.toString();
        return idAsString.substring(1, idAsString.length());
    }

    /**
     * The entitlement id is name + accountId, so name "Free" and account 42 give "Free42". A
     * stored entitlement with that id is reused as is. Otherwise a new one is built with its end
     * and upgrade dates one year from now.
     */
    private Entitlement getFreeEntitlement(Long accountId, String name, String productName) {
        String iconUrl = "";
        String subscriptionDuration = "";
        String subscriptionStatus = "Active";
        String subscriptionType = "Annual";
        Date dt = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(dt);
        c.add(Calendar.YEAR, 1);
        dt = c.getTime();
        EntitlementEntity entitlementEntity = entitlementDao.findById(name + accountId);
        Entitlement entitlement = null;
        if (entitlementEntity ==  null) {
            entitlement = new Entitlement();
            String idEntitlementAsString = name + accountId;
            entitlement.setId(idEntitlementAsString);
            entitlement.setSystemId("");
            entitlement.setProductName(productName);
            entitlement.setIconUrl(iconUrl);
            entitlement.setSubscriptionDuration(subscriptionDuration);
            entitlement.setEndDate(new Date());
            entitlement.setAutoRenew(false);
            entitlement.setStartDate(new Date());
            entitlement.setLegacySystemId("");
            entitlement.setNextBillingDate(new Date());
            entitlement.setExpirationWarning(new Integer(0));
            entitlement.setPaymentInfo("");
            entitlement.setCancellationDate(new Date());
            entitlement.setTemplateType(new Integer(0));
            entitlement.setSubscriptionStatus("");
            entitlement.setChangeUrl("");
            entitlement.setCanRenew(false);
            entitlement.setCanChangePayment(false);
            entitlement.setRedemptionCode("FreeEntitlement");
            entitlement.setName(name);
            entitlement.setCurrencyIsoCode("");
            entitlement.setCreatedDate(new Date());
            entitlement.setLastModifiedDate(new Date());
            entitlement.setCanChange(false);
            entitlement.setCanRedeemToDongle(false);
            entitlement.setAccountId(accountId);
            entitlement.setSoftwareUpgradesEndDate(dt);
            entitlement.setSoftwareUpgradeSubscriptionStatus("Active");
            entitlement.setSubscriptionStatus(subscriptionStatus);
            entitlement.setSubscriptionType(subscriptionType);
            // This replaces the end date set earlier in this block with the one-year date.
            entitlement.setEndDate(dt);
        } else {
            entitlement = entitlementDao.convertEntitlementEntityToEntitlement(entitlementEntity);
        }
        // This can only be null when converting a stored entity returns null.
        if (entitlement == null) {
            AppManError appManError = new AppManError(ErrorType.ENTITLEMENTS_ERROR, ErrorSubtype.ENTITLEMENTS_ERROR_FREE);
            appManError.setErrorInternalDescription("Error while getting free entitlements from service");
            appManError.setErrorInternalId("FREE_ERROR");
            sendErrorToUI(appManError);
        }
        // Only a newly built entitlement gets the support contract. Its id follows the same prefix
        // + accountId pattern, and its end is the same one-year date.
        if (entitlementEntity == null) {
            IncludedSupportContract includedSupportContract = new IncludedSupportContract();
            String idIncludedSupportContractAsString = "freeEntitlementIncludedSupportContract"+accountId;
            includedSupportContract.setId(idIncludedSupportContractAsString);
            includedSupportContract.setSupportName("Free Entitlement support contract");
            includedSupportContract.setCanChange(false);
            includedSupportContract.setDescription("");
            includedSupportContract.setAutoRenew(false);
            includedSupportContract.setEndSupportDate(dt);
            includedSupportContract.setEntitlementId(entitlement.getId());
            includedSupportContract.setStartSupportDate(new Date());
            includedSupportContract.setSubscriptionSupportStatus("");
            Collection<IncludedSupportContract> includedSupportContractCollection = new ArrayList<IncludedSupportContract>();
            includedSupportContractCollection.add(includedSupportContract);
            entitlement.setIncludedSupportContractCollection(includedSupportContractCollection);
        }
        return entitlement;
    }

    /**
     * Both ids come from generateUUID, so they differ on each call, and every date is set to now.
     */
    private Entitlement getProToolsFirstEntitlement(Long accountId, String productName, String iconUrl, String subscriptionDuration) {
        Entitlement entitlement = new Entitlement();
        String idEntitlementAsString = generateUUID();
        entitlement.setId(idEntitlementAsString);
        entitlement.setSystemId("");
        entitlement.setProductName(productName);
        entitlement.setIconUrl(iconUrl);
        entitlement.setSubscriptionDuration(subscriptionDuration);
        entitlement.setEndDate(new Date());
        entitlement.setAutoRenew(false);
        entitlement.setStartDate(new Date());
        entitlement.setLegacySystemId("");
        entitlement.setNextBillingDate(new Date());
        entitlement.setExpirationWarning(new Integer(0));
        entitlement.setPaymentInfo("");
        entitlement.setCancellationDate(new Date());
        entitlement.setTemplateType(new Integer(0));
        entitlement.setSubscriptionStatus("");
        entitlement.setChangeUrl("");
        entitlement.setCanRenew(false);
        entitlement.setCanChangePayment(false);
        entitlement.setRedemptionCode("");
        entitlement.setName("");
        entitlement.setCurrencyIsoCode("");
        entitlement.setCreatedDate(new Date());
        entitlement.setLastModifiedDate(new Date());
        entitlement.setCanChange(false);
        entitlement.setCanRedeemToDongle(false);
        entitlement.setAccountId(accountId);

        IncludedSupportContract includedSupportContract = new IncludedSupportContract();
        String idIncludedSupportContractAsString = generateUUID();
        includedSupportContract.setId(idIncludedSupportContractAsString);
        includedSupportContract.setSupportName("Pro Tools |  Subscription Standard Support");
        includedSupportContract.setCanChange(false);
        includedSupportContract.setDescription("");
        includedSupportContract.setAutoRenew(false);
        includedSupportContract.setEndSupportDate(new Date());
        includedSupportContract.setEntitlementId(entitlement.getId());
        includedSupportContract.setStartSupportDate(new Date());
        includedSupportContract.setSubscriptionSupportStatus("");
        Collection<IncludedSupportContract> includedSupportContractCollection = new ArrayList<IncludedSupportContract>();
        includedSupportContractCollection.add(includedSupportContract);
        entitlement.setIncludedSupportContractCollection(includedSupportContractCollection);

        return entitlement;
    }

    @Override
    public boolean isProToolsFirstLicenced(Account account) throws Exception {
        boolean isProToolsFirstUser = false;
        try {
            Iterator<Address> iterator = account.getAddressCollection().iterator();
            if(iterator.hasNext()) {
                Address address = iterator.next();
                if (address != null &&
                        address.getProToolsFirstUser() != null) {
                    isProToolsFirstUser = address.getProToolsFirstUser();
                }
                else {
                    isProToolsFirstUser = false;
                }
            }
            if(isProToolsFirstUser) {
                Entitlement proToolsFirstEntitlement = getProToolsFirstEntitlement(account.getId(),
                        "Pro Tools | First",
                                            "//apps.vendor.example/ecom/Graphics/AR-AV-PT11UC.jpeg",
                                            "Perpetual");
                proToolsFirstEntitlement.setProductLine("PT - FST");
                // The account is re-read by email so that the duplicate check runs against the
                // stored entitlements.
                account = accountDao.findByEmail(account.getEmail());
                Collection<Entitlement> entitlementCollection = account.getEntitlementCollection();
                boolean isProToolsFirst = true;
                for (Entitlement entitlement: entitlementCollection) {
                    // The match is on product name, ignoring case. Any existing "Pro Tools |
                    // First" entitlement prevents adding another.
                    if(entitlement.getProductName().equalsIgnoreCase("Pro Tools | First")) {
                        isProToolsFirst = false;
                    }
                }
                if (isProToolsFirst) {
                    entitlementCollection.add(proToolsFirstEntitlement);
                    account.setEntitlementCollection(entitlementCollection);
                    accountDao.insert(account);
                }
            }
        } catch (Exception e) {
            ExceptionLogger.logError(logger, e, "Error occured in the isProToolsFirstLicenced check.");
            AppManError appManError = new AppManError(ErrorType.ENTITLEMENTS_ERROR, ErrorSubtype.ENTITLEMENTS_ERROR_PRO_TOOLS_FIRST);
            appManError.setErrorInternalDescription("Error while checking Pro Tools First license: " + e.getMessage());
            appManError.setErrorInternalId("PROTOOLS_FIRST_LICENSE_ERROR");
            sendErrorToUI(appManError);
        }
        return isProToolsFirstUser;
    }

    @Override
    public String getPurchases(Account account) throws Exception {
        String status = "fail";
        try {
            if (account == null) {
                throw new Exception("Account is null");
            }
            Token token = account.getTokenByName("avidAccessToken");

            if(token != null && token.getValue().equals("0")){
                return status;
            }

            upstreamLinksDao.findByServiceName("avid-auth:token-current").getAddress();

            UpstreamLinksEntity avidServiceTemplate = upstreamLinksDao.findByServiceName("avid:services");
            String path = "/principals/" + token.getIdentityId() + "/order-items?";
            String url = buildAddressFromURITemplate(avidServiceTemplate.getAddress(), "avid.account.sf",path);
            String entitlementsAsJsonString = getSubscriptionsAsJsonStringFromService(url, token.getName(), token.getValue());
            // An empty response leaves the status at "fail" without any error. Only a null
            // response is treated as a failure.
            if (entitlementsAsJsonString != null && !entitlementsAsJsonString.isEmpty()) {
                // Save rowEntitlements into DB
                RowEntitlementsEntity rowEntitlementsEntity = new RowEntitlementsEntity();
                // The raw response is stored before it is parsed, so it is kept even if parsing
                // throws.
                rowEntitlementsEntity.setKey("MARKETPLACE_ORDER_ITEMS");
                rowEntitlementsEntity.setValue(entitlementsAsJsonString);
                rowEntitlementsEntity.setAccountId(account.getId());
                rowEntitlementsDao.insert(rowEntitlementsEntity);
                // Parse rowEntitlements into needed data
                Collection<PurchasePlugin> purchasedPluginCollection = PurchasePlugin.getPurchasedPluginsFromXml(entitlementsAsJsonString);
                // Store purchasedPlugins into DB
                for (PurchasePlugin purchasePlugin : purchasedPluginCollection) {
                    PurchasedPluginsEntity purchasedPluginsEntity = new PurchasedPluginsEntity();
                    purchasedPluginsEntity.setProductName(purchasePlugin.getProductName());
                    purchasedPluginsEntity.setSku(purchasePlugin.getSku());
                    purchasedPluginsEntity.setAccountId(account.getId());
                    purchasedPluginsDao.insert(purchasedPluginsEntity);
                }
                status = "success";
            } else if (entitlementsAsJsonString == null) {
                throw new Exception("Can't fetch purchases from upstream");
            }
        } catch (AppManError ex) {
            ex.setErrorTypeAndSubtype(ErrorType.ENTITLEMENTS_ERROR, ErrorSubtype.ENTITLEMENTS_ERROR_ORDER_ITEMS);
            ex.setErrorInternalDescription("Error while getting order items: " + ex.getErrorInternalDescription());
            ex.setErrorInternalId("ORDER_ITEMS_ERROR");
            sendErrorToUI(ex);
        } catch (Exception e) {
            ExceptionLogger.logError(logger, e);
            status = "fail";
            AppManError appManError = new AppManError(ErrorType.ENTITLEMENTS_ERROR, ErrorSubtype.ENTITLEMENTS_ERROR_ORDER_ITEMS);
            appManError.setErrorInternalDescription("Error while getting order items: " + e.getMessage());
            appManError.setErrorInternalId("ORDER_ITEMS_ERROR");
            sendErrorToUI(appManError);
            throw new SocketNotificationErrorException(SocketNotificationError.GET_PURCHASES_ERROR);
        }
        return status;
    }

}
