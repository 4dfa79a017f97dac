/*
 * Web-layer exception that carries an ErrorEntity. It is always answered with HTTP 202 ACCEPTED
 * and the entity as body, built with the CXF response builder.
 */
package com.dratetro.fncservice.common.exceptions;

import com.dratetro.fncservice.common.dto.ErrorEntity;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.impl.ResponseBuilderImpl;

public class FncServiceException extends WebApplicationException {
    ErrorEntity errorEntity;

    public FncServiceException(String errorCode, String errorDescription) {
        this(new ErrorEntity(errorCode, errorDescription));
    }

    /**
     * The caused exception class is passed to ErrorEntity together with the code and description.
     */
    public FncServiceException(String errorCode, Class causedExceptionClass, String errorDescription) {
        this(new ErrorEntity(errorCode, causedExceptionClass, errorDescription));
    }

    public FncServiceException(ErrorEntity errorEntity) {
        super(new ResponseBuilderImpl().status(Response.Status.ACCEPTED).entity(errorEntity).build());
        this.errorEntity = errorEntity;
    }

    public FncServiceException(ErrorEntity errorEntity, java.lang.Throwable cause) {
        super(cause, new ResponseBuilderImpl().status(Response.Status.ACCEPTED).entity(errorEntity).build());
        this.errorEntity = errorEntity;
    }

    /**
     * The ErrorEntity is built from the cause, and the same cause is kept as this exception's
     * cause.
     */
    public FncServiceException(java.lang.Throwable cause) {
        this(new ErrorEntity(cause), cause);
    }

    public ErrorEntity getErrorEntity() {
        return errorEntity;
    }

    public void setErrorEntity(ErrorEntity errorEntity) {
        this.errorEntity = errorEntity;
    }

    /**
     * A new response is built from the current errorEntity on each call, so setErrorEntity changes
     * what this returns. The response given to the superclass keeps the entity set at
     * construction.
     */
    public Response getResponse() {
        return new ResponseBuilderImpl().status(Response.Status.ACCEPTED).entity(errorEntity).build();
    }
}
