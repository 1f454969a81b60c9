/*
 * Runs the validation manager over the realm instance on both start and stop. A failed check is
 * only logged and never halts startup or shutdown. On start a success is logged too; on stop only
 * a failure is logged.
 */
package com.zalvavio.nirvana.server.initialisation;

import com.zalvavio.foundation.base.fApplicationControl;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.server.initialisation.validators.nValidationManager;
import com.zalvavio.nirvana.server.tlr;

/**
 * Task for validating the server environment
 */
public class nValidateTask implements fApplicationControl
{
	/*
	 * Runs consistency checks on the Realm configuration at startup and shutdown.
	 */
	private nValidationManager myManager = new nValidationManager();

	public void start()
	{
		fLogger.log.report(fLogger.sLog,"Startup: Starting validating Realm Configuration");
		// The manager is created along with the task, so start and stop both call the same
		// instance.
		if (!myManager.isValidate(tlr.getInstance()))
			fLogger.println(fLogger.sLog,"Startup: Unable to rectify Realm configuration error, please check log file and confirm Realm Configuration");
		else
			fLogger.log.report(fLogger.sLog,"Startup: Finished validating Realm Configuration");
	}

	public void stop()
	{
		fLogger.log.report(fLogger.sLog,"Shutdown: Validating Realm Configuration");
		if (!myManager.isValidate(tlr.getInstance()))
			fLogger.println(fLogger.sLog,"Shutdown: Unable to rectify Realm configuration error, please check log file and confirm Realm Configuration");
	}

}
