/*
 * Creates threads whose names are a fixed prefix plus a running number, all with the same daemon
 * setting, for use as an executor's ThreadFactory.
 */
package com.jaltenix.httpsagent.concurrent;

import jaltenix.ff.common.core.logging.FlexLogger;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class AgentThreadFactory implements ThreadFactory {

    private static final String CLZ_NAM = AgentThreadFactory.class.getName();
    private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);
    private final String mPrefix;
    private final boolean mDaemon;
    /**
     * AtomicInteger gives each thread a distinct number even when newThread runs concurrently; it
     * starts at 1, so the prefix "pluginexecution" yields pluginexecution-1, pluginexecution-2 and
     * so on.
     */
    private final AtomicInteger mThreadNumber = new AtomicInteger(1);

    public AgentThreadFactory(final String pPrefix, final boolean pDaemon) {
        mPrefix = pPrefix + "-";
        mDaemon = pDaemon;
    }

    @Override
    public Thread newThread(final Runnable r) {
        final String methodName = "newThread";
        LOG.logFinestEntering(methodName);
        final Thread t = new Thread(r, mPrefix + mThreadNumber.getAndIncrement());
        t.setDaemon(mDaemon);
        LOG.logFinestExiting(methodName, t);
        return t;
    }
}
