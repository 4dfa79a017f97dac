/*
 * Declares the JAX-RS contract for storing and reading analytics info of a product profile under
 * /fnc/product/{productCode}/profile/{profileName}. Both POST methods accept and return XML or
 * JSON. The GET returns an InfoContainer. The productCode path segment is bound to a parameter
 * named productId.
 */
package com.dratetro.fncservice.rest;

import com.dratetro.fncservice.common.dto.InfoArraysContainer;
import com.dratetro.fncservice.common.dto.InfoContainer;
import com.dratetro.fncservice.common.dto.SimpleAnalyticsInfoEntity;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Analytics and usage info of a product profile. WebSocketServer's own HTTP handler serves the
 * info and infoArrays paths and calls these methods.
 */
@Path( "/fnc/product" )
public interface AnalyticsInfoResource {

    /**
     * It has no path or HTTP method annotation, so it is a plain Java method, not an endpoint.
     */
    public Response putJsonValue( String productId, String profileName, SimpleAnalyticsInfoEntity simpleAnalyticsInfoEntity );

    @Path( "/{productCode}/profile/{profileName}/info" )
    @POST
    @Consumes( {MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON} )
    @Produces( {MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON} )
    public InfoContainer putInfo( @PathParam( "productCode" ) String productId, @PathParam( "profileName" ) String profileName, InfoContainer infoContainer );

    /**
     * It takes an InfoArraysContainer but answers with an InfoContainer.
     */
    @Path( "/{productCode}/profile/{profileName}/infoArrays" )
    @POST
    @Consumes( {MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON} )
    @Produces( {MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON} )
    public InfoContainer putArraysInfo( @PathParam( "productCode" ) String productId, @PathParam( "profileName" ) String profileName, InfoArraysContainer infoArraysContainer );

    /**
     * The second parameter is named productGroupName but is bound to the profileName segment.
     */
    @Path( "/{productCode}/profile/{profileName}/info" )
    @GET
    @Produces( {MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON} )
    public InfoContainer getInfo( @PathParam( "productCode" ) String productId, @PathParam( "profileName" ) String productGroupName );
}
