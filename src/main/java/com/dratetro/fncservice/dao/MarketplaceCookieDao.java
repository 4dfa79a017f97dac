/*
 * Declares cookie storage keyed by account id, where each account's cookies are held as a map of
 * string-to-string maps; removal works for one named type or for all of an account's cookies.
 */
package com.dratetro.fncservice.dao;

import java.util.Map;

public interface MarketplaceCookieDao {

    Map<String, Map<String, String>> findCookiesByAccountId(Long accountId);

    void insertCookiesByAccountId(Long accountId, Map<String, Map<String, String>> cookies);

    void removeCookieByAccountId(Long accountId, String type);

    void removeCookiesByAccountId(Long accountId);
}
