package com.jaltenix.httpsagent.rest.v1.pojos;

import jaltenix.ff.common.core.pojos.BasePOJO;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

/**
 * Object definition to be passed back to the client when an error occurs.
 * 
 */
public class ErrorResponsePOJO extends BasePOJO
{
    private static final long serialVersionUID = 1L;

    private static final String DEFAULT_ERROR_CODE = "FD-HTTP-AGENT-INTERNAL-ERROR";

    /**
     * The message being displayed to client.
     * 
     */
    protected String mErrorMessage = "";

    /**
     * The FlexDeploy defined error code.
     * 
     */
    protected String mErrorCode;

    /**
     * If the error is related to a specific attribute being passed in, this holds the name of the attribute.
     * 
     */
    protected String mErrorAttributeName;

    /**
     * 
     * @param pErrorMessage
     *            The message being displayed to client.
     * @param pErrorCode
     *            FlexDeploy error code.
     * 
     */
    public ErrorResponsePOJO(String pErrorMessage, String pErrorCode)
    {
        mErrorMessage = pErrorMessage;
        mErrorCode = pErrorCode;
    }

    /**
     * 
     * @param pErrorMessage
     *            The message being displayed to client.
     * 
     */
    public ErrorResponsePOJO(String pErrorMessage)
    {
        mErrorMessage = pErrorMessage;
        mErrorCode = DEFAULT_ERROR_CODE;
    }

    /**
     * The message being displayed to client.
     */
    public void setErrorMessage(String pErrorMessage)
    {
        mErrorMessage = pErrorMessage;
    }

    /**
     * The message being displayed to client.
     */
    public String getErrorMessage()
    {
        return mErrorMessage;
    }

    /**
     * Sets the FlexDeploy error code.
     */
    public void setErrorCode(String pErrorCode)
    {
        mErrorCode = pErrorCode;
    }

    /**
     * Gets the FlexDeploy error code, or the default code if none is set.
     */
    public String getErrorCode()
    {
        if (!FlexCommonUtils.isNotEmpty(mErrorCode))
        {
            return DEFAULT_ERROR_CODE;
        }
        return mErrorCode;
    }

    /**
     * Sets the name of the attribute the error is related to.
     * 
     */
    public void setErrorAttributeName(String pErrorAttributeName)
    {
        mErrorAttributeName = pErrorAttributeName;
    }

    /**
     * If the error is related to a specific attribute being passed in, then this method will return the name of the attribute.
     * 
     */
    public String getErrorAttributeName()
    {
        return mErrorAttributeName;
    }

}
