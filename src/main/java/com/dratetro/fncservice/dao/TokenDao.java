/*
 * Declares token entity storage: insert, list all, and fetch the actual token entity for an
 * account id.
 */
package com.dratetro.fncservice.dao;

import com.dratetro.fncservice.dao.entitie.TokenEntity;

import java.util.List;

public interface TokenDao {

    List<TokenEntity> findAll();

    TokenEntity findActualByAccountId(Long account_id);

    void insert(TokenEntity tokenEntity);
}
