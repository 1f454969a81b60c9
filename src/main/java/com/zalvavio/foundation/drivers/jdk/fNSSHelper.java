package com.zalvavio.foundation.drivers.jdk;

import com.zalvavio.foundation.logger.fLogger;

import java.io.IOException;
import java.security.Provider;
import java.security.Security;

/**
 * Loads the PKCS11 provider for an NSS database, configured from a SunPKCS11 configuration file.
 * A provider is installed once; later calls for the same name do nothing.
 */
public class fNSSHelper
{
	private static final String sProviderBase = "SunPKCS11";

	/**
	 * Installs the NSS provider in FIPS mode use: as the most preferred provider, so that the key
	 * store, trust store and all crypto of the SSL context come from the NSS token.
	 *
	 * @param aConfigFile the SunPKCS11 configuration file
	 * @param aName the name given in that file (the provider is then "SunPKCS11-" + aName)
	 * @throws IOException if the provider cannot be loaded
	 */
	public static synchronized void loadPKCS11NSSFIPSProvider(String aConfigFile, String aName) throws IOException
	{
		loadProvider(aConfigFile, aName);
	}

	/**
	 * Installs the NSS provider for crypto only; the key stores are still read from files.
	 *
	 * @param aConfigFile the SunPKCS11 configuration file
	 * @param aName the name given in that file
	 * @throws IOException if the provider cannot be loaded
	 */
	public static synchronized void loadPKCS11NSSCryptoProvider(String aConfigFile, String aName) throws IOException
	{
		loadProvider(aConfigFile, aName);
	}

	private static void loadProvider(String aConfigFile, String aName) throws IOException
	{
		if (aName != null && aName.length() > 0 && Security.getProvider(sProviderBase + "-" + aName) != null)
			return;
		if (aConfigFile == null || aConfigFile.length() == 0)
			throw new IOException("No PKCS11 NSS configuration file supplied, unable to support SSL");
		Provider base = Security.getProvider(sProviderBase);
		if (base == null)
			throw new IOException("The JVM has no " + sProviderBase + " provider, unable to load NSS");
		Provider nss;
		try
		{
			nss = base.configure(aConfigFile);
		}
		catch (RuntimeException e)
		{
			throw new IOException("Unable to configure PKCS11 NSS provider from " + aConfigFile + " : " + e.getMessage(), e);
		}
		if (Security.getProvider(nss.getName()) == null)
		{
			Security.insertProviderAt(nss, 1);
			fLogger.println(fLogger.sSecurity, "Loaded PKCS11 NSS provider " + nss.getName());
		}
	}
}
