/*
 * Declares per-account cookie storage. Cookies are handled as a map from an outer key to a
 * name-value map, and can be removed one at a time by name or all at once for an account.
 */
package com.dratetro.fncservice.dao;

import java.util.Map;

public interface AvidCookieDao {

	Map<String,Map<String, String>> findCookiesByAccountId(Long accountId);
	void insertCookiesByAccountId(Long accountId, Map<String,Map<String, String>> cookieAuth);
	void removeCookieByAccountId(Long accountId, String cookieName);
	void removeCookiesByAccountId(Long accountId);


}
