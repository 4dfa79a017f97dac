/*
 * Checked exception with an optional message that callers must catch or declare.
 */
package com.dratetro.fncservice.common.exceptions;

public class NoNotificationsForProductException extends Exception{
    public NoNotificationsForProductException() {
	}

    public NoNotificationsForProductException(String message) {
        super(message);
    }
}
