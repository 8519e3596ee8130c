/*
 * Handles one plugin execution on this endpoint over HTTP, with every resource scoped by the
 * project ID and originating workflow execution ID in the class-level path. The operations are:
 * initializing a working area, delivering the server's zip of input files, submitting a serialized
 * PluginExecutionInput, reading its status, streaming result files back as a zip, and aborting.
 * This class enforces no order between these calls. Each call builds a new PluginExecutionAPI and
 * holds no state between requests. Failures raised while a response is being built go through the
 * inherited handleException, which gives 400 for Flex exceptions and 500 otherwise.
 */
package com.jaltenix.httpsagent.rest.v1;

import com.jaltenix.httpsagent.PluginExecutionAPI;
import com.jaltenix.httpsagent.rest.v1.pojos.PluginExecutionStatusPOJO;

import jaltenix.fd.core.plugin.PluginExecutionInput;
import jaltenix.ff.common.core.logging.FlexLogger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * REST resources for plugin execution operations.
 */
@Path("v1/pluginexecution/{projectId}/{originatingWorkflowExecutionId}")
@Tag(name = "Plugin Execution", description = "Plugin Execution operations can be completed such as initializing and submitted an execution.")

public class PluginExecutionREST extends AbstractREST
{
  // Constants.
  private static final String CLZ_NAM = PluginExecutionREST.class.getName();
  /**
   * Shared by all instances; every handler logs entry with its arguments and exit with the
   * Response at info level.
   */
  private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

  /**
   * Constructor.
   */
  public PluginExecutionREST()
  {
    super();
  }

  /**
   * Initialize a plugin execution.
   *
   * @param pProjectId {@link Long} Project ID.
   * @param pOriginatingWorkflowExecutionId {@link Long} Workflow execution ID.
   * @param pBaseDirectory {@link String} The path to the base directory.
   * @return {@link Response} Response.
   */
  @Path("/initialize")
  @POST
  @Operation(summary = "Initialize a plugin execution.",
             responses = { @ApiResponse(responseCode = "200", description = "Plugin was successfully retrieved."),
                           @ApiResponse(responseCode = "400", description = "Bad request"),
                           @ApiResponse(responseCode = "401", description = "Authentication failure"),
                           @ApiResponse(responseCode = "403", description = "Authentication failure(no access to resource)"),
                           @ApiResponse(responseCode = "500", description = "Unexpected internal server error")})
  public Response initialize(@PathParam("projectId") Long pProjectId,
                             @PathParam("originatingWorkflowExecutionId") Long pOriginatingWorkflowExecutionId,
                             @QueryParam("baseDirectory") String pBaseDirectory)
  {
    final String methodName = "initialize";
    LOG.logInfoEntering(methodName, pProjectId, pOriginatingWorkflowExecutionId, pBaseDirectory);

    // Left null until either the success path or handleException assigns it; each branch sets it
    // once, so the exit log always receives a built Response.
    Response response = null;

    try
    {
      // The numeric path IDs are turned back into strings for the API. They are non-null because
      // both path segments must match, and a non-numeric segment cannot be converted to Long, so
      // the JAX-RS runtime rejects such a request before this method runs.
      new PluginExecutionAPI().initialize(pProjectId.toString(),
                                          pOriginatingWorkflowExecutionId.toString(),
                                          new File(pBaseDirectory));

      response = Response.ok().build();
    }
    catch (Exception ex)
    {
      // handleException builds a JSON error body from the exception message, prefixing "Unexpected
      // Error: " and using status 500 for anything that is not a Flex exception.
      response = handleException(ex, "initialize");
    }

    LOG.logInfoExiting(methodName, response);

    return response;
  }

