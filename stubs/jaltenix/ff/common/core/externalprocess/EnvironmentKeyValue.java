/*
 * Stand-in for the maker's environment entry of an external process.
 */
package jaltenix.ff.common.core.externalprocess;

public class EnvironmentKeyValue
{
    private final String mKey;
    private final String mValue;
    private final boolean mSecure;

    public EnvironmentKeyValue(String pKey, String pValue, boolean pSecure)
    {
        mKey = pKey;
        mValue = pValue;
        mSecure = pSecure;
    }

    public String getKey()
    {
        return mKey;
    }

    public String getValue()
    {
        return mValue;
    }

    public boolean isSecure()
    {
        return mSecure;
    }
}
