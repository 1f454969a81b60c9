/*
 * Creates the transaction handler named local at startup, using two realm-specific channel paths,
 * and closes it at shutdown. stop() looks the handler up by that same name and skips the close
 * when none is registered.
 */
package com.zalvavio.nirvana.server.initialisation;

import com.zalvavio.foundation.base.fApplicationControl;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.server.transactions.cTXHandler;
import com.zalvavio.nirvana.server.transactions.cTXManager;

/**
 * Task for loading the transaction manager
 */
public class nTransactionMgrTask implements fApplicationControl 
{

	public void start() 
	{
		fLogger.log.report(fLogger.sLog,"Startup: Starting Transaction Manager");
		cTXManager.getInstance().createTransactionHandler("local","/RealmSpecific/NirvanaTxChannel","/RealmSpecific/NirvanaDelayedChannel",false);
	}

	public void stop() 
	{
		fLogger.log.report(fLogger.sLog,"Shutdown: Stopping Transaction Manager");
		cTXHandler handler = cTXManager.getInstance().getManager("local");
		if (handler!=null)
			handler.close();
	}

}
