/*
 * Persists and loads rows of ACCOUNT.ADDRESS through the inherited JDBC helpers, and treats each
 * address as the parent of one shipping address and one billing address, which the two injected
 * DAOs store. insert sends an address that has an ID to a plain UPDATE. An address without an ID
 * goes to an INSERT that reads back the generated ID, stamps it on both child addresses as their
 * foreign key, and only then inserts them. The finders share getAddressCollection, which maps each
 * row by column name and then runs one shipping lookup and one billing lookup per address,
 * attaching the first match of each.
 */
package com.dratetro.fncservice.dao.impl;

import com.dratetro.fncservice.common.dto.responses.Address;
import com.dratetro.fncservice.common.dto.responses.BillingAddress;
import com.dratetro.fncservice.common.dto.responses.ShippingAddress;
import com.dratetro.fncservice.dao.AddressDao;
import com.dratetro.fncservice.dao.BillingAddressDao;
import com.dratetro.fncservice.dao.ShippingAddressDao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;

@Repository
public class AddressDaoImpl extends CommonDaoImpl implements AddressDao {

    /**
     * Used by the finders and the INSERT, while the UPDATE spells the table name out literally, so
     * renaming the table means touching both.
     */
    public static final String TABLE_NAME = "ACCOUNT.ADDRESS";
    public static final String SELECT_ALL_ADDRESSES_SQL = "SELECT * FROM " + TABLE_NAME;

    /**
     * Receives the child insert once the parent ID exists and serves the per-address lookup in
     * getAddressCollection.
     */
    @Autowired
    private ShippingAddressDao shippingAddressDao;

    @Autowired
    private BillingAddressDao billingAddressDao;

    public AddressDaoImpl() {
    }

    @Override
    public void insert(Address address) {
        // A null address is ignored. The presence of an ID alone decides between UPDATE and
        // INSERT, so new addresses must reach this call with a null ID.
        if(address !=null){
            if(address.getId() !=null)
                updateExistingItem(address);
            else
                insertNewItem(address);
        }
    }

