/*
 * Checked exception that pairs an optional message with a SocketNotificationError, so handlers can
 * read the error code and its text.
 */
package com.dratetro.fncservice.common.exceptions;

public class SocketNotificationErrorException extends Exception {

    private SocketNotificationError socketNotificationError;

    /**
     * Leaves the error null, so getSocketNotificationError() returns null until the setter is
     * called.
     */
    public SocketNotificationErrorException() {
    }

    /**
     * No message is set here, so getMessage() returns null; the error's text comes from its
     * toString().
     */
    public SocketNotificationErrorException(SocketNotificationError socketNotificationError) {
        this.socketNotificationError = socketNotificationError;
    }

    public SocketNotificationErrorException(String message, SocketNotificationError socketNotificationError) {
        super(message);
        this.socketNotificationError = socketNotificationError;
    }


    public SocketNotificationError getSocketNotificationError() {
        return socketNotificationError;
    }

    public void setSocketNotificationError(SocketNotificationError socketNotificationError) {
        this.socketNotificationError = socketNotificationError;
    }
}
