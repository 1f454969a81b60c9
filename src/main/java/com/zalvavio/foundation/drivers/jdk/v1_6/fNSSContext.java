/*
 * Builds a TLS SSLContext whose keys and trusted certificates both come from a PKCS11 keystore,
 * after loading the NSS FIPS provider, and hands out engines or socket factories from it.
 * getContext runs its steps in a fixed order: check the password, load the provider, pick the TLS
 * implementation, load the keystore into a KeyManagerFactory, reuse that keystore for a
 * TrustManagerFactory, then initialise the context with an optional SecureRandom. Each checked
 * failure is logged through fConstants.logger and rethrown as an IOException whose text comes from
 * getMessage.
 */
package com.zalvavio.foundation.drivers.jdk.v1_6;

import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.drivers.jdk.fNSSHelper;
import com.zalvavio.foundation.drivers.jdk.fSSLContextFactory;
import com.zalvavio.foundation.fConstants;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Factory class for SSLContext objects. This class uses the JSSE classes to create a SSLContext and SSLSocketFactory/SSLServerSocketFactory objects.
 */
public class fNSSContext implements fSSLContextFactory
{
	public Object getSSLEngine(fBaseSSLConfig config) throws IOException
	{
		// Each call builds and initialises a new context; nothing is cached between calls.
		SSLContext sslContext = (SSLContext) getContext(config);
		return sslContext.createSSLEngine();
	}

	public Object getSSLSocketFactory(fBaseSSLConfig config) throws IOException
	{
		SSLContext sslContext = (SSLContext) getContext(config);
		// Returns the server-side factory of the new context.
		return sslContext.getServerSocketFactory();
	}
	
