/*
 * Declares the JAX-RS contract for product information and diagnostic pages under /fnc/product,
 * most of them producing HTML. Operations and information each have two overloads. One takes a
 * product code and version from a single colon-separated segment, and the other takes an update
 * ID. Methods returning String carry no JAX-RS annotations here, so this interface maps no request
 * to them.
 */
package com.dratetro.fncservice.rest;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path( "/fnc/product" )
public interface UtilsResource
{
    @GET
    @Produces( {MediaType.TEXT_HTML} )
    Response product();
    
    @Path( "/manifestInfo" )
    @GET
    @Produces( {MediaType.TEXT_HTML} )
    Response manifestInfo();
    
    @Path( "/manifestInfoXML" )
    @GET
    @Produces( {MediaType.APPLICATION_XML} )
    Response manifestInfoXML();
    
    /**
     * JAX-RS tries the template with more literal characters first. A segment containing a colon,
     * as in /fnc/product/ABC:12/operations, therefore binds productId "ABC" and buildNumber "12".
     * A segment without a colon falls to the single-ID overload below.
     */
    @Path( "/{productCode}:{version}/operations" )
    @GET
    @Produces( {MediaType.TEXT_HTML} )
    Response operations(@PathParam("productCode") String productId, @PathParam("version") String buildNumber);

    @Path( "/{productUpdateId}/operations" )
    @GET
    @Produces( {MediaType.TEXT_HTML} )
    Response operations(@PathParam("productUpdateId") String productUpdateId);
    
    /**
     * Here the path's version value binds to newBuildNumber. Dispatch between the two overloads
     * works the same way as for operations.
     */
    @Path( "/{productCode}:{version}/information" )
    @GET
    @Produces( {MediaType.TEXT_HTML} )
    Response information(@PathParam("productCode") String productId, @PathParam("version") String newBuildNumber);
    
    @Path( "/{productUpdateId}/information" )
    @GET
    @Produces( {MediaType.TEXT_HTML} )
    Response information(@PathParam("productUpdateId") String productUpdateId);

    @GET
    @Path("/memoryUsage")
    @Produces("text/html")
    Response memoryUsage();

    @GET
    @Path("/databaseState")
    @Produces("text/html")
    Response databaseState();

    @GET
    @Path("/switchDebugMode")
    @Produces("text/html")
    Response switchDebugMode();
    
    public String getEntitlements();
    
    public String sendEntitlementsBySocket();
    
    public String confirmSocketPort(String commaSeparatedIntegers);

    public String sendInitData();
    
    public String keyAgreement(String clientPublicKey);

    /**
     * The request body arrives as one raw String for each of the three accepted content types.
     */
    @Path( "/testCipheredMessage" )
    @POST
    @Consumes( { MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN } )
    @Produces( { MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN } )
    Response testCipheredMessage( String restRequestMessage );
    
    @GET
    @Path("/checkProToolsFirstEntitlements")
    @Produces("text/html")
    Response checkProToolsFirstEntitlements();

    @GET
    @Path("/getPurchases")
    @Produces("text/html")
    Response getPurchases();

    @GET
    @Path("/getAvidEntitlementServerURL")
    @Produces("text/html")
    Response getAvidEntitlementServerURL();
    
    public String isCurrentUserChanged(String argument);

    public String isRestartRequired();

    public String setRestartRequired();
}
