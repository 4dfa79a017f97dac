/*
 * Stores service-name-to-address links in ACCOUNT.UPSTREAM_LINKS via the inherited JdbcTemplate.
 * insert looks a name up with findByServiceName and then either inserts a new row or rewrites the
 * found row by its ID, while update writes by whatever ID the caller supplies. findByServiceName
 * turns an empty result into null, which is the case insert tests for.
 */
package com.dratetro.fncservice.dao.impl;

import com.dratetro.fncservice.dao.UpstreamLinksDao;
import com.dratetro.fncservice.dao.entitie.UpstreamLinksEntity;
import com.dratetro.fncservice.dao.mapper.UpstreamLinksMapper;

import java.util.Collection;
import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Repository;

@Repository
public class UpstreamLinksDaoImpl extends CommonDaoImpl implements UpstreamLinksDao {

    public static final String COMMA = ", ";
    public static final String TABLE_NAME = "ACCOUNT.UPSTREAM_LINKS";
    public static final String INSERT_SQL = "insert into " + TABLE_NAME + " (SERVICE_NAME, ADDRESS) values (?, ?)";
    public static final String UPDATE_SQL = "update " + TABLE_NAME + " set SERVICE_NAME = ?, ADDRESS = ? where ID = ?";
    public static final String SELECT_ALL_SQL = "select * from " + TABLE_NAME;
    public static final String SELECT_BY_SERVICE_NAME_SQL = "select * from " + TABLE_NAME + " where SERVICE_NAME = ?";

    /**
     * Upsert keyed on SERVICE_NAME. An existing row keeps its ID and is rewritten, and a missing
     * one is inserted. Synchronized: the scheduler's first pass and a log-in may store the links
     * at the same time.
     */
    @Override
    public synchronized void insert(UpstreamLinksEntity upstreamLinksEntity) {
        UpstreamLinksEntity existingUpstreamLinksEntity = findByServiceName(upstreamLinksEntity.getServiceName());
        // Example: storing service auth with a new address when row ID 7 already holds auth runs
        // UPDATE with that address and ID 7, so the row keeps ID 7.
        if (existingUpstreamLinksEntity == null){
            getJdbcTemplate().update(INSERT_SQL, upstreamLinksEntity.getServiceName(), upstreamLinksEntity.getAddress());
        } else {
            getJdbcTemplate().update(UPDATE_SQL, upstreamLinksEntity.getServiceName(), upstreamLinksEntity.getAddress(), existingUpstreamLinksEntity.getId());
        }
    }

    @Override
    public void update(UpstreamLinksEntity upstreamLinksEntity) {
        getJdbcTemplate().update(UPDATE_SQL, upstreamLinksEntity.getServiceName(), upstreamLinksEntity.getAddress(), upstreamLinksEntity.getId());
    }

    @Override
    public Collection<UpstreamLinksEntity> findAll() {
        List<UpstreamLinksEntity> upstreamLinksEntitys  = getJdbcTemplate().query(SELECT_ALL_SQL, new UpstreamLinksMapper());
        return upstreamLinksEntitys;
    }

    @Override
    public UpstreamLinksEntity findByServiceName(String serviceName) {
        UpstreamLinksEntity upstreamLinksEntitys;
        try{
            // queryForObject throws EmptyResultDataAccessException when no row has this name, and
            // that case becomes a null return.
            upstreamLinksEntitys = getJdbcTemplate().queryForObject(SELECT_BY_SERVICE_NAME_SQL, new UpstreamLinksMapper(), serviceName);
        } catch (EmptyResultDataAccessException e) {
            upstreamLinksEntitys = null;
        }
        return upstreamLinksEntitys;
    }
}
