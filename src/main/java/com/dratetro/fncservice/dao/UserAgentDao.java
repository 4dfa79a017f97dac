/*
 * Declares storage for name/value UserAgentEntity rows in ACCOUNT.USER_AGENT and holds the SQL
 * implementations bind.
 */
package com.dratetro.fncservice.dao;

import com.dratetro.fncservice.dao.entitie.UserAgentEntity;

import java.util.List;

public interface UserAgentDao {
    String COMMA = ", ";

    String PLACE_HOLDER = "=?";
    /**
     * Same text as PLACE_HOLDER followed by COMMA, written out literally.
     */
    String PLACE_HOLDER_AND_COMMA = "=?, ";

    String INSERT_SQL = "INSERT INTO ACCOUNT.USER_AGENT (NAME, VALUE)" +
            " VALUES (?, ?)";
    /**
     * Binds NAME, VALUE, then the row ID.
     */
    String UPDATE_SQL = "UPDATE ACCOUNT.USER_AGENT SET NAME=?, VALUE=? WHERE ID=?";
    String SELECT_ALL_SQL = "SELECT * FROM ACCOUNT.USER_AGENT";
    /**
     * Matches the key against the NAME column.
     */
    String SELECT_BY_KEY_SQL = "SELECT * FROM ACCOUNT.USER_AGENT WHERE NAME=?";

    int insert(UserAgentEntity userAgentEntity);

    void update(UserAgentEntity userAgentEntity);

    List<UserAgentEntity> findAll();

    UserAgentEntity findByKey(String key);

}
