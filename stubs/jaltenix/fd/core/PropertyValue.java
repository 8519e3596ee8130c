/*
 * Stand-in for the maker's property value: the value and whether it is encrypted.
 */
package jaltenix.fd.core;

import java.io.Serializable;

public class PropertyValue implements Serializable
{
    private static final long serialVersionUID = 1L;

    private Serializable mValue;
    private final boolean mIsEncrypted;

    public PropertyValue(Serializable pValue, boolean pIsEncrypted)
    {
        mValue = pValue;
        mIsEncrypted = pIsEncrypted;
    }

    public Serializable getValue()
    {
        return mValue;
    }

    public void setValue(Serializable pValue)
    {
        mValue = pValue;
    }

    public boolean isIsEncrypted()
    {
        return mIsEncrypted;
    }
}
