package com.dratetro.fncservice.rest;

import javax.ws.rs.core.Response;

/**
 * Tokens and storage parameters handed over on the socket. Methods without annotations are plain
 * Java methods, not HTTP endpoints.
 */
public interface TokenResource {

    public String addNewAccessToken( String token );

    public String addNewAvidslaveToken( String token );

    public void handleTimeoutForStorageParams();

    public boolean isStorageParamsReady();

    public void resetStorageParams();

    public void setStorageParam( String message );

    public String getStorageParam();

    public void setStorageParamAccess( String message );

    public String getStorageParamAccess();

    public Response getTokens();
}
