/*
 * Declares queries for available update ids and for update lists. The lists are filtered by a
 * product update and can be narrowed by product code and version. It also tracks the ids of
 * updates being installed.
 */
package com.dratetro.fncservice.service;

import com.dratetro.fncservice.common.ProductUpdate;
import com.dratetro.fncservice.common.dto.DtoUpdates;

import java.util.Set;

public interface UpdateService {

    Set<String> getAvailableUpdatesIds();

    DtoUpdates getUpdates(ProductUpdate filter);

    DtoUpdates getUpdates(String productCode, ProductUpdate filter);

    DtoUpdates getUpdates(String version, String productCode, ProductUpdate filter);

    Set<String> getInstallingUpdatesIds();

    void addInstallingUpdatesIds(String... id);

    void removeInstallingUpdatesIds(String... updateIds);

    void clearInstalledUpdateIds();
}
