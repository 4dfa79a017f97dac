/*
 * Pins how VersionsTool orders and matches dotted version strings, including empty and null input.
 */
package com.dratetro.fncservice.common.migration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The version rules that choose which migration scripts run. */
class VersionsToolTest {

    @Test
    void laterComparesPartsAsNumbersOverTheCommonPrefix() {
        // Parts compare as numbers, so 10 beats 9 where a plain string comparison would not.
        assertTrue(VersionsTool.isVersionAsStringLater("1.10", "1.9"));
        assertFalse(VersionsTool.isVersionAsStringLater("1.9", "1.10"));
        // Only the common prefix counts: 1.0.1 and 1.0 agree on 1.0, so the longer one is not
        // later.
        assertFalse(VersionsTool.isVersionAsStringLater("1.0.1", "1.0"));
        // An empty version loses to a non-empty one, whichever side it is on.
        assertTrue(VersionsTool.isVersionAsStringLater("1.0", ""));
        assertFalse(VersionsTool.isVersionAsStringLater("", "1.0"));
    }

    @Test
    void sameNeedsEqualPartCounts() {
        assertTrue(VersionsTool.areVersionsAsStringSame("2.1", "2.1"));
        // Equal prefixes are not enough: two parts against three parts is not the same.
        assertFalse(VersionsTool.areVersionsAsStringSame("1.0", "1.0.0"));
        // A null first version is treated as the same.
        assertTrue(VersionsTool.areVersionsAsStringSame(null, "1.0"));
    }
}