  /**
   * Deliver files for the given project and workflow execution.
   *
   * Files will be delivered to this endpoint needing to be used in the plugin's execution.
   *
   * @param pProjectId {@link Long} Project ID.
   * @param pOriginatingWorkflowExecutionId {@link Long} Workflow execution ID.
   * @param pFile {@link InputStream} Stream representing a zip from FlexDeploy server that contains all files to deliver
   *          to endpoint needed by the plugin.
   * @param pBaseDirectory {@link String} The path to the base directory.
   * @return {@link Response} Response.
   */
  @Path("/deliverfiles")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @POST
  @Operation(summary = "Deliver files for an execution",
             responses = { @ApiResponse(responseCode = "200", description = "Files were successfully delivered"),
                           @ApiResponse(responseCode = "400", description = "Bad request"),
                           @ApiResponse(responseCode = "401", description = "Authentication failure"),
                           @ApiResponse(responseCode = "403", description = "Authentication failure(no access to resource)"),
                           @ApiResponse(responseCode = "500", description = "Unexpected internal server error")})
  public Response deliverFiles(@PathParam("projectId") Long pProjectId,
                               @PathParam("originatingWorkflowExecutionId") Long pOriginatingWorkflowExecutionId,
                               @Schema(implementation = String.class, format ="binary",
                                       description = "Zip which includes all of the files needing to be delivered from the server.") @FormDataParam("file") InputStream pFile,
                               @QueryParam("baseDirectory") String pBaseDirectory)
  {
    final String methodName = "deliverFiles";
    LOG.logInfoEntering(methodName, pProjectId, pOriginatingWorkflowExecutionId, pFile, pBaseDirectory);

    Response response = null;

    try
    {
      // The multipart "file" part is passed on as a raw stream together with the target base
      // directory; this method does not read or close it. If baseDirectory is missing, new
      // File(null) throws NullPointerException before the API is entered, and handleException
      // reports it as a 500.
      new PluginExecutionAPI().deliverFiles(pProjectId.toString(),
                                          pOriginatingWorkflowExecutionId.toString(),
                                          pFile,
                                          new File(pBaseDirectory));

      response = Response.ok().build();
    }
    catch (Exception ex)
    {
      response = handleException(ex, "deliverFiles");
    }

    LOG.logInfoExiting(methodName, response);

    return response;
  }


  /**
   * Execute a plugin from the endpoint.
   * 
   * @param pProjectId {@link Long} Project ID.
   * @param pOriginatingWorkflowExecutionId {@link Long} Workflow execution ID.
   * @param pPluginExecutionInput {@link InputStream} the serialized input to the plugin.
   * @return {@link Response} Response.
   */
  @Path("/operation/execute")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @POST
  @Operation(summary = "Execute a plugin",
             responses = { @ApiResponse(responseCode = "200",
                                        description = "Plugin execution was successfully submitted.",
                                        content = @Content(schema = @Schema(implementation = String.class,
                                                                            format = "binary",
                                                                            description = "Java serialized binary data of a PluginExecutionInput object."))),
                           @ApiResponse(responseCode = "400", description = "Bad request"),
                           @ApiResponse(responseCode = "401", description = "Authentication failure"),
                           @ApiResponse(responseCode = "403", description = "Authentication failure(no access to resource)"),
                           @ApiResponse(responseCode = "500", description = "Unexpected internal server error")})
  public Response executeOperation(@PathParam("projectId") Long pProjectId,
                                   @PathParam("originatingWorkflowExecutionId") Long pOriginatingWorkflowExecutionId,
                                   @FormDataParam("pluginExecutionInput") InputStream pPluginExecutionInput)
  {
    final String methodName = "executeOperation";
    LOG.logInfoEntering(methodName, pProjectId, pOriginatingWorkflowExecutionId, pPluginExecutionInput);

    Response response = null;

    try
    {
      // The project and workflow IDs from the path are only logged here; the API receives only the
      // deserialized input, and this operation takes no baseDirectory parameter.
      PluginExecutionAPI api = new PluginExecutionAPI();
      // A corrupt or unexpected stream makes deserialization throw, so executeOperation is never
      // reached. Whether the failure becomes a 400 or a 500 depends on the type of exception
      // thrown.
      PluginExecutionInput input = api.deserializePluginExecutionInput(pPluginExecutionInput);

      api.executeOperation(input);

      // A 200 here means only that executeOperation returned without throwing.
      response = Response.ok().build();
    }
    catch (Exception ex)
    {
      response = handleException(ex, "executeOperation");
    }

    LOG.logInfoExiting(methodName, response);

    return response;
  }

