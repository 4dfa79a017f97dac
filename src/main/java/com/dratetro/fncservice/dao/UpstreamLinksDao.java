/*
 * Declares storage for upstream link entities, which are inserted, updated, listed, and looked up
 * by service name.
 */
package com.dratetro.fncservice.dao;

import com.dratetro.fncservice.dao.entitie.UpstreamLinksEntity;

import java.util.Collection;

public interface UpstreamLinksDao {
    void insert(UpstreamLinksEntity upstreamLinks);

    void update(UpstreamLinksEntity upstreamLinks);

    Collection<UpstreamLinksEntity> findAll();

    UpstreamLinksEntity findByServiceName(String serviceName);
}
