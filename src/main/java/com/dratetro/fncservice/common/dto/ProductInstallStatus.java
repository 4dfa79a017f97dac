package com.dratetro.fncservice.common.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Product InstallStatus
 *
 */
@XmlRootElement(name = "InstallStatus")
@XmlAccessorType(XmlAccessType.NONE)
public class ProductInstallStatus {

    /**
     * Starts as NOT_STARTED, so callers may compare it without a null check.
     */
    @XmlElement(name = "Status")
    private Status status = Status.NOT_STARTED;

    /**
     * There is no setter; errors are added through getErrors(). The list is never null.
     */
    @XmlElement(name = "Error")
    private List<ErrorEntity> errors = new ArrayList<>();

    /**
     * null until unzipping reports progress, and JAXB then omits the element.
     */
    @XmlElement(name = "DoneUnzipPercents")
    private Integer doneUnzipPercents;

    public Status getStatus() {
        return status;
    }

    public void setStatus(final Status status) {
        this.status = status;
    }

    public List<ErrorEntity> getErrors() {
        return errors;
    }

    public Integer getDoneUnzipPercents() {
        return doneUnzipPercents;
    }

    public void setDoneUnzipPercents(final Integer doneUnzipPercents) {
        this.doneUnzipPercents = doneUnzipPercents;
    }
}
