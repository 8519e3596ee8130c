/*
 * Stand-in for the maker's context property utility: the properties and inputs of a workflow
 * execution context as environment entries.
 */
package jaltenix.fd.core.utils;

import jaltenix.fd.core.PropertyValue;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.externalprocess.EnvironmentKeyValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContextPropertyUtil
{
    private final WorkflowExecutionContext mContext;

    public ContextPropertyUtil(WorkflowExecutionContext pContext)
    {
        mContext = pContext;
    }

    /**
     * The project properties, then the properties of the context's instance.
     */
    public List<EnvironmentKeyValue> getCurrentInstanceProperties(boolean pIncludeSecure)
    {
        List<EnvironmentKeyValue> properties = new ArrayList<>();
        add(properties, mContext.getProperties().getPropertyMap(), pIncludeSecure);
        add(properties, mContext.getProperties().getInstancePropertyMap().get(mContext.getInstance().getCode()), pIncludeSecure);
        return properties;
    }

    public List<EnvironmentKeyValue> getInputs()
    {
        List<EnvironmentKeyValue> inputs = new ArrayList<>();
        add(inputs, mContext.getInputMap(), true);
        return inputs;
    }

    private static void add(List<EnvironmentKeyValue> pList, Map<String, PropertyValue> pValues, boolean pIncludeSecure)
    {
        if (pValues == null)
        {
            return;
        }
        for (Map.Entry<String, PropertyValue> entry : pValues.entrySet())
        {
            PropertyValue property = entry.getValue();
            if (pIncludeSecure || !property.isIsEncrypted())
            {
                Object value = property.getValue();
                pList.add(new EnvironmentKeyValue(entry.getKey(), value == null ? null : String.valueOf(value), property.isIsEncrypted()));
            }
        }
    }
}
