package com.dratetro.fncservice.common.service;

/**
 * Holds a reference that one thread sets and another reads.
 */
public class ObjPtr<T> {

    private volatile T obj;

    public T get() {
        return obj;
    }

    public void set(T obj) {
        this.obj = obj;
    }
}