	public Object getContext(fBaseSSLConfig config) throws IOException
	{
		// The password is needed later to unlock the PKCS11 keystore, so the method fails before
		// loading any provider.
		if(config.getKeyStorePassword() == null)
		  throw new IOException("No Keystore password supplied, unable to support SSL");
		  
		fNSSHelper.loadPKCS11NSSFIPSProvider(config.getPKCS11NSSConfigFile(), config.getPKCS11NSSName());
		SSLContext ctx = null;
		String prov = config.getProvider();
		try
		{
			if (prov != null)
			{
				try
				{
					// A named provider that is not installed falls back to the JVM default TLS
					// implementation instead of failing; a missing TLS algorithm still fails
					// below.
					ctx = SSLContext.getInstance("TLS", prov);
				}
				catch (NoSuchProviderException e)
				{
					fConstants.logger.info("No such provider found " + prov + " using JVM default");
					fConstants.logger.fatal(e);
					ctx = SSLContext.getInstance("TLS");
				}
			}
			else
			{
				ctx = SSLContext.getInstance("TLS");
			}
			if (fConstants.logger.isDebugEnabled())
				fConstants.logger.debug("JSSE provider " + ctx.getProvider().toString() + " used");
		}
		catch (RuntimeException e)
		{
			// A RuntimeException from the lookup, such as the IllegalArgumentException getInstance
			// throws for an empty provider name, is reported the same way as a missing algorithm.
			fConstants.logger.fatal("No support for TLS found during initial SSL Context load. Unable to support SSL");
			fConstants.logger.fatal(getMessage(e));
			throw new IOException("No support for TLS found during initial SSL Context load: " + getMessage(e));
		}
		catch (NoSuchAlgorithmException e)
		{
			fConstants.logger.fatal("Algorithm not found during initial SSL Context load. Unable to support SSL");
			fConstants.logger.fatal(e);
			throw new IOException("No such algorithm found during initial SSL Context load : " + getMessage(e));
		}

		KeyManagerFactory kmf = null;
		KeyStore privateKS = null;

		try
		{
			kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			privateKS = KeyStore.getInstance("PKCS11");
			// A PKCS11 keystore has no backing stream, so null is passed and only the password is
			// used to open it.
			privateKS.load(null, config.getKeyStorePassword().toCharArray());
			// An empty keystore throws an IOException here, which the IOException handler below
			// catches, logs a second time and rethrows unchanged.
			if(privateKS.size() == 0)
			{
				fConstants.logger.fatal("No certificates found in keystore : " + config.getKeyStore()+", Alias : "+config.getAlias());
				throw new IOException("No certificates found in keystore : " + config.getKeyStore() +", Alias : "+config.getAlias());
			}
			kmf.init(privateKS, null);			
		}
		catch (IOException e)
		{
			fConstants.logger.fatal("IOException raised while loading private keystore <" + config.getKeyStore() + "> : " + getMessage(e));
			fConstants.logger.fatal(e);
			throw e;
		}
		catch (NoSuchAlgorithmException e)
		{
			fConstants.logger.fatal("Algorithm not raised during private keystore load <" + config.getKeyStore() + ">");
			fConstants.logger.fatal(e);
			throw new IOException("No such algorithm found : " + getMessage(e));
		}
		catch (CertificateException e)
		{
			fConstants.logger.fatal("Certificate error raised during private keystore load <" + config.getKeyStore() + ">");
			fConstants.logger.fatal(e);
			throw new IOException("Certificate Exception : " + getMessage(e));
		}
		catch (UnrecoverableKeyException e)
		{
			fConstants.logger.fatal("Unrecoverable Key Exception raised during private keystore load <" + config.getKeyStore() + ">");
			fConstants.logger.fatal(e);
			throw new IOException("Unrecoverable Key Exception : " + getMessage(e));
		}
		catch (KeyStoreException e)
		{
			fConstants.logger.fatal("KeyStore Exception raised during private keystore load <" + config.getKeyStore() + ">");
			fConstants.logger.fatal(e);
			throw new IOException("Keystore Exception : " + getMessage(e));
		}

		
		// The PKCS11 keystore also supplies the trusted certificates
		try
		{
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			
			// The keystore that supplies the keys is also the trust source, so the configured
			// truststore is only named in the error messages below.
			tmf.init(privateKS);
			Enumeration en = privateKS.aliases();
			// The debug check sits in the loop condition, so aliases are only walked when debug
			// logging is on.
			while (en.hasMoreElements() && fConstants.logger.isDebugEnabled())
			{
				String alias = (String)en.nextElement();
				fConstants.logger.debug("Loaded Certificate "+alias);
			}


			SecureRandom sr = loadSecureRandom(config.getRandomAlgorithm(), config.getRandomProvider());
			// A null SecureRandom from loadSecureRandom makes init use the default generator.
			ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), sr);
			config.getCertRequired();
		}
		catch (NoSuchAlgorithmException e)
		{
			fConstants.logger.fatal("Algorithm not raised during truststore keystore load <" + config.getTrustStore() + ">");
			fConstants.logger.fatal(e);
			throw new IOException("No such algorithm found : " + getMessage(e));
		}
		catch (KeyStoreException e)
		{
			fConstants.logger.fatal("KeyStore Exception raised during truststore keystore load <" + config.getTrustStore() + ">");
			fConstants.logger.fatal(e);
			throw new IOException("Keystore Exception : " + getMessage(e));
		}
		catch (KeyManagementException e)	
		{
			fConstants.logger.fatal("KeyManagement Exception raised during truststore keystore load <" + config.getTrustStore() + ">");
			fConstants.logger.fatal(e);
			throw new IOException("KeyManagement Exception : " + getMessage(e));
		}
		
		return ctx;
	}

	/**
	 * Returns null when no algorithm is given, when the name is one character or shorter, or when
	 * the lookup throws; for example "SHA1PRNG" with no provider yields
	 * SecureRandom.getInstance("SHA1PRNG"), while "X" yields null.
	 */
	public SecureRandom loadSecureRandom(String rndAlgo,String provider)
	{
		SecureRandom sr = null;
		if (rndAlgo != null && rndAlgo.length() > 1)
		{
			try
			{
				if(provider != null)
				{
					sr = SecureRandom.getInstance(rndAlgo,provider);
					if (fConstants.logger.isDebugEnabled())
						fConstants.logger.debug("Using secure random generator algoritm : " + rndAlgo + " provided by "+provider);
				}
				else
				{
					sr = SecureRandom.getInstance(rndAlgo);
					if (fConstants.logger.isDebugEnabled())
						fConstants.logger.debug("Using secure random generator algoritm : " + rndAlgo);
				}
			}
			catch (Exception e)
			{
				// Any lookup failure, including an unknown provider, is logged and swallowed, so
				// the caller gets null.
				fConstants.logger.log("Unable to load secure random generator algoritm : "+rndAlgo+" using default");
			}
		}
		else
		{
			if (fConstants.logger.isDebugEnabled())
				fConstants.logger.debug("Using default SecureRandom generator");
		}
		return sr;
	}

	/**
	 * Never returns null: an exception with a null or empty message yields its class string, and a
	 * null exception yields a fixed text.
	 */
	private static String getMessage(Exception e)
	{
		String result = "";
		if (e != null)
		{
			if (e.getMessage() != null && e.getMessage().length() > 0)
				result = e.getMessage();
			else
				// Some exceptions have null messages, fall back to the class name
				result = e.getClass().toString();
		}
		else
			result = "Unknown exception raised, is Null";
		return result;
	}
}
