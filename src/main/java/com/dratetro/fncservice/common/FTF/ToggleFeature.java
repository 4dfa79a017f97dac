/*
 * Single-method contract for asking whether a toggle key is enabled.
 */
package com.dratetro.fncservice.common.FTF;

@FunctionalInterface
public interface ToggleFeature {

    boolean FTFGetToggle(final String toggleKey);

}
