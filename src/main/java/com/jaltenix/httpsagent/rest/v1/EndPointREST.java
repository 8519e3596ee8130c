/*
 * Exposes endpoint maintenance over HTTP under v1/endpoint: testing the connection, purging old
 * files, installing a plugin from an uploaded zip and reading a plugin version's info. Each
 * handler turns its query and path parameters into File objects and strings, calls a freshly
 * created EndPointAPI, and returns 200 with an empty body or, for plugin info, the returned object
 * as JSON. Any exception goes to the inherited handleException, which maps Flex exceptions to 400
 * and everything else to 500, both with a JSON error body. No state is kept between requests.
 */
package com.jaltenix.httpsagent.rest.v1;

import com.jaltenix.httpsagent.EndPointAPI;
import com.jaltenix.httpsagent.rest.v1.pojos.PluginVersionPOJO;

import jaltenix.ff.common.core.logging.FlexLogger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.File;
import java.io.InputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * REST resources for endpoint operations.
 */
@Path("v1/endpoint")
@Tag(name = "Endpoint", description = "Endpoint operations can be completed, such as test connection or installing plugins.")
public class EndPointREST extends AbstractREST
{
  // Constants.
  private static final String CLZ_NAM = EndPointREST.class.getName();
  /**
   * Shared by all instances; each handler logs entry with its inputs and exit with the built
   * Response at info level.
   */
  private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

  /**
   * Constructor.
   */
  public EndPointREST()
  {
    super();
  }

  /**
   * Test the connection to the endpoint.
   * 
   * @return {@link Response} Response.
   */
  @Path("testconnection")
  @POST
  @Operation(summary = "Test the connection to the endpoint.",
             responses = {   @ApiResponse(responseCode = "200", description = "Test connection was successful."),
                             @ApiResponse(responseCode = "400", description = "Bad request"),
                             @ApiResponse(responseCode = "401", description = "Authentication failure"),
                             @ApiResponse(responseCode = "403", description = "Authentication failure(no access to resource)"),
                             @ApiResponse(responseCode = "500", description = "Unexpected internal server error")})
  public Response testConnection(@QueryParam("baseDirectory") String pBaseDirectory,
                                 @QueryParam("javaHome") String pJavaHome)
  {
    final String methodName = "testConnection";
    LOG.logInfoEntering(methodName, pBaseDirectory, pJavaHome);

    // Assigned exactly once, either on the success path or by handleException, which always
    // returns a built Response, so the exit log and the return never see null.
    Response response = null;

    try
    {
      // A missing baseDirectory or javaHome query parameter arrives as null, and new File(null)
      // throws NullPointerException; that lands in the catch below and becomes a 500 "Unexpected
      // Error" response rather than a 400.
      new EndPointAPI().testConnection(new File(pBaseDirectory), new File(pJavaHome));

      // A 200 with no body; success is signalled only by testConnection returning without
      // throwing.
      response = Response.ok().build();
    }
    catch (Exception ex)
    {
      response = handleException(ex, "testConnection");
    }

    LOG.logInfoExiting(methodName, response);
    return response;
  }
  
  /**
   * JAX-RS ignores the leading slash, so this resolves to v1/endpoint/purgeendpoint just as it
   * would without it.
   */
  @Path("/purgeendpoint")
  @POST
  @Operation(summary = "Purge unneeded files from this endpoint",
             responses = { @ApiResponse(responseCode = "200", description = "Endpoint was successfully purged."),
                           @ApiResponse(responseCode = "400", description = "Bad request"),
                           @ApiResponse(responseCode = "401", description = "Authentication failure"),
                           @ApiResponse(responseCode = "403", description = "Authentication failure(no access to resource)"),
                           @ApiResponse(responseCode = "500", description = "Unexpected internal server error")})
  public Response purgeEndpoint(@QueryParam("baseDirectory") String pBaseDirectory,
                                @QueryParam("purgeHours") Integer pPurgeHours)
  {
    final String methodName = "purgeEndpoint";
    // The entry log records only the base directory; purgeHours is not logged.
    LOG.logInfoEntering(methodName, pBaseDirectory);

    Response response = null;

    try
    {
      // When the purgeHours query parameter is absent, the age threshold defaults to 24; any
      // explicit value, including 0 or a negative number, is passed through unchanged.
      new EndPointAPI().purgeEndpoint(new File(pBaseDirectory), pPurgeHours == null ? 24 : pPurgeHours);

      response = Response.ok().build();
    }
    catch (Exception ex)
    {
      response = handleException(ex, "purgeEndpoint");
    }

    LOG.logInfoExiting(methodName, response);

    return response;
  }

