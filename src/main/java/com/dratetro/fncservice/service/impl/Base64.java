package com.dratetro.fncservice.service.impl;

/**
 * Base64 encoding on one line, without line breaks.
 */
public class Base64 {

    public static String encode(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
