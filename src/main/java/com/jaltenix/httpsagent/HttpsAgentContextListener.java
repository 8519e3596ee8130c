/*
 * Runs AgentEncryptionUtil.encryptProperties on a single background thread for as long as the web
 * application is deployed: contextInitialized schedules it and contextDestroyed stops the
 * executor. The executor is created together with the listener instance, so each listener drives
 * its own schedule.
 */
package com.jaltenix.httpsagent;

import com.jaltenix.httpsagent.concurrent.AgentThreadFactory;
import com.jaltenix.httpsagent.utils.AgentEncryptionUtil;

import jaltenix.ff.common.core.logging.FlexLogger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class HttpsAgentContextListener implements ServletContextListener
{
	private static final String CLZ_NAM = HttpsAgentContextListener.class.getName();
	private static final FlexLogger LOG = FlexLogger.getLogger( CLZ_NAM );
	/**
	 * The property encryption service.
	 */
	private final ScheduledExecutorService PROPERTY_ENCRYPTION_SERVICE = Executors.newSingleThreadScheduledExecutor( new AgentThreadFactory( "propertyEncryption", true ) );


	@Override
	public void contextInitialized( ServletContextEvent sce )
	{
		final String methodName = "contextInitialized";
		LOG.logFinestEntering( methodName );

		// Runs immediately and then every 90 seconds; scheduleAtFixedRate never overlaps runs, and
		// an exception thrown by one run cancels all later runs.
		Runnable encryptionTask = new Runnable()
		{
			@Override
			public void run()
			{
				AgentEncryptionUtil.encryptProperties();
			}
		};

		// Schedule thread for encryption
		PROPERTY_ENCRYPTION_SERVICE.scheduleAtFixedRate( encryptionTask, 0, 90, TimeUnit.SECONDS );
		LOG.logInfo( methodName, "Encryption thread started" );

		LOG.logFinestExiting( methodName );
	}

	@Override
	public void contextDestroyed( ServletContextEvent sce )
	{
		final String methodName = "contextDestroyed";

		LOG.logFinestEntering( methodName );
		try
		{
			// shutdown stops further runs but lets a run in progress finish; it gets up to 5
			// seconds before shutdownNow interrupts it.
			PROPERTY_ENCRYPTION_SERVICE.shutdown();
			if( !PROPERTY_ENCRYPTION_SERVICE.awaitTermination( 5, TimeUnit.SECONDS ) )
			{
				LOG.logSevere( methodName, "Plugin Encryption thread did not shutdown in the 5 second timeframe. Properties file could have been corrupted." );
				PROPERTY_ENCRYPTION_SERVICE.shutdownNow();
			}
		}
		catch( InterruptedException e )
		{
			// If the wait is interrupted, the executor is left shut down without shutdownNow being
			// called.
			LOG.logSevere( methodName, "Plugin Encryption thread interrupted. {0}", e );
		}
		LOG.logFinestExiting( methodName );
	}
}
