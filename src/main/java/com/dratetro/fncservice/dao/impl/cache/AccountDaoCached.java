/*
 * Caching AccountDao placed in front of the injected dbAccountDao, holding accounts by email, by
 * ID string, the authenticated account and the full list. Reads check their cache first, fall back
 * to the delegate on a miss and keep non-null results. Writes first evict or patch the affected
 * entries and then call the delegate. An entry evicted by storing null reads as a miss, as does an
 * empty list, so either state sends the next read back to the delegate.
 */
package com.dratetro.fncservice.dao.impl.cache;

import com.dratetro.fncservice.common.dto.responses.Account;
import com.dratetro.fncservice.dao.AccountDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("accountDaoCached")
public class AccountDaoCached implements AccountDao {

    @Autowired
    private AccountDao dbAccountDao;

    private Map<String, Account> cachedAccountByEmail = new HashMap<String, Account>();
    private Account cachedAccountByAuthenticated;
    private Map<String, Account> cachedAccountById = new HashMap<String, Account>();
    private Collection<Account> cachedAccountList = new ArrayList<Account>();

    /**
     * When false, the public reads and writes go straight to dbAccountDao;
     * resetAllAuthenticatedAccounts and clearCaches touch the caches regardless.
     */
    private boolean isCachingRequired = true;

    @Override
    public void clearCaches() {
        cachedAccountByEmail.clear();
        cachedAccountByAuthenticated = null;
        cachedAccountById.clear();
        putNullToCachedAccountList();
    }

    /**
     * The entry cached under this email is patched. The entries by ID, the authenticated
     * account and the list are evicted.
     */
    @Override
    public void insertCloudInfo(Account account, String myAvidAccountCloudInfo) throws Exception {
        if (isCachingRequired) {
            Account cachedAccount = cachedAccountByEmail.get(account.getEmail());
            if (cachedAccount != null) {
                // The cached object is the same instance findByEmail returned earlier, so earlier
                // callers also see the new cloud info.
                cachedAccount.setCloudInfo(myAvidAccountCloudInfo);
            }
            evictCachesOtherThanEmail();
        }
        dbAccountDao.insertCloudInfo(account, myAvidAccountCloudInfo);
    }

    @Override
    public void insertAvatarInfo(Account account, String userAvatar) throws Exception {
        if (isCachingRequired) {
            Account cachedAccount = cachedAccountByEmail.get(account.getEmail());
            if (cachedAccount != null) {
                cachedAccount.setAvatar(userAvatar);
            }
            evictCachesOtherThanEmail();
        }
        dbAccountDao.insertAvatarInfo(account, userAvatar);
    }

    @Override
    public synchronized void insert(Account account) throws Exception {
        if (isCachingRequired) {
            String keyByEmail = account.getEmail();
            // With caching on, the account must have a non-null ID, since toString is called on
            // it.
            String keyById = account.getId().toString();
            // Storing null under these keys makes the next findByEmail or findById miss and reload
            // the written account.
            putNullAccountToCacheForEmailKey(keyByEmail);
            putNullAccountToCacheForAuthenticatedKey();
            putNullAccountToCacheForIdKey(keyById);
            putNullToCachedAccountList();
        }
        dbAccountDao.insert(account);
    }

    private synchronized void evictCachesOtherThanEmail() {
        cachedAccountById.clear();
        cachedAccountByAuthenticated = null;
        putNullToCachedAccountList();
    }

    private synchronized void putNullAccountToCacheForEmailKey(String email) {
        cachedAccountByEmail.put(email, null);
    }

    private synchronized void putNullAccountToCacheForAuthenticatedKey() {
        cachedAccountByAuthenticated = null;
    }

    private synchronized void putNullAccountToCacheForIdKey(String id) {
        cachedAccountById.put(id, null);
    }

    /**
     * Replaces the cached collection with a new empty one, so the instance an earlier findAll()
     * handed to callers is left untouched.
     */
    private synchronized void putNullToCachedAccountList() {
        cachedAccountList = new ArrayList<Account>();
    }

    @Override
    public synchronized Account findByEmail(String email) throws Exception {
        if (isCachingRequired) {
            Account cachedAccount = cachedAccountByEmail.get(email);
            if (cachedAccount != null) {
                    return cachedAccount;
            }
            Account account = dbAccountDao.findByEmail(email);
            if (account != null) {
                cachedAccountByEmail.put(email, account);
            }
            return account;
        } else {
            return dbAccountDao.findByEmail(email);
        }
    }

    @Override
    public synchronized Account findById(Long id) throws Exception {
        if (isCachingRequired) {
            // IDs are keyed by their decimal string, so ID 42 is cached under 42.
            String IDAsString = id.toString();
            Account cachedAccount = cachedAccountById.get(IDAsString);
            if (cachedAccount != null) {
                    return cachedAccount;
            }
            Account account = dbAccountDao.findById(id);
            if (account != null) {
                cachedAccountById.put(IDAsString, account);
            }
            return account;
        } else {
            return dbAccountDao.findById(id);
        }
    }

    @Override
    public synchronized Collection<Account> findAll() throws Exception {
        if (isCachingRequired) {
            // An empty list counts as a miss, so a delegate that returns an empty collection is
            // asked again on every call.
            if (cachedAccountList != null && cachedAccountList.size() > 0) {
                return cachedAccountList;
            }
            Collection<Account> accountList = dbAccountDao.findAll();
            if (accountList != null) {
                // The delegate's collection is kept as given and also returned, so callers and the
                // cache share it until an eviction replaces the field.
                cachedAccountList = accountList;
            }
            return accountList;
        } else {
            return dbAccountDao.findAll();
        }
    }

    @Override
    public synchronized void insertBatch(Collection<Account> accounts) throws Exception {
        // Evicts all cache entries, then goes to the database.
        if (isCachingRequired) {
            clearCaches();
        }
        dbAccountDao.insertBatch(accounts);
    }

    @Override
    public synchronized Account findAuthenticated() throws Exception {
        if (isCachingRequired) {
            Account cachedAccount = cachedAccountByAuthenticated;
            if (cachedAccount != null) {
                    return cachedAccount;
            }
            cachedAccount = dbAccountDao.findAuthenticated();
            // A null result is stored as well, which leaves the field empty and sends the next
            // call to the delegate again.
            cachedAccountByAuthenticated = cachedAccount;
            return cachedAccount;
        } else {
            return dbAccountDao.findAuthenticated();
        }
    }

    @Override
    public synchronized void resetAllAuthenticatedAccounts() throws Exception {
        // The cached authenticated account is evicted by this reset.
        putNullAccountToCacheForAuthenticatedKey();
        dbAccountDao.resetAllAuthenticatedAccounts();
    }

}
