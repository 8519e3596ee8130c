package com.jaltenix.httpsagent.rest.v1.pojos;

import jaltenix.fd.core.plugin.PluginResult;
import jaltenix.ff.common.core.pojos.BasePOJO;

import java.util.List;

/**
 * POJO used to return plugin execution status.
 *
 */
public class PluginExecutionStatusPOJO extends BasePOJO
{
    private static final long serialVersionUID = 1L;

    /**
     * If true execution is complete.
     *
     */
    private boolean mExecutionComplete;

    /**
     * The logs up to this moment.
     *
     */
    private List<String> mLogs;

    /**
     * The result if execution is complete.
     *
     */
    private PluginResult mResult;

    /**
     * Whether an unexpected error occurred during plugin execution.
     *
     */
    private boolean mErrorOccurred = false;

    /**
     * Whether the execution has been aborted from the server or not.
     *
     */
    private boolean mAborted = false;

    /**
     * The message returned from the exception if one occurred.
     *
     */
    private String mExceptionMessage;

    /**
     * Returns whether the execution is complete or not.
     *
     * @return True if execution is complete.
     *
     */
    public boolean isExecutionComplete()
    {
        return mExecutionComplete;
    }

    /**
     * Pass in whether the execution is complete or not.
     *
     * @param pExecutionComplete
     *            True if execution is complete.
     *
     */
    public void setExecutionComplete(boolean pExecutionComplete)
    {
        mExecutionComplete = pExecutionComplete;
    }

    /**
     * Gets the logs up to this moment.
     *
     * @return List of logs thus far.
     *
     */
    public List<String> getLogs()
    {
        return mLogs;
    }

    /**
     * Pass in the logs up to this moment.
     *
     * @param pLogs
     *            List of logs thus far.
     *
     */
    public void setLogs(List<String> pLogs)
    {
        mLogs = pLogs;
    }

    /**
     * Gets the result if execution is complete.
     *
     * @return The plugin result.
     *
     */
    public PluginResult getResult()
    {
        return mResult;
    }

    /**
     * Sets the result if execution is complete.
     *
     * @param pResult
     *            The plugin result.
     *
     */
    public void setResult(PluginResult pResult)
    {
        mResult = pResult;
    }

    /**
     * Returns whether an unexpected error occurred during plugin execution.
     *
     * @return True if an error occurred during plugin execution.
     *
     */
    public boolean isErrorOccurred()
    {
        return mErrorOccurred;
    }

    /**
     * Pass in whether an unexpected error occurred during plugin execution.
     *
     * @param pErrorOccurred
     *            True if an error occurred during plugin execution.
     *
     */
    public void setErrorOccurred(boolean pErrorOccurred)
    {
        mErrorOccurred = pErrorOccurred;
    }

    /**
     * Returns whether the execution has been aborted from the server or not.
     *
     * @return True if execution has been aborted.
     *
     */
    public boolean isAborted()
    {
        return mAborted;
    }

    /**
     * Sets whether the execution has been aborted from the server or not.
     *
     * @param pAborted
     *            True if the execution is aborted.
     *
     */
    public void setAborted(boolean pAborted)
    {
        mAborted = pAborted;
    }

    /**
     * Returns the message returned from the exception if one occurred.
     *
     * @return The exception message.
     *
     */
    public String getExceptionMessage()
    {
        return mExceptionMessage;
    }

    /**
     * Sets the message returned from the exception if one occurred.
     *
     * @param pExceptionMessage
     *            The exception message.
     *
     */
    public void setExceptionMessage(String pExceptionMessage)
    {
        mExceptionMessage = pExceptionMessage;
    }

}
