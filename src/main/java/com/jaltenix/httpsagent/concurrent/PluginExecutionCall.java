/*
 * Runs one plugin operation as a separate OS process and turns the files it leaves behind into a
 * PluginResult. call() clears old results.xml files and has a script generated into the endpoint
 * internal directory. It writes the encrypted workflow context next to that script and runs it
 * through execute(). execute() filters the server environment, starts the process in the context's
 * temp directory and feeds stdout and stderr into mLogLines through two PluginLogsGobbler threads.
 * After the process exits, deserializeOutput() reads the encrypted "result" on exit code 0 and the
 * encrypted "exception" otherwise. mLogLines is read from outside through getLogLines() while the
 * process is still running.
 */
package com.jaltenix.httpsagent.concurrent;

import com.jaltenix.httpsagent.PluginExecuteScript;
import com.jaltenix.httpsagent.PluginExecuteScriptFactory;
import com.jaltenix.httpsagent.utils.HttpAgentUtils;

import jaltenix.fd.core.endpoint.EndPointInput;
import jaltenix.fd.core.plugin.PluginExecutionInput;
import jaltenix.fd.core.plugin.PluginResult;
import jaltenix.fd.core.utils.SerializationUtil;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.exceptions.FlexRuntimeException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;
import jaltenix.ff.common.core.utils.FlexFileUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PluginExecutionCall extends AbstractCall<PluginResult> {

    private static final String CLZ_NAM = PluginExecutionCall.class.getName();
    private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);
    /**
     * Both gobbler threads append to this list while callers of getLogLines() drain it, so it is a
     * synchronized list; anyone iterating it must hold the list's own lock, as
     * Collections.synchronizedList requires.
     */
    private final List<String> mLogLines;
    private final PluginExecutionInput mPluginExecutionInput;

    public PluginExecutionCall(final PluginExecutionInput pPluginExecutionInput) {
        mPluginExecutionInput = pPluginExecutionInput;
        mLogLines = Collections.synchronizedList(new ArrayList<String>());
    }
    public PluginExecutionInput getPluginExecutionInput() {
        return mPluginExecutionInput;
    }

    /**
     * Returns the live list rather than a copy, so lines appended later by the running process
     * show up in it.
     */
    public List<String> getLogLines() {
        return mLogLines;
    }

    /**
     * Absent or null files are only logged, so a first run with no earlier results goes on without
     * error.
     */
    private void deleteFileSafely(File pFile) {
        if (pFile != null && pFile.exists()) {
            LOG.logInfo("deleteFileSafely", "Deleting file {0}", new Object[] { pFile });
            FlexFileUtils.deleteFileSafely(pFile);
        }
        else {
            LOG.logInfo("deleteFileSafely", "Will not delete file {0} as it does not exist",
                new Object[] { pFile });
        }
    }

    @Override
    public PluginResult call() throws Exception {
        final String methodName = "call";
        LOG.logFinestEntering(methodName);
        PluginResult result = null;
        final String pluginName = mPluginExecutionInput.getPluginName();
        final String pluginOperation = mPluginExecutionInput.getPluginOperation();
        final WorkflowExecutionContext context = mPluginExecutionInput.getWorkflowExecutionContext();
        EndPointInput endPoint = mPluginExecutionInput.getEndPoint();

        final File baseDirectory = new File(endPoint.getBaseDirectory());
        // Sets the endpoint's absolute base directory on the shared context object itself, not on
        // a copy.
        context.setBaseInstallDirectory(baseDirectory.getAbsolutePath());
        final Long pluginExecutionId = context.getPluginExecutionId();

        final File endPointInternalDirAsFile = new File(context.getInternalDirectory());

        try{
            // Delete the results file in the results directory before beginning execution.
            Long originatingWorkflowExecutionId = context.getOrginatingWorkflowExecutionId();
            Long projectId = context.getProject().getProjectId();
            // Concatenating with "" turns the Long ids into decimal text, so project 7 and
            // execution 42 are passed as "7" and "42".
            File objectResultsDir = HttpAgentUtils.getObjectResultsDirectory(baseDirectory, projectId+"", originatingWorkflowExecutionId+"");
            // Removing results.xml from the object, test and scan results directories means any
            // results.xml found there afterwards was written by this run.
            deleteFileSafely(new File(objectResultsDir, "results.xml"));

            File testResultsDir = HttpAgentUtils.getTestResultsDirectory(baseDirectory, projectId+"", originatingWorkflowExecutionId+"");
            deleteFileSafely(new File(testResultsDir, "results.xml"));

            File scanResultsDir = HttpAgentUtils.getScanResultsDirectory(baseDirectory, projectId+"", originatingWorkflowExecutionId+"");
            deleteFileSafely(new File(scanResultsDir, "results.xml"));

            PluginExecuteScript script = PluginExecuteScriptFactory.createScript();
            // The script is written under the endpoint internal directory; only its file name is
            // reused below to build the path that gets executed.
            File pluginScript = script.generateScript(mPluginExecutionInput, endPointInternalDirAsFile);

            // The encrypted "context" is written to the internal directory before the script
            // starts, so it is already in place when the process runs.
            serializeInput(mPluginExecutionInput,endPointInternalDirAsFile,baseDirectory);
            final File executeScript = new File(endPointInternalDirAsFile, pluginScript.getName());

            // Now flag the endpoint internal directory executeScript file as chmod 754
            if(!FlexCommonUtils.isWindows()){
                // 754 gives the owner read, write and execute, the group read and execute, and
                // others read only; the chmod exit code is not checked.
                execute(new String[] { "chmod", "754", executeScript.getAbsolutePath() }, mPluginExecutionInput);
            }

            // The script runs with no arguments. execute() returns -99 when no exit code could be
            // obtained, and any nonzero code sends deserializeOutput down its exception path.
            final int returnCode = execute(new String[] { executeScript.getAbsolutePath() }, mPluginExecutionInput);

            final String msg = "{0}.{1} for plugin execution id {2} and endpoint {3} returned code {4}.";
            LOG.logInfo(methodName, msg, new Object[] { pluginName, pluginOperation,
                pluginExecutionId, endPoint.getName(), String.valueOf(returnCode) });
            result = deserializeOutput(endPointInternalDirAsFile, returnCode);
        }
        catch (final IOException e) {
            String msg = String.format("A failure occurred executing plugin operation on endpoint [%s]. ",
                endPoint.getName());
            msg += "Fault data could not be retrieved. See plugin execution logs of failed step or server logs for more details.";
            String exceptionMsg = e.getMessage();
            // Starts true, so every IOException is chained as the cause unless both phrases below
            // appear in its message, compared in lower case.
            boolean chainException = true;
            // A missing exception.ser file is reported without chaining the cause
            if(exceptionMsg != null && exceptionMsg.toLowerCase().contains("exception.ser") &&
                    exceptionMsg.toLowerCase().contains("no such file or directory")){
                chainException = false;
            }
            if(chainException){
                throw new FlexCheckedException(msg, e);
            }
            else{
                LOG.logWarning(methodName, "Exception during plugin invocation", e);
                throw new FlexCheckedException(msg);
            }
        }

        LOG.logFinestExiting(methodName, result);
        return result;
    }

    /**
     * Clones the context and sets the base directory and the plugin's produced and consumed
     * artifacts on the clone, not on the original object. The clone is then written encrypted
     * under the name "context" in targetLocation. Clone and I/O failures are both rethrown
     * unchecked, so call() does not handle them as IOException.
     */
    private void serializeInput(PluginExecutionInput pPluginExecutionInput, File targetLocation, File pBaseDirectory) {
        final String methodName = "serializeInput";
        LOG.logFinestEntering(methodName, pPluginExecutionInput, targetLocation, pBaseDirectory);
        WorkflowExecutionContext clonedContext;
        SerializationUtil serializer = SerializationUtil.getInstance();
        WorkflowExecutionContext context = pPluginExecutionInput.getWorkflowExecutionContext();
        try {
            try{
                clonedContext = (WorkflowExecutionContext)context.clone();
            }
            catch(CloneNotSupportedException e){
                throw new FlexRuntimeException("Unable to clone workflow execution context.", e);
            }
            clonedContext.setBaseInstallDirectory(pBaseDirectory.getAbsolutePath());
            clonedContext.setProducesArtifacts(pPluginExecutionInput.getPluginContext().getProducesArtifacts());
            clonedContext.setConsumesArtifacts(pPluginExecutionInput.getPluginContext().getConsumesArtifacts());
            serializer.serializeEncrypted(clonedContext, "context", targetLocation.getAbsolutePath());
        }
        catch (IOException ioe) {
            throw new FlexRuntimeException("Failure serializing workflow execution context.", ioe);
        }

        LOG.logFinestExiting(methodName);

    }
    /**
     * Exit code 0 means success: the encrypted "result" object in targetLocation is read and
     * returned. Any other code reads the encrypted "exception" object instead. A
     * FlexCheckedException is rethrown as it is, any other value becomes the cause of a
     * FlexRuntimeException, and a null read gives a FlexRuntimeException with no cause.
     */
    private PluginResult deserializeOutput(File targetLocation, int returnCode)
            throws FlexCheckedException, IOException {
        final String methodName = "deserializeOutput";
        LOG.logFinestEntering(methodName, targetLocation, returnCode);

        SerializationUtil serializer = SerializationUtil.getInstance();
        if (returnCode == 0) {
            PluginResult result = (PluginResult) serializer.deserializeEncrypted(
                "result", targetLocation.getAbsolutePath());
            LOG.logFinestExiting(methodName, result);
            return result;
        }
        else {
            Serializable exception = serializer.deserializeEncrypted(
                "exception", targetLocation.getAbsolutePath());

            if (exception != null) {
                if (exception instanceof FlexCheckedException) {
                    throw (FlexCheckedException) exception;
                }
                else {
                    throw new FlexRuntimeException("Unchecked exception raised by plugin command",
                        (Throwable) exception);
                }
            }
            else {
                throw new FlexRuntimeException("Unexpected error raised by plugin command");
            }

        }
    }

    /**
     * Starts the command as a child process, blocks until it exits and returns its exit code.
     * Every exception, including a failed start, is logged and not rethrown, so the caller learns
     * of trouble only through the returned code.
     */
    public int execute(String[] command, PluginExecutionInput pPluginExecutionInput) {
        final String methodName = "execute";
        LOG.logFinestEntering(methodName, Arrays.asList(command), pPluginExecutionInput);
        Process process = null;
        // Stays -99 when the process was never created or was still running when an error
        // occurred.
        int returnCode = -99;
        PluginLogsGobbler stdOutGobbler = null;
        PluginLogsGobbler stdErrGobbler = null;

        try {

            Map<String, String> serverEnvironment = System.getenv();
            List<String> passedEnv = new ArrayList<String>();
            EndPointInput endPoint = pPluginExecutionInput.getEndPoint();

            for (Map.Entry<String,String> entry : serverEnvironment.entrySet()) {
                // Keys are matched in upper case by substring, so any name that contains a listed
                // fragment is dropped. For example, CATALINA_HOME and MY_DEBUG_FLAG are removed,
                // while PATH and HOME pass through with their original spelling.
                String key = entry.getKey().toUpperCase();
                String value = entry.getValue();
                // Eliminate all environment variables that may cause problems. Only allow
                // variables that should be safe to delegate to plugins.
                boolean addKeyToEnvironment = true;
                if(key.contains("JAVA_") || key.contains("MW_") || key.contains("WL_") || key.contains("WLS_")||
                        key.contains("CLASSPATH") || key.contains("DERBY") || key.contains("WEBLOGIC") ||
                        key.contains("FMW") || key.contains("MEM") || key.contains("SERVER") || key.contains("GLASSFISH")||
                        key.contains("TOMCAT") || key.contains("CATALINA") || key.contains("JVM") || key.contains("VM_TYPE") ||
                        key.contains("COHERENCE") || key.contains("SAMPLES") ||
                        key.contains("ORACLE") || key.contains("BEA") || key.contains("PYTHON")  || key.contains("JRE") ||
                        key.contains("COMMON_COMPONENTS_HOME") || key.contains("ANT") || key.contains("MODULES") ||
                        key.contains("NODEMANAGER") || key.contains("DOMAIN") || key.contains("FEATURES") ||
                        key.contains("DEBUG") || key.contains("_RUNJAVA") || key.contains("JSSE_OPTS") ||
                        key.contains("JAVA_OPTS") || key.contains("EXITCODE") || key.contains("_RUNJDB") ||
                        key.contains("_EXECJAVA") || key.contains("MAINCLASS") || key.contains("LOGGING_MANAGER") ||
                        key.contains("LOGGING_CONFIG") || key.contains("EXECUTABLE") || key.contains("DERIVED_JAVA_HOME")
                ){
                    addKeyToEnvironment = false;
                }
                if(addKeyToEnvironment){
                    passedEnv.add(entry.getKey()+"="+value);
                }
            }
            // The JAVA_ filter above always strips the server's JAVA_HOME, so this entry makes the
            // child see the endpoint's Java home instead.
            passedEnv.add("JAVA_HOME="+endPoint.getJavaHome());

            File processWorkDir = new File(pPluginExecutionInput.getWorkflowExecutionContext().getTempDirectory());
            // The context's temp directory becomes the child's working directory and is created
            // first if it is missing.
            FlexFileUtils.ensureDirectory(processWorkDir);

            // A non-null environment array replaces the inherited environment entirely, so every
            // variable filtered out above is absent in the child.
            process = Runtime.getRuntime().exec(command, passedEnv.toArray(new String[]{}),processWorkDir);
            // Both std out and std err lines are collected into the same log list
            stdOutGobbler = new PluginLogsGobbler(pPluginExecutionInput.getWorkflowExecutionContext().getWorkflowExecutionId() + "-out",process.getInputStream(), mLogLines);
            stdErrGobbler = new PluginLogsGobbler(pPluginExecutionInput.getWorkflowExecutionContext().getWorkflowExecutionId() + "-err",process.getErrorStream(), mLogLines);
            // While waitFor() blocks, the gobbler threads keep draining both pipes, so the child
            // is not stalled by a full output buffer.
            process.waitFor();
            returnCode = process.exitValue();
        }
        catch (Exception ex) {
            LOG.logSevere(methodName, "Unexpected Error executing remote plugin command", ex);
            // exitValue() throws while the process is still running, so the code is read only
            // after isAlive() reports that it has ended.
            if(process != null && !process.isAlive()){
                returnCode = process.exitValue();
            }
        }
        finally {
            if (process != null) {
                // Ends a child that is still running after an error, such as an interrupted wait.
                process.destroy();
            }
            if (stdOutGobbler != null) {
                // close() only clears the gobblers' loop flag; each join below then waits at most
                // 1000 ms, so blocked readers delay the return by about two seconds at most.
                stdOutGobbler.close();
            }
            if (stdErrGobbler != null) {
                stdErrGobbler.close();
            }
            try {
                if (stdOutGobbler != null){
                    stdOutGobbler.join(1000);}
                if (stdErrGobbler != null){
                    stdErrGobbler.join(1000);}
            }
            catch (InterruptedException e) {
                LOG.logSevere(methodName, "Gobbler threads were interrupted. {0}", e);
            }
        }
        LOG.logFinestExiting(methodName, returnCode);
        return returnCode;
    }

}
