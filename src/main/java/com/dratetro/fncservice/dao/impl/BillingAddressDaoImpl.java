/*
 * Writes and reads ACCOUNT.BILLING_ADDRESS rows, each tied to a parent address through ADDRESS_ID.
 * insert sends billing addresses without an ID to an INSERT and those with one to updateNewItem.
 * The finders share getBillingAddressCollection, which maps rows by column name.
 */
package com.dratetro.fncservice.dao.impl;

import com.dratetro.fncservice.common.dto.responses.BillingAddress;
import com.dratetro.fncservice.dao.BillingAddressDao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.stereotype.Repository;

@Repository
public class BillingAddressDaoImpl extends CommonDaoImpl implements BillingAddressDao {

    @Override
    public void insert(BillingAddress billingAddress) {
        // A null billing address is ignored.
        if(billingAddress !=null){
            if(billingAddress.getId() ==null)
                insertNewItem(billingAddress);
            else
                updateNewItem(billingAddress);
        }
    }

    private void insertNewItem(final BillingAddress billingAddress) {
        // Address Id is already set in the billing object.

        String INSERT_BILLING_ADDRESS_SQL = "INSERT INTO ACCOUNT.BILLING_ADDRESS (ADDRESS, CITY, COUNTRY, STATE, ZIP_CODE, ADDRESS_ID) VALUES (?, ?, ?, ?, ?, ?)";

        PreparedStatementCreator preparedStatementCreator = new PreparedStatementCreator() {
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                // NO_GENERATED_KEYS means the new row's ID is not read back, so the object's ID
                // stays null after insert.
                PreparedStatement ps = connection.prepareStatement(INSERT_BILLING_ADDRESS_SQL.toString(), Statement.NO_GENERATED_KEYS);
                int col = 1;
                // Values are bound in the order of the column list: address, city, country, state,
                // zip, then the parent's ID at position 6.
                ps.setString(col++, billingAddress.getAddress());
                ps.setString(col++, billingAddress.getCity());
                ps.setString(col++, billingAddress.getCountry());
                ps.setString(col++, billingAddress.getState());
                ps.setString(col++, billingAddress.getZipCode());
                // AddressDaoImpl sets this to the parent's generated ID just before calling
                // insert.
                ps.setLong(col++, billingAddress.getAddressId());
                return ps;
            }
        };

        update(preparedStatementCreator);
    }

    private void updateNewItem(final BillingAddress billingAddress) {
    }


    @Override
    public Collection<BillingAddress> findAll() {
        String SELECT_ALL_LICENSEGROUP_SQL = "SELECT * FROM ACCOUNT.BILLING_ADDRESS";
        // A null parameter array makes the helper run the query without bindings.
        return getBillingAddressCollection(SELECT_ALL_LICENSEGROUP_SQL, null);
    }

    @Override
    public Collection<BillingAddress> findByAddressId(Long addressId) {
        final String SELECT_ALL_B2BENTITLEMENTS_BY_ACCOUNT_ID_SQL = "SELECT * FROM ACCOUNT.BILLING_ADDRESS WHERE ADDRESS_ID = ?";
        Object[] objects = new Object[] {addressId};
        return getBillingAddressCollection(SELECT_ALL_B2BENTITLEMENTS_BY_ACCOUNT_ID_SQL, objects);
    }

    /**
     * Returns an empty collection, not null, when no row matches or the helper yields null.
     */
    private Collection<BillingAddress> getBillingAddressCollection(String sqlQuery, Object[] objects) {
        Collection<BillingAddress> billingAddressCollection = new ArrayList<BillingAddress>();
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
                BillingAddress billingAddress = new BillingAddress();
                // The casts assume the driver returns Long for ID and ADDRESS_ID, and any other
                // type raises ClassCastException.
                billingAddress.setId((Long) row.get("ID"));
                billingAddress.setAddress((String)row.get("ADDRESS"));
                billingAddress.setCity((String)row.get("CITY"));
                billingAddress.setCountry((String)row.get("COUNTRY"));
                billingAddress.setState((String)row.get("STATE"));
                billingAddress.setZipCode((String)row.get("ZIP_CODE"));
                billingAddress.setAddressId((Long) row.get("ADDRESS_ID"));
                billingAddressCollection.add(billingAddress);
            }
        }
        return billingAddressCollection;
    }
}
