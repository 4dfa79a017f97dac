/*
 * Declares login from a configuration string, through a web flow, or with a stored refresh token,
 * and exposes the last response's status code, content and token fields through getters.
 */
package com.dratetro.upstream.service;

import com.dratetro.fncservice.common.exceptions.OfflineModeException;

public interface LoginService {

    String login(String configuration)
            throws OfflineModeException;

    String webLogin(String authErrorCode, String publicRefreshToken);

    String loginWithStoredData(String refreshToken)
            throws OfflineModeException;

    /**
     * Returns an int result; the token values are read through separate getters.
     */
    int renewTokenByRefreshToken()
            throws OfflineModeException;

    int getStatusCode();

    String getContent();

    String getAccessToken();

    String getExpiresIn();

    String getRefreshToken();

    String getScope();

    void setConfigParam1(String configParam1);

    void setConfigParam2(String configParam2);

    void setStoredData(String storedData);

    boolean isServiceInitialized();

}
