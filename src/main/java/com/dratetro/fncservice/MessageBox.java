package com.dratetro.fncservice;

/**
 * Holds a message and a flag for whether it must be encrypted. With the no-argument constructor
 * the message is null and the flag is false.
 */
public class MessageBox {
    private String message;
    private boolean encryptionRequired;

    public MessageBox() {
    }

    public MessageBox(String message, boolean encryptionRequired) {
        this.message = message;
        this.encryptionRequired = encryptionRequired;
    }


    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isEncryptionRequired() {
        return encryptionRequired;
    }

    public void setEncryptionRequired(boolean encryptionRequired) {
        this.encryptionRequired = encryptionRequired;
    }
}
