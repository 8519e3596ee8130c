/*
 * Holds every plugin execution submitted to the agent in one shared instance and lets callers poll
 * each one by base directory and plugin execution id. submitPluginExecution applies any properties
 * override, wraps the input in a PluginExecutionCall, runs it on a pool of daemon
 * "pluginexecution" threads, and stores the Future and the call under a key. Callers check
 * isExecutionComplete, drain masked log lines with readLogs and fetch the outcome with
 * getExecutionResults. purgeResults then removes the execution and its cached masker. After a
 * purge, the lookups for that key fail.
 */
package com.jaltenix.httpsagent.concurrent;

import com.jaltenix.httpsagent.rest.v1.pojos.PluginExecutionPOJO;
import com.jaltenix.httpsagent.rest.v1.pojos.PluginExecutionStatusPOJO;
import com.jaltenix.httpsagent.utils.AgentEncryptionUtil;
import com.jaltenix.httpsagent.utils.HttpAgentUtils;
import com.jaltenix.httpsagent.utils.SecureTextMasker;

import jaltenix.fd.core.exceptions.FlexAbortPluginException;
import jaltenix.fd.core.plugin.PluginExecutionInput;
import jaltenix.fd.core.plugin.PluginResult;
import jaltenix.ff.common.core.exceptions.FlexRuntimeException;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class PluginExecutionService {

    private static final String CLZ_NAM = PluginExecutionService.class.getName();
    private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);
    private static final PluginExecutionService sSingleton = new PluginExecutionService();
    private final ExecutorService mExecutor;
    private final Map<String, PluginExecutionPOJO> mPluginExecutions;
    // key -> PluginExecutionPOJO where key is the baseDirectory path and the pluginExecutionId
    private final Map<String, SecureTextMasker> mTextMaskerCache;
    // key -> SecureTextMasker

    private PluginExecutionService() {
        // A ThreadPoolExecutor adds threads beyond its core size only when its queue is full. This
        // LinkedBlockingQueue has no bound, so at most 5 executions run at once and later ones
        // wait in the queue.
        mExecutor = new ThreadPoolExecutor(5, 100, 15L, TimeUnit.MINUTES,
                new LinkedBlockingQueue<Runnable>(), new AgentThreadFactory("pluginexecution", true));
        mPluginExecutions =new ConcurrentHashMap<String, PluginExecutionPOJO>();
        mTextMaskerCache = new ConcurrentHashMap<String, SecureTextMasker>();
    }

    public static PluginExecutionService singleton() {
        return sSingleton;
    }

    public void submitPluginExecution(PluginExecutionInput pPluginExecutionInput) {
        final String methodName = "submitPluginExecution";
        LOG.logFinestEntering(methodName, pPluginExecutionInput);
        overrideProperties(pPluginExecutionInput);
        PluginExecutionCall pluginExecutionCall = new PluginExecutionCall(pPluginExecutionInput);
        Future<PluginResult> future = mExecutor.submit(pluginExecutionCall);
        // The entry is stored after submit; a second submit with the same base directory and
        // execution id replaces the earlier entry.
        mPluginExecutions.put(getKey(pPluginExecutionInput), new PluginExecutionPOJO(future, pluginExecutionCall));
        LOG.logFinestExiting(methodName);
    }

    private void overrideProperties(PluginExecutionInput pPluginExecutionInput){
        final String methodName = "overrideProperties";
        LOG.logFinestEntering(methodName,pPluginExecutionInput);
        // The override is applied only when the override file exists, and it runs before the call
        // is created and submitted.
        if(HttpAgentUtils.getPropertiesOverrideFile().exists()){
            LOG.logInfo(methodName,"Properties override file exists.Overriding any values.");
            AgentEncryptionUtil.overrideProperties(pPluginExecutionInput.getWorkflowExecutionContext());
        }
        LOG.logFinestExiting(methodName);
    }

    /**
     * Throws for an unknown key, which covers an execution never submitted here as well as one
     * already purged.
     */
    public boolean isExecutionComplete(Long pPluginExecutionId, File pBaseDirectory) {
        final String methodName = "isExecutionComplete";
        LOG.logFinestEntering(methodName, pPluginExecutionId, pBaseDirectory);
        PluginExecutionPOJO info = mPluginExecutions.get(getKey(pBaseDirectory, pPluginExecutionId));

        if (info == null) {
            throw new FlexRuntimeException(
                "Tried to get the status of an execution that was not submitted or completed status was already retrieved.");
        }

        Future<PluginResult> result = info.getFuture();
        boolean isComplete = result.isDone();
        LOG.logFinestExiting(methodName, isComplete);
        return isComplete;
    }

    // This method mutates the results bean passed to it.
    public void readLogs(Long pPluginExecutionId, PluginExecutionStatusPOJO pStatus, File pBaseDirectory) {
        final String methodName = "readLogs";
        LOG.logFinestEntering(methodName, pPluginExecutionId, pStatus, pBaseDirectory);
        PluginExecutionPOJO info = mPluginExecutions.get(getKey(pBaseDirectory, pPluginExecutionId));
        if (info == null) {
            throw new FlexRuntimeException(
                "Tried to get the status of an execution that was not submitted or completed status was already retrieved.");
        }
        // This is the live list that the gobbler threads keep appending to while the process runs.
        List<String> logLines = info.getPluginExecutionCall().getLogLines();

        // Retrieve any instantiated secure text masker objects, replace any sensitive values found in
        // log lines using the masker.
        SecureTextMasker secureTextMasker = mTextMaskerCache.get(getKey(pBaseDirectory, pPluginExecutionId));
        // A masker is built once per key from that execution's workflow context and reused on
        // later calls until purgeResults drops it.
        if(secureTextMasker == null){
            secureTextMasker = new SecureTextMasker(
                    mPluginExecutions.get(getKey(pBaseDirectory, pPluginExecutionId)).getPluginExecutionCall().getPluginExecutionInput().getWorkflowExecutionContext());
            mTextMaskerCache.put(getKey(pBaseDirectory, pPluginExecutionId),secureTextMasker);
        }

        List<String> newLogs = new ArrayList<String>();
        // Holding the list's own lock blocks gobbler appends while lines are copied and cleared,
        // so each line is returned exactly once and none is lost between the copy and the clear.
        synchronized (logLines) {
            for(String line : logLines){
                newLogs.add(secureTextMasker.mask(line));
            }
            logLines.clear();
        }
        pStatus.setLogs(newLogs);

        LOG.logFinestExiting(methodName);
    }

    /**
     * Expects the key to still be registered and the Future to be done; calling before completion
     * throws. A normal outcome is stored as the result. A failure inside the call instead marks
     * pStatus as errored, flags it as aborted when the cause is a FlexAbortPluginException, stores
     * the cause's stack trace and leaves the result null.
     */
    public void getExecutionResults(Long pPluginExecutionId, PluginExecutionStatusPOJO pStatus,
            File pBaseDirectory) {
        final String methodName = "getExecutionResults";
        LOG.logFinestEntering(methodName, pPluginExecutionId, pStatus, pBaseDirectory);
        PluginExecutionPOJO pluginExecutionPOJO = mPluginExecutions.get(getKey(pBaseDirectory, pPluginExecutionId));
        Future<PluginResult> future = pluginExecutionPOJO.getFuture();
        if (!future.isDone()) {
            throw new FlexRuntimeException("Plugin execution with id [" + pPluginExecutionId
                + "] is not yet complete, but the result was attempted to be retrieved.");
        }

        PluginResult result = null;
        try {
            // get() does not wait here because isDone() was checked above.
            result = future.get();
        }
        catch (InterruptedException ie) {
            throw new FlexRuntimeException("Plugin execution was interrupted.", ie);
        }
        catch (ExecutionException ee) {
            String stackTrace = ExceptionUtils.getStackTrace(ee.getCause());
            LOG.logInfo(methodName, "Exception occurred while executing plugin. {0}",
                new Object[] { stackTrace });
            pStatus.setErrorOccurred(true);
            pStatus.setAborted(ee.getCause() instanceof FlexAbortPluginException);
            pStatus.setExceptionMessage(stackTrace);
        }
        catch (Exception e) {
            throw new FlexRuntimeException("An unknown exception occurred while executing plugin.", e);
        }

        pStatus.setResult(result);
        LOG.logFinestExiting(methodName);
    }

    /**
     * Removing a key that is not present changes nothing, so purging twice has no further effect.
     */
    public void purgeResults(Long pPluginExecutionId, File pBaseDirectory) {
        final String methodName = "purgeResults";
        LOG.logFinestEntering(methodName, pPluginExecutionId, pBaseDirectory);
        mPluginExecutions.remove(getKey(pBaseDirectory, pPluginExecutionId));
        mTextMaskerCache.remove(getKey(pBaseDirectory, pPluginExecutionId));
        LOG.logFinestExiting(methodName);
    }

    public String getKey(final PluginExecutionInput pPluginExecutionInput) {
        return getKey(new File(pPluginExecutionInput.getEndPoint().getBaseDirectory()),
            pPluginExecutionInput.getWorkflowExecutionContext().getPluginExecutionId());
    }

    public String getKey(File pBaseDirectory, Long pPluginExecutionId) {
        // A base directory of /work/ep with id 42 gives "/work/ep:42"; a null id gives
        // "/work/ep:null".
        return pBaseDirectory.getAbsolutePath()+":"+pPluginExecutionId;
    }
}