  /**
   * Install a plugin.
   *
   * @param pPluginName {@link String} Plugin name.
   * @param pPluginVersion {@link String} Plugin Version.
   * @param pFile {@link InputStream} Stream representing a zip from FlexDeploy server that contains all files to install
   *          needed by the plugin.
   * @param pBaseDirectory {@link String} The path to the base directory.
   * @return {@link Response} Response.
   */
  @Path("/plugin/{pluginName}/{pluginVersion}/install")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @POST
  @Operation(summary = "Install a plugin",
             responses = { @ApiResponse(responseCode = "200", description = "Plugin was successfully installed."),
                           @ApiResponse(responseCode = "400", description = "Bad request"),
                           @ApiResponse(responseCode = "401", description = "Authentication failure"),
                           @ApiResponse(responseCode = "403", description = "Authentication failure(no access to resource)"),
                           @ApiResponse(responseCode = "500", description = "Unexpected internal server error")})
  public Response installPlugin(@PathParam("pluginName") String pPluginName,
                                @PathParam("pluginVersion") String pPluginVersion,
                                @FormDataParam("file") InputStream pFile,
                                @QueryParam("baseDirectory") String pBaseDirectory)
  {
    final String methodName = "installPlugin";
    LOG.logInfoEntering(methodName, pPluginName, pPluginVersion, pFile, pBaseDirectory);

    Response response = null;

    try
    {
      // The multipart "file" part is handed to the API as a raw stream; this method neither reads
      // nor closes it. Plugin name and version come from required path segments, so they are never
      // null here, while baseDirectory may be.
      new EndPointAPI().installPlugin(pPluginName, pPluginVersion, pFile, new File(pBaseDirectory));

      response = Response.ok().build();
    }
    catch (Exception ex)
    {
      // A checked or runtime Flex exception from the install becomes a 400; anything else, such as
      // an I/O or null-pointer failure, becomes a 500 with "Unexpected Error: " prefixed to its
      // message.
      response = handleException(ex, "installPlugin");
    }

    LOG.logInfoExiting(methodName, response);

    return response;
  }

  /**
   * Get the info about a plugin version.
   * 
   * @param pPluginName {@link String} Plugin name.
   * @param pPluginVersion {@link String} Plugin Version.
   * @param pBaseDirectory {@link String} The path to the base directory.
   * @return {@link Response} Response containing the {@link PluginVersionPOJO}.
   */
  @Path("/plugin/{pluginName}/{pluginVersion}")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(summary = "Get info about a plugin.",
             responses = { @ApiResponse(responseCode = "200",
                                        description = "Plugin info was successfully retrieved and returned.",
                                        content = @Content(mediaType = "application/json",
                                                           schema = @Schema(implementation = PluginVersionPOJO.class))),
                           @ApiResponse(responseCode = "400", description = "Bad request"),
                           @ApiResponse(responseCode = "401", description = "Authentication failure"),
                           @ApiResponse(responseCode = "403", description = "Authentication failure(no access to resource)"),
                           @ApiResponse(responseCode = "500", description = "Unexpected internal server error")})
  public Response getPluginInfo(@PathParam("pluginName") String pPluginName,
                                @PathParam("pluginVersion") String pPluginVersion,
                                @QueryParam("baseDirectory") String pBaseDirectory)
  {
    final String methodName = "getPluginInfo";
    LOG.logInfoEntering(methodName, pPluginName, pPluginVersion, pBaseDirectory);

    Response response = null;

    try
    {
      PluginVersionPOJO pluginVersion = new EndPointAPI().getPluginInfo(pPluginName,
                                                                        pPluginVersion,
                                                                        new File(pBaseDirectory));

      // The returned object is written as JSON because of the @Produces on this method.
      response = Response.ok(pluginVersion).build();
    }
    catch (Exception ex)
    {
      response = handleException(ex, "getPluginInfo");
    }

    LOG.logInfoExiting(methodName, response);

    return response;
  }
}
