/*
 * Stand-in for the maker's base of the REST POJOs.
 */
package jaltenix.ff.common.core.pojos;

import java.io.Serializable;

public abstract class BasePOJO implements Serializable
{
    private static final long serialVersionUID = 1L;
}
