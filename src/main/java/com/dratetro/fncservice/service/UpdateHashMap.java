/*
 * A map of update holders keyed by string, adding no methods of its own.
 */
package com.dratetro.fncservice.service;

import com.dratetro.fncservice.utils.UpdateHolder;

import java.util.Map;

public interface UpdateHashMap extends Map<String, UpdateHolder> {

}
