/*
 * Declares storage for billing addresses: insert, fetch all, and look up by the linked address id.
 */
package com.dratetro.fncservice.dao;

import com.dratetro.fncservice.common.dto.responses.BillingAddress;

import java.util.Collection;

public interface BillingAddressDao {
	
	void insert(BillingAddress billingAddress);
	Collection<BillingAddress> findAll();
	Collection<BillingAddress> findByAddressId(Long addressId);
}
