/*
 * Declares a string-based key agreement step plus encipher and decipher operations, which declare
 * KeyIsNotGeneratedException.
 */
package com.dratetro.fncservice.common.service;

import com.dratetro.fncservice.common.exceptions.KeyIsNotGeneratedException;

public interface CipherService {
    public String keyAgreement(String key)
            throws Exception;

    public String encipherMessage(String message)
            throws KeyIsNotGeneratedException;

    public String decipherMessage(String message)
            throws KeyIsNotGeneratedException;
}
