/*
 * Declares the JAX-RS contract for service utility endpoints under /fnc. Annotated methods map to
 * GET or PUT requests, and content negotiation picks among each method's listed media types. The
 * methods returning String carry no JAX-RS annotations here, so this interface maps no path or
 * HTTP method to them.
 */
package com.dratetro.fncservice.rest;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path( "/fnc" )
public interface FncServiceUtilsResource {

    @Path( "/initialDatabaseIsPopulated" )
    @GET
    @Produces( { MediaType.TEXT_HTML, MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
    public Response initialDatabaseIsPopulated();

    public String shutDown();

    public String lastConnectionStatus();

    @Path( "/connectionHistory" )
    @GET
    @Produces( { MediaType.TEXT_HTML, MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
    public Response connectionsHistory();

    public String echo();

    @Path( "/isDatabaseUpdating" )
    @GET
    @Produces( { MediaType.TEXT_HTML, MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
    public Response isDatabaseUpdating();

    @Path( "/forceUpdateDb" )
    @GET
    @Produces( { MediaType.TEXT_HTML, MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
    public Response forceUpdateDb();

    /**
     * Unlike most endpoints here, this one and uploadLogTransaction do not offer text/html, and
     * restartService offers only text/plain.
     */
    @Path( "/uploadAnalyticInfo" )
    @GET
    @Produces( { MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
    public Response uploadAnalyticInfo();
    
    @Path( "/restartService" )
    @GET
    @Produces( { MediaType.TEXT_PLAIN } )
    public Response restartService();

    @Path( "/uploadLogTransaction" )
    @GET
    @Produces( { MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
    public Response uploadLogTransaction();

    @Path( "/manifest/attribute" )
    @GET
    @Produces( { MediaType.TEXT_HTML, MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
    public Response getManifestInfoAttributes();
		
    /**
     * Name and value both come from one path segment split at a literal "=": PUT
     * /fnc/manifest/attribute/color=red binds name "color" and value "red". This method shares its
     * name with the GET overload above but answers PUT on a sub-path.
     */
    @Path( "/manifest/attribute/{attributeName}={attributeValue}" )
    @PUT
    @Produces( { MediaType.TEXT_HTML, MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
    public Response getManifestInfoAttributes(@PathParam("attributeName") String name, @PathParam("attributeValue") String value);

    /**
     * Binds the same way as the previous PUT, with a group segment first:
     * /fnc/manifest/group/ui/attribute/color=red binds group "ui".
     */
    @Path( "/manifest/group/{attributeGroup}/attribute/{attributeName}={attributeValue}" )
    @PUT
    @Produces( { MediaType.TEXT_HTML, MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
    public Response getManifestInfoAttributes(@PathParam("attributeGroup") String group, @PathParam("attributeName") String name, @PathParam("attributeValue") String value);

    public String allowCollectSystemAndUsageData();

    
}
