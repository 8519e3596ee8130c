package com.jaltenix.httpsagent;

import jaltenix.ff.common.core.utils.FlexCommonUtils;

/**
 * A Factory for creating PluginExecuteScript objects.
 */
public class PluginExecuteScriptFactory
{
	private PluginExecuteScriptFactory()
	{
		
	}
	/**
	 * Creates a new PluginExecuteScript object.
	 *
	 * @return the plugin execute script
	 */
	public static PluginExecuteScript createScript()
	{
		// Decided per call from the host OS. Anything other than Windows gets the Unix script.
		if( FlexCommonUtils.isWindows() )
		{
			return new WindowsPluginExecuteScript();
		}

		return new UnixPluginExecuteScript();
	}

}
