package com.dratetro.upstream.service.impl;

/**
 * Enum type for error that have occurred - essentially, 3 types: endpoints,
 * entitlements, login
 * 
 */
public enum ErrorType {
	ENDPOINTS_ERROR, ENTITLEMENTS_ERROR, LOGIN_ERROR;

	/**
	 * Plain substring test. For example, ENDPOINTS_ERROR_AUTH contains "ENDPOINTS_ERROR" and
	 * matches. A null subtype throws NullPointerException.
	 */
	public boolean doesSubtypeMatch(ErrorSubtype subtype) {
		return subtype.toString().contains(toString());
	}
}
