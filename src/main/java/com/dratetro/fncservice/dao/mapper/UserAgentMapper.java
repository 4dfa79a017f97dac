/*
 * Maps each result row to a new UserAgentEntity holding its id, name and value, read by the column
 * labels ID, NAME and VALUE; JdbcTemplate calls it once per row.
 */
package com.dratetro.fncservice.dao.mapper;

import com.dratetro.fncservice.dao.entitie.UserAgentEntity;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class UserAgentMapper implements RowMapper<UserAgentEntity> {
    @Override
    public UserAgentEntity mapRow(ResultSet rs, int rowNum) throws SQLException {
        UserAgentEntity userAgentEntity = new UserAgentEntity();

        userAgentEntity.setId(rs.getLong("ID"));
        userAgentEntity.setName(rs.getString("NAME"));
        userAgentEntity.setValue(rs.getString("VALUE"));

        return userAgentEntity;
    }
}
