/*
 * Reads and writes named cookies per account in two tables. ACCOUNT.MARKETPLACECOOKIE holds one
 * row per name and account, and ACCOUNT.MARKETPLACECOOKIEDETAILS holds key/value rows tied to that
 * name and account. Reads return a map from each cookie name to its detail map. Writes replace a
 * named cookie by deleting its stored row and then inserting the cookie and its details again.
 */
package com.dratetro.fncservice.dao.impl;

import com.dratetro.fncservice.dao.MarketplaceCookieDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class MarketplaceCookieDaoImpl extends CommonDaoImpl implements MarketplaceCookieDao {

    /**
     * Runs one query for the account's cookie rows and then one details query per cookie, so n
     * cookies cost n + 1 queries. An account with no cookies yields an empty map.
     */
    @Override
    public Map<String, Map<String, String>> findCookiesByAccountId(final Long accountId) {
        String sql = "select * from ACCOUNT.MARKETPLACECOOKIE " +
                "where ACCOUNT_ID = ?";
        
        String sqlCookieDetails = "select * from ACCOUNT.MARKETPLACECOOKIEDETAILS " +
                "where MARKETPLACECOOKIE_NAME = ? and MARKETPLACECOOKIE_ACCOUNT_ID = ?";

        Object[] cookiesObjects = {accountId};
        List<Map<String, Object>> cookiesRows = queryForList(sql, cookiesObjects);

        Map<String, Map<String, String>> cookies = new HashMap<>();
        if (cookiesRows != null) {
            for (Map cookieRow : cookiesRows) {
                String cookieName = (String)cookieRow.get("NAME");
                Object[] cookieDetailsObjects = {cookieName, accountId};
                List<Map<String, Object>> cookieDetailsRows = queryForList(sqlCookieDetails, cookieDetailsObjects);
                
                Map<String, String> cookieDetails = new HashMap<>();  
                if (cookieDetailsRows != null) {
                   for (Map cookieDetailRow : cookieDetailsRows) {
                       // If two detail rows share a KEY, the one read later overwrites the earlier
                       // one.
                       cookieDetails.put((String)cookieDetailRow.get("KEY"), (String)cookieDetailRow.get("VALUE"));
                   } 
                }
                
                cookies.put(cookieName, cookieDetails);
            }
        }
        return cookies;
    }

    /**
     * Each cookie named in newCookies is replaced, and cookies not named there stay as stored. A
     * null account id or a null map returns without writing.
     */
    @Override
    public void insertCookiesByAccountId(final Long accountId, final Map<String, Map<String, String>> newCookies) {
        if (accountId == null || newCookies == null)
            return;

        String insertMarketplaceCookieSql = "INSERT INTO ACCOUNT.MARKETPLACECOOKIE (NAME, ACCOUNT_ID) values (?, ?)";
        String insertMarketplaceCookieDetailsSql = 
                "INSERT INTO ACCOUNT.MARKETPLACECOOKIEDETAILS (\"KEY\", \"VALUE\", \"MARKETPLACECOOKIE_NAME\", \"MARKETPLACECOOKIE_ACCOUNT_ID\") values (?, ?, ?, ?)";

        // Loaded once before the loop, so the existence check compares against the names stored
        // before this call.
        Map<String, Map<String, String>> existingCookies = findCookiesByAccountId(accountId);

        for (String cookieName : newCookies.keySet()) {
            if (existingCookies.containsKey(cookieName)) {
                removeCookieByAccountId(accountId, cookieName);
            }

            // first insert into MARKETPLACECOOKIE
            Object[] marketplaceCookieObjects = {cookieName, accountId};
            update(insertMarketplaceCookieSql, marketplaceCookieObjects);
            
            // insert into MARKETPLACECOOKIEDETAILS
            Map<String, String> cookieDetails = newCookies.get(cookieName);  
            // A null details map still stores the cookie row, just without detail rows.
            if (cookieDetails != null) {
               for (String cookieDetailsKey : cookieDetails.keySet()) {
                   Object[] marketplaceCookieDetailsObjects = {cookieDetailsKey, cookieDetails.get(cookieDetailsKey), cookieName, accountId};
                   update(insertMarketplaceCookieDetailsSql, marketplaceCookieDetailsObjects);
               }
            }            
        }
    }

    /**
     * Deletes only the MARKETPLACECOOKIE row matching this account and name; a null argument
     * returns without touching the database.
     */
    @Override
    public void removeCookieByAccountId(Long accountId, String cookieName) {
        if (accountId == null || cookieName == null)
            return;

        final String sql = "delete from ACCOUNT.MARKETPLACECOOKIE " +
                "where ACCOUNT_ID = ? and NAME = ?";

        update(sql, new Object[] { accountId, cookieName });
    }

    /**
     * Deletes every MARKETPLACECOOKIE row of the account; a null id returns without touching the
     * database.
     */
    @Override
    public void removeCookiesByAccountId(Long accountId) {
        if (accountId == null)
            return;

        final String sql = "delete from ACCOUNT.MARKETPLACECOOKIE " +
                "where ACCOUNT_ID = ?";

        update(sql, new Object[] { accountId });
    }
}
