package com.dratetro.fncservice.aspects;

/**
 * Declares no members, so it adds no state or behaviour.
 */
public class UpdateHolderAspect {
}
