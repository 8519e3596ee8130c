/*
 * Stand-in for the maker's exception of an aborted plugin execution.
 */
package jaltenix.fd.core.exceptions;

import jaltenix.ff.common.core.exceptions.FlexCheckedException;

public class FlexAbortPluginException extends FlexCheckedException
{
    private static final long serialVersionUID = 1L;

    public FlexAbortPluginException(String pMessage)
    {
        super(pMessage);
    }
}
