/*
 * Mutable pair of a usage action and its value, both strings, built either with the two-argument
 * constructor or empty and then filled through setters.
 */
package com.dratetro.fncservice.common;

/**
 * One usage action and its value.
 */
public class UsageInfo {

    private String action;

    private String value;

    public UsageInfo() {
    }

    public UsageInfo(String action, String value) {
        this.action = action;
        this.value = value;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
