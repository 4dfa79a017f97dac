/*
 * Turns each result row into an UpstreamLinksEntity holding its numeric id, service name and
 * address; JdbcTemplate calls mapRow once per row and collects the new entities into the query
 * result.
 */
package com.dratetro.fncservice.dao.mapper;

import com.dratetro.fncservice.dao.entitie.UpstreamLinksEntity;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Class convert result of query to UpstreamLinksEntity.
 * 
 *
 */
public class UpstreamLinksMapper implements RowMapper<UpstreamLinksEntity> {
    @Override
    public UpstreamLinksEntity mapRow(ResultSet rs, int rowNum) throws SQLException {
        UpstreamLinksEntity upstreamlinksentity = new UpstreamLinksEntity();
        // A NULL ID reads as 0.
        upstreamlinksentity.setId(rs.getLong("ID"));
        upstreamlinksentity.setServiceName(rs.getString("SERVICE_NAME"));
        upstreamlinksentity.setAddress(rs.getString("ADDRESS"));
        return upstreamlinksentity;
    }
}
