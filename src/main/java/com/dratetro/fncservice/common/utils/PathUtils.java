/*
 * Resolves the per-machine application, database, cache and user temp directories from os.name and
 * environment variables, creating folders on demand. getDbDirectory and getCacheDirectory build on
 * getApplicationDirectory, so one call may create both the base folder and its subfolder. On Mac
 * OS X, each newly created folder has its permissions opened with chmod. Paths are joined with
 * forward slashes on every OS.
 */
package com.dratetro.fncservice.common.utils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathUtils {

	public final static Logger logger = LoggerFactory.getLogger(PathUtils.class);

	private static final String APPLICATION_DIRECTORY_WINDOWS7 = "/Avid/AvidLink";

	private static final String APPLICATION_CACHES_DIRECTORY_MAC_OS_X = "/Library/Caches/Avid/AvidLink";

    private static final String APPLICATION_SUPPORT_DIRECTORY_MAC_OS_X = "/Library/Application Support/Avid/AvidLink";    

    private static final String USER_APPLICATION_SUPPORT_DIRECTORY_MAC_OS_X = System.getProperty("user.home")+"/Library/Application Support/Avid/AvidLink";	
	
	private static final String DB_DIRECTORY = "Db";

	private static final String UPDATES_DIRECTORY = "EX";

	private static final String DOWNLOADS_DIRECTORY = "Downloads";

	private static final String CACHE_DIRECTORY = "Cache";

	private static final String RESOURCES_DIRECTORY = "Resources";

	private static final String EXTRACTED_POSTFIX = ".extract";
	
	private static final String TEMP_DIR = "Temp";

	public static String getDbDirectory() {
		StringBuilder location = new StringBuilder();
		location.append(getApplicationDirectory());
		location.append("/");
		location.append(DB_DIRECTORY);

		createFolderIfNotExist(location.toString());

		return location.toString();
	}

	public static String getApplicationDirectory() {
		String osName = getOsName();
		String location = null;

		// os.name is compared exactly here, not with contains. Only "Mac OS X" selects the Mac
		// caches path; every other name, Windows 7 included, uses ALLUSERSPROFILE plus the Windows
		// suffix.
		if (osName.equals("Windows 7")) {
			location = System.getenv("ALLUSERSPROFILE") + APPLICATION_DIRECTORY_WINDOWS7;
		} else if (osName.equals("Mac OS X")) {
			location = APPLICATION_CACHES_DIRECTORY_MAC_OS_X;
		} else {
			// Other OSes use the same location as Windows 7
			location = System.getenv("ALLUSERSPROFILE") + APPLICATION_DIRECTORY_WINDOWS7;
		}

		createFolderIfNotExist(location);

		return location;
	}

	/**
	 * Returns TMPDIR unchanged on Mac OS X and LOCALAPPDATA + "/Temp" elsewhere; unlike the other
	 * getters it creates no folder.
	 */
	public static String getUserLocalTempDirectory(){
		String osName = getOsName();
		
		StringBuilder location = new StringBuilder();
		
		if (osName.equals("Mac OS X")) {
			String tempFolder = System.getenv("TMPDIR");
			
			location.append(tempFolder);
		}else{
			String tempFolder = System.getenv("LOCALAPPDATA");
			
			location.append(tempFolder);
			location.append("/");
			location.append(TEMP_DIR);
		}
		
		return location.toString();
	}
	
	/**
	 * The recursive chmod runs only on Mac OS X, and the process is started without waiting for
	 * it. A launch failure is only logged, and true is returned in every case.
	 */
	public static boolean changePermissions(String path) {
		String osName = System.getProperty("os.name");
		if (osName.equals("Mac OS X")) {
			try {
				Runtime.getRuntime().exec(new String[] { "chmod", "-Rf", "777", path });
			} catch (Exception e) {
				logger.error("Can't change permissions for " + path);
			}
		}
		return true;
	}

	public static String getCacheDirectory() {
		StringBuilder location = new StringBuilder();
		location.append(getApplicationDirectory());
		location.append("/");
		location.append(CACHE_DIRECTORY);

		createFolderIfNotExist(location.toString());

		return location.toString();
	}

	/**
	 * Permissions change only when the folder did not exist before this call, so existing folders
	 * keep theirs; mkdirs also creates missing parents.
	 */
	private static void createFolderIfNotExist(String path) {
		File folder = new File(path);

		if (!folder.exists()) {
			folder.mkdirs();
			changePermissions(path);
		}

	}

	public static String getOsName() {
		String osName = System.getProperty("os.name");

		return osName;
	}

}
