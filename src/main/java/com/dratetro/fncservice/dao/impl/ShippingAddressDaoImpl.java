/*
 * Inserts and reads rows of ACCOUNT.SHIPPING_ADDRESS. insert picks a path by the address's id: a
 * null id goes to insertNewItem, which binds six columns through a PreparedStatementCreator handed
 * to the inherited update, and a non-null id goes to updateNewItem. Both finders build their SQL
 * and pass it to getShippingAddressCollection, which chooses the query overload by whether
 * parameters were given and maps each column map to a ShippingAddress.
 */
package com.dratetro.fncservice.dao.impl;

import com.dratetro.fncservice.common.dto.responses.ShippingAddress;
import com.dratetro.fncservice.dao.ShippingAddressDao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.stereotype.Repository;

@Repository
public class ShippingAddressDaoImpl extends CommonDaoImpl implements ShippingAddressDao {

    @Override
    public void insert(ShippingAddress shippingAddress) {
        // A null argument is ignored without any error.
        if (shippingAddress != null) {
            // A null id marks an address not yet stored; ID is not in the INSERT column list, so
            // the row's ID is not taken from this object.
            if (shippingAddress.getId() == null) {
                insertNewItem(shippingAddress);
            } else {
                updateNewItem(shippingAddress);
            }
        }
    }

    private void insertNewItem(final ShippingAddress shippingAddress) {
        String sql = "INSERT INTO ACCOUNT.SHIPPING_ADDRESS (" +
                "ADDRESS" + ", " +
                "CITY" + ", " +
                "COUNTRY" + ", " +
                "STATE" + ", " +
                "ZIP_CODE" + ", " +
                "ADDRESS_ID" +
                ") VALUES (" +
                "?, ?, ?, ?, ?, ?)";

        PreparedStatementCreator preparedStatementCreator = new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                // Generated keys are not requested, so the passed object still has a null id after
                // the insert.
                PreparedStatement ps = connection.prepareStatement(sql.toString(), Statement.NO_GENERATED_KEYS);
                ps.setString(1, shippingAddress.getAddress());
                ps.setString(2, shippingAddress.getCity());
                ps.setString(3, shippingAddress.getCountry());
                ps.setString(4, shippingAddress.getState());
                ps.setString(5, shippingAddress.getZipCode());
                // setLong takes a primitive, so a null addressId throws NullPointerException while
                // the statement is being built, before anything is written.
                ps.setLong(6, shippingAddress.getAddressId());
                return ps;
            }};
        update(preparedStatementCreator);
    }

    private void updateNewItem(ShippingAddress shippingAddress) {

    }

    @Override
    public Collection<ShippingAddress> findAll() {
        String sql = "SELECT * FROM ACCOUNT.SHIPPING_ADDRESS";
        // Passing null parameters sends the helper down the no-argument queryForList branch.
        return getShippingAddressCollection(sql, null);
    }

    @Override
    public Collection<ShippingAddress> findByAddressId(Long addressId) {
        String sql = "SELECT * FROM ACCOUNT.SHIPPING_ADDRESS WHERE " + "ADDRESS_ID" + " = ?";
        Object[] objects = {addressId};
        // The address id is bound to ADDRESS_ID, so every shipping address linked to that id is
        // returned.
        return getShippingAddressCollection(sql, objects);
    }

    /**
     * Get ShippingAddress Collection by sql query
     * @param sql       SQL query
     * @param objects   objects needed for sql query
     * @return          Collection of ShippingAddress
     */
    private Collection<ShippingAddress> getShippingAddressCollection(String sql, Object[] objects) {
        Collection<ShippingAddress> shippingAddressCollection = new ArrayList<ShippingAddress>();
        List<Map<String, Object>> rows = null;
        // A null array means the SQL has no placeholders; any non-null array, even an empty one,
        // takes the parameterised overload.
        if (objects != null) {
            rows = queryForList(sql, objects);
        } else {
            rows = queryForList(sql);
        }

        if (rows != null) {
            for (Map row : rows) {
                ShippingAddress shippingAddress = new ShippingAddress();
                // ID and ADDRESS_ID are cast to Long, so the driver must return them as Long or a
                // ClassCastException follows; a null column just leaves the field null.
                shippingAddress.setId((Long) row.get("ID"));
                shippingAddress.setAddress((String) row.get("ADDRESS"));
                shippingAddress.setCity((String) row.get("CITY"));
                shippingAddress.setCountry((String) row.get("COUNTRY"));
                shippingAddress.setState((String) row.get("STATE"));
                shippingAddress.setZipCode((String) row.get("ZIP_CODE"));
                shippingAddress.setAddressId((Long) row.get("ADDRESS_ID"));
                shippingAddressCollection.add(shippingAddress);
            }
        }
        // No rows gives an empty collection, so callers never receive null here.
        return shippingAddressCollection;
    }
}
