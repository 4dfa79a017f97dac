/*
 * Rebuilds a TokenEntity from one result row: the token id, name, value and refresh string, its
 * created, expired and updated timestamps, identity and context ids with their master regions, and
 * the owning account id. JdbcTemplate calls mapRow once per row, already positioned on it.
 */
package com.dratetro.fncservice.dao.mapper;

import com.dratetro.fncservice.dao.entitie.TokenEntity;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Class convert result of query to token.
 * 
 *
 */
public class TokenMapper implements RowMapper<TokenEntity> {
    @Override
    public TokenEntity mapRow(ResultSet rs, int rowNum) throws SQLException {
        TokenEntity token = new TokenEntity();
        token.setId(rs.getLong("ID"));
        token.setName(rs.getString("NAME"));
        token.setValue(rs.getString("VALUE"));
        token.setRefresh(rs.getString("REFRESH"));
        // getTimestamp returns a java.sql.Timestamp holding both date and time of day;
        // NULL gives null.
        token.setCreatedTime(rs.getTimestamp("CREATED_TIME"));
        token.setExpiredTime(rs.getTimestamp("EXPIRED_TIME"));
        // The column label is UPDATED_TIME while the setter is setUpdateTime, so renaming either
        // side must keep this pairing.
        token.setUpdateTime(rs.getTimestamp("UPDATED_TIME"));
        token.setIdentityId(rs.getString("IDENTITY_ID"));
        token.setIdentityMasterRegion(rs.getString("IDENTITY_MASTER_REGION"));
        token.setIamTokenId(rs.getString("IAM_TOKEN_ID"));
        token.setContextId(rs.getString("CONTEXT_ID"));
        token.setContextMasterRegion(rs.getString("CONTEXT_MASTER_REGION"));
        token.setMasterRegion(rs.getString("MASTER_REGION"));
        // getLong turns a NULL account id into 0.
        token.setAccountId(rs.getLong("ACCOUNT_ID"));

        return token;
    }
}
