/*
 * Supplies an MD4 MessageDigest from the installed security providers, and logs a failure when no
 * provider offers MD4.
 */
package com.zalvavio.foundation.drivers.jdk.v1_5;

import com.zalvavio.foundation.drivers.jdk.fCryptoSupportInt;
import com.zalvavio.foundation.logger.fLogger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class fCryptoSupport implements fCryptoSupportInt
{

	public fCryptoSupport()
	{
	}

	public MessageDigest getMD4Digest()
	{
		try
		{
			return MessageDigest.getInstance("MD4");
		}
		catch (NoSuchAlgorithmException e)
		{
			fLogger.log.report(fLogger.sFailure, "MD4 digest not available");
			fLogger.log.report(fLogger.sFailure, e);
			// Callers get null, not an exception, when MD4 is unavailable.
			return null;
		}
	}

}
