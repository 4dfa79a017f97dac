/*
 * Declares start, stop and restart of a service, database update and refresh calls, and state
 * queries. It also holds shared constants: state codes, file names, key names, and staging and
 * production endpoint addresses.
 */
package com.dratetro.fncservice.common.service;

import com.dratetro.fncservice.common.json.Fnc;

import java.util.Map;

public interface ScheduleBean {

	/**
	 * State codes are Strings, not ints, so they must be compared with equals. The values jump
	 * from 4 to 9 and then to 11, and ERROR_PARSE_GSON_FILE is the only two-digit code.
	 */
	public final static String NORMAL_STATE = "0";
	public final static String FILE_NOT_FOUND_STATE = "1";
	public final static String MISMATCH_PRODUCTS_STATE = "2";
	public final static String NUMBER_FORMAT_ERROR = "3";
	public final static String CANT_RELOADED_STATE = "4";
	public final static String ERROR_STATE = "9";
	public final static String ERROR_PARSE_GSON_FILE = "11";
	/**
	 * DB_VERSION, JSON_VERSION, SERVER, JSON_UPDATE_SERVER and INTERVAL are key names, not the
	 * values they point to.
	 */
	public final static String DB_VERSION = "db_version";
	public final static String JSON_VERSION = "json_version";
	/**
	 * Same literal as KNOWN_PRODUCTLIST_FILENAME in ApplicationResources, declared separately.
	 */
	public final static String filename = "known_productlist.json";
	public final static String analyticsFilename = "analytics.json";
	public static final String SERVER = "server";
    public static final String JSON_UPDATE_SERVER = "jsonUpdateServer";
	public final static String INTERVAL = "interval";
    /**
     * Each endpoint comes as a staging and a production constant. Within a pair, only the host
     * differs and the path is identical.
     */
    public final static String MY_AVID_URL_STAGING = "https://apitest.vendor.example/applicationmanager/Products/Products";
    public static final String MY_AVID_URL_PRODUCTION = "https://api.vendor.example/applicationmanager/Products/Products";
    public final static String MY_AVID_UPDATE_SECURED_LINKS_URL_STAGING = "https://apitest.vendor.example/applicationmanager/Products/Downloads";
    public static final String MY_AVID_UPDATE_SECURED_LINKS_URL_PRODUCTION = "https://api.vendor.example/applicationmanager/Products/Downloads";
    public static final String API_AVID_COM_UPDATEPROFILE_URL_STAGING = "https://apitest.vendor.example/applicationmanager/User/UpdateProfile";
    public static final String API_AVID_COM_UPDATEPROFILE_URL_PRODUCTION = "https://api.vendor.example/applicationmanager/User/UpdateProfile";
    public static final String API_AVID_COM_AUTORENEW_URL_STAGING = "https://apitest.vendor.example/applicationmanager/Products/ToggleAutoRenew";
    public static final String API_AVID_COM_AUTORENEW_URL_PRODUCTION = "https://api.vendor.example/applicationmanager/Products/ToggleAutoRenew";

	void sendDatabaseRefresh();

	boolean updateDb();

	/**
	 * Declared beside updateDb with the same boolean result.
	 */
	boolean updateAnyway();

	boolean restartService();

	boolean startService();

	void stopService();

	boolean isDatabaseUpdating();

	boolean isActiveService();

	boolean isDbReady();

	Fnc getFnc();

	/**
	 * Takes a plain Object, so the compiler does not check what kind of object is passed.
	 */
	void setObjectToNotify(Object o);

    Map<String, String> getCommonAnalyticsInfo();
}
