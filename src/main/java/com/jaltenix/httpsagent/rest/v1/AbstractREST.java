package com.jaltenix.httpsagent.rest.v1;

import com.jaltenix.httpsagent.rest.v1.pojos.ErrorResponsePOJO;

import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.exceptions.FlexRuntimeException;
import jaltenix.ff.common.core.logging.FlexLogger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public abstract class AbstractREST
{
  // Constants.
  private static final String CLZ_NAM = AbstractREST.class.getName();
  private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

  /**
   * Constructor.
   */
  public AbstractREST()
  {
    super();
  }

  public void setup()
  {
    // NO OP. OVERRIDE IT EXTENDING CLASSES NEED TO DO LOGIC.
  }

  public void cleanup()
  {
    // NO OP. OVERRIDE IT EXTENDING CLASSES NEED TO DO LOGIC.
  }

  /**
   * Handles and creates a proper response when an exception is thrown.
   *
   * @param pException {@link Exception} Exception that was thrown and needing to be handled.
   * @param pMethodName {@link String} The name of the method initiating the request.
   * @return {@link Response} Appropriate response.
   */
  public Response handleException(Exception pException, String pMethodName)
  {
    final String methodName = "handleException";
    LOG.logFinestEntering(methodName, pException, pMethodName);

    ErrorResponsePOJO errorResponse = new ErrorResponsePOJO(pException.getMessage());

    Response response = null;

    if (pException instanceof FlexRuntimeException || pException instanceof FlexCheckedException)
    {
      response = Response.status(Response.Status.BAD_REQUEST).entity(errorResponse).type(MediaType.APPLICATION_JSON).build();
    }
    else
    {
      errorResponse.setErrorMessage("Unexpected Error: " + pException.getMessage());
      response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorResponse).type(MediaType.APPLICATION_JSON).build();
    }

    LOG.logFinestExiting(methodName, response);

    return response;
  }
}
