/*
 * Reads the agent's version from the project.properties resource on the classpath, loading it
 * lazily and caching it in a static field. getVersion triggers the load and falls back to
 * "Unknown" when nothing could be loaded.
 */
package com.jaltenix.httpsagent.utils;

import jaltenix.ff.common.core.logging.FlexLogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Utility to retrieve the version in which the agent is running
 *
 */
public final class AgentVersion
{
    private static final String CLZ_NAM = AgentVersion.class.getName();
    private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

    /**
     * Null until the first getVersion call, and left empty if loading fails.
     */
    private static Properties mProperties = null;
    private static final String UNKNOWN_VERSION = "Unknown";

    private AgentVersion()
    {

    }

    /**
     * Synchronized so that concurrent first callers load the resource only once.
     */
    private static synchronized void initializeProperties()
    {
        String methodName = "initializeProperties";
        LOG.logFinestEntering(methodName);

        // An empty result counts as not loaded, so a failed load is retried on every call.
        if (mProperties == null || mProperties.isEmpty())
        {
            // If the resource is missing the stream is null and Properties.load throws
            // NullPointerException, which the generic Exception branch catches.
            try (InputStream stream = AgentVersion.class.getClassLoader().getResourceAsStream("project.properties"))
            {
                mProperties = new Properties();
                mProperties.load(stream);
            }
            catch (FileNotFoundException e)
            {
                LOG.logSevere(methodName, "POM Properties File not found, continuing anyway.");
            }
            catch (IOException e)
            {
                LOG.logSevere(methodName, "POM Properties File was unable to be read, continuing anyway.");
            }
            catch (Exception ex)
            {
                LOG.logSevere(methodName, "Exception occurred while reading properties, continuing anyway.");
            }
        }
    }

    /**
     * Returns the version running for the agent.
     *
     * @return The string version. If no properties were found an "Unknown" string will be returned.
     *
     */
    public static String getVersion()
    {
        String methodName = "getVersion";
        LOG.logFinestEntering(methodName);

        initializeProperties();

        if (mProperties != null && !mProperties.isEmpty())
        {
            // A non-empty file without a "version" key returns null here, not "Unknown".
            String version = mProperties.getProperty("version");
            LOG.logFinestExiting(methodName, version);
            return version;
        }

        LOG.logFinestExiting(methodName, UNKNOWN_VERSION);
        return UNKNOWN_VERSION;
    }
}
