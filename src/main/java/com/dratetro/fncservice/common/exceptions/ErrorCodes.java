/*
 * Numeric error codes, kept as strings, that callers report for failures such as downloads,
 * installs, product lookup, notifications, connection, usage info and manifests. Every constant
 * has a different value, from "-1" through "26".
 */
package com.dratetro.fncservice.common.exceptions;

public class ErrorCodes {
    
    /**
     * Comparisons must use equals rather than ==, because the codes are strings. The value "-1"
     * sits apart from the run of positive codes.
     */
    public static final String UNRECOGNIZED_ERROR = "-1";
    public static final String DOWNLOAD_ERROR = "1";
    public static final String DOWNLOAD_NOT_FOUND_ERROR = "2";
    public static final String ALREADY_DOWNLOADED_ERROR = "3";
    public static final String UPDATE_DOWNLOAD_IS_NOT_ACTIVE_ERROR = "4";
    public static final String ALREADY_CANCELLED_ERROR = "5";
    public static final String UPDATE_URL_IS_INCORRECT = "6";
    public static final String UPDATE_PAUSE_ERROR = "7";
    public static final String UPDATE_IN_PROGRESS_ERROR = "8";
    public static final String NOT_ENOUGH_SPACE_ERROR = "9";
    /**
     * Codes 11 to 19 all concern installers: finding one, its permissions, its signature and its
     * integrity.
     */
    public static final String ZIP_ERROR = "10";
    public static final String INSTALLER_NOT_FOUND_ERROR = "11";
    public static final String MULTIPLY_INSTALLERS_FOUND_ERROR = "12";
    public static final String INSTALLER_ERROR = "13";
    public static final String INSTALLER_PROCESS_INTERRUPTED_ERROR = "14";
    public static final String INSTALL_ALREADY_STARTED_ERROR = "15";
    public static final String INSTALLER_PERMISSIONS_ERROR = "16";
    public static final String ANOTHER_INSTALL_PROCESS_IN_PROGRESS = "17";
    public static final String INSTALLER_FILE_IS_NOT_PROPERLY_SIGNED = "18";
    public static final String INSTALLER_IS_CORRUPTED = "19";
    public static final String PRODUCT_HOLDER_ALREADY_EXISTS_ERROR = "20";
    public static final String PRODUCT_NOT_FOUND_ERROR = "21";
    public static final String UPDATE_NOT_DOWNLOADED_ERROR = "22";
    public static final String NOTIFICATION_NOT_INIT_ERROR = "23";
    public static final String CONNECTION_ERROR = "24";
    public static final String WRONG_USAGE_INFO_VALUE_ERROR = "25";
    public static final String MANIFEST_ERROR = "26";

}
