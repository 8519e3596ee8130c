/*
 * Stand-in for the maker's common utilities.
 */
package jaltenix.ff.common.core.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class FlexCommonUtils
{
    private FlexCommonUtils()
    {
    }

    public static boolean isWindows()
    {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }

    public static boolean isNotEmpty(String pValue)
    {
        return pValue != null && !pValue.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> pValues)
    {
        return pValues != null && !pValues.isEmpty();
    }

    public static List<String> splitBySpace(String pValue)
    {
        return new ArrayList<>(Arrays.asList(pValue.trim().split("\\s+")));
    }
}
