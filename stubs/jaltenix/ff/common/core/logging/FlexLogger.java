/*
 * Stand-in for the maker's logging library: a thin layer over java.util.logging.
 */
package jaltenix.ff.common.core.logging;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class FlexLogger
{
    private final Logger mLogger;

    private FlexLogger(String pName)
    {
        mLogger = Logger.getLogger(pName);
    }

    public static FlexLogger getLogger(String pName)
    {
        return new FlexLogger(pName);
    }

    public void logFinest(String pMethodName, String pMessage, Object... pParams)
    {
        log(Level.FINEST, pMethodName, pMessage, pParams);
    }

    public void logFine(String pMethodName, String pMessage, Object... pParams)
    {
        log(Level.FINE, pMethodName, pMessage, pParams);
    }

    public void logInfo(String pMethodName, String pMessage, Object... pParams)
    {
        log(Level.INFO, pMethodName, pMessage, pParams);
    }

    public void logWarning(String pMethodName, String pMessage, Object... pParams)
    {
        log(Level.WARNING, pMethodName, pMessage, pParams);
    }

    public void logSevere(String pMethodName, String pMessage, Object... pParams)
    {
        log(Level.SEVERE, pMethodName, pMessage, pParams);
    }

    public void logFinestEntering(String pMethodName, Object... pParams)
    {
        log(Level.FINEST, pMethodName, "ENTRY " + Arrays.deepToString(pParams));
    }

    public void logFinestExiting(String pMethodName, Object... pResult)
    {
        log(Level.FINEST, pMethodName, "RETURN " + Arrays.deepToString(pResult));
    }

    public void logInfoEntering(String pMethodName, Object... pParams)
    {
        log(Level.INFO, pMethodName, "ENTRY " + Arrays.deepToString(pParams));
    }

    public void logInfoExiting(String pMethodName, Object... pResult)
    {
        log(Level.INFO, pMethodName, "RETURN " + Arrays.deepToString(pResult));
    }

    /**
     * A Throwable among the parameters is logged as the thrown exception.
     */
    private void log(Level pLevel, String pMethodName, String pMessage, Object... pParams)
    {
        if (!mLogger.isLoggable(pLevel))
        {
            return;
        }
        LogRecord record = new LogRecord(pLevel, pMessage);
        record.setLoggerName(mLogger.getName());
        record.setSourceClassName(mLogger.getName());
        record.setSourceMethodName(pMethodName);
        record.setParameters(pParams);
        for (Object param : pParams)
        {
            if (param instanceof Throwable)
            {
                record.setThrown((Throwable) param);
            }
        }
        mLogger.log(record);
    }
}
