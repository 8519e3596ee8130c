/*
 * Stand-in for the maker's plugin execution input, which the deployment server sends Java-serialized.
 */
package jaltenix.fd.core.plugin;

import jaltenix.fd.core.endpoint.EndPointInput;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;

import java.io.Serializable;

public class PluginExecutionInput implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final WorkflowExecutionContext mWorkflowExecutionContext;
    private final EndPointInput mEndPoint;
    private final String mPluginName;
    private final String mPluginVersion;
    private final String mPluginOperation;
    private final String mPluginTarget;
    private String mFullVersion;
    private String mBuildDate;
    private String mEndpointResourceTypes;
    private final PluginContext mPluginContext = new PluginContext(false, false);

    public PluginExecutionInput(WorkflowExecutionContext pWorkflowExecutionContext, EndPointInput pEndPoint, String pPluginName,
                                String pPluginVersion, String pPluginOperation, String pPluginTarget)
    {
        mWorkflowExecutionContext = pWorkflowExecutionContext;
        mEndPoint = pEndPoint;
        mPluginName = pPluginName;
        mPluginVersion = pPluginVersion;
        mPluginOperation = pPluginOperation;
        mPluginTarget = pPluginTarget;
    }

    public WorkflowExecutionContext getWorkflowExecutionContext()
    {
        return mWorkflowExecutionContext;
    }

    public EndPointInput getEndPoint()
    {
        return mEndPoint;
    }

    public String getPluginName()
    {
        return mPluginName;
    }

    public String getPluginVersion()
    {
        return mPluginVersion;
    }

    public String getPluginOperation()
    {
        return mPluginOperation;
    }

    /**
     * The class the plugin runtime creates and calls.
     */
    public String getPluginTarget()
    {
        return mPluginTarget;
    }

    public String getFullVersion()
    {
        return mFullVersion;
    }

    public String getBuildDate()
    {
        return mBuildDate;
    }

    public String getEndpointResourceTypes()
    {
        return mEndpointResourceTypes;
    }

    public PluginContext getPluginContext()
    {
        return mPluginContext;
    }

    /**
     * Whether the plugin operation produces or consumes artifacts.
     */
    public static class PluginContext implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private final boolean mProducesArtifacts;
        private final boolean mConsumesArtifacts;

        public PluginContext(boolean pProducesArtifacts, boolean pConsumesArtifacts)
        {
            mProducesArtifacts = pProducesArtifacts;
            mConsumesArtifacts = pConsumesArtifacts;
        }

        public boolean getProducesArtifacts()
        {
            return mProducesArtifacts;
        }

        public boolean getConsumesArtifacts()
        {
            return mConsumesArtifacts;
        }
    }
}
