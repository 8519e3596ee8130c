package com.jaltenix.httpsagent.utils;

import com.jaltenix.httpsagent.constants.HttpsAgentConstants;

import java.io.File;

/**
 * Utility class for determining locations on the agent for various directories.
 * 
 */
public class HttpAgentUtils
{
    private HttpAgentUtils()
    {
        // Intentionally empty
    }
    
    /**
     * Will return the directory in which plugins are housed.
     * 
     * @param pBaseInstallDirectory
     *            The base installation directory.
     *            
     * @return The plugins directory.
     * 
     */
    public static File getPluginsDirectory(File pBaseInstallDirectory)
    {
        return new File(pBaseInstallDirectory, HttpsAgentConstants.PLUGINS_SUBDIRECTORY);
    }
    
    /**
     * Will return the location where the plugin would be housed.
     * 
     * @param pBaseInstallDirectory
     *            The base installation directory.
     *            
     * @param pPluginName
     *            The name of the plugin.
     *            
     * @return The plugin directory.
     * 
     */
    public static File getPluginDirectory(File pBaseInstallDirectory, String pPluginName)
    {
        return new File(getPluginsDirectory(pBaseInstallDirectory), pPluginName);
    }

    /**
     * Gets the directory for the given plugin and version.
     * 
     * @param pBaseInstallDirectory
     *            The base installation directory.
     *            
     * @param pPluginName
     *            The name of the plugin.
     *            
     * @param pPluginVersion
     *            The plugin version.
     *            
     * @return The location into which the plugin will be extracted.
     * 
     */
    public static File getPluginVersionDirectory(File pBaseInstallDirectory, String pPluginName, String pPluginVersion)
    {
        return new File(getPluginDirectory(pBaseInstallDirectory, pPluginName), pPluginVersion);
    }

    /**
     * Returns the working directory for the agent.
     * 
     * @param pBaseInstallDirectory
     *            The base installation directory.
     *            
     * @return The working directory, under which the files of each execution are stored.
     *    
     */
    public static File getWorkingDirectory(File pBaseInstallDirectory)
    {
        return new File(pBaseInstallDirectory, HttpsAgentConstants.WORK_SUBDIRECTORY);
    }

    /**
     * Returns the working directory for the given execution. This is the root for all storage of artifacts for this execution.
     * 
     * @param pBaseInstallDirectory
     *            The base installation directory.
     *            
     * @param pProjectId
     *            The project id.
     *            
     * @param pOriginatingWorkflowExecutionId
     *            The originating workflow execution ID.
     *            
     * @return The working directory for the execution.
     * 
     */
    public static File getExecutionWorkingDirectory(File pBaseInstallDirectory, String pProjectId, String pOriginatingWorkflowExecutionId)
    {
        return new File(getWorkingDirectory(pBaseInstallDirectory), pProjectId + File.separator + pOriginatingWorkflowExecutionId);
    }

    /**
     * Returns the artifacts directory for the given execution.
     * 
     * @param pBaseInstallDirectory
     *            The base installation directory.
     *            
     * @param pProjectId
     *            The project id.
     *            
     * @param pOriginatingWorkflowExecutionId
     *            The originating workflow execution ID.
     *            
     * @return The artifact directory. This is the location the artifacts would be downloaded into before execution.
     * 
     */
    public static File getArtifactsDirectory(File pBaseInstallDirectory, String pProjectId, String pOriginatingWorkflowExecutionId)
    {
        return new File(getExecutionWorkingDirectory(pBaseInstallDirectory, pProjectId, pOriginatingWorkflowExecutionId), HttpsAgentConstants.EXECUTION_ARTIFACTS_SUBDIRECTORY);
    }

    /**
     * Returns the backups directory for the given execution.
     * 
     * @param pBaseInstallDirectory
     *            The base installation directory.
     *            
     * @param pProjectId
     *            The project id.
     *            
     * @param pOriginatingWorkflowExecutionId
     *            The originating workflow execution ID.
     *            
     * @return The backups directory. This is the location in which backups generated during plugin executions would be stored.
     */
    public static File getBackupsDirectory(File pBaseInstallDirectory, String pProjectId, String pOriginatingWorkflowExecutionId)
    {
        return new File(getExecutionWorkingDirectory(pBaseInstallDirectory, pProjectId, pOriginatingWorkflowExecutionId), HttpsAgentConstants.EXECUTION_BACKUPS_SUBDIRECTORY);
    }

    /**
     * Returns the internal directory for the given execution.
     * 
     * @param pBaseInstallDirectory
     *            The base installation directory.
     *            
     * @param pProjectId
     *            The project id.
     *            
     * @param pOriginatingWorkflowExecutionId
     *            The originating workflow execution ID.
     *            
     * @return The internal directory. Some plugins may put files used across steps in this location.
     */
    public static File getInternalDirectory(File pBaseInstallDirectory, String pProjectId, String pOriginatingWorkflowExecutionId)
    {
        return new File(getExecutionWorkingDirectory(pBaseInstallDirectory, pProjectId, pOriginatingWorkflowExecutionId), HttpsAgentConstants.EXECUTION_INTERNAL_SUBDIRECTORY);
    }

    /**
     * Returns the object results directory for the given execution.
     * 
     * @param pBaseInstallDirectory
     *            The base installation directory.
     *            
     * @param pProjectId
     *            The project id.
     *            
     * @param pOriginatingWorkflowExecutionId
     *            The originating workflow execution ID.
     *            
     * @return The object results directory. Object results that need to be transferred back to the server would be placed here.
     */
    public static File getObjectResultsDirectory(File pBaseInstallDirectory, String pProjectId, String pOriginatingWorkflowExecutionId)
    {
        return new File(getExecutionWorkingDirectory(pBaseInstallDirectory, pProjectId, pOriginatingWorkflowExecutionId), HttpsAgentConstants.EXECUTION_OBJECT_RESULTS_SUBDIRECTORY);
    }

