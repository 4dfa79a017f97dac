/*
 * Reads and writes rows in the ACCOUNT.ACCOUNT table and the child data kept for each account:
 * entitlements with their included support contracts and product details, tokens, addresses,
 * purchased plugins and B2B entitlements. Lookups read the account row first, then fill the child
 * collections through the injected DAOs or local queries keyed by the account id, and the finders
 * differ in which collections they fill. Writes go through insert, which matches a stored row by
 * email and either updates it or inserts a new row; both branches then run updateAllCascadeTables,
 * which writes the child tables with the account's id as foreign key. insertCloudInfo and
 * insertAvatarInfo each update one column matched by email and run the same cascade.
 * resetAllAuthenticatedAccounts clears the authenticated flag on all rows, and findAuthenticated
 * reads it back, expecting exactly one authenticated account.
 */
package com.dratetro.fncservice.dao.impl;

import com.dratetro.fncservice.common.dto.responses.Account;
import com.dratetro.fncservice.common.dto.responses.Address;
import com.dratetro.fncservice.common.dto.responses.Entitlement;
import com.dratetro.fncservice.common.dto.responses.Entitlements;
import com.dratetro.fncservice.common.dto.responses.IncludedSupportContract;
import com.dratetro.fncservice.common.dto.responses.ProductDetail;
import com.dratetro.fncservice.common.dto.responses.ProductDownload;
import com.dratetro.fncservice.common.dto.responses.PurchasePlugin;
import com.dratetro.fncservice.common.dto.responses.SerialNumberDescriptor;
import com.dratetro.fncservice.common.dto.responses.Token;
import com.dratetro.fncservice.common.dto.responses.b2b.B2BEntitlement;
import com.dratetro.fncservice.dao.AccountDao;
import com.dratetro.fncservice.dao.AddressDao;
import com.dratetro.fncservice.dao.B2BEntitlementDao;
import com.dratetro.fncservice.dao.EntitlementDao;
import com.dratetro.fncservice.dao.ProductDetailDao;
import com.dratetro.fncservice.dao.ProductDownloadDao;
import com.dratetro.fncservice.dao.ProductSerialNumberDao;
import com.dratetro.fncservice.dao.PurchasedPluginsDao;
import com.dratetro.fncservice.dao.TokenDao;
import com.dratetro.fncservice.dao.entitie.EntitlementEntity;
import com.dratetro.fncservice.dao.entitie.PurchasedPluginsEntity;
import com.dratetro.fncservice.dao.entitie.TokenEntity;
import com.dratetro.fncservice.dao.utils.DbLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean under the name accountDaoImpl. The query helpers used below, such as
 * queryForList, queryForObject, update, updateWithKeyHolderLongType and getJdbcTemplate, are
 * inherited rather than declared here.
 */
@Service("accountDaoImpl")
public class AccountDaoImpl extends CommonDaoImpl implements AccountDao {

    /**
     * Collaborating DAOs are injected by Spring. When loading, this class calls them with the
     * account id as key; when saving, it stamps the account's id onto each child before passing it
     * on.
     */
    @Autowired
    private AddressDao addressDao;

    @Autowired
    private TokenDao tokenDao;


    @Autowired
    private PurchasedPluginsDao purchasedPluginsDao;

    @Autowired
    private EntitlementDao entitlementDao;

    @Autowired
    private ProductDetailDao productDetailDao;

    @Autowired
    private ProductDownloadDao productDownloadDao;

    @Autowired
    private ProductSerialNumberDao productSerialNumberDao;

    @Autowired
    private B2BEntitlementDao b2BEntitlementDao;


    @Override
    public void setDbLoader(DbLoader dbLoader) {
        // dbLoader is not declared in this class, so this assigns the field inherited from the
        // superclass.
        this.dbLoader = dbLoader;
    }


    @Override
    public void insert(Account account) throws Exception {
        // An account without an email is ignored entirely, so neither an account row nor any
        // cascaded child row is written.
        if (account.getEmail() != null) {
            Account existingAccount = null;
            // Email is the match key. If a stored account has this email, its id is copied onto
            // the incoming account before the update, so the cascade writes children under the
            // stored id rather than a new one. A null result is taken to mean no stored account
            // and leads to a fresh insert.
            existingAccount = findByEmail(account.getEmail());
            if (existingAccount != null) {
                account.setId(existingAccount.getId());
                updateExistingItem(account);
            } else {
                insertNewItem(account);
            }
        }
    }

