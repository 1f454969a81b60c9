package com.zalvavio.nirvana.server.initialisation.validators;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.server.tlr;

/**
 * Base nValidator class. All server object validators extend this
 * 
 */
public abstract class nValidator
{

	/**
	 * Answers the question is the supplied server valid. No corrective measures are taken at this stage
	 * 
	 * @param aLocalServer
	 *            the server instance
	 * @return true if the server is valid
	 */
	public abstract boolean isValidate(tlr aLocalServer);

	/**
	 * Makes the supplied server instance valid
	 * 
	 * @param aServer
	 *            the server instance
	 * @return true if the server is made valid
	 */
	public abstract boolean rectify(tlr aServer);

	/**
	 * Generate a validation response through the logging framework
	 * 
	 * @param anError
	 *            the message to log
	 */
	public void report(String anError)
	{
		// Logged at level 7 with a fixed prefix, so validation output from every validator shares
		// one tag.
		fLogger.println(fLogger.sLog, "Realm Validation: " + anError);
	}
}
