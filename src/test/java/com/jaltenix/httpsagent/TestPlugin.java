package com.jaltenix.httpsagent;

import jaltenix.fd.core.PropertyValue;
import jaltenix.fd.core.plugin.PluginResult;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A plugin run by the plugin runtime in the tests: it prints the context's properties, then does
 * what its MODE input says (ok, fail or sleep).
 */
public class TestPlugin implements Callable<PluginResult>
{
    private final WorkflowExecutionContext mContext;

    public TestPlugin(WorkflowExecutionContext pContext)
    {
        mContext = pContext;
    }

    @Override
    public PluginResult call() throws Exception
    {
        print("P", mContext.getProperties().getPropertyMap());
        // The instance map may have no entry for the instance code; print then gets null and
        // prints nothing.
        print("I", mContext.getProperties().getInstancePropertyMap().get(mContext.getInstance().getCode()));
        // MODE must be among the inputs, or get returns null and getValue throws
        // NullPointerException. String.valueOf turns a null value into "null", which takes the
        // normal path.
        String mode = String.valueOf(mContext.getInputMap().get("MODE").getValue());
        System.out.println("plugin started in mode " + mode);
        if ("fail".equals(mode))
        {
            throw new IllegalStateException("plugin failed on purpose");
        }
        if ("sleep".equals(mode))
        {
            // A minute is long enough for the abort test to stop the plugin while it is still
            // running.
            Thread.sleep(60000);
        }
        PluginResult result = new PluginResult();
        result.setOutput("answer", "42");
        return result;
    }

    private static void print(String pPrefix, Map<String, PropertyValue> pProperties)
    {
        if (pProperties != null)
        {
            for (Map.Entry<String, PropertyValue> entry : pProperties.entrySet())
            {
                // Values are printed as received. The execution test expects the encrypted SECRET
                // to arrive already masked as *****.
                System.out.println(pPrefix + " " + entry.getKey() + "=" + entry.getValue().getValue());
            }
        }
    }
}