    /**
     * Loads entitlements through the DAO query that also brings in included support contracts,
     * then converts each entity to the response type, keeping the DAO's order. An account with no
     * entitlements gives an empty list.
     */
    private Collection<Entitlement> getEntitlements(Long accountId) throws Exception {
        List<EntitlementEntity> entitlementEntityList = entitlementDao.findEntitlementsWithIncludedSupportContractByAccountId(accountId);

        List<Entitlement> entitlementList = new ArrayList<Entitlement>();
        for(EntitlementEntity entitlementEntity : entitlementEntityList){
            Entitlement entitlement = entitlementDao.convertEntitlementEntityToEntitlement(entitlementEntity);
            entitlementList.add(entitlement);
        }

        return entitlementList;
    }

    /**
     * Builds product details for one redemption code. This is the same code that
     * insertEntitlementSql and updateEntitlementSql copy from the entitlement onto each detail
     * before saving it. Each detail's id is set first, because its downloads and serial-number
     * descriptors are then fetched by that id. A null row list gives an empty collection.
     */
    private Collection<ProductDetail> getProductDetailCollection(String redemptionCode) throws Exception {
        String sql = "SELECT * FROM ACCOUNT.PRODUCT_DETAIL WHERE REDEMPTION_CODE = ?";
        Object[] objects = { redemptionCode };
        List<Map<String, Object>> rows = (List<Map<String, Object>>) queryForList(sql, objects);
        Collection<ProductDetail> productDetailCollection = new ArrayList<ProductDetail>();
        if (rows != null) {
            for (Map row : rows) {
                ProductDetail productDetail = new ProductDetail();
                productDetail.setId((Long) row.get("ID"));
                productDetail.setName((String) row.get("NAME"));
                productDetail.setRedemptionCode((String) row.get("REDEMPTION_CODE"));
                productDetail.setProductDownloadCollection(getProductDownloadCollectionByProductDetailId(productDetail.getId()));
                productDetail.setSerialNumberDescriptorCollection(getSerialNumberDescriptorCollectionByProductDetailId(productDetail.getId()));
                productDetailCollection.add(productDetail);
            }
        }
        return productDetailCollection;
    }

    private Collection<ProductDownload> getProductDownloadCollectionByProductDetailId(Long productDetailId) throws Exception {
        return productDownloadDao.findByProductDetailId(productDetailId);
    }

    private Collection<SerialNumberDescriptor> getSerialNumberDescriptorCollectionByProductDetailId(Long productDetailId) throws Exception {
        return productSerialNumberDao.findByProductDetailId(productDetailId);
    }