    /**
     * Returns the reports directory for the given execution.
     * 
     * @param pBaseInstallDirectory
     *            The base installation directory.
     *            
     * @param pProjectId
     *            The project id.
     *            
     * @param pOriginatingWorkflowExecutionId
     *            The originating workflow execution ID.
     *            
     * @return The reports directory. Any reports generated by plugins would be placed here.
     */
    public static File getReportsDirectory(File pBaseInstallDirectory, String pProjectId, String pOriginatingWorkflowExecutionId)
    {
        return new File(getExecutionWorkingDirectory(pBaseInstallDirectory, pProjectId, pOriginatingWorkflowExecutionId), HttpsAgentConstants.EXECUTION_REPORTS_SUBDIRECTORY);
    }

    /**
     * Returns the scan results directory for the given execution.
     * 
     * @param pBaseInstallDirectory
     *            The base installation directory.
     *            
     * @param pProjectId
     *            The project id.
     *            
     * @param pOriginatingWorkflowExecutionId
     *            The originating workflow execution ID.
     *            
     * @return The scan results directory.
     */
    public static File getScanResultsDirectory(File pBaseInstallDirectory, String pProjectId, String pOriginatingWorkflowExecutionId)
    {
        return new File(getExecutionWorkingDirectory(pBaseInstallDirectory, pProjectId, pOriginatingWorkflowExecutionId), HttpsAgentConstants.EXECUTION_SCAN_RESULTS_SUBDIRECTORY);
    }

    /**
     * Returns the temp directory for the given execution.
     * 
     * @param pBaseInstallDirectory
     *            The base installation directory.
     *            
     * @param pProjectId
     *            The project id.
     *            
     * @param pOriginatingWorkflowExecutionId
     *            The originating workflow execution ID.
     *            
     * @return The temp directory. This is a location in which files may be temporarily placed during the plugin execution.
     */
    public static File getTempDirectory(File pBaseInstallDirectory, String pProjectId, String pOriginatingWorkflowExecutionId)
    {
        return new File(getExecutionWorkingDirectory(pBaseInstallDirectory, pProjectId, pOriginatingWorkflowExecutionId), HttpsAgentConstants.EXECUTION_TEMP_SUBDIRECTORY);
    }

    /**
     * Returns the directory containing test results produced by the plugin call.
     * 
     * @param pBaseInstallDirectory
     *            The base installation directory.
     *            
     * @param pProjectId
     *            The project id.
     *            
     * @param pOriginatingWorkflowExecutionId
     *            The originating workflow execution ID.
     *            
     * @return The unit test results directory.
     */
    public static File getTestResultsDirectory(File pBaseInstallDirectory, String pProjectId, String pOriginatingWorkflowExecutionId)
    {
        return new File(getExecutionWorkingDirectory(pBaseInstallDirectory, pProjectId, pOriginatingWorkflowExecutionId), HttpsAgentConstants.EXECUTION_TEST_RESULTS_SUBDIRECTORY);
    }

    /**
     * Returns the directory used for transfers.
     * 
     * @param pBaseInstallDirectory
     *            The base installation directory.
     *            
     * @param pProjectId
     *            The project id.
     *            
     * @param pOriginatingWorkflowExecutionId
     *            The originating workflow execution ID.
     *            
     * @return The transfer directory. This is the location in which plugins should unzip their transfer files to.
     */
    public static File getTransferDirectory(File pBaseInstallDirectory, String pProjectId, String pOriginatingWorkflowExecutionId)
    {
        return new File(getExecutionWorkingDirectory(pBaseInstallDirectory, pProjectId, pOriginatingWorkflowExecutionId), HttpsAgentConstants.EXECUTION_TRANSFER_SUBDIRECTORY);
    }

    /**
     * Returns the project sources directory for the given execution.
     * 
     * @param pBaseInstallDirectory
     *            The base installation directory.
     *            
     * @param pProjectId
     *            The project id.
     *            
     * @param pOriginatingWorkflowExecutionId
     *            The originating workflow execution ID.
     *            
     * @return The project sources directory. This is the location in which the plugin could find project sources.   
     */
    public static File getProjectSourcesDirectory(File pBaseInstallDirectory, String pProjectId, String pOriginatingWorkflowExecutionId)
    {
        return new File(getExecutionWorkingDirectory(pBaseInstallDirectory, pProjectId, pOriginatingWorkflowExecutionId), HttpsAgentConstants.PROJECT_SOURCES_SUBDIRECTORY);
    }

    /**
     * Generates the catalina home based on the catalina.home system property.
     * 
     * @return The catalina home directory.
     * 
     */
    public static File getCatalinaHome()
    {
        return new File(System.getProperty("catalina.home"));
    }

    /**
     * Generates the config directory next to the catalina home.
     * 
     * @return The config directory.
     * 
     */
    public static File getConfigDirectory()
    {
        return new File(getCatalinaHome().getParent(), HttpsAgentConstants.CONFIG_SUBDIRECTORY);
    }

    /**
     * Generates the properties override file.
     * 
     * @return The Properties File.
     * 
     */
    public static File getPropertiesOverrideFile()
    {
        return new File(getConfigDirectory(), HttpsAgentConstants.FLEXDEPLOY_PROPERTIES_OVERRIDE_FILE_NAME);
    }
}
