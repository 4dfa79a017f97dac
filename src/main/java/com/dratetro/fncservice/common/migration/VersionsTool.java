/*
 * Compares dotted version strings part by part as integers. Each public method splits both strings
 * on dots, parses every part with Integer.parseInt, and passes the int arrays to a private
 * comparison. A null string counts as "1.0". A part that is not a whole number makes parseInt
 * throw NumberFormatException.
 */
package com.dratetro.fncservice.common.migration;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class VersionsTool {

    public static boolean areVersionsAsStringSame(String version1, String version2) {
        List<String> version1AsList = getVersionAsListOfSubversions(version1);
        List<String> version2List = getVersionAsListOfSubversions(version2);
        int[] version1AsIntArray = convertVersionListToArray(version1AsList);
        int[] version2AsIntArray = convertVersionListToArray(version2List);
        return areVersionsSame(version1AsIntArray, version2AsIntArray);
    }

    public static boolean isVersionAsStringLater(String version1, String version2) {
        List<String> version1AsList = getVersionAsListOfSubversions(version1);
        List<String> version2List = getVersionAsListOfSubversions(version2);
        int[] version1AsIntArray = convertVersionListToArray(version1AsList);
        int[] version2AsIntArray = convertVersionListToArray(version2List);
        return isVersionLater(version1AsIntArray, version2AsIntArray);
    }

    /**
     * Equal only with the same number of parts and every part equal, so "1.2" and "1.2.0" differ
     * here. A version with no parts equals nothing, not even another version with no parts.
     */
    private static boolean areVersionsSame (int[] ver1, int[] ver2){
        if (ver1.length == 0 || ver2.length == 0){
            return false;
        }else if (ver1.length != ver2.length) {
            return false;
        }
        int size = ver1.length;
        for (int i=0; i < size; i++){
            if (ver1[i] != ver2[i]){
                return false;
            }
        }
        return true;
    }

    /**
     * Compares up to the shorter length and is later only at the first part that is greater:
     * "1.10" against "1.9" is true, since 10 > 9. If the shared parts match, the result is false,
     * so "1.2.1" is not later than "1.2". A version with no parts is never later, and any version
     * with parts is later than it.
     */
    private static boolean isVersionLater(int ver1[], int ver2[]){
        int size = (ver1.length < ver2.length) ? ver1.length : ver2.length;
        if (ver1.length == 0){
            return false;
        }else if (ver2.length == 0){
            return true;
        }
        for (int i=0; i < size; i++){
            if (ver1[i] > ver2[i]){
                return true;
            }
            if (ver1[i] < ver2[i]){
                return false;
            }
        }
        return false;
    }

    /**
     * StringTokenizer skips empty pieces, so "1..2" yields just 1 and 2.
     */
    private static List<String> getVersionAsListOfSubversions(String version) {
        if (version==null){
            version = "1.0";
        }
        StringTokenizer st = new StringTokenizer(version, ".");
        List<String> versionAsList = new ArrayList<>();
        while (st.hasMoreElements()) {
            versionAsList.add(st.nextToken());
        }

        return versionAsList;
    }

    private static int[] convertVersionListToArray(List<String> version) {
        int[] versionArray = new int[version.size()];
        for (int i = 0; i < version.size(); i++) {
            versionArray[i] = Integer.parseInt(version.get(i));
        }
        return versionArray;
    }

    /**
     * Joins parts with dots, so {1, 2, 0} gives "1.2.0".
     */
    private static String convertArrayToString(int[] array) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            builder.append(array[i]);
            if (i < array.length - 1) {
                builder.append(".");
            }
        }

        return builder.toString();
    }
}
