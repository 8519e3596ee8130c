package com.jaltenix.httpsagent.rest.v1.pojos;

import com.jaltenix.httpsagent.concurrent.PluginExecutionCall;

import jaltenix.fd.core.plugin.PluginResult;
import jaltenix.ff.common.core.pojos.BasePOJO;

import java.util.Date;
import java.util.concurrent.Future;

/**
 * POJO to house information about a plugin execution.
 *
 */
public class PluginExecutionPOJO extends BasePOJO
{
    private static final long serialVersionUID = 1L;

    /**
     * The future returned for the execution submission.
     *
     */
    private Future<PluginResult> mFuture;

    /**
     * The call submitted by the client and used to read the class on the agent to execute.
     *
     */
    private PluginExecutionCall mPluginExecutionCall;

    /**
     * The start time of the execution.
     *
     */
    private final Date mExecutionStartTime;

    /**
     * This POJO would have been constructed when an execution is submitted.
     *
     * @param pFuture
     *            The future returned for the execution submission.
     * @param pPluginCall
     *            The call submitted by the client and used to read the class on the agent to execute.
     *
     */
    public PluginExecutionPOJO(Future<PluginResult> pFuture, PluginExecutionCall pPluginCall)
    {
        mFuture = pFuture;
        mPluginExecutionCall = pPluginCall;

        mExecutionStartTime = new Date();
    }

    /**
     * Gets the future returned for the execution submission.
     *
     * @return A future.
     *
     */
    public Future<PluginResult> getFuture()
    {
        return mFuture;
    }

    /**
     * Sets the future returned for the execution submission.
     *
     * @param pFuture
     *            The future.
     *
     */
    public void setFuture(Future<PluginResult> pFuture)
    {
        mFuture = pFuture;
    }

    /**
     * Gets the call submitted by the client and used to read the class on the agent to execute.
     *
     * @return A plugin execution call.
     *
     */
    public PluginExecutionCall getPluginExecutionCall()
    {
        return mPluginExecutionCall;
    }

    /**
     * Sets the call submitted by the client and used to read the class on the agent to execute.
     *
     * @param pCall
     *            A plugin execution call.
     *
     */
    public void setPluginExecutionCall(PluginExecutionCall pCall)
    {
        mPluginExecutionCall = pCall;
    }

    /**
     * The start time of the execution.
     *
     * @return The date at which this POJO was created for the execution.
     *
     */
    public Date getExecutionStartTime()
    {
        return mExecutionStartTime;
    }

}
