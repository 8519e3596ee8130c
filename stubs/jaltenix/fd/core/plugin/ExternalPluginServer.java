/*
 * Stand-in for the maker's plugin runtime, started by the agent's execute script as
 * "ExternalPluginServer <pluginTarget> <internalDir>". It reads the context the agent serialized
 * as "context", creates the target class (a java.util.concurrent.Callable<PluginResult> with a
 * public constructor taking the WorkflowExecutionContext), calls it and writes the PluginResult
 * as "result", exiting 0. A failure, or the abort signal internalDir/signals/abort seen before,
 * during or after the call, is written as "exception" and the process exits non-zero.
 */
package jaltenix.fd.core.plugin;

import jaltenix.fd.core.exceptions.FlexAbortPluginException;
import jaltenix.fd.core.utils.SerializationUtil;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;

public final class ExternalPluginServer
{
    private static final long ABORT_POLL_MILLIS = 500;

    private ExternalPluginServer()
    {
    }

    public static void main(String[] pArgs)
    {
        final String internalDir = new File(pArgs[1]).getAbsolutePath();
        final File abortSignal = new File(internalDir, "signals/abort");
        try
        {
            checkAbort(abortSignal, internalDir);
            WorkflowExecutionContext context =
                (WorkflowExecutionContext) SerializationUtil.getInstance().deserializeEncrypted("context", internalDir);
            Thread abortWatcher = new Thread(() -> {
                while (true)
                {
                    checkAbort(abortSignal, internalDir);
                    try
                    {
                        Thread.sleep(ABORT_POLL_MILLIS);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
            }, "abortWatcher");
            abortWatcher.setDaemon(true);
            abortWatcher.start();

            @SuppressWarnings("unchecked")
            Callable<PluginResult> plugin = (Callable<PluginResult>) Class.forName(pArgs[0])
                .getConstructor(WorkflowExecutionContext.class).newInstance(context);
            PluginResult result = plugin.call();
            checkAbort(abortSignal, internalDir);
            finish(result, "result", internalDir, 0);
        }
        catch (InvocationTargetException e)
        {
            finish(e.getCause(), "exception", internalDir, 1);
        }
        catch (Throwable e)
        {
            finish(e, "exception", internalDir, 1);
        }
    }

    private static void checkAbort(File pAbortSignal, String pInternalDir)
    {
        if (pAbortSignal.exists())
        {
            finish(new FlexAbortPluginException("Plugin execution was aborted."), "exception", pInternalDir, 2);
        }
    }

    /**
     * Writes the outcome and ends the process; synchronized so only one outcome is written.
     */
    private static synchronized void finish(Serializable pOutcome, String pName, String pInternalDir, int pExitCode)
    {
        try
        {
            SerializationUtil.getInstance().serializeEncrypted(pOutcome, pName, pInternalDir);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            pExitCode = pExitCode == 0 ? 1 : pExitCode;
        }
        System.exit(pExitCode);
    }
}
