/*
 * Stand-in for the maker's description of the endpoint a plugin runs on.
 */
package jaltenix.fd.core.endpoint;

import java.io.Serializable;

public class EndPointInput implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String mName;
    private final String mHostAddress;
    private final String mBaseDirectory;
    private final String mJavaHome;
    private final ConnectionType mConnectionType;
    private String mEndpointSourceScript;

    public EndPointInput(String pName, String pHostAddress, String pBaseDirectory, String pJavaHome, ConnectionType pConnectionType)
    {
        mName = pName;
        mHostAddress = pHostAddress;
        mBaseDirectory = pBaseDirectory;
        mJavaHome = pJavaHome;
        mConnectionType = pConnectionType;
    }

    public String getName()
    {
        return mName;
    }

    public String getHostAddress()
    {
        return mHostAddress;
    }

    public String getBaseDirectory()
    {
        return mBaseDirectory;
    }

    public String getJavaHome()
    {
        return mJavaHome;
    }

    public ConnectionType getConnectionType()
    {
        return mConnectionType;
    }

    public String getEndpointSourceScript()
    {
        return mEndpointSourceScript;
    }

    public void setEndpointSourceScript(String pEndpointSourceScript)
    {
        mEndpointSourceScript = pEndpointSourceScript;
    }

    /**
     * How the server reaches the endpoint.
     */
    public enum ConnectionType
    {
        HTTPS
    }
}
