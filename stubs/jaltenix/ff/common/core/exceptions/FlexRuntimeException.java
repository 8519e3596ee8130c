/*
 * Stand-in for the maker's unchecked exception.
 */
package jaltenix.ff.common.core.exceptions;

public class FlexRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public FlexRuntimeException(String pMessage)
    {
        super(pMessage);
    }

    public FlexRuntimeException(String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
    }
}