  /**
   * Get the operation status.
   * 
   * @param pProjectId {@link Long} Project ID.
   * @param pOriginatingWorkflowExecutionId {@link Long} Workflow execution ID.
   * @param pPluginExecutionId  {@link Long} Plugin Execution ID,.
   * @param pBaseDirectory {@link String} The path to the base directory.
   * @return {@link Response} Response containing the {@link PluginExecutionStatusPOJO}.
   */
  @Path("/operation/status")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(summary = "Get the status of a given plugin execution",
             responses = { @ApiResponse(responseCode = "200",
                                        description = "Plugin execution was found and returned",
                                        content = @Content(mediaType = "application/json",
                                                           schema = @Schema(implementation = PluginExecutionStatusPOJO.class))),
                           @ApiResponse(responseCode = "400", description = "Bad request"),
                           @ApiResponse(responseCode = "401", description = "Authentication failure"),
                           @ApiResponse(responseCode = "403", description = "Authentication failure(no access to resource)"),
                           @ApiResponse(responseCode = "500", description = "Unexpected internal server error")})
  public Response getOperationStatus(@PathParam("projectId") Long pProjectId,
                                     @PathParam("originatingWorkflowExecutionId") Long pOriginatingWorkflowExecutionId,
                                     @QueryParam("pluginExecutionId") Long pPluginExecutionId,
                                     @QueryParam("baseDirectory") String pBaseDirectory)
  {
    final String methodName = "getOperationStatus";
    LOG.logInfoEntering(methodName, pProjectId, pOriginatingWorkflowExecutionId, pPluginExecutionId, pBaseDirectory);

    Response response = null;

    try
    {
      // Only the pluginExecutionId query value and the base directory reach the API; the project
      // and workflow path IDs are logged but not used. A missing pluginExecutionId arrives as null
      // and is passed through unchanged.
      PluginExecutionStatusPOJO status = new PluginExecutionAPI().getStatus(pPluginExecutionId,
                                                                           new File(pBaseDirectory));

      // The status object is written as JSON because of the @Produces on this method.
      response = Response.ok(status).build();
    }
    catch (Exception ex)
    {
      response = handleException(ex, "getOperationStatus");
    }

    LOG.logInfoExiting(methodName, response);

    return response;
  }
  
