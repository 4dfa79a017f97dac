/*
 * Unchecked exception with an optional message; callers need not declare it.
 */
package com.dratetro.fncservice.common.exceptions;

public class IntegrityDataException extends RuntimeException{
    public IntegrityDataException() {
    }

    public IntegrityDataException(String message) {
        super(message);
    }

}
