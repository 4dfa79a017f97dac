package com.dratetro.fncservice.common;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/**
 * A java.util.Collection backed by the collection a subclass keeps (and binds to XML) in its own
 * field. Every read and write goes through getCollection().
 */
public abstract class AbstractElementCollection<T> extends AbstractCollection<T> {

    protected abstract Collection<T> getCollection();

    @Override
    public Iterator<T> iterator() {
        return getCollection().iterator();
    }

    @Override
    public int size() {
        return getCollection().size();
    }

    @Override
    public boolean add(T element) {
        return getCollection().add(element);
    }
}
