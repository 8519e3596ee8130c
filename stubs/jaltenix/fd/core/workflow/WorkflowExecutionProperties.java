/*
 * Stand-in for the maker's properties of a workflow execution: the project properties and, keyed
 * by instance code, the instance properties.
 */
package jaltenix.fd.core.workflow;

import jaltenix.fd.core.PropertyValue;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class WorkflowExecutionProperties implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final Map<String, PropertyValue> mPropertyMap = new HashMap<>();
    private final Map<String, Map<String, PropertyValue>> mInstancePropertyMap = new HashMap<>();

    public Map<String, PropertyValue> getPropertyMap()
    {
        return mPropertyMap;
    }

    public Map<String, Map<String, PropertyValue>> getInstancePropertyMap()
    {
        return mInstancePropertyMap;
    }

    public void updateProperty(String pName, String pValue) throws FlexCheckedException
    {
        update(mPropertyMap, pName, pValue);
    }

    public void updateProperty(String pInstanceCode, String pName, String pValue) throws FlexCheckedException
    {
        update(mInstancePropertyMap.get(pInstanceCode), pName, pValue);
    }

    private static void update(Map<String, PropertyValue> pProperties, String pName, String pValue) throws FlexCheckedException
    {
        if (pProperties == null || !pProperties.containsKey(pName))
        {
            throw new FlexCheckedException("Property " + pName + " does not exist.");
        }
        pProperties.get(pName).setValue(pValue);
    }
}
