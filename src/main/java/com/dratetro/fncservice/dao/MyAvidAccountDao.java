/*
 * Declares account storage: single inserts and lookups work on MyAvidAccountEntity, while the
 * batch insert takes MyAvidAccount objects instead of entities.
 */
package com.dratetro.fncservice.dao;

import com.dratetro.fncservice.common.MyAvidAccount;
import com.dratetro.fncservice.dao.entitie.MyAvidAccountEntity;

import java.util.List;

public interface MyAvidAccountDao {
    void insert(MyAvidAccountEntity myAvidAccount);

    MyAvidAccountEntity findByMail(String mail);

    MyAvidAccountEntity findById(Long id);

    List<MyAvidAccountEntity> findAll();

    void insertBatch(List<MyAvidAccount> myAvidAccounts);
}
