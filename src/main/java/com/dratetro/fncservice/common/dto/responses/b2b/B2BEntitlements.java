/*
 * Collection of B2BEntitlement objects that supplies the base class through getCollection(); it
 * starts as an empty ArrayList.
 */
package com.dratetro.fncservice.common.dto.responses.b2b;

import com.dratetro.fncservice.common.AbstractElementCollection;

import java.util.ArrayList;
import java.util.Collection;

public class B2BEntitlements extends AbstractElementCollection<B2BEntitlement> {

	private Collection<B2BEntitlement> collection = new ArrayList<B2BEntitlement>();

	public B2BEntitlements() {
	}

	/**
	 * Replaces the held collection with the given reference, so later changes made by the caller
	 * show through.
	 */
	public void setB2BEntitlement(Collection<B2BEntitlement> b2bEntitlements) {
			collection = b2bEntitlements;
	}


	@Override
	protected Collection<B2BEntitlement> getCollection() {
		return collection;
	}
}
