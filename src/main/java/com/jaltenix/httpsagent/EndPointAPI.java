/*
 * Carries out endpoint operations over a base directory. It checks that the directory and a Java
 * installation are usable, purges aged entries from the working directory, installs plugin
 * archives, and reports whether a plugin version is installed along with a hash of its lib folder.
 * Plugin paths pass through requireInPluginsDirectory before use, so each plugin operation is
 * confined to the plugins directory. Purging is serialized on one shared lock and throttled by a
 * static last-purge time shared by all instances, while installs are serialized per plugin name
 * and version.
 */
package com.jaltenix.httpsagent;

import com.jaltenix.httpsagent.rest.v1.pojos.PluginVersionPOJO;
import com.jaltenix.httpsagent.utils.HttpAgentUtils;

import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.exceptions.FlexRuntimeException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;
import jaltenix.ff.common.core.utils.FlexFileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.filefilter.AgeFileFilter;

/**
 * Operations available at the endpoint
 */
public class EndPointAPI
{
	/*****************************************************************************************************************/
	/** CONSTANTS **/
	/*****************************************************************************************************************/
	// LOGGING
	private static final String CLZ_NAM = EndPointAPI.class.getName();
	private static final FlexLogger LOG = FlexLogger.getLogger( CLZ_NAM );

	/**
	 * Held for the whole check-and-purge in purgeEndpoint so two callers cannot both see an old
	 * purge time and purge at the same time.
	 */
	private static final Object LOCK = new Object();
	/**
	 * Minimum gap in hours between purges, independent of the age cutoff the caller passes in.
	 */
	private static final int PURGE_EXECUTION_HOURS = 1;
	/**
	 * Time of the last successful deletion; it stays null until one happens, which lets the first
	 * purge run at once.
	 */
	private static Date sLastDatePurged = null;

	private static synchronized Date getLastDatePurged()
	{
		return sLastDatePurged;
	}
	private static synchronized void setLastDatePurged( Date pLastDatePurged)
	{
		sLastDatePurged = pLastDatePurged;
	}

	/**
	 * Resolves both paths canonically so '..' segments and symbolic links are followed before
	 * comparing. A path equal to the plugins directory itself, or outside it, is rejected; for
	 * example, plugin name '../x' resolves beside the plugins directory and fails. The argument is
	 * returned unchanged, not its canonical form, and an IOException while resolving is rethrown
	 * as FlexRuntimeException.
	 */
	private static File requireInPluginsDirectory( File pBaseDirectory, File pDirectory )
	{
		try
		{
			File pluginsDir = HttpAgentUtils.getPluginsDirectory( pBaseDirectory ).getCanonicalFile();
			File dir = pDirectory.getCanonicalFile();
			if( dir.equals( pluginsDir ) || !dir.toPath().startsWith( pluginsDir.toPath() ) )
			{
				throw new FlexRuntimeException( "Plugin path '" + pDirectory.getPath() + "' is not within the plugins directory" );
			}
		}
		catch( IOException e )
		{
			throw new FlexRuntimeException( "Unable to resolve plugin path '" + pDirectory.getPath() + "'", e );
		}
		return pDirectory;
	}

	/**
	 * Throws on the first failing check, so the message says whether reading or writing was
	 * refused.
	 */
	private void ensureBaseDirectory( File pBaseDirectory )
	{
		FlexFileUtils.ensureDirectory( pBaseDirectory );
		if( !pBaseDirectory.canRead() )
		{
			throw new FlexRuntimeException( "Cannot read base directory '" + pBaseDirectory.getAbsolutePath() + "'" );
		}
		if( !pBaseDirectory.canWrite() )
		{
			throw new FlexRuntimeException( "Cannot write to base directory '" + pBaseDirectory.getAbsolutePath() + "'" );
		}
	}

