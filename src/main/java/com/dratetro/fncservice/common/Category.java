/*
 * Wraps a single category name, and equals, hashCode and toString all work from that name, so
 * instances can serve as map keys or set members keyed by name.
 */
package com.dratetro.fncservice.common;

/**
 * Category of an update or message. Two categories are equal when their names are equal.
 */
public class Category {

    private String name;

    public Category() {
    }

    public Category(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The classes must match exactly, so a subclass instance never equals a plain Category.
        if (o == null || getClass() != o.getClass()) return false;

        Category category = (Category) o;

        return name != null ? name.equals(category.name) : category.name == null;
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

    @Override
    public String toString() {
        return name;
    }
}
