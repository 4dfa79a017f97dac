package com.dratetro.fncservice.common.service;

public interface CryptService {
    /**
     * Encrypt string
     */
    String encrypt(String plainText);
    /**
     * Decrypt string
     * @param message such string must encrypted before
     */
    String decrypt(String message);
}
