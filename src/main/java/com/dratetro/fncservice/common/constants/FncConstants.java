/*
 * Declares a shared suffix marking a download still in progress.
 */
package com.dratetro.fncservice.common.constants;

public class FncConstants {
    public static final String DOWNLOADING_MARKER = "_download_in_progress";
}