	/**
	 * Looks for bin/java, or bin/java.exe on Windows, under the given home and checks existence,
	 * then readability, then executability, throwing FlexRuntimeException that names the first
	 * check to fail.
	 */
	private void ensureJava( File pJavaHome )
	{
		final String methodName = "ensureJava";
		LOG.logFinestEntering( methodName, new Object[]{ pJavaHome } );
		File javaBinary = new File( pJavaHome, FlexCommonUtils.isWindows() ? "/bin/java.exe" : "/bin/java" );
		LOG.logInfo( methodName, "Java Binary: {0}", new Object[] { javaBinary.getAbsolutePath() } );
		if( !javaBinary.exists() )
		{
			throw new FlexRuntimeException( "Java executable does not exist in '" + pJavaHome.getAbsolutePath() + "'" );
		}
		if( !javaBinary.canRead() )
		{
			throw new FlexRuntimeException( "Cannot read java in '" + pJavaHome.getAbsolutePath() + "'" );
		}
		if( !javaBinary.canExecute() )
		{
			throw new FlexRuntimeException( "Cannot execute java in '" + pJavaHome.getAbsolutePath() + "'" );
		}
		LOG.logFinestExiting( methodName );
	}

	/**
	 * Validates the base directory before the Java home; any failure surfaces as
	 * FlexRuntimeException, and a normal return means both checks passed.
	 */
	public void testConnection( File pBaseDirectory, File pJavaHome )
	{
		final String methodName = "testConnection";
		LOG.logFinestEntering( methodName, new Object[]{ pBaseDirectory, pJavaHome } );
		ensureBaseDirectory( pBaseDirectory );
		ensureJava( pJavaHome);
		LOG.logFinestExiting( methodName );
	}

	/**
	 * pPurgeHours is unboxed below, so it must not be null.
	 */
	public void purgeEndpoint( File pBaseDirectory, Integer pPurgeHours )
	{
		final String methodName = "purgeEndpoint";
		LOG.logFinestEntering( methodName, new Object[]{ pBaseDirectory, pPurgeHours} );

		File endPointWorkDir = HttpAgentUtils.getWorkingDirectory( pBaseDirectory );

		synchronized( LOCK )
		{
			Date purgeDate = getLastDatePurged();

			// frequencyDate is one hour ago; a purge runs only when none has happened yet or the
			// last one is older than this.
			Calendar cal = Calendar.getInstance();
			cal.setTime( new Date() );
			cal.add( Calendar.HOUR_OF_DAY, -1 * PURGE_EXECUTION_HOURS );
			Date frequencyDate = cal.getTime();

			cal = Calendar.getInstance();
			cal.setTime( new Date() );
			// Entries whose last-modified time is at or before cutoffDate are deleted; with
			// pPurgeHours of 24, anything untouched for a day is removed.
			cal.add( Calendar.HOUR_OF_DAY, -1 * pPurgeHours );
			Date cutoffDate = cal.getTime();

			if( purgeDate == null || frequencyDate.after( purgeDate ) )
			{
				LOG.logInfo( methodName, "Purging base working directory {0}", new Object[]{ endPointWorkDir} );
				File[] projectFolders = endPointWorkDir.listFiles();

				if( projectFolders != null )
				{
					for( File proj : projectFolders )
					{
						if( proj.isDirectory() )
						{
							// Only direct children of each project folder are aged and deleted;
							// files lying directly in the working directory are skipped.
							File[] requestIdFolders = proj.listFiles( (FileFilter) new AgeFileFilter( cutoffDate ) );
							if( requestIdFolders != null )
							{
								LOG.logFine( methodName, "Purging {0} files/folders from {1}, which are older than {2} hours",
										new Object[]{ requestIdFolders.length, proj.getAbsolutePath(), pPurgeHours } );
								for( File req : requestIdFolders )
								{
									try
									{
										FlexFileUtils.delete( req );
										// The purge time is recorded only after a deletion
										// succeeds, so a pass that deletes nothing leaves it
										// unchanged and the next call purges again.
										setLastDatePurged( new Date() );
									}
									catch( Exception e )
									{
										// A failed deletion is logged and the loop continues with
										// the next entry.
										LOG.logWarning( methodName, "Unable to purge server working directory " + req.getAbsolutePath(), e );
									}
								}
							}
						}
					}
				}
			}
		}

		LOG.logFinestExiting( methodName );
	}

