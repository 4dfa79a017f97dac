/*
 * Parses a "major.minor" string into two Integers and gives value equality, hashing and printing
 * over them. incrementMinorVersion changes the minor part in place.
 */
package com.dratetro.fncservice.scheduler.json;

/**
 * Version of a json file in the form "major.minor". A value not of that form leaves both parts
 * null.
 */
public class JsonVersion {

    private Integer majorVersion;

    private Integer minorVersion;

    public JsonVersion(String version) {
        if (version != null) {
            // The text is trimmed, then split on a literal dot. Example: " 2.7 " gives 2 and 7,
            // while "2" or "2.7.1" leaves both parts null.
            String[] parts = version.trim().split("\\.");
            if (parts.length == 2) {
                try {
                    majorVersion = Integer.valueOf(parts[0]);
                    minorVersion = Integer.valueOf(parts[1]);
                } catch (NumberFormatException e) {
                    // Both parts are reset because majorVersion may already be set when the minor
                    // part fails, as with "2.x".
                    majorVersion = null;
                    minorVersion = null;
                }
            }
        }
    }

    public Integer getMajorVersion() {
        return majorVersion;
    }

    public Integer getMinorVersion() {
        return minorVersion;
    }

    public void incrementMinorVersion() {
        // A version that did not parse has a null minor part, so this line throws
        // NullPointerException on unboxing.
        minorVersion = minorVersion + 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JsonVersion that = (JsonVersion) o;

        if (majorVersion != null ? !majorVersion.equals(that.majorVersion) : that.majorVersion != null) return false;
        if (minorVersion != null ? !minorVersion.equals(that.minorVersion) : that.minorVersion != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // This hash agrees with equals: two versions that did not parse are equal and both hash to
        // 0.
        int result = majorVersion != null ? majorVersion.hashCode() : 0;
        result = 31 * result + (minorVersion != null ? minorVersion.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // A version that did not parse prints as "null.null".
        return majorVersion + "." + minorVersion;
    }
}
