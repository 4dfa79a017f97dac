/*
 * Checked exception with an optional message that callers must catch or declare.
 */
package com.dratetro.fncservice.common.exceptions;

public class SocketDoesNotCreatedException extends Exception{
    public SocketDoesNotCreatedException() {
	}

    public SocketDoesNotCreatedException(String message) {
        super(message);
    }
}
