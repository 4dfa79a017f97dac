package com.dratetro.fncservice.common.dto.responses;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A product the user is entitled to but has not downloaded yet, from the NotYetDownloaded array of
 * the MyAvid products response. Written as a NotYetDownloadedViewModel element.
 */
@XmlType
public class NotYetDownloaded {
    public static final String NAME_FIELD = "Name";
    public static final String CODE_FIELD = "Code";

    private String name;
    private String code;

    @XmlElement(name = NAME_FIELD)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlElement(name = CODE_FIELD)
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
