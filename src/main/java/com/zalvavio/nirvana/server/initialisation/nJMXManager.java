package com.zalvavio.nirvana.server.initialisation;

import com.zalvavio.foundation.base.fApplicationControl;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.server.config.cJVMConfig;
import com.zalvavio.nirvana.server.plugins.nPluginManager;

/**
 * Task for running JMX Manager
 */
public class nJMXManager implements fApplicationControl
{

	@Override
	public void start()
	{
		// Start and stop check the same flag, so JMX is touched only when it is enabled.
		if (cJVMConfig.sEnableJMX)
		{
			try
			{
				nPluginManager.startJMXManager();
			}catch(Throwable t)
			{
				// A start failure is only logged, and startup continues without JMX.
				fLogger.println(fLogger.sFatal, "Unable to start JMX Manager "+t.getMessage());			
			}
		}		
	}

	@Override
	public void stop()
	{
		if (cJVMConfig.sEnableJMX)
		{
			nPluginManager.stopJMXManager();
		}		
	}

}
