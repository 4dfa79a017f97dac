/*
 * Compares dotted numeric version strings and picks the download with the highest version. Each
 * version is split on dots, parsed into ints padded with zeros to a common length, and compared
 * part by part from the left. getLatestDownload builds on that comparison and skips entries whose
 * version cannot be parsed.
 */
package com.dratetro.fncservice.common;

import com.dratetro.fncservice.common.dto.responses.MyAvidSubscriptionDownload;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionUtilities {
    private static final Logger LOGGER = LoggerFactory.getLogger(VersionUtilities.class.getCanonicalName());

    public static String[] convertVersionToStringArray (String version) throws NullPointerException {
        if (version == null) {
            throw new NullPointerException();
        }

        // The limit of -1 keeps trailing empty parts. For example, "1.2." yields three parts, and
        // the empty last part later fails Integer.parseInt with NumberFormatException.
        String[] versionStringArray = version.split("\\.", -1);

        if (versionStringArray == null) {
            throw new NullPointerException();
        }

        return versionStringArray;
    }

    public static  int[] convertStringArrayToIntArray (String[] stringArray, int minimalArraySize) throws NullPointerException, NumberFormatException {
        if (stringArray == null) {
            throw new NullPointerException();
        }

        // The length is the larger of the input length and minimalArraySize, and missing positions
        // become 0. For example, ["1","2"] with 3 gives [1,2,0]. Any part that is not a plain
        // integer throws NumberFormatException.
        int size = 0;
        if (stringArray.length >= minimalArraySize) {
            size = stringArray.length;
        } else {
            size = minimalArraySize;
        }

        int[] versionIntArray = new int[size];
        for (int i = 0; i < size; i++) {
            if (i < stringArray.length) {
                versionIntArray[i] = Integer.parseInt(stringArray[i]);
            } else {
                versionIntArray[i] = 0;
            }
        }

        return versionIntArray;
    }

    public static boolean isFirstVersionGreaterThanSecond (String firstVersion, String secondVersion) throws NullPointerException, NumberFormatException {
        if (firstVersion == null || secondVersion == null) {
            throw new NullPointerException();
        }

        // Identical strings are not greater, and they skip parsing entirely.
        if (firstVersion.equals(secondVersion)) {
            return false;
        }

        String[] firstVersionStringArray = convertVersionToStringArray(firstVersion);
        String[] secondVersionStringArray = convertVersionToStringArray(secondVersion);

        if (firstVersionStringArray.length == 0 || secondVersionStringArray.length == 0) {
            throw new NumberFormatException("ver1.length == 0 || ver2.length == 0");
        }

        // Both arrays are padded to the longer part count. "1.0" against "1" becomes [1,0] against
        // [1,0] and ends false. "1.10" against "1.9" compares 10 with 9 numerically and returns
        // true.
        int[] ver1 = convertStringArrayToIntArray(firstVersionStringArray, firstVersionStringArray.length > secondVersionStringArray.length ? firstVersionStringArray.length : secondVersionStringArray.length);
        int[] ver2 = convertStringArrayToIntArray(secondVersionStringArray, ver1.length);

        for (int i = 0; i < ver1.length; i++) {
            if (ver1[i] > ver2[i]) {
                return true;
            }

            if (ver1[i] < ver2[i]) {
                return false;
            }
        }

        return false;
    }

    /**
     * Returns null for a null or empty collection, or when no download has a parseable version.
     * Null versions are skipped silently, and parse failures are logged at info and skipped.
     */
    public static MyAvidSubscriptionDownload getLatestDownload (Collection<MyAvidSubscriptionDownload> downloadCollection) {
        if (downloadCollection == null || downloadCollection.isEmpty()) {
            return null;
        }

        MyAvidSubscriptionDownload latestDownload = null;
        for (MyAvidSubscriptionDownload download : downloadCollection) {
            if (download.getVersion() == null) {
                continue;
            }

            try {
                // First we try to parse this download
                if (latestDownload == null) {
                    // The first candidate is accepted only if its version parses. A minimal size
                    // of 0 means no padding is added.
                    String[] tempString = convertVersionToStringArray(download.getVersion());
                    int[] tempInt = convertStringArrayToIntArray(tempString, 0);

                    if (tempInt.length != 0) {
                        latestDownload = download;
                    }
                } else {
                    // Then we compare it with the previous parsed downloads
                    if (isFirstVersionGreaterThanSecond(download.getVersion(), latestDownload.getVersion())) {
                        latestDownload = download;
                    }
                }
            } catch (NullPointerException e) {
                LOGGER.info("Skipping download from MyAvid with product code \"" +
                        download.getProductCode() +
                        "\" and version \"" +
                        download.getVersion() + "\" (can't parse version, null pointer exception)");
            } catch (NumberFormatException e) {
                LOGGER.info("Skipping download from MyAvid with product code \"" +
                        download.getProductCode() +
                        "\" and version \"" +
                        download.getVersion() + "\" (can't parse version, number format exception)");
            }
        }

        return latestDownload;
    }
}
