/*
 * Lists the supported languages, each with a numeric code string, a three-letter and a two-letter
 * language code, all read through getters.
 */
package com.dratetro.fncservice.common.service.impl;

public enum Language {
    /**
     * The three-letter codes are ISO 639-2 terminology forms such as deu and zho. The two-letter
     * codes are ISO 639-1.
     */
    ENGLISH("1033", "eng", "en"),
    SPANISH("1034", "spa", "es"),
    GERMAN("1031", "deu", "de"),
    FRENCH("1036", "fra", "fr"),
    ITALIAN("1040", "ita", "it"),
    JAPANESE("1041", "jpn", "ja"),
    PORTUGUESE("2070", "por", "pt"),
    RUSSIAN("1049", "rus", "ru"),
    CHINESE("2052", "zho", "zh");

    private final String code;
    private final String longName;
    private final String shortName;

    private Language(String code, String longName, String shortName) {
        this.code = code;
        this.longName = longName;
        this.shortName = shortName;
    }

    public String getCode() {
        return code;
    }

    public String getLongName() {
        return longName;
    }

    public String getShortName() {
        return shortName;
    }
}
