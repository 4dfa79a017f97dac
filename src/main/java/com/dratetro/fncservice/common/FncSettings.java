/*
 * Mutable holder for one settings key and its value, filled either through the two-argument
 * constructor or through the no-argument constructor and setters.
 */
package com.dratetro.fncservice.common;

/**
 * One key and value pair of the FNC_SETTINGS table.
 */
public class FncSettings {

    private String key;

    private String value;

    public FncSettings() {
    }

    public FncSettings(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
