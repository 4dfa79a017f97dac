/*
 * Declares persistence operations for accounts: single and batch insert, lookups by email, id or
 * all, tracking of the authenticated account, cache clearing, and storing cloud and avatar info as
 * strings against an account. All but clearCaches declare Exception.
 */
package com.dratetro.fncservice.dao;

import com.dratetro.fncservice.common.dto.responses.Account;

import java.util.Collection;

public interface AccountDao {

	void insert(Account account) throws Exception;
	Account findByEmail(String email) throws Exception;
	Account findById(Long id) throws Exception ;
	Collection<Account> findAll() throws Exception;
	void insertBatch(Collection<Account> accountCollection) throws Exception;
	Account findAuthenticated() throws Exception;
	void resetAllAuthenticatedAccounts() throws Exception;
	void clearCaches();
	void insertCloudInfo(Account account, String cloudInfo) throws Exception;
	void insertAvatarInfo(Account account, String avatarInfo) throws Exception;

}
