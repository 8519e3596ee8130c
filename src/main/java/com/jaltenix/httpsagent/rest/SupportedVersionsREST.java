/*
 * Answers a GET on the unversioned supportedversions path with a JSON list of the API versions
 * this agent serves, currently only "v1", which matches the v1 prefix used by the versioned
 * resources. It keeps no state beyond a fixed list and logs entry and exit around building the
 * response.
 */
package com.jaltenix.httpsagent.rest;

import jaltenix.ff.common.core.logging.FlexLogger;

import io.swagger.v3.oas.annotations.Operation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("supportedversions")
@Produces("application/json")
public class SupportedVersionsREST
{
  // Constants.
  private static final String CLZ_NAM = SupportedVersionsREST.class.getName();
  private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

  /**
   * Wrapped as unmodifiable so no caller can alter this shared static list; with one entry it
   * serializes as ["v1"].
   */
  private static final List<String> sListOfSupportedVersions = Collections.unmodifiableList(Arrays.asList(new String[] {"v1"}));

  /**
   * Returns the supported API versions.
   *
   * @return {@link Response} Response containing {@link #sListOfSupportedVersions}.
   */
  @GET
  @Operation(summary = "Returns supported API Versions.",
             description = "Returns a list of every supported API Version. " +
                           "This method is guaranteed to not change in future versions, except returning newly available API versions, or removing unsupported versions.")
  public Response getSupportedVersions()
  {
    final String methodName = "getSupportedVersions";
    LOG.logInfoEntering(methodName);

    Response response = Response.ok(sListOfSupportedVersions).build();

    LOG.logInfoExiting(methodName, response);

    return response;
  }
}