	public void installPlugin( String pPluginName,
							   String pPluginVersion,
							   InputStream pPluginFile,
							   File pBaseDirectory )
	{
		final String methodName = "installPlugin";
		LOG.logFinestEntering( methodName, new Object[]{ pPluginName, pPluginVersion, pPluginFile, pBaseDirectory } );
		// The key is interned so every caller with the same name and version locks the same
		// object; installs of different versions of one plugin are not serialized against each
		// other.
		synchronized( ( pPluginName + ":" + pPluginVersion ).intern() )
		{

			File pluginVersionDirectory = requireInPluginsDirectory( pBaseDirectory,
					HttpAgentUtils.getPluginVersionDirectory( pBaseDirectory, pPluginName, pPluginVersion ) );
			File pluginDirectory = requireInPluginsDirectory( pBaseDirectory,
					HttpAgentUtils.getPluginDirectory( pBaseDirectory, pPluginName ) );
			// Removing an existing version directory first stops files from an earlier install of
			// the same version from surviving next to the new ones.
			if( pluginVersionDirectory.exists() )
			{
				FlexFileUtils.deleteDirectory( pluginVersionDirectory );
			}
			try
			{
				// Extracts into the plugin directory, the parent of the version directory, so the
				// layout below it comes from the archive's own entries.
				FlexFileUtils.unZip( pPluginFile, pluginDirectory );
			}
			catch( FlexCheckedException e )
			{
				throw new FlexRuntimeException( "Unable to unzip plugin.", e );
			}
			//Remove old plugins versions on localhost.
			removeOldPluginVersions( pluginDirectory );
		}
		LOG.logFinestExiting( methodName );
	}

	/**
	 * Keeps the two most recently modified entries of the plugin directory and deletes the rest;
	 * with four entries, the two oldest (indices 2 and 3 after sorting) are removed. Each deletion
	 * failure is logged and skipped.
	 */
	private void removeOldPluginVersions( File endPointPluginDir )
	{
		final String methodName = "removeOldPluginVersions";
		File[] pluginVersions = endPointPluginDir.listFiles();
		if( pluginVersions.length > 2 )
		{
			Arrays.sort( pluginVersions, LastModifiedFileComparator.LASTMODIFIED_REVERSE ); //Reverse sort so newest ones are first
			// Skip first 2 elements so we ignore newest ones.
			for( int count = 2; count < pluginVersions.length; count++ )
			{
				try
				{
					LOG.logInfo( methodName, "Deleting old version of plugin {0}", new Object[]{ pluginVersions[count] } );
					FlexFileUtils.delete( pluginVersions[count] );
				}
				catch( Exception e )
				{
					LOG.logWarning( methodName, "Unable to purge localhost plugin version {0} ", new Object[]{ pluginVersions[count], e } );
				}
			}
		}
	}

	/**
	 * Marks the version installed when its directory exists. The hash is then set to the fixed
	 * value "1" when plugin.xml is missing, "2" when the lib folder is missing, and otherwise the
	 * hash of the lib folder; an uninstalled version gets no hash.
	 */
	public PluginVersionPOJO getPluginInfo( String pPluginName, String pPluginVersion, File pBaseDirectory )
	{
		final String methodName = "getPluginInfo";
		LOG.logFinestEntering( methodName, new Object[]{ pPluginName, pPluginVersion, pBaseDirectory } );
		PluginVersionPOJO pluginVersion = new PluginVersionPOJO();
		File pluginVersionDirectory = requireInPluginsDirectory( pBaseDirectory,
				new File( HttpAgentUtils.getPluginsDirectory( pBaseDirectory ), pPluginName + "/" + pPluginVersion ) );
		pluginVersion.setInstalled( pluginVersionDirectory.exists() );
		if( pluginVersion.isInstalled() )
		{
			try
			{
				File libFolder = new File( pluginVersionDirectory, "lib" );
				File pluginXML = new File( pluginVersionDirectory, "plugin.xml" );
				if( !pluginXML.exists() )
				{
					pluginVersion.setHash( "1" );
				}
				else
				{
					if( !libFolder.exists() )
					{
						pluginVersion.setHash( "2" );
					}
					else
					{
						pluginVersion.setHash( FlexFileUtils.calculateDirectoryHash( libFolder ) );
					}
				}
			}
			catch( FlexCheckedException e )
			{
				throw new FlexRuntimeException( "Unable to calculate plugin hash.", e );
			}
		}
		LOG.logFinestExiting( methodName, pluginVersion );
		return pluginVersion;
	}
}
