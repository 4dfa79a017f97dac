/*
 * Declares storage for addresses: insert, fetch all, and look up by owning account id or by last
 * name, where a single Address is returned.
 */
package com.dratetro.fncservice.dao;

import com.dratetro.fncservice.common.dto.responses.Address;

import java.util.Collection;

public interface AddressDao {
	
	void insert(Address address);
	Collection<Address> findAll();
	Collection<Address> findByAccountId(Long accaountId);
	Address findByLastName(String lastName);
}
