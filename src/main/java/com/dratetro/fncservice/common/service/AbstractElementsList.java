package com.dratetro.fncservice.common.service;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;

/**
 * A java.util.List backed by the list a subclass keeps (and binds to XML) in its own field.
 * Every read and write goes through getList().
 */
public abstract class AbstractElementsList<T> extends AbstractList<T> {

    protected abstract List<T> getList();

    @Override
    public T get(int index) {
        return getList().get(index);
    }

    @Override
    public int size() {
        return getList().size();
    }

    @Override
    public T set(int index, T element) {
        return getList().set(index, element);
    }

    @Override
    public void add(int index, T element) {
        getList().add(index, element);
    }

    @Override
    public T remove(int index) {
        return getList().remove(index);
    }

    @Override
    public Iterator<T> iterator() {
        return getList().iterator();
    }
}
