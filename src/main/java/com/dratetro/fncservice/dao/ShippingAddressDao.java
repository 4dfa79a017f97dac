/*
 * Declares ShippingAddress storage with insert, full listing, and a lookup by address id that
 * returns a collection rather than a single address.
 */
package com.dratetro.fncservice.dao;

import com.dratetro.fncservice.common.dto.responses.ShippingAddress;

import java.util.Collection;

public interface ShippingAddressDao {

    void insert(ShippingAddress shippingAddress);

    Collection<ShippingAddress> findAll();

    Collection<ShippingAddress> findByAddressId(Long addressId);
}
