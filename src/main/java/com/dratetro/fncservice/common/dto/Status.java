/*
 * Lists the stages a download, unzip or install can be in; JAXB writes each value by its constant
 * name.
 */
package com.dratetro.fncservice.common.dto;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Represent state of download / unzipping / installing
 */
@XmlType(name = "Status")
@XmlEnum
public enum Status {
    NOT_STARTED,
    UNZIPPING,
    IN_PROGRESS,
    COMPLETED,
    STARTED,
    CANCELLED,
    ON_HOLD,
    ERROR }
