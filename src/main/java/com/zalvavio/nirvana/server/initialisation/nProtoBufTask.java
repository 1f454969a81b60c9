/*
 * Turns Protobuf support on or off at startup by loading and instantiating a cache class through
 * the plugin manager's class loader. Any Throwable, such as the class being absent, disables it
 * and logs the message, and stop() does nothing.
 */
package com.zalvavio.nirvana.server.initialisation;

import com.zalvavio.foundation.base.fApplicationControl;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.server.config.cProtobufConfig;
import com.zalvavio.nirvana.server.plugins.nPluginManager;

/**
 * Task for loading Google Protobuf classes
 */
public class nProtoBufTask implements fApplicationControl 
{

	public void start() 
	{
		fLogger.println(fLogger.sLog,"Startup: Attempting to load Google ProtoBuf support classes");
		
		ClassLoader loader = nPluginManager.getClassLoader();
		Class<?> cache = null;
		try
		{
			cache = loader.loadClass("com.zalvavio.nirvana.server.ProtobufCache"); 
			// The instance is created only to prove the class can be built; it is not kept.
			cache.newInstance();
			cProtobufConfig.setEnabled(true);
			fLogger.println(fLogger.sLog,"Startup: Enabling Protobuf for the server");
		}catch(Throwable t)
		{
			cProtobufConfig.setEnabled(false);
			fLogger.println(fLogger.sLog,"Startup: Disabling Protobuf, unable to locate required classes : "+t.getMessage());
		}
	}

	@Override
	public void stop()
	{
		
	}

}
