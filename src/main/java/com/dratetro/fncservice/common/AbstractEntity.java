package com.dratetro.fncservice.common;

/**
 * Abstract and empty, so subclasses inherit no state or behaviour from it.
 */
public abstract class AbstractEntity {

}
