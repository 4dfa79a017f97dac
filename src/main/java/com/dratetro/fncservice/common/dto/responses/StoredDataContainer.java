/*
 * Holds a single key and value pair as strings, written to XML as KeyParam and ValueParam1
 * elements. Neither value is checked, so both may be null.
 */
package com.dratetro.fncservice.common.dto.responses;

import javax.xml.bind.annotation.XmlElement;

public class StoredDataContainer {
    public static final String KEY_PARAM = "KeyParam";
    public static final String VALUE_PARAM_1 = "ValueParam1";

    private String keyParam;
    private String valueParam1;

    @XmlElement(name = KEY_PARAM)
    public String getKeyParam() {
        return keyParam;
    }

    public void setKeyParam(String keyParam) {
        this.keyParam = keyParam;
    }

    @XmlElement(name = VALUE_PARAM_1)
    public String getValueParam1() {
        return valueParam1;
    }

    public void setValueParam1(String valueParam1) {
        this.valueParam1 = valueParam1;
    }
}
