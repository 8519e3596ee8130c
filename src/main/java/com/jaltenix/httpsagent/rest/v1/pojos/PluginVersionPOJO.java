/*
 * Holds a flag saying whether a plugin is installed, plus a hash string; both are set and read
 * through plain accessors, and default to false and null until set.
 */
package com.jaltenix.httpsagent.rest.v1.pojos;

import jaltenix.ff.common.core.pojos.BasePOJO;

/**
 * Quick POJO to house whether a plugin is installed or not.
 *
 */
public class PluginVersionPOJO extends BasePOJO
{
    private static final long serialVersionUID = 1L;

    private boolean mInstalled;
    private String mHash;

    public boolean isInstalled()
    {
        return mInstalled;
    }

    public void setInstalled(boolean pInstalled)
    {
        mInstalled = pInstalled;
    }

    public String getHash()
    {
        return mHash;
    }

    public void setHash(String pHash)
    {
        mHash = pHash;
    }
}
