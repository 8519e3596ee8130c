package com.jaltenix.httpsagent;

import com.jaltenix.httpsagent.concurrent.PluginExecutionService;
import com.jaltenix.httpsagent.constants.HttpsAgentConstants;
import com.jaltenix.httpsagent.rest.v1.pojos.PluginExecutionStatusPOJO;
import com.jaltenix.httpsagent.utils.HttpAgentUtils;

import jaltenix.fd.core.plugin.PluginExecutionInput;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.exceptions.FlexRuntimeException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexFileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

/**
 * The API available to the http endpoint agent for executing workflow operations.
 * 
 */
public class PluginExecutionAPI {

    private static final String CLZ_NAM = PluginExecutionAPI.class.getName();
    private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);
    
    /** File name for the archive of delivered files. */
    public static final String DELIVERED_FILES_NAME = "TEMP_DELIVERED_FILES.zip";

    /**
     * Perform any initialization necessary.
     * 
     * @param pProjectId Used to identify the given project.
     * @param pOriginatingWorkflowExecutionId Used to identify the workflow execution.
     * @param pBaseDirectory The base directory used by this agent installation.
     */
    public void initialize(String pProjectId, String pOriginatingWorkflowExecutionId, File pBaseDirectory) {
        String methodName = "initialize";
        LOG.logFinestEntering(methodName, new Object[] {pProjectId, pOriginatingWorkflowExecutionId, pBaseDirectory});
        FlexFileUtils.ensureDirectory(HttpAgentUtils.getExecutionWorkingDirectory(pBaseDirectory, pProjectId, pOriginatingWorkflowExecutionId));
        FlexFileUtils.ensureDirectory(HttpAgentUtils.getArtifactsDirectory(pBaseDirectory, pProjectId, pOriginatingWorkflowExecutionId));
        FlexFileUtils.ensureDirectory(HttpAgentUtils.getBackupsDirectory(pBaseDirectory, pProjectId, pOriginatingWorkflowExecutionId));
        FlexFileUtils.ensureDirectory(HttpAgentUtils.getInternalDirectory(pBaseDirectory, pProjectId, pOriginatingWorkflowExecutionId));
        FlexFileUtils.ensureDirectory(HttpAgentUtils.getObjectResultsDirectory(pBaseDirectory, pProjectId, pOriginatingWorkflowExecutionId));
        FlexFileUtils.ensureDirectory(HttpAgentUtils.getReportsDirectory(pBaseDirectory, pProjectId, pOriginatingWorkflowExecutionId));
        FlexFileUtils.ensureDirectory(HttpAgentUtils.getScanResultsDirectory(pBaseDirectory, pProjectId, pOriginatingWorkflowExecutionId));
        FlexFileUtils.ensureDirectory(HttpAgentUtils.getTempDirectory(pBaseDirectory, pProjectId, pOriginatingWorkflowExecutionId));
        FlexFileUtils.ensureDirectory(HttpAgentUtils.getTestResultsDirectory(pBaseDirectory, pProjectId, pOriginatingWorkflowExecutionId));
        FlexFileUtils.ensureDirectory(HttpAgentUtils.getTransferDirectory(pBaseDirectory, pProjectId, pOriginatingWorkflowExecutionId));
        FlexFileUtils.ensureDirectory(HttpAgentUtils.getProjectSourcesDirectory(pBaseDirectory, pProjectId, pOriginatingWorkflowExecutionId));
        LOG.logFinestExiting(methodName);
    }

    /**
     * Deliver given instruction files for the given execution.
     * 
     * @param pProjectId Used to identify the given project.
     * @param pOriginatingWorkflowExecutionId Used to identify the workflow execution.
     * @param pFiles Contains the files to be delivered.
     * @param pBaseDirectory The base directory used by this agent installation.
     */
    public void deliverFiles(String pProjectId, String pOriginatingWorkflowExecutionId, InputStream pFiles, File pBaseDirectory) {
        String methodName = "deliverFiles";
        LOG.logFinestEntering(methodName, new Object[] {pProjectId, pOriginatingWorkflowExecutionId, pFiles, pBaseDirectory});
        synchronized ((pProjectId + ":" + pOriginatingWorkflowExecutionId).intern()) {
            File workingDirectory = HttpAgentUtils.getExecutionWorkingDirectory(pBaseDirectory, pProjectId, pOriginatingWorkflowExecutionId);
            FlexFileUtils.ensureDirectory(workingDirectory);
            try {
                FlexFileUtils.unZip(pFiles, workingDirectory);
            } catch (FlexCheckedException e) {
                throw new FlexRuntimeException("Unable to unzip files.", e);
            }
            // Copy project sources into Temp directory
            File serverProjectSourcesDirAsFile = HttpAgentUtils.getProjectSourcesDirectory(pBaseDirectory, pProjectId, pOriginatingWorkflowExecutionId);
            File endPointTempDirAsFile = HttpAgentUtils.getTempDirectory(pBaseDirectory, pProjectId, pOriginatingWorkflowExecutionId);
            if (serverProjectSourcesDirAsFile.exists() && serverProjectSourcesDirAsFile.isDirectory()) {
                // Project sources exist. Copy them only if there are sources and the temp directory is still empty
                File[] sources = serverProjectSourcesDirAsFile.listFiles();
                File[] tempFiles = endPointTempDirAsFile.listFiles();
                if (sources.length > 0 && tempFiles.length <= 0) {
                    LOG.logInfo(methodName, "Delivering project sources to {0}.", new Object[] {endPointTempDirAsFile.getAbsolutePath()});
                    FlexFileUtils.copyDirectory(serverProjectSourcesDirAsFile, endPointTempDirAsFile);
                } else {
                    LOG.logInfo(methodName, "Skipping delivery of project sources for project {0} and workflow execution {1}.",
                        new Object[] {pProjectId, pOriginatingWorkflowExecutionId});                    
                }
            } else {
                LOG.logInfo(methodName, "No project sources, skipping delivery for project {0} and workflow execution {1}.", 
                    new Object[] {pProjectId, pOriginatingWorkflowExecutionId});
            }                
        }
        LOG.logFinestExiting(methodName);
    }

    /**
     * Execute the plugin operation.
     * 
     * @param pPluginExecutionInput Used to encapsulate the given input being provided.
     */
    public void executeOperation(PluginExecutionInput pPluginExecutionInput) {
        String methodName = "executeOperation";
        LOG.logFinestEntering(methodName, new Object[] {pPluginExecutionInput});
        PluginExecutionService.singleton().submitPluginExecution(pPluginExecutionInput);
        LOG.logFinestExiting(methodName);
    }

    /**
     * Deserialize an instance of PluginExecutionInput from the given input stream.
     * 
     * @param pInputStream Contains the serialized object.
     * @return A PluginExecutionInput instance.
     */
    public PluginExecutionInput deserializePluginExecutionInput(InputStream pInputStream) {
        String methodName = "deserializePluginExecutionInput";
        LOG.logFinestEntering(methodName, new Object[] { pInputStream });
        PluginExecutionInput pluginExecutionInput = null;
        try {
            ObjectInputStream ois = new ObjectInputStream(pInputStream);
            Object object = ois.readObject();
            if (object instanceof PluginExecutionInput) {
                pluginExecutionInput = (PluginExecutionInput) object;
            } else {
                throw new FlexRuntimeException("Given object was not plugin execution input.");
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new FlexRuntimeException("Unable to deserialize plugin execution input.", e);
        }
        LOG.logFinestExiting(methodName, pluginExecutionInput);
        return pluginExecutionInput;
    }

    /**
     * Return the status for an execution at any given time.
     * If the execution itself has finished, all results are returned with the status.
     * 
     * @param pPluginExecutionId The plugin execution id.
     * @param pBaseDirectory The base directory used by this agent installation.
     * @return An instance of PluginExecutionStatusPOJO representing the current status for the given execution.
     */
    public PluginExecutionStatusPOJO getStatus(Long pPluginExecutionId, File pBaseDirectory) {
        String methodName = "getStatus";
        LOG.logFinestEntering(methodName, new Object[] {pPluginExecutionId, pBaseDirectory});
        PluginExecutionService service = PluginExecutionService.singleton();
        PluginExecutionStatusPOJO status = new PluginExecutionStatusPOJO();
        status.setExecutionComplete(service.isExecutionComplete(pPluginExecutionId, pBaseDirectory));
        service.readLogs(pPluginExecutionId, status, pBaseDirectory);
        if (status.isExecutionComplete()) {
            service.getExecutionResults(pPluginExecutionId, status, pBaseDirectory);
            service.purgeResults(pPluginExecutionId, pBaseDirectory);
        }
        LOG.logFinestExiting(methodName, status);
        return status;
    }

    /**
     * Retrieve the files for an execution.
     * 
     * @param pProjectId Used to identify the given project.
     * @param pOriginatingWorkflowExecutionId Used to identify the workflow execution.
     * @param pOutputStream The output stream where the zip file containing the files will be written.
     * @param pRetrieveArtifacts A flag indicating if artifacts should be retrieved.
     * @param pBaseDirectory The base directory used by this agent installation.
     */
    public void retrieveFiles(String pProjectId, String pOriginatingWorkflowExecutionId, OutputStream pOutputStream, boolean pRetrieveArtifacts, File pBaseDirectory) {
        String methodName = "retrieveFiles";
        LOG.logFinestEntering(methodName, new Object[] {pProjectId, pOriginatingWorkflowExecutionId, pOutputStream, pRetrieveArtifacts, pBaseDirectory});
        try (ZipOutputStream zos = new ZipOutputStream(pOutputStream)) {
            if (pRetrieveArtifacts) {
                retrieveArtifacts(pProjectId, pOriginatingWorkflowExecutionId, zos, pBaseDirectory);
            }
            retrieveTransfers(pProjectId, pOriginatingWorkflowExecutionId, zos, pBaseDirectory);
            retrieveBackups(pProjectId, pOriginatingWorkflowExecutionId, zos, pBaseDirectory);
            retrieveObjectResults(pProjectId, pOriginatingWorkflowExecutionId, zos, pBaseDirectory);
            retrieveReports(pProjectId, pOriginatingWorkflowExecutionId, zos, pBaseDirectory);
            retrieveScanResults(pProjectId, pOriginatingWorkflowExecutionId, zos, pBaseDirectory);
            retrieveTestResults(pProjectId, pOriginatingWorkflowExecutionId, zos, pBaseDirectory);
        } catch (Exception ex) {
            throw new FlexRuntimeException("An error occurred while retrieving files.");
        }
        LOG.logFinestExiting(methodName);
    }

    /**
     * Abort the process running for the given workflow execution.
     * 
     * @param pProjectId Used to identify the given project.
     * @param pOriginatingWorkflowExecutionId Used to identify the workflow execution.
     * @param pBaseDirectory The base directory used by this agent installation.
     */
    public void abortOperation(String pProjectId, String pOriginatingWorkflowExecutionId, File pBaseDirectory) {
        String methodName = "abortOperation";
        LOG.logFinestEntering(methodName, new Object[] {pProjectId, pOriginatingWorkflowExecutionId, pBaseDirectory});
        File internalDir = HttpAgentUtils.getInternalDirectory(pBaseDirectory, pProjectId, pOriginatingWorkflowExecutionId);
        File abortFile = new File(internalDir, "signals/abort");
        try {
            FlexFileUtils.ensureDirectory(abortFile.getParentFile());
            abortFile.createNewFile();
        } catch (IOException e) {
            throw new FlexRuntimeException("Unable to abort execution.");
        }
        LOG.logFinestExiting(methodName);
    }

    /**
     * Retrieve the artifacts for the given execution.
     * 
     * @param pProjectId Used to identify the given project.
     * @param pOriginatingWorkflowExecutionId Used to identify the workflow execution.
     * @param pZos The zip output stream for files.
     * @param pBaseDirectory The base directory used by this agent installation.
     * @throws IOException Thrown if an error occurs while manipulating the stream.
     */
    private void retrieveArtifacts(String pProjectId, String pOriginatingWorkflowExecutionId, ZipOutputStream pZos, File pBaseDirectory) throws IOException {
        String methodName = "retrieveArtifacts";
        LOG.logFinestEntering(methodName, new Object[] {pProjectId, pOriginatingWorkflowExecutionId, pZos, pBaseDirectory});
        File artifactsDir = HttpAgentUtils.getArtifactsDirectory(pBaseDirectory, pProjectId, pOriginatingWorkflowExecutionId);
        FlexFileUtils.zipDirectory(HttpsAgentConstants.EXECUTION_ARTIFACTS_SUBDIRECTORY, artifactsDir, pZos);
        LOG.logFinestExiting(methodName);
    }

    /**
     * Retrieve the backups for the given execution.
     * 
     * @param pProjectId Used to identify the given project.
     * @param pOriginatingWorkflowExecutionId Used to identify the workflow execution.
     * @param pZos The zip output stream for files.
     * @param pBaseDirectory The base directory used by this agent installation.
     * @throws IOException Thrown if an error occurs while manipulating the stream.
     */
    private void retrieveBackups(String pProjectId, String pOriginatingWorkflowExecutionId, ZipOutputStream pZos, File pBaseDirectory) throws IOException {
        String methodName = "retrieveBackups";
        LOG.logFinestEntering(methodName, new Object[] {pProjectId, pOriginatingWorkflowExecutionId, pZos, pBaseDirectory});
        File backupsDir = HttpAgentUtils.getBackupsDirectory(pBaseDirectory, pProjectId, pOriginatingWorkflowExecutionId);
        FlexFileUtils.zipDirectory(HttpsAgentConstants.EXECUTION_BACKUPS_SUBDIRECTORY, backupsDir, pZos);
        LOG.logFinestExiting(methodName);
    }

    /**
     * Retrieve the object results for the given execution.
     * 
     * @param pProjectId Used to identify the given project.
     * @param pOriginatingWorkflowExecutionId Used to identify the workflow execution.
     * @param pZos The zip output stream for files.
     * @param pBaseDirectory The base directory used by this agent installation.
     * @throws IOException Thrown if an error occurs while manipulating the stream.
     */
    private void retrieveObjectResults(String pProjectId, String pOriginatingWorkflowExecutionId, ZipOutputStream pZos, File pBaseDirectory) throws IOException {
        String methodName = "retrieveObjectResults";
        LOG.logFinestEntering(methodName, new Object[] {pProjectId, pOriginatingWorkflowExecutionId, pZos, pBaseDirectory});
        File objectResultsDir = HttpAgentUtils.getObjectResultsDirectory(pBaseDirectory, pProjectId, pOriginatingWorkflowExecutionId);
        FlexFileUtils.zipDirectory(HttpsAgentConstants.EXECUTION_OBJECT_RESULTS_SUBDIRECTORY, objectResultsDir, pZos);
        LOG.logFinestExiting(methodName);
    }

    /**
     * Retrieve the reports for the given execution.
     * 
     * @param pProjectId Used to identify the given project.
     * @param pOriginatingWorkflowExecutionId Used to identify the workflow execution.
     * @param pZos The zip output stream for files.
     * @param pBaseDirectory The base directory used by this agent installation.
     * @throws IOException Thrown if an error occurs while manipulating the stream.
     */
    private void retrieveReports(String pProjectId, String pOriginatingWorkflowExecutionId, ZipOutputStream pZos, File pBaseDirectory) throws IOException {
        String methodName = "retrieveReports";
        LOG.logFinestEntering(methodName, new Object[] {pProjectId, pOriginatingWorkflowExecutionId, pZos, pBaseDirectory});
        File reportsDir = HttpAgentUtils.getReportsDirectory(pBaseDirectory, pProjectId, pOriginatingWorkflowExecutionId);
        FlexFileUtils.zipDirectory(HttpsAgentConstants.EXECUTION_REPORTS_SUBDIRECTORY, reportsDir, pZos);
        LOG.logFinestExiting(methodName);
    }

    /**
     * Retrieve the scan results for the given execution.
     * 
     * @param pProjectId Used to identify the given project.
     * @param pOriginatingWorkflowExecutionId Used to identify the workflow execution.
     * @param pZos The zip output stream for files.
     * @param pBaseDirectory The base directory used by this agent installation.
     * @throws IOException Thrown if an error occurs while manipulating the stream.
     */
    private void retrieveScanResults(String pProjectId, String pOriginatingWorkflowExecutionId, ZipOutputStream pZos, File pBaseDirectory) throws IOException {
        String methodName = "retrieveScanResults";
        LOG.logFinestEntering(methodName, new Object[] {pProjectId, pOriginatingWorkflowExecutionId, pZos, pBaseDirectory});
        File scanResultsDir = HttpAgentUtils.getScanResultsDirectory(pBaseDirectory, pProjectId, pOriginatingWorkflowExecutionId);
        FlexFileUtils.zipDirectory(HttpsAgentConstants.EXECUTION_SCAN_RESULTS_SUBDIRECTORY, scanResultsDir, pZos);
        LOG.logFinestExiting(methodName);
    }
    
    /**
     * Retrieve the test results for the given execution.
     * 
     * @param pProjectId Used to identify the given project.
     * @param pOriginatingWorkflowExecutionId Used to identify the workflow execution.
     * @param pZos The zip output stream for files.
     * @param pBaseDirectory The base directory used by this agent installation.
     * @throws IOException Thrown if an error occurs while manipulating the stream.
     */
    private void retrieveTestResults(String pProjectId, String pOriginatingWorkflowExecutionId, ZipOutputStream pZos, File pBaseDirectory) throws IOException {
        String methodName = "retrieveTestResults";
        LOG.logFinestEntering(methodName, new Object[] {pProjectId, pOriginatingWorkflowExecutionId, pZos, pBaseDirectory});
        File testResultsDir = HttpAgentUtils.getTestResultsDirectory(pBaseDirectory, pProjectId, pOriginatingWorkflowExecutionId);
        FlexFileUtils.zipDirectory(HttpsAgentConstants.EXECUTION_TEST_RESULTS_SUBDIRECTORY, testResultsDir, pZos);
        LOG.logFinestExiting(methodName);
    }

    /**
     * Retrieve the transfer data for the given execution.
     * 
     * @param pProjectId Used to identify the given project.
     * @param pOriginatingWorkflowExecutionId Used to identify the workflow execution.
     * @param pZos The zip output stream for files.
     * @param pBaseDirectory The base directory used by this agent installation.
     * @throws IOException Thrown if an error occurs while manipulating the stream.
     */
    private void retrieveTransfers(String pProjectId, String pOriginatingWorkflowExecutionId, ZipOutputStream pZos, File pBaseDirectory) throws IOException {
        String methodName = "retrieveTransfers";
        LOG.logFinestEntering(methodName, new Object[] {pProjectId, pOriginatingWorkflowExecutionId, pZos, pBaseDirectory});
        File transferDir = HttpAgentUtils.getTransferDirectory(pBaseDirectory, pProjectId, pOriginatingWorkflowExecutionId);
        FlexFileUtils.zipDirectory(HttpsAgentConstants.EXECUTION_TRANSFER_SUBDIRECTORY, transferDir, pZos);
        LOG.logFinestExiting(methodName);
    }

}