    /**
     * Rewrites the scalar columns of an existing row by ID and leaves ACCOUNT_ID and the shipping
     * and billing children untouched. Any exception is caught and printed here, so the caller of
     * insert gets no signal that the update failed.
     */
    private void updateExistingItem(Address address){
        try {
            final String sqlQuery = "UPDATE ACCOUNT.ADDRESS SET FIRST_NAME = ?, LAST_NAME = ? , PHONE = ?, TITLE = ?, COMPANY = ?, IS_FEDERATED_ACCOUNT = ?, IS_PERSON_ACCOUNT = ?, IS_PRO_TOOLS_FIRST_USER = ?, EMAIL = ? WHERE ID = ?";

            Long id = address.getId();
            String firstName = address.getFirstName();
            String lastName = address.getLastName();
            String phone = address.getPhone();
            String title = address.getTitle();
            String company = address.getCompany();
            Boolean isProToolsFirstUser = address.getProToolsFirstUser();
            String email = address.getUserEmail();

            // Federated account
            Boolean isFederatedAccount = address.isFederatedAccount();
            // A null flag is written as false, so this path stores false rather than NULL in
            // IS_FEDERATED_ACCOUNT and IS_PERSON_ACCOUNT.
            if(isFederatedAccount == null){
                isFederatedAccount = false;
            }

            // Is a person account
            Boolean isPersonAccount = address.isPersonAccount();
            if(isPersonAccount == null){
                isPersonAccount = false;
            }

            // Arguments follow the placeholders: the nine SET values first, then the ID for the
            // WHERE clause.
            getJdbcTemplate().update(sqlQuery, firstName, lastName, phone, title, company, isFederatedAccount, isPersonAccount, isProToolsFirstUser, email, id);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void insertNewItem(final Address address) {
        // insert only calls this with a null ID; the check repeats that guard.
        if(address.getId() == null) {
            final String sqlQuery = "INSERT INTO "+TABLE_NAME+" (FIRST_NAME, LAST_NAME, PHONE, TITLE, COMPANY, IS_FEDERATED_ACCOUNT, IS_PERSON_ACCOUNT, IS_PRO_TOOLS_FIRST_USER, EMAIL, ACCOUNT_ID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            KeyHolder keyHolder = new GeneratedKeyHolder();
            PreparedStatementCreator preparedStatementCreator = new PreparedStatementCreator() {
                @Override
                public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                    // Naming the ID column asks the driver to return that generated value, which
                    // the KeyHolder below captures.
                    PreparedStatement ps = connection.prepareStatement(sqlQuery.toString(), new String[]{"ID"});
                    int col = 1;

                    // Account flags default to false when not set
                    Boolean isFederatedAccount = address.isFederatedAccount();
                    Boolean isPersonAccount = address.isPersonAccount();
                    Boolean isProToolsFirstUser = address.getProToolsFirstUser();
                    String email = address.getUserEmail();

                    // Values are bound in the order of the column list, with col advancing after
                    // each set and reaching 10 for ACCOUNT_ID.
                    ps.setString(col++, address.getFirstName());
                    ps.setString(col++, address.getLastName());
                    ps.setString(col++, address.getPhone());
                    ps.setString(col++, address.getTitle());
                    ps.setString(col++, address.getCompany());
                    // Each of the three flags falls back to false when null; for example, an
                    // address with only isPersonAccount = true stores false, true, false.
                    if(isFederatedAccount != null) {
                        ps.setBoolean(col++, isFederatedAccount);
                    }else{
                        ps.setBoolean(col++, false);
                    }
                    if(isPersonAccount != null) {
                        ps.setBoolean(col++, isPersonAccount);
                    }else{
                        ps.setBoolean(col++, false);
                    }
                    if(isProToolsFirstUser != null){
                        ps.setBoolean(col++, isProToolsFirstUser);
                    }else{
                        ps.setBoolean(col++, false);
                    }
                    ps.setString(col++, email);

                    // ACCOUNT_ID ties the address to its account and is the column findByAccountId
                    // filters on.
                    ps.setLong(col++, address.getAccountId());
                    return ps;
                }
            };
            getJdbcTemplate().update(preparedStatementCreator, keyHolder);
            // The generated key is read only after the INSERT has run, and it is set back on the
            // caller's object so the children below can reference it.
            Long id = new Long(keyHolder.getKey().longValue());
            if (id != null) {
                address.setId(id);
            }

            // Adding shipping address to address
            ShippingAddress shippingAddress = address.getShippingAddress();
            shippingAddress.setAddressId(address.getId()); // address_id is foreign key in database
            shippingAddressDao.insert(shippingAddress);

            // Adding billing address to address
            BillingAddress billingAddress = address.getBillingAddress();
            billingAddress.setAddressId(address.getId()); // address_id is foreign key in database
            billingAddressDao.insert(billingAddress);
        }
    }

    @Override
    public Address findByLastName(String lastName) {
        return null;
    }

    @Override
    public Collection<Address> findAll() {
        // A null parameter array makes getAddressCollection run the query without bindings.
        return getAddressCollection(SELECT_ALL_ADDRESSES_SQL, null);
    }

    @Override
    public Collection<Address> findByAccountId(Long accountId) {
        final String SELECT_ALL_B2BENTITLEMENTS_BY_ACCOUNT_ID_SQL = "SELECT * FROM "+TABLE_NAME+" WHERE ACCOUNT_ID = ?";
        Object[] objects = new Object[] {accountId};
        return getAddressCollection(SELECT_ALL_B2BENTITLEMENTS_BY_ACCOUNT_ID_SQL, objects);
    }

    /**
     * Returns an empty collection, not null, when no row matches or the helper yields null.
     */
    private Collection<Address> getAddressCollection(String sqlQuery, Object[] objects) {
        Collection<Address> addressCollection = new ArrayList<Address>();
        List<Map<String, Object>> rows = null;
        if (objects != null) {
            rows = queryForList(sqlQuery, objects);
        } else {
            rows = queryForList(sqlQuery);
        }
        if (rows != null) {
            Iterator it = rows.iterator();
            while (it.hasNext()) {
                Map row = (Map) it.next();
                Address address = new Address();
                // The casts assume the driver returns Long for ID and ACCOUNT_ID and Boolean for
                // the flags, and any other type raises ClassCastException.
                address.setId((Long) row.get("ID"));
                address.setFirstName((String) row.get("FIRST_NAME"));
                address.setLastName((String) row.get("LAST_NAME"));
                address.setPhone((String) row.get("PHONE"));
                address.setTitle((String) row.get("TITLE"));
                address.setCompany((String) row.get("COMPANY"));

                address.setFederatedAccount((Boolean) row.get("IS_FEDERATED_ACCOUNT"));
                address.setPersonAccount((Boolean) row.get("IS_PERSON_ACCOUNT"));
                address.setProToolsFirstUser((Boolean) row.get("IS_PRO_TOOLS_FIRST_USER"));
                address.setUserEmail((String) row.get("EMAIL"));

                address.setAccountId((Long) row.get("ACCOUNT_ID"));

                // Each address costs two further queries, one per child table, so findAll over n
                // rows issues 2n + 1 queries.
                Collection <BillingAddress> billingAddressCollection = this.getBillingAddressByAddressId(address.getId());
                Collection <ShippingAddress> shippingAddressCollection = this.getShippingAddressByAddressId(address.getId());

                BillingAddress billingAddress = null;
                // Only the first child row is kept. With none, the field is left as the new
                // Address had it; with several, the rest are dropped.
                if (billingAddressCollection.iterator().hasNext()) {
                    billingAddress = billingAddressCollection.iterator().next();
                    address.setBillingAddress(billingAddress);
                }

                ShippingAddress shippingAddress = null;
                if (shippingAddressCollection.iterator().hasNext()) {
                    shippingAddress = shippingAddressCollection.iterator().next();
                    address.setShippingAddress(shippingAddress);
                }

                addressCollection.add(address);
            }
        }
        return addressCollection;
    }


    private Collection <ShippingAddress> getShippingAddressByAddressId(Long addressId) {
        return shippingAddressDao.findByAddressId(addressId);
    }


    private Collection <BillingAddress> getBillingAddressByAddressId(Long addressId) {
        return billingAddressDao.findByAddressId(addressId);
    }

}
