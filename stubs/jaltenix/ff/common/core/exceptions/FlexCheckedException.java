/*
 * Stand-in for the maker's checked exception.
 */
package jaltenix.ff.common.core.exceptions;

public class FlexCheckedException extends Exception
{
    private static final long serialVersionUID = 1L;

    public FlexCheckedException(String pMessage)
    {
        super(pMessage);
    }

    public FlexCheckedException(String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
    }
}
