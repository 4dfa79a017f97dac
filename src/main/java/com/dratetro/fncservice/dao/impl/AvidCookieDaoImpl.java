/*
 * Stores named cookies per account in two tables: ACCOUNT.AVIDCOOKIE holds one row per cookie name
 * and account, and ACCOUNT.AVIDCOOKIEDETAILS holds that cookie's key/value pairs, keyed by cookie
 * name and account ID. findCookiesByAccountId rebuilds a map from cookie name to detail map, using
 * one query for the cookies and one more per cookie for its details. insertCookiesByAccountId
 * reads that map first. For each incoming name already stored, it deletes the cookie row before
 * inserting it again with its details.
 */
package com.dratetro.fncservice.dao.impl;

import com.dratetro.fncservice.dao.AvidCookieDao;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class AvidCookieDaoImpl extends CommonDaoImpl implements AvidCookieDao {

    @Override
    public Map<String, Map<String, String>> findCookiesByAccountId(Long accountId){
        final String SELECT_ALL_COOKIES_SQL = "select * from ACCOUNT.AVIDCOOKIE where ACCOUNT_ID = ?";
        final String SELECT_ALL_COOKIEDETAILS_SQL = "select * from ACCOUNT.AVIDCOOKIEDETAILS where AVIDCOOKIE_NAME = ? and AVIDCOOKIE_ACCOUNT_ID = ?";

        Object[] cookiesObjects = new Object[] { accountId };
        List<Map<String, Object>> cookiesRows = queryForList(SELECT_ALL_COOKIES_SQL, cookiesObjects);

        Map<String, Map<String, String>> cookies = new HashMap<>();
        if (cookiesRows != null) {
            Iterator cookiesIterator = cookiesRows.iterator();
            while (cookiesIterator.hasNext()) {
                Map mapCookie = (Map) cookiesIterator.next();
                // The name together with the account ID selects this cookie's detail rows.
                String cookieName = (String)mapCookie.get("NAME");

                Object[] cookieDetailsObjects = new Object[] { cookieName, accountId };
                List<Map<String, Object>> cookieDetailsRows = queryForList(SELECT_ALL_COOKIEDETAILS_SQL, cookieDetailsObjects);

                Map<String, String> cookieDetails = new HashMap<>();
                if (cookieDetailsRows != null) {
                    Iterator cookieDetailsIterator = cookieDetailsRows.iterator();
                    while (cookieDetailsIterator.hasNext()) {
                        Map mapCookieDetail = (Map) cookieDetailsIterator.next();
                        // A repeated KEY within one cookie keeps the last row's VALUE, and a
                        // cookie with no detail rows maps to an empty map rather than null.
                        cookieDetails.put((String)mapCookieDetail.get("KEY"), (String)mapCookieDetail.get("VALUE"));
                    }
                }

                cookies.put(cookieName, cookieDetails);
            }
        }
        return cookies;
    }

    @Override
    public void insertCookiesByAccountId(Long accountId, Map<String, Map<String, String>> cookies) {
        // A null account ID or null map makes the call do nothing.
        if(accountId != null && cookies != null){
            final String INSERT_AVID_COOKIE_SQL = "INSERT INTO ACCOUNT.AVIDCOOKIE (NAME, ACCOUNT_ID) values (?, ?)";
            // KEY and VALUE are double-quoted as delimited identifiers so the database reads them
            // as column names rather than keywords; quoting also makes these names case-sensitive.
            final String INSERT_AVID_COOKIE_DETAILS_SQL = "INSERT INTO ACCOUNT.AVIDCOOKIEDETAILS (\"KEY\", \"VALUE\", \"AVIDCOOKIE_NAME\", \"AVIDCOOKIE_ACCOUNT_ID\") values (?, ?, ?, ?)";

            // fetch the existing cookies
            Map<String, Map<String, String>> existingCookies = this.findCookiesByAccountId(accountId);

            for(String cookieName : cookies.keySet()) {
                if(existingCookies.containsKey(cookieName)){
                    removeCookieByAccountId(accountId, cookieName);
                }

                Object[] avidCookieObjects = new Object[] { cookieName, accountId };
                update(INSERT_AVID_COOKIE_SQL, avidCookieObjects);

                Map<String, String> cookieDetails = cookies.get(cookieName);
                // A null detail map still stores the cookie row, just with no detail rows.
                if(cookieDetails!=null) {
                    for(String cookieDetailsKey : cookieDetails.keySet()) {
                        Object[] avidCookieDetailsObjects = new Object[] { cookieDetailsKey, cookieDetails.get(cookieDetailsKey), cookieName, accountId };
                        update(INSERT_AVID_COOKIE_DETAILS_SQL, avidCookieDetailsObjects);
                    }
                }
            }
        }

    }

    @Override
    public void removeCookieByAccountId(Long accountId, String cookieName) {
        if(accountId != null && cookieName != null) {
            final String DELETE_AVID_COOKIE_SQL = "delete from ACCOUNT.AVIDCOOKIE where ACCOUNT_ID = ? and NAME = ?";
            update(DELETE_AVID_COOKIE_SQL, new Object[] {accountId, cookieName} );
        }
    }

    @Override
    public void removeCookiesByAccountId(Long accountId) {
        if(accountId != null) {
            // Deletes every AVIDCOOKIE row of the account, and issues no statement against
            // AVIDCOOKIEDETAILS.
            final String DELETE_AVID_COOKIE_SQL = "delete from ACCOUNT.AVIDCOOKIE where ACCOUNT_ID = ?";
            update(DELETE_AVID_COOKIE_SQL, new Object[] {accountId} );
        }
    }
}
