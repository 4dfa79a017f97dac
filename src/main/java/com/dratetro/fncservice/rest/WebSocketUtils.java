/*
 * Declares operations on product socket connections and on the cloud notification subscription,
 * each answering with a JAX-RS Response. None of them carries a path or HTTP method annotation.
 */
package com.dratetro.fncservice.rest;

import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

/**
 * Product socket helpers and the cloud notification subscription.
 */
public interface WebSocketUtils {

    public Response addNotificationToProductAboutUpdate( String updateProductCode );

    public Response removeNotificationToProductAboutUpdate( String updateProductCode );

    public Response notifyAllProducts( String message );

    public Response isConnectionToProductAvailable( String productCode );

    public Response registry( @PathParam( "productCode" ) String productCode );

    public Response subscribe();
}
