/*
 * Starts the scheduler manager singleton at startup and stops it at shutdown. On a first-time run
 * it also adds a default scheduler script, owned by the super user, that rolls the realm log every
 * 0:00 and reports each roll.
 */
package com.zalvavio.nirvana.server.initialisation;

import com.zalvavio.foundation.base.fApplicationControl;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.server.cSchedulerManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.store.cChannelList;

/**
 * Task for loading the scheduler cron
 */
public class nSchedulerTask implements fApplicationControl 
{

	public void start() 
	{
	    cSchedulerManager mgr = cSchedulerManager.getInstance();
		fLogger.println(fLogger.sLog,"Startup: Starting realm server scheduler entries");
	    mgr.start();
	    
	    // Guarded by the first-run flag, so the default script is added only then. A failure to
	    // add it is logged without the exception, and startup continues.
	    if (cConstants.sFirstTimeRun)
	    {
	    	String schedulerName ="realmLogSchedule";
	    	String script = "scheduler "+schedulerName+" {"+
	    					"\n\tinitialise {"+
	    					"\n\n \t\tLogger.report(\"Default realm log file auto roll initialised\");\n"+
	    					"\n\t }\n"+
	    					"\n\tevery 0:00 {\n"+
	    					"\n\t\tLogger.roll();"+
	    					"\n\t\tLogger.report(\"Log automatically rolled by default scheduled script. If this is not required please remove the script from the server\");"+
	    					"\n\n\t}\n"+
	    					"}";
	    	try	    	{
	    		mgr.add(cChannelList.getSuperUser().toString(),script, false);
	    	}catch(Exception e)
	    	{
	    		fLogger.println("Failed to add default scheduler entry to the server");
	    	}
	    }
	    
	}

	public void stop() 
	{
	    cSchedulerManager mgr = cSchedulerManager.getInstance();
		fLogger.println(fLogger.sLog,"Shutdown: Starting realm server scheduler entries");
	    mgr.stop();	    
	}
}
