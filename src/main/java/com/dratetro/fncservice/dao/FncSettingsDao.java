/*
 * Declares storage for FncSettings records: single and batch inserts, lookup by key, and a full
 * listing.
 */
package com.dratetro.fncservice.dao;

import com.dratetro.fncservice.common.FncSettings;

import java.util.List;

public interface FncSettingsDao {

    void insert(FncSettings fncSettings);

    FncSettings findByKey(String key);

    List<FncSettings> findAll();

    void insertBatch(List<FncSettings> items);

}