    /**
     * Maps every token row of the account by column name. Each row is built inside its own try, so
     * a row that fails, for example on a cast to an unexpected column type, is printed and left
     * out while later rows are still added.
     */
    private Collection<Token> getTokens(Long accountId) {
        String sql = "SELECT * FROM account.token WHERE account_id = ?";
        Object[] objects = {accountId};
        List<Map<String, Object>> rows = (List<Map<String, Object>>) queryForList(sql, objects);
        Collection<Token> tokens = new ArrayList<>();
        if (rows != null) {
            for (Map row : rows) {
                try {

                    Token token = new Token();
                    token.setId((Long) row.get("ID"));
                    token.setName((String) row.get("NAME"));
                    token.setValue((String) row.get("VALUE"));
                    token.setRefresh((String) row.get("REFRESH"));

                    // Nullable columns are read once into locals. The three timestamps are
                    // converted to java.util.Date only when present, and a missing value in any of
                    // these columns leaves the matching token field null.
                    Timestamp createTimeStamp = (Timestamp)row.get("CREATED_TIME");
                    Timestamp expiredTimeStamp = (Timestamp)row.get("EXPIRED_TIME");
                    Timestamp updatedTimeStamp = (Timestamp)row.get("UPDATED_TIME");
                    String identityId = (String)row.get("IDENTITY_ID");
                    String identityMasterRegion = (String)row.get("IDENTITY_MASTER_REGION");
                    String iamTokenId = (String)row.get("IAM_TOKEN_ID");
                    String contextId = (String)row.get("CONTEXT_ID");
                    String contextMasterRegion = (String)row.get("CONTEXT_MASTER_REGION");
                    String masterRegion = (String)row.get("MASTER_REGION");

                    if ( createTimeStamp != null ) {
                        token.setCreatedTime(toDate(createTimeStamp));
                    } else {
                        token.setCreatedTime(null);
                    }
                    if ( expiredTimeStamp != null ) {
                        token.setExpiredTime(toDate(expiredTimeStamp));
                    } else {
                        token.setExpiredTime(null);
                    }
                    if ( updatedTimeStamp != null ) {
                        token.setUpdateTime(toDate(updatedTimeStamp));
                    } else {
                        token.setUpdateTime(null);
                    }
                    if ( identityId != null ) {
                        token.setIdentityId(identityId);
                    } else {
                        token.setIdentityId(null);
                    }
                    if ( identityMasterRegion != null ) {
                        token.setIdentityMasterRegion(identityMasterRegion);
                    } else {
                        token.setIdentityMasterRegion(null);
                    }
                    if ( iamTokenId != null ) {
                        token.setIamTokenId(iamTokenId);
                    } else {
                        token.setIamTokenId(null);
                    }
                    if ( contextId != null ) {
                        token.setContextId(contextId);
                    } else {
                        token.setContextId(null);
                    }
                    if ( contextMasterRegion != null ) {
                        token.setContextMasterRegion(contextMasterRegion);
                    } else {
                        token.setContextMasterRegion(null);
                    }
                    if ( masterRegion != null ) {
                        token.setMasterRegion(masterRegion);
                    } else {
                        token.setMasterRegion(null);
                    }

                    token.setAccountId((Long) row.get("ACCOUNT_ID"));
                    tokens.add(token);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return tokens;
    }

    /**
     * Copies the epoch millisecond value, so precision below a millisecond is dropped: a timestamp
     * at 10:00:00.123456789 becomes a Date at 10:00:00.123. Callers check for null first, because
     * getTime on a null reference would throw.
     */
    private Date toDate(Timestamp timestamp) {
        long milliseconds = timestamp.getTime();
        return new Date(milliseconds);
    }

    private void insertNewItem(final Account account) throws Exception {
        // Only email, password and authenticated go into the new row. cloud_info and avatar_info
        // are written separately by insertCloudInfo and insertAvatarInfo.
        final String sql = "insert into ACCOUNT.ACCOUNT (email, password, authenticated) VALUES (?, ?, ?)";

        PreparedStatementCreator preparedStatementCreator = new PreparedStatementCreator() {

            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                // Naming the ID column asks the JDBC driver to return that generated key, which
                // updateWithKeyHolderLongType hands back as a Long.
                PreparedStatement ps = connection.prepareStatement(sql.toString(), new String[]{"ID"});
                ps.setString(1, account.getEmail());
                ps.setString(2, account.getPassword());
                // Concatenating with an empty string binds the flag as the text true or false
                // rather than as a boolean.
                ps.setString(3, account.isAuthenticated() + "");
                return ps;
            }
        };
        Long id = updateWithKeyHolderLongType(preparedStatementCreator);
        // If no key comes back, the account keeps the id it arrived with, and the cascade below
        // uses that id as the foreign key of every child row.
        if (id != null) {
            account.setId(id);
        }
        updateAllCascadeTables(account);
    }

    @Override
    public Account findById(Long id) throws Exception {
        String sql = "SELECT * FROM ACCOUNT.ACCOUNT WHERE id = ?";
        Object[] objects = { id };
        // This mapper fills the account columns plus entitlements and tokens only. Purchased
        // plugins, B2B entitlements and addresses are not loaded by this lookup.
        RowMapper rowMapper = new RowMapper() {
            @Override
            public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
                Account account = new Account();
                // A failure while loading the child collections is printed, and the partly filled
                // account is still returned. A caller can therefore get an account whose later
                // collections were never set.
                try {
                    account.setId(rs.getLong("id"));
                    account.setEmail(rs.getString("email"));
                    account.setPassword(rs.getString("password"));
                    account.setAuthenticated(rs.getBoolean("authenticated"));
                    account.setCloudInfo(rs.getString("cloud_info"));
                    account.setAvatar(rs.getString("avatar_info"));
                    account.setEntitlementCollection(getEntitlements(account.getId()));
                    account.setTokenCollection(getTokens(account.getId()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return account;
            }
        };
        return (Account) queryForObject(sql, objects, rowMapper);
    }

    @Override
    public Account findByEmail(String email) throws Exception {
        String sql = "SELECT * FROM ACCOUNT.ACCOUNT WHERE email = ?";
        Object[] objects = { email };
        RowMapper rowMapper = new RowMapper() {
            @Override
            public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
                Account account = new Account();
                try {
                    account.setId(rs.getLong("id"));
                    account.setEmail(rs.getString("email"));
                    account.setPassword(rs.getString("password"));
                    account.setAuthenticated(rs.getBoolean("authenticated"));
                    account.setCloudInfo(rs.getString("cloud_info"));
                    account.setAvatar(rs.getString("avatar_info"));
                    // This lookup fills every child collection except addresses.
                    account.setEntitlementCollection(getEntitlements(account.getId()));
                    account.setTokenCollection(getTokens(account.getId()));
                    account.setPurchasePluginCollection(getPurchasePlugin(account.getId()));
                    account.setB2BEntitlementCollection(getB2bEntitlements((account.getId())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return account;
            }
        };
        // What comes back when no row matches is decided by the inherited queryForObject. insert
        // treats a null result from this method as meaning no stored account.
        return (Account) queryForObject(sql, objects, rowMapper);
    }

    @Override
    public Collection<Account> findAll() throws Exception {
        // Loads every account row together with its entitlements, addresses and purchased plugins,
        // but not its tokens or B2B entitlements. Each account adds three child lookups to the
        // single account query.
        String sql = "SELECT * FROM ACCOUNT.ACCOUNT";
        Collection<Account> accounts = new ArrayList<Account>();
        List<Map<String, Object>> rows = (List<Map<String, Object>>) queryForList(sql);
        if (rows != null) {
            for (Map row : rows) {
                Account account = new Account();
                account.setId((Long) row.get("id"));
                account.setEmail((String) row.get("email"));
                account.setPassword((String) row.get("password"));
                // The cast expects the driver to return the authenticated column as a Boolean
                // object, as the other columns here are cast to Long and String.
                account.setAuthenticated((Boolean) row.get("authenticated"));
                account.setCloudInfo((String) row.get("cloud_info"));
                account.setAvatar((String) row.get("avatar_info"));
                account.setEntitlementCollection(getEntitlements(account.getId()));
                Collection<Address> addressCollection = addressDao.findByAccountId(account.getId());
                account.setAddressCollection(addressCollection);
                account.setPurchasePluginCollection(getPurchasedPlugins(account.getId()));
                accounts.add(account);
            }
        }
        return accounts;
    }

    /**
     * Copies sku, product name and account id from each stored plugin entity into a new response
     * object, keeping the DAO's order.
     */
    private Collection<PurchasePlugin> getPurchasedPlugins(Long accountId) {
        Collection<PurchasePlugin> purchasePluginCollection = new ArrayList<>();
        List<PurchasedPluginsEntity> purchasedPluginsEntities = purchasedPluginsDao.findByAccountId(accountId);
        for (PurchasedPluginsEntity purchasedPluginsEntity : purchasedPluginsEntities) {
            PurchasePlugin purchasePlugin = new PurchasePlugin();
            purchasePlugin.setSku(purchasedPluginsEntity.getSku());
            purchasePlugin.setProductName(purchasedPluginsEntity.getProductName());
            purchasePlugin.setAccountId(purchasedPluginsEntity.getAccountId());
            purchasePluginCollection.add(purchasePlugin);
        }
        return purchasePluginCollection;
    }

    @Override
    public void insertBatch(Collection<Account> accounts) {

    }

    /**
     * Sets the given entitlements as the account's entitlement collection, then saves through
     * updateExistingItem, which also runs the whole cascade again. A null account or a null
     * entitlements argument raises IllegalArgumentException before anything is written.
     */
    private void insertEntitlements(Account account, Entitlements entitlements) throws Exception {
        if (account != null && entitlements != null) {
            account.setEntitlementCollection(entitlements);
            updateExistingItem(account);
        } else {
            throw new IllegalArgumentException();
        }
    }

    private void updateExistingItem(final Account account) throws Exception {
        // The row is matched by email, and the same email is written back. This update can
        // therefore change password and authenticated, but never the email itself.
        String sql = "UPDATE account.account SET email = ?, password=?, authenticated = ? WHERE email = ?";
        Object[] objects = { account.getEmail(), account.getPassword(), account.isAuthenticated(), account.getEmail() };
        update(sql, objects);
        updateAllCascadeTables(account);
    }

    /**
     * Writes the child tables in a fixed order. B2B entitlements are replaced, entitlements are
     * inserted or updated after a lookup by id, and tokens and addresses are passed to their DAO's
     * insert. A null collection skips its table, so saving an account loaded with only some
     * collections filled leaves the other tables untouched.
     */
    private void updateAllCascadeTables(Account account) throws Exception {
        Collection<B2BEntitlement> b2BEntitlementCollection = account.getB2BEntitlementCollection();
        if ( b2BEntitlementCollection != null && !b2BEntitlementCollection.isEmpty() ) {
            // The account's stored B2B rows are replaced by this collection; an empty one leaves them.
            b2BEntitlementDao.deleteByAccountId(account.getId());
            for(B2BEntitlement b2BEntitlement : b2BEntitlementCollection){
                insertB2BEntitlementSql(b2BEntitlement);
            }
        }

        //insert or update entitlements
        Collection<Entitlement> entitlementCollection = account.getEntitlementCollection();
        if ( entitlementCollection != null ) {
            for(Entitlement entitlement : entitlementCollection) {
                // An entitlement counts as new when entitlementDao.findById finds nothing for its
                // id. That decides whether its support contracts are all inserted or checked one
                // by one.
                EntitlementEntity existingEntitlementEntity = entitlementDao.findById(entitlement.getId());
                if (existingEntitlementEntity == null) {
                    insertEntitlementSql(entitlement);
                } else {
                    updateEntitlementSql(entitlement);
                }
            }
        }

        //insert tokens
        Collection<Token> tokenCollection = account.getTokenCollection();
        // TokenDao.insert overwrites the account's stored token row when it has one, so saving an
        // account that still carries its loaded tokens adds no rows.
        if ( tokenCollection != null ) {
            for(Token token : tokenCollection) {

                // Cascaded rows take account.getId() as their foreign key; insert sets the stored
                // or generated id on the account first.
                token.setAccountId(account.getId());
                TokenEntity tokenEntity = new TokenEntity(token.getName(),
                                                          token.getValue(),
                                                          token.getRefresh(),
                                                          token.getCreatedTime(),
                                                          token.getExpiredTime(),
                                                          token.getUpdateTime(),
                                                          token.getIdentityId(),
                                                          token.getIdentityMasterRegion(),
                                                          token.getIamTokenId(),
                                                          token.getContextId(),
                                                          token.getContextMasterRegion(),
                                                          token.getMasterRegion(),
                                                          account.getId());
                tokenDao.insert(tokenEntity);
            }
        }

        //insert address collection
        Collection<Address> addressCollection = account.getAddressCollection();
        // AddressDao.insert updates an address that has an id and inserts only one without.
        if ( addressCollection != null ) {
            for(final Address address : addressCollection) {

                address.setAccountId(account.getId());
                addressDao.insert(address);
            }
        }
    }

    private void insertB2BEntitlementSql(B2BEntitlement b2BEntitlement) throws Exception {
        b2BEntitlementDao.insert(b2BEntitlement);
    }

    /**
     * Saves a new entitlement, then its children. Each included support contract gets the
     * entitlement's id as foreign key before it is inserted. Each product detail gets the
     * entitlement's redemption code, the key that getProductDetailCollection reads details back
     * by. Both child collections are iterated directly, so the entitlement must carry non-null
     * collections.
     */
    private void insertEntitlementSql(Entitlement entitlement) throws Exception {
        EntitlementEntity entitlementEntity = entitlementDao.convertEntitlementToEntitlementEntity(entitlement);
        entitlementDao.insert(entitlementEntity);
        Collection<IncludedSupportContract> includedSupportContractCollection = entitlement.getIncludedSupportContractCollection();
        for(IncludedSupportContract includedSupportContract: includedSupportContractCollection){
            includedSupportContract.setEntitlementId(entitlement.getId());
            insertIncludedSupportContractSql(includedSupportContract);
        }

        Collection<ProductDetail> productDetailCollection = entitlement.getProductDetailCollection();
        for(ProductDetail productDetail : productDetailCollection){
            productDetail.setRedemptionCode(entitlement.getRedemptionCode());
            productDetailDao.insert(productDetail);
        }

    }

    private void updateEntitlementSql(Entitlement entitlement) throws Exception {
        EntitlementEntity entitlementEntity = entitlementDao.convertEntitlementToEntitlementEntity(entitlement);
        entitlementDao.update(entitlementEntity);
        Collection<IncludedSupportContract> includedSupportContractCollection = entitlement.getIncludedSupportContractCollection();
        IncludedSupportContract existingIncludedSupportContract;
        for(IncludedSupportContract includedSupportContract: includedSupportContractCollection){
            // A contract whose id finds no stored row is inserted under this entitlement's id. A
            // contract already stored is updated in place, and that update leaves its
            // ENTITLEMENT_ID as it was.
            existingIncludedSupportContract = findIncludedSupportContractById(includedSupportContract.getId());
            if( existingIncludedSupportContract == null ) {
                includedSupportContract.setEntitlementId(entitlement.getId());
                insertIncludedSupportContractSql(includedSupportContract);
            } else {
                updateIncludedSupportContractSql(includedSupportContract);
            }
        }
        Collection<ProductDetail> productDetailCollection = entitlement.getProductDetailCollection();
        // ProductDetailDao.insert reuses a stored detail with the same name and redemption code.
        for(ProductDetail productDetail : productDetailCollection){
            productDetail.setRedemptionCode(entitlement.getRedemptionCode());
            productDetailDao.insert(productDetail);
        }
    }

    private IncludedSupportContract findIncludedSupportContractById(String id) {
        String sql = "SELECT * FROM ACCOUNT.INCLUDED_SUPPORT_CONTRACT WHERE ID = ?";
        Object[] objects = { id };

        IncludedSupportContract includedSupportContract;
        try {
            // JdbcTemplate.queryForObject throws EmptyResultDataAccessException when no row
            // matches, and the catch below turns that into null. More than one row for the id
            // raises a different exception, which is not caught here.
            includedSupportContract = this.getJdbcTemplate().queryForObject(
                    sql, objects,
                    new RowMapper<IncludedSupportContract>() {
                        @Override
                        public IncludedSupportContract mapRow(ResultSet rs, int rowNum) throws SQLException {
                            IncludedSupportContract includedSupportContract = new IncludedSupportContract();

                            includedSupportContract.setId(rs.getString("ID"));
                            includedSupportContract.setAutoRenew(rs.getBoolean("AUTO_RENEW"));
                            includedSupportContract.setCanChange(rs.getBoolean("CAN_CHANGE"));
                            includedSupportContract.setSupportName(rs.getString("SUPPORT_NAME"));
                            includedSupportContract.setDescription(rs.getString("DESCRIPTION"));
                            includedSupportContract.setStartSupportDate(rs.getDate("START_SUPPORT_DATE"));
                            includedSupportContract.setEndSupportDate(rs.getDate("END_SUPPORT_DATE"));
                            includedSupportContract.setSubscriptionSupportStatus(rs.getString("SUBSCRIPTION_SUPPORT_STATUS"));
                            includedSupportContract.setEntitlementId(rs.getString("ENTITLEMENT_ID"));

                            return includedSupportContract;
                        }
                    });
        } catch (EmptyResultDataAccessException e) {
            // no stored contract with this id yet
            return null;
        }
        return includedSupportContract;
    }


    private void insertIncludedSupportContractSql(final IncludedSupportContract includedSupportContract){
        final String sql = "INSERT INTO ACCOUNT.INCLUDED_SUPPORT_CONTRACT (ID, SUPPORT_NAME, DESCRIPTION, SUBSCRIPTION_SUPPORT_STATUS, START_SUPPORT_DATE, END_SUPPORT_DATE, CAN_CHANGE, AUTO_RENEW, ENTITLEMENT_ID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

        PreparedStatementCreator preparedStatementCreator = new PreparedStatementCreator() {

            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                // The contract id is supplied by the caller as text, so no generated key is
                // requested.
                PreparedStatement ps = connection.prepareStatement(sql.toString(), Statement.NO_GENERATED_KEYS);

                String subscriptionStatus = includedSupportContract.getSubscriptionSupportStatus();

                // The java.util dates are converted to java.sql.Date from their millisecond values
                // so that setDate can bind them.
                Date sqlStartSupportDate = includedSupportContract.getStartSupportDate();
                Date sqlEndSupportDate = includedSupportContract.getEndSupportDate();
                java.sql.Date startDate = null;
                java.sql.Date endDate = null;

                if ( sqlStartSupportDate != null ) {
                    startDate = new java.sql.Date(sqlStartSupportDate.getTime());
                }

                if ( sqlEndSupportDate != null ) {
                    endDate =  new java.sql.Date(sqlEndSupportDate.getTime());
                }


                // Missing values get defaults. A null status is stored as an empty string, null
                // dates as SQL NULL, and a null canChange or autoRenew as false. For example, a
                // contract carrying only an id and an entitlement id is stored with an empty
                // string, NULL, NULL, false and false in columns four to eight.
                Boolean canChange = includedSupportContract.getCanChange();
                Boolean autoRenew = includedSupportContract.getAutoRenew();
                ps.setString(1, includedSupportContract.getId());
                ps.setString(2, includedSupportContract.getSupportName());
                ps.setString(3, includedSupportContract.getDescription());
                if ( subscriptionStatus != null ) {
                    ps.setString(4, subscriptionStatus);
                } else {
                    ps.setString(4, "");
                }
                if ( startDate != null ) {
                    ps.setDate(5, startDate);
                } else {
                    ps.setDate(5, null);
                }
                if ( endDate != null ) {
                    ps.setDate(6, endDate);
                } else {
                    ps.setDate(6, null);
                }
                if ( canChange != null ) {
                    ps.setBoolean(7, canChange);
                } else {
                    ps.setBoolean(7, false);
                }
                if ( autoRenew != null ) {
                    ps.setBoolean(8, autoRenew);
                } else {
                    ps.setBoolean(8, false);
                }
                ps.setString(9, includedSupportContract.getEntitlementId());
                return ps;
            }
        };
        update(preparedStatementCreator);
    }

    private void updateIncludedSupportContractSql(IncludedSupportContract includedSupportContract) throws Exception {
        final String sql = "UPDATE ACCOUNT.INCLUDED_SUPPORT_CONTRACT SET AUTO_RENEW = ?, CAN_CHANGE = ?, SUPPORT_NAME = ?, DESCRIPTION = ?, START_SUPPORT_DATE = ?, END_SUPPORT_DATE = ?, SUBSCRIPTION_SUPPORT_STATUS = ? WHERE ID = ?";
        String id = includedSupportContract.getId();
        Boolean autoRenew = includedSupportContract.getAutoRenew();
        Boolean canChange = includedSupportContract.getCanChange();
        String supportName = includedSupportContract.getSupportName();
        String description = includedSupportContract.getDescription();
        Date startSupportDate = includedSupportContract.getStartSupportDate();
        Date endSupportDate = includedSupportContract.getEndSupportDate();
        String subscriptionSupportStatus = includedSupportContract.getSubscriptionSupportStatus();

        // This check runs before any database work. A contract without an id raises an exception
        // instead of running an update whose WHERE ID = NULL would match no row.
        if ( id == null ) {
            throw new Exception("Id is null");
        }
        // Booleans default to false, as on insert. Unlike the insert path, though, a null support
        // name or description is stored here as an empty string rather than NULL.
        if ( autoRenew == null ) {
            autoRenew = false;
        }
        if ( canChange == null ) {
            canChange = false;
        }
        if ( supportName == null ) {
            supportName = "";
        }
        if ( description == null ) {
            description = "";
        }
        // A missing date is stored as NULL here, as insertIncludedSupportContractSql does for the
        // same missing value.
        if ( subscriptionSupportStatus == null ) {
            subscriptionSupportStatus = "";
        }
        // Arguments follow the placeholder order in the SQL, with the id last for the WHERE
        // clause. ENTITLEMENT_ID is not among the columns set.
        this.getJdbcTemplate()
                .update(sql,
                        autoRenew, canChange, supportName, description, startSupportDate, endSupportDate, subscriptionSupportStatus, id);
    }


    @Override
    public Account findAuthenticated() throws Exception {
        String sql="SELECT * FROM ACCOUNT.ACCOUNT WHERE AUTHENTICATED = ?";
        Object[] objects = { true };
        Collection<Account> accountCollection = getAccountCollection(sql, objects);

        // Returns an account only when exactly one row is marked authenticated. With no such row
        // the size is 0, with two it is 2, and both cases return null. The account returned
        // carries all five child collections filled by getAccountCollection.
        if ( accountCollection != null && accountCollection.size() == 1 ) {
            Iterator<Account> accountIterator = accountCollection.iterator();

            if ( accountIterator.hasNext() ) {
                Account account = accountIterator.next();
                return account;
            }
        }

        return null;
    }

    /**
     * Runs the query with or without parameters, then builds each account through the six-argument
     * constructor. It fills entitlements, addresses, tokens, purchased plugins and B2B
     * entitlements. A null row list returns null rather than an empty collection, while zero rows
     * give an empty collection.
     */
    private Collection<Account> getAccountCollection(String sql, Object[] objects) throws Exception {
        Collection<Account> accountCollection = new ArrayList<>();
        List<Map<String, Object>> rows = null;
        if (objects != null) {
            rows = (List<Map<String, Object>>) queryForList(sql, objects);
        } else {
            rows = (List<Map<String, Object>>) queryForList(sql);
        }
        if (rows != null) {
            for (Map row : rows) {
                Long id = (Long) row.get("ID");
                String email = (String) row.get("EMAIL");
                String password = (String) row.get("PASSWORD");
                Boolean authenticated = (Boolean) row.get("AUTHENTICATED");
                String cloudInfo = (String) row.get("cloud_info");
                String avatar = (String) row.get("avatar_info");

                Account account = new Account(id, email, password, authenticated, cloudInfo, avatar);
                account.setEntitlementCollection(getEntitlements(account.getId()));
                Collection<Address> addressCollection = addressDao.findByAccountId(account.getId());
                account.setAddressCollection(addressCollection);
                account.setTokenCollection(getTokens(account.getId()));
                account.setPurchasePluginCollection(getPurchasePlugin((account.getId())));
                account.setB2BEntitlementCollection(getB2bEntitlements((account.getId())));
                accountCollection.add(account);
            }
            return accountCollection;
        }
        return null;
    }

    private List<B2BEntitlement> getB2bEntitlements(Long accountId) {
        return b2BEntitlementDao.findByAccountId(accountId);
    }

    private Collection<PurchasePlugin> getPurchasePlugin(Long accountId) {
        List<PurchasedPluginsEntity> purchasedPluginsEntities = purchasedPluginsDao.findByAccountId(accountId);
        // Hands the entity-to-response conversion to the static helper on PurchasedPluginsDaoImpl.
        return PurchasedPluginsDaoImpl.convertPurchasedPluginsEntityListToPurchasePluginCollection(purchasedPluginsEntities);
    }


    @Override
    public void resetAllAuthenticatedAccounts() {
        final String UPDATE_SQL = "UPDATE account.account SET authenticated = ?";
        // The statement has no WHERE clause, so every account row is set to not authenticated.
        // After this call findAuthenticated returns null until exactly one row is set back to
        // true.
        this.getJdbcTemplate().update(UPDATE_SQL, false);
    }

    @Override
    public void clearCaches() {

    }

    @Override
    public void insertCloudInfo(Account account, String myAvidAccountCloudInfo) throws Exception {
        // A null value writes nothing, including the cascaded tables; otherwise the row is matched
        // by email and the cascade writes the tokens and addresses on the account.
        if (myAvidAccountCloudInfo != null) {
            String sql = "UPDATE account.account SET cloud_info = ? WHERE email = ?";
            Object[] objects = {myAvidAccountCloudInfo, account.getEmail()};
            update(sql, objects);
            updateAllCascadeTables(account);
        }
    }

    @Override
    public void insertAvatarInfo(Account account, String userAvatar) throws Exception {
        // Follows the same flow as insertCloudInfo, for the avatar_info column: a null value
        // writes nothing. Otherwise the row matched by email is updated and then the cascade
        // writes the account's child collections.
        if (userAvatar != null) {
            String sql = "UPDATE account.account SET avatar_info = ? WHERE email = ?";
            Object[] objects = {userAvatar, account.getEmail()};
            update(sql, objects);
            updateAllCascadeTables(account);
        }
    }
}
