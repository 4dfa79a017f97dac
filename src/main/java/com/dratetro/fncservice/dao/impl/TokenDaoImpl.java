/*
 * Reads and writes rows of ACCOUNT.TOKEN through the JdbcTemplate inherited from CommonDaoImpl,
 * mapping each row with a new TokenMapper. findActualByAccountId picks an account's newest token
 * by CREATED_TIME and yields null when the account has none. insert uses that lookup to choose
 * between an UPDATE of the account's rows and a plain INSERT, so it acts as an upsert keyed on
 * ACCOUNT_ID.
 */
package com.dratetro.fncservice.dao.impl;

import com.dratetro.fncservice.dao.TokenDao;
import com.dratetro.fncservice.dao.entitie.TokenEntity;
import com.dratetro.fncservice.dao.mapper.TokenMapper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Repository;

@Repository
public class TokenDaoImpl extends CommonDaoImpl implements TokenDao {

    public static final Logger logger = LoggerFactory.getLogger(TokenDaoImpl.class);
    public static final String TABLE_NAME = "ACCOUNT.TOKEN";
    public static final String SELECT_ALL_SQL = "select * from " + TABLE_NAME;
    /**
     * The subquery finds the account's largest CREATED_TIME and the outer query keeps only that
     * account's rows with that time, so both placeholders take the same account ID.
     */
    public static final String SELECT_ACTUAL_BY_ACCOUNT_ID = SELECT_ALL_SQL + " WHERE ACCOUNT_ID=? and CREATED_TIME=(SELECT MAX(CREATED_TIME) from " + TABLE_NAME + " where ACCOUNT_ID=?)";
    /**
     * Both statements bind the same thirteen values in the same order, ending with ACCOUNT_ID, so
     * insert passes one argument list to either.
     */
    public static final String INSERT_SQL = "INSERT INTO " + TABLE_NAME + " (NAME, VALUE, REFRESH, CREATED_TIME, EXPIRED_TIME, UPDATED_TIME, IDENTITY_ID, IDENTITY_MASTER_REGION, IAM_TOKEN_ID, CONTEXT_ID, CONTEXT_MASTER_REGION, MASTER_REGION, ACCOUNT_ID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * The WHERE clause matches on ACCOUNT_ID alone, so every row of that account is rewritten, not
     * only the newest one.
     */
    public static final String UPDATE_SQL = "UPDATE " + TABLE_NAME + " SET " +
            "NAME = ?, VALUE = ?, REFRESH = ?, CREATED_TIME = ?, EXPIRED_TIME = ?, UPDATED_TIME = ?, IDENTITY_ID = ?, IDENTITY_MASTER_REGION = ?, IAM_TOKEN_ID = ?, CONTEXT_ID = ?, CONTEXT_MASTER_REGION = ?, MASTER_REGION = ? " +
            "WHERE ACCOUNT_ID = ?";

    @Override
    public List<TokenEntity> findAll() {
        List<TokenEntity> query = getJdbcTemplate().query(SELECT_ALL_SQL, new TokenMapper());
        return query;
    }

    @Override
    public TokenEntity findActualByAccountId(Long id) {
        TokenEntity query = null;
        try {
            // The ID is passed twice, once for the outer filter and once for the subquery.
            query = getJdbcTemplate().queryForObject(SELECT_ACTUAL_BY_ACCOUNT_ID, new TokenMapper(), id, id);
        } catch (EmptyResultDataAccessException e) {
            // No row for the account surfaces as EmptyResultDataAccessException, which is logged
            // as a warning and leaves the method returning null.
            logger.warn("There is no records in " + TABLE_NAME + " table for ACCOUNT_ID = " + id);
        }
        return query;
    }

    @Override
    public void insert(TokenEntity tokenEntity){
        TokenEntity t = findActualByAccountId(tokenEntity.getAccountId());
        // A current token means the account already has a row, so its columns are overwritten
        // instead of a second row being added.
        if(t!=null){
            getJdbcTemplate().update(UPDATE_SQL, tokenEntity.getName(), tokenEntity.getValue(), tokenEntity.getRefresh(), tokenEntity.getCreatedTime(),
                    tokenEntity.getExpiredTime(), tokenEntity.getUpdateTime(), tokenEntity.getIdentityId(), tokenEntity.getIdentityMasterRegion(), tokenEntity.getIamTokenId(),
                    tokenEntity.getContextId(), tokenEntity.getContextMasterRegion(), tokenEntity.getMasterRegion(), tokenEntity.getAccountId());
        }else {
            getJdbcTemplate().update(INSERT_SQL, tokenEntity.getName(), tokenEntity.getValue(), tokenEntity.getRefresh(), tokenEntity.getCreatedTime(),
                    tokenEntity.getExpiredTime(), tokenEntity.getUpdateTime(), tokenEntity.getIdentityId(), tokenEntity.getIdentityMasterRegion(), tokenEntity.getIamTokenId(),
                    tokenEntity.getContextId(), tokenEntity.getContextMasterRegion(), tokenEntity.getMasterRegion(), tokenEntity.getAccountId());
        }
    }
}
