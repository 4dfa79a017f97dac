package com.dratetro.fncservice.common.dto;

import com.dratetro.fncservice.common.exceptions.ErrorCodes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Error dto. The code is one of the ErrorCodes values, the description tells what went wrong and
 * the message names the exception class that caused it, if any.
 */
@XmlRootElement(name = "Error")
@XmlAccessorType(XmlAccessType.NONE)
public class ErrorEntity {

    @XmlElement(name = "ErrorCode")
    private String errorCode;

    @XmlElement(name = "ErrorDescription")
    private String errorDescription;

    @XmlElement(name = "ErrorMessage")
    private String errorMessage;

    public ErrorEntity() {
    }

    public ErrorEntity(final String errorCode, final String errorDescription) {
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }

    /**
     * A null class leaves the message null.
     */
    public ErrorEntity(final String errorCode, final Class causedExceptionClass, final String errorDescription) {
        this(errorCode, errorDescription);
        if (causedExceptionClass != null) {
            this.errorMessage = causedExceptionClass.getName();
        }
    }

    /**
     * An error not foreseen by the code: UNRECOGNIZED_ERROR with the cause's class and message.
     */
    public ErrorEntity(final Throwable cause) {
        this(ErrorCodes.UNRECOGNIZED_ERROR, cause.getClass(), cause.getMessage());
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(final String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(final String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "ErrorEntity{" +
                "errorCode='" + errorCode + '\'' +
                ", errorDescription='" + errorDescription + '\'' +
                ", errorMessage='" + errorMessage + '\'' +
                '}';
    }
}
