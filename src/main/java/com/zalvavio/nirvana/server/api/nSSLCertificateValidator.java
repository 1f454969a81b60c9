package com.zalvavio.nirvana.server.api;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fConnectionValidator;

/**
 * The base class for SSL certificate validators.
 * <p>This class will check newly created connections on an interface
 * via the isValid method. 
 * Extend this class and override that method with some logic to validate the connection.
 * <p>Additionally, this class will require a CRL. The location of this
 * CRL is given in the constructor.
 */
public abstract class nSSLCertificateValidator implements fConnectionValidator
{
	protected String myInterfaceName;
	protected String myCRLFileName;

	/**
	 * Create a new instance of this CRL validator
	 * 
	 * @param anInterfaceName the server interface to attach this CRL validator to
	 * @param aCRLFileLocation the file location of the CRL (File needs to be X.509 PEM format)
	 */
	public nSSLCertificateValidator(String anInterfaceName, String aCRLFileLocation)
	{
		// The constructor only logs. myInterfaceName and myCRLFileName are not assigned here.
		log("Loading Certificate validation for interface " + anInterfaceName + " with CRL filename " + aCRLFileLocation);	 //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	protected void log(String aTxtToLog)
	{
		// All validator messages go out at level 5, the most detailed level listed for
		// NirvanaServer.
		fLogger.println(fLogger.sSecurity, aTxtToLog);
	}
}
