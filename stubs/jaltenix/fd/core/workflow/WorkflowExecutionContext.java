/*
 * Stand-in for the maker's workflow execution context. Its directories follow the agent's layout:
 * <base install directory>/work/<project id>/<originating workflow execution id>/<folder>.
 */
package jaltenix.fd.core.workflow;

import jaltenix.fd.core.PropertyValue;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class WorkflowExecutionContext implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    private final Long mPluginExecutionId;
    private final Long mWorkflowExecutionId;
    private final Long mOriginatingWorkflowExecutionId;
    private final Project mProject;
    private final CodeName mEnvironment;
    private final CodeName mInstance;
    private final Map<String, PropertyValue> mInputMap = new HashMap<>();
    private final WorkflowExecutionProperties mProperties = new WorkflowExecutionProperties();
    private String mBaseInstallDirectory;
    private boolean mProducesArtifacts;
    private boolean mConsumesArtifacts;

    public WorkflowExecutionContext(Long pPluginExecutionId, Long pWorkflowExecutionId, Long pOriginatingWorkflowExecutionId,
                                    Project pProject, CodeName pEnvironment, CodeName pInstance)
    {
        mPluginExecutionId = pPluginExecutionId;
        mWorkflowExecutionId = pWorkflowExecutionId;
        mOriginatingWorkflowExecutionId = pOriginatingWorkflowExecutionId;
        mProject = pProject;
        mEnvironment = pEnvironment;
        mInstance = pInstance;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    public Long getPluginExecutionId()
    {
        return mPluginExecutionId;
    }

    public Long getWorkflowExecutionId()
    {
        return mWorkflowExecutionId;
    }

    public Long getOrginatingWorkflowExecutionId()
    {
        return mOriginatingWorkflowExecutionId;
    }

    public Project getProject()
    {
        return mProject;
    }

    public CodeName getEnvironment()
    {
        return mEnvironment;
    }

    public CodeName getInstance()
    {
        return mInstance;
    }

    public Map<String, PropertyValue> getInputMap()
    {
        return mInputMap;
    }

    public WorkflowExecutionProperties getProperties()
    {
        return mProperties;
    }

    public String getBaseInstallDirectory()
    {
        return mBaseInstallDirectory;
    }

    public void setBaseInstallDirectory(String pBaseInstallDirectory)
    {
        mBaseInstallDirectory = pBaseInstallDirectory;
    }

    public void setProducesArtifacts(boolean pProducesArtifacts)
    {
        mProducesArtifacts = pProducesArtifacts;
    }

    public void setConsumesArtifacts(boolean pConsumesArtifacts)
    {
        mConsumesArtifacts = pConsumesArtifacts;
    }

    public String getBaseWorkingDirectory()
    {
        return new File(mBaseInstallDirectory, "work" + File.separator + mProject.getProjectId() + File.separator
            + mOriginatingWorkflowExecutionId).getPath();
    }

    public String getArtifactsDirectory()
    {
        return getDirectory("artifacts");
    }

    public String getBackupsDirectory()
    {
        return getDirectory("backups");
    }

    public String getInternalDirectory()
    {
        return getDirectory("internal");
    }

    public String getObjectResultsDirectory()
    {
        return getDirectory("object-results");
    }

    public String getReportsDirectory()
    {
        return getDirectory("reports");
    }

    public String getTempDirectory()
    {
        return getDirectory("temp");
    }

    public String getTestResultsDirectory()
    {
        return getDirectory("test-results");
    }

    public String getTransferDirectory()
    {
        return getDirectory("transfer");
    }

    private String getDirectory(String pFolder)
    {
        return new File(getBaseWorkingDirectory(), pFolder).getPath();
    }

    /**
     * The project of the execution.
     */
    public static class Project implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private final Long mProjectId;
        private final String mName;

        public Project(Long pProjectId, String pName)
        {
            mProjectId = pProjectId;
            mName = pName;
        }

        public Long getProjectId()
        {
            return mProjectId;
        }

        public String getName()
        {
            return mName;
        }
    }

    /**
     * An environment or an instance: its code and its name.
     */
    public static class CodeName implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private final String mCode;
        private final String mName;

        public CodeName(String pCode, String pName)
        {
            mCode = pCode;
            mName = pName;
        }

        public String getCode()
        {
            return mCode;
        }

        public String getName()
        {
            return mName;
        }
    }
}
