/*
 * Holds one migration step: the version a database moves from, the version it reaches, and the
 * name of the script that does it. Steps are ordered by their target version.
 */
package com.dratetro.fncservice.common.migration;

public class Migration implements Comparable<Migration> {

    private String fromVer;
    private String toVer;
    private String scriptName;

    public String getToVer() {
        return toVer;
    }

    public void setToVer(String toVer) {
        this.toVer = toVer;
    }

    public String getFromVer() {
        return fromVer;
    }

    public void setFromVer(String versionFrom) {
        this.fromVer = versionFrom;
    }

    public String getScriptName() {
        return scriptName;
    }

    public void setScriptName(String scriptName) {
        this.scriptName = scriptName;
    }

    //sort in increased order
    @Override
    public int compareTo(Migration migration) {
        // Orders by target version through VersionsTool, so parts compare as numbers: "1.10"
        // against "1.9" gives 1. Versions that agree up to the shorter one, such as "1.2" and
        // "1.2.0", give 0.
        return VersionsTool.isVersionAsStringLater(toVer, migration.getToVer()) ? 1 : VersionsTool.isVersionAsStringLater(migration.getToVer(), toVer) ? -1 : 0;
    }

    @Override
    public String toString() {
        return "Migration" +
                "{fromVer='" + fromVer + '\'' +
                ", toVer='" + toVer + '\'' +
                ", scriptName='" + scriptName + '\'' +
                '}';
    }
}
