package com.dratetro.fncservice.dao.impl.cache;

/**
 * An entry kept by Cache under one or more keys. Cache only stores and returns it, so it carries
 * no fields of its own.
 */
public class CachedItem {
}
