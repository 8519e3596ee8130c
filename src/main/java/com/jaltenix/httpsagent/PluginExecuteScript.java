package com.jaltenix.httpsagent;

import jaltenix.fd.core.plugin.PluginExecutionInput;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class PluginExecuteScript
{

	protected PluginExecuteScript()
	{
	}

	/**
	 * Creates the script in the script directory.
	 *
	 * @param pExecutionInput the execution input
	 * @param pScriptDirectory the script directory
	 * @return the generated script file.
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public abstract File generateScript( PluginExecutionInput pExecutionInput, File pScriptDirectory ) throws IOException;

	/**
	 * Gets the server type.
	 */
	protected String getServerType()
	{
		return "tomcat";
	}

	/**
	 * Gets the java args.
	 *
	 * @return the java args
	 */
	protected String getJavaArgs()
	{
		// A null from a subclass is treated as empty. The list is copied so the fixed options can
		// be appended even to an immutable list.
		List<String> args = getAdditionalJavaArgs();
		if( args == null )
		{
			args = Collections.emptyList();
		}
		args = new ArrayList<>( args );
		// Lets a JVM that does not recognize the --add-opens options still start.
		args.add( "-XX:+IgnoreUnrecognizedVMOptions" );
		args.add( "--add-opens=java.base/java.net=ALL-UNNAMED" );
		args.add( "--add-opens=java.base/sun.net.www.protocol.https=ALL-UNNAMED" );
		// Joined with single spaces; arguments containing spaces are not quoted.
		return String.join( " ", args );
	}

	/**
	 * Gets the additional java args.
	 *
	 * @return the additional java args
	 */
	protected List<String> getAdditionalJavaArgs()
	{
		return Collections.emptyList();
	}

}
