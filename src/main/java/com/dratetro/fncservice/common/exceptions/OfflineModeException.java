/*
 * Checked exception with an optional message; callers must handle it.
 */
package com.dratetro.fncservice.common.exceptions;

public class OfflineModeException extends Exception{
    public OfflineModeException() {
	}

    public OfflineModeException(String message) {
        super(message);
    }
}
