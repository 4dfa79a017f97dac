/*
 * Checked exception with an optional message that callers must catch or declare.
 */
package com.dratetro.fncservice.common.exceptions;

public class KeyIsNotGeneratedException extends Exception{
    public KeyIsNotGeneratedException() {
	}

    public KeyIsNotGeneratedException(String message) {
        super(message);
    }
}