  /** 
   * Retrieve files
   * 
   * @param pProjectId {@link Long} Project ID.
   * @param pOriginatingWorkflowExecutionId {@link Long} Workflow execution ID.
   * @param pRetrieveArtifacts {@literal boolean} Whether or not to retrieve artifacts.
   * @param pBaseDirectory {@link String} The path to the base directory.
   * @return {@link Response} Response which will include a zip of archives.
   */
  @Path("/operation/retrievefiles")
  @GET
  @Produces(MediaType.APPLICATION_OCTET_STREAM)
  @Operation(summary = "Retrieve files from a given plugin execution",
             responses = { @ApiResponse(responseCode = "200", 
                                        description = "Files were successfully retrieved",
                                        content = @Content(schema = @Schema(implementation = String.class, 
                                                                            format ="binary",
                                                                            description = "A zip file containing all of the files needing to be returned."))),
                           @ApiResponse(responseCode = "400", description = "Bad request"),
                           @ApiResponse(responseCode = "401", description = "Authentication failure"),
                           @ApiResponse(responseCode = "403", description = "Authentication failure(no access to resource)"),
                           @ApiResponse(responseCode = "500", description = "Unexpected internal server error")})
  public Response retrieveFiles(@PathParam("projectId") Long pProjectId,
                                @PathParam("originatingWorkflowExecutionId") Long pOriginatingWorkflowExecutionId,
                                @QueryParam("retrieveArtifacts") boolean pRetrieveArtifacts,
                                @QueryParam("baseDirectory") String pBaseDirectory)
  {
    final String methodName = "retrieveFiles";
    LOG.logInfoEntering(methodName, pProjectId, pOriginatingWorkflowExecutionId, pRetrieveArtifacts, pBaseDirectory);

    Response response = null;

    try
    {
      // The anonymous StreamingOutput captures the parameters and does no work yet: JAX-RS calls
      // write only after this method has returned, while the response body is being sent. So this
      // try/catch covers only building the Response. Any exception from retrieveFiles, or from new
      // File(null), is raised during streaming, after the 200 status and headers have been
      // committed, and never reaches handleException.
      StreamingOutput stream = new StreamingOutput()
      {
        // write may throw only unchecked exceptions here, so the retrieveFiles call below compiles
        // only if it declares no checked exceptions.
        @Override
        public void write(OutputStream pOs) throws WebApplicationException
        {
          // String.valueOf turns a null ID into the text "null" instead of throwing.
          // pRetrieveArtifacts is a primitive boolean, so an absent query parameter arrives as
          // false. The zip bytes go straight into the response stream pOs.
          new PluginExecutionAPI().retrieveFiles(String.valueOf(pProjectId),
                                                 String.valueOf(pOriginatingWorkflowExecutionId),
                                                 pOs,
                                                 pRetrieveArtifacts,
                                                 new File(pBaseDirectory));
        }
      };

      // The entity is given application/zip as its type, while @Produces declares octet-stream for
      // request matching. Content-Disposition tells clients to save the body as
      // retrievedFiles.zip.
      response = Response.ok(stream, "application/zip")
                         .header("Content-Disposition", "attachment; filename=\"retrievedFiles.zip\"")
                         .build();
    }
    catch (Exception ex)
    {
      // Reached only if building the Response itself fails; errors raised during streaming happen
      // later and bypass this catch.
      response = handleException(ex, "retrieveFiles");
    }

    LOG.logInfoExiting(methodName, response);

    return response;
  }
  
  /**
   * Abort a plugin execution.
   * 
   * @param pProjectId {@link Long} Project ID.
   * @param pOriginatingWorkflowExecutionId {@link Long} Workflow execution ID.
   * @param pBaseDirectory {@link String} The path to the base directory.
   * @return {@link Response} Response.
   */
  @Path("/operation/abort")
  @POST
  @Operation(summary = "Abort a given plugin execution.",
             responses = { @ApiResponse(responseCode = "200", description = "Plugin execution abort was submitted."),
                           @ApiResponse(responseCode = "400", description = "Bad request"),
                           @ApiResponse(responseCode = "401", description = "Authentication failure"),
                           @ApiResponse(responseCode = "403", description = "Authentication failure(no access to resource)"),
                           @ApiResponse(responseCode = "500", description = "Unexpected internal server error")})
  public Response abortOperation(@PathParam("projectId") Long pProjectId,
                                 @PathParam("originatingWorkflowExecutionId") Long pOriginatingWorkflowExecutionId,
                                 @QueryParam("baseDirectory") String pBaseDirectory)
  {
    final String methodName = "abortOperation";
    LOG.logInfoEntering(methodName, pProjectId, pOriginatingWorkflowExecutionId, pBaseDirectory);

    Response response = null;

    try
    {
      // Abort is keyed by the project ID, the workflow ID and the base directory, not by a plugin
      // execution ID as the status call is.
      new PluginExecutionAPI().abortOperation(pProjectId.toString(),
                                              pOriginatingWorkflowExecutionId.toString(),
                                              new File(pBaseDirectory));
                                            
      // A 200 reflects only that abortOperation returned without throwing.
      response = Response.ok().build();
    }
    catch (Exception ex)
    {
      response = handleException(ex, "abortOperation");
    }

    LOG.logInfoExiting(methodName, response);

    return response;
  }
}
