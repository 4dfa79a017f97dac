package com.dratetro.upstream.service.impl;

/**
 * Enum with value to be output to UI to describe a more specific error.
 * Resulting name of variable is [ErrorType]_[Subtype]
 * 
 */
public enum ErrorSubtype {
	/**
	 * Each name must begin with its ErrorType name, because ErrorType.doesSubtypeMatch compares by
	 * substring.
	 */
	ENDPOINTS_ERROR_EVERYWHERE, ENDPOINTS_ERROR_AUTH, ENDPOINTS_ERROR_IDENTITY, ENDPOINTS_ERROR_LOGIN, ENTITLEMENTS_ERROR_SUBSCRIPTIONS, ENTITLEMENTS_ERROR_RESOLD, ENTITLEMENTS_ERROR_BUNDLED, ENTITLEMENTS_ERROR_FREE, ENTITLEMENTS_ERROR_ORDER_ITEMS, ENTITLEMENTS_ERROR_PRO_TOOLS_FIRST, LOGIN_ERROR_LOGIN, LOGIN_ERROR_LOGOUT
}
