/*
 * Stand-in for the maker's plugin result: the outputs a plugin returns.
 */
package jaltenix.fd.core.plugin;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class PluginResult implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final LinkedHashMap<String, Serializable> mOutputs = new LinkedHashMap<>();

    public Map<String, Serializable> getOutputs()
    {
        return mOutputs;
    }

    public void setOutput(String pName, Serializable pValue)
    {
        mOutputs.put(pName, pValue);
    }
}
