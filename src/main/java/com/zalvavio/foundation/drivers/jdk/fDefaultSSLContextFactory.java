/*
 * Builds a TLS SSLContext from an SSL config. The keystore file, truststore file and keystore
 * password must be set. The context comes from the configured provider or the JVM default. A JKS
 * keystore feeds a SunX509 KeyManagerFactory and a JKS truststore feeds the default
 * TrustManagerFactory, and both initialise the context with an optional SecureRandom. Checked
 * failures are logged at fatal level and rethrown as IOException carrying getMessage text. The
 * context is returned as Object.
 */
package com.zalvavio.foundation.drivers.jdk;

import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.logger.fLogger;

import java.io.FileInputStream;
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
 * SSL Helper
 * 
 */
public class fDefaultSSLContextFactory implements fSSLContextFactory
{

	/**
	 * @param aConfig the config holding the required certificate info
	 * @return an initialised SSL context
	 * @throws IOException
	 */
	public Object getContext(fBaseSSLConfig aConfig) throws IOException
	{
		String myKeyStore = aConfig.getKeyStore();
		String myKeyStorePass = aConfig.getKeyStorePassword();
		String myKeyAlias = aConfig.getAlias();
		String myKeyStorePrivatePass = aConfig.getPrivateKeyPassword();
		String myTrustStoreFile = aConfig.getTrustStore();
		String myTrustStorePass = aConfig.getTrustStorePassword();
		SSLContext sslContext = null;
		// This runs before the presence checks below. It yields null when no algorithm is set or
		// loading fails, and SSLContext.init then uses its default randomness source.
		SecureRandom secRandom = loadSecureRandom(aConfig.getRandomAlgorithm(), aConfig.getRandomProvider());

		// Only these three values are required; the private key password and the truststore
		// password fall back to the keystore password further down.
		if (myKeyStore == null)
		{
			throw new IOException("No Keystore file supplied, unable to support SSL");
		}
		if (myTrustStoreFile == null)
		{
			throw new IOException("No Truststore file supplied, unable to support SSL");
		}
		if (myKeyStorePass == null)
		{
			throw new IOException("No Keystore password supplied, unable to support SSL");
		}
		// KeyStore to hold key materials
		KeyStore keyStore = null;
		// KeyManager to handle the keys
		KeyManagerFactory km = null;

		String provider = aConfig.getProvider();

		try
		{
			if (provider != null)
			{
				try
				{
					// An unknown provider is logged and the JVM default is used instead; a missing
					// TLS algorithm on either path reaches the NoSuchAlgorithmException handler.
					sslContext = SSLContext.getInstance("TLS", provider);
				}
				catch (NoSuchProviderException e)
				{
					fLogger.println(fLogger.sFatal, "No such provider found " + provider + " using JVM default provider");
					fLogger.println(fLogger.sFatal, e);
					sslContext = SSLContext.getInstance("TLS");
				}
			}
			else
			{
				sslContext = SSLContext.getInstance("TLS");
			}
		}
		catch (RuntimeException t)
		{
			fLogger.println(fLogger.sFatal, "No support for TLS found during initial SSL Context load. Unable to support SSL");
			fLogger.println(fLogger.sFatal, getMessage(t));
			throw new IOException("No support for TLS found during initial SSL Context load: " + getMessage(t));
		}
		catch (NoSuchAlgorithmException al)
		{
			fLogger.println(fLogger.sFatal, "Algorithm not found during initial SSL Context load. Unable to support SSL");
			fLogger.log.report(fLogger.sFatal, al);
			throw new IOException("No such algorithm found during initial SSL Context load : " + getMessage(al));
		}

		FileInputStream fin = null;
		FileInputStream fis = null;
		try
		{
			km = KeyManagerFactory.getInstance("SunX509");
			keyStore = KeyStore.getInstance("JKS");

			// The stream is closed in the finally block even when load throws, for example on a
			// wrong password.
			fin = new FileInputStream(myKeyStore);
			try
			{
				keyStore.load(fin, myKeyStorePass.toCharArray());
			}
			finally
			{
				fin.close();
			}

			// With several entries and a non-empty alias, every entry whose alias does not match
			// case-insensitively is deleted from the in-memory keystore, so the key manager sees
			// only the chosen entry. Aliases "a", "server", "b" with alias "SERVER" keep only
			// "server"; an alias matching nothing removes all entries.
			if (keyStore.size() > 1)
			{
				Enumeration<String> keyStoreAliases = keyStore.aliases();
				if (myKeyAlias != null && myKeyAlias.length() > 0)
				{
					while (keyStoreAliases.hasMoreElements())
					{
						String el = keyStoreAliases.nextElement();
						if (el.equalsIgnoreCase(myKeyAlias))
						{
						}
						else
						{
							keyStore.deleteEntry(el);
						}
					}
				}
			}
			else
			{
				// Single-entry or empty keystores are only listed in the log when the log level is
				// at or below sSuccess.
				if (fLogger.getLogLevel() <= fLogger.sSuccess)
				{
					Enumeration<String> keyStoreAliases = keyStore.aliases();
					while (keyStoreAliases.hasMoreElements())
					{
						String myAlias = keyStoreAliases.nextElement();
						fLogger.log.report(fLogger.sSuccess, "KeyStore has only one certificate :" + myAlias.toString());
					}
				}
			}

			// The count is zero either for an empty keystore file or after the pruning above
			// removed every entry.
			if (keyStore.size() == 0)
			{
				fLogger.log.report(fLogger.sSuccess, "No certificates found in keystore : " + myKeyStore + ", Alias : " + myKeyAlias);
				throw new IOException("No certificates found in keystore : " + myKeyStore + ", Alias : " + myKeyAlias);
			}
			else
			{

				// Without a separate private key password, the keystore password is used to unlock
				// the keys.
				if (myKeyStorePrivatePass != null)
				{
					km.init(keyStore, myKeyStorePrivatePass.toCharArray());
				}
				else
				{
					km.init(keyStore, myKeyStorePass.toCharArray());
				}
			}

		}
		catch (IOException io)
		{
			// This handler also receives the missing-file error and the no-certificates exception
			// thrown above, which are logged and rethrown unchanged.
			fLogger.println(fLogger.sFatal, "IOException raised while loading private keystore <" + myKeyStore + "> : " + getMessage(io));
			fLogger.log.report(fLogger.sFatal, io);
			throw io;
		}
		catch (NoSuchAlgorithmException al)
		{
			fLogger.println(fLogger.sFatal, "Algorithm not raised during private keystore load <" + myKeyStore + ">");
			fLogger.log.report(fLogger.sFatal, al);
			throw new IOException("No such algorithm found : " + getMessage(al));
		}
		catch (CertificateException c)
		{
			fLogger.println(fLogger.sFatal, "Certificate error raised during private keystore load <" + myKeyStore + ">");
			fLogger.log.report(fLogger.sFatal, c);
			throw new IOException("Certificate Exception : " + getMessage(c));
		}
		catch (UnrecoverableKeyException u)
		{
			fLogger.println(fLogger.sFatal, "Unrecoverable Key Exception raised during private keystore load <" + myKeyStore + ">");
			fLogger.log.report(fLogger.sFatal, u);
			throw new IOException("Unrecoverable Key Exception : " + getMessage(u));
		}
		catch (KeyStoreException k)
		{
			fLogger.println(fLogger.sFatal, "KeyStore Exception raised during private keystore load <" + myKeyStore + ">");
			fLogger.log.report(fLogger.sFatal, k);
			throw new IOException("Keystore Exception : " + getMessage(k));
		}

		TrustManagerFactory tf = null;
		KeyStore trustStore = null;
		try
		{
			tf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustStore = KeyStore.getInstance("JKS");
			fis = new FileInputStream(myTrustStoreFile);
			// As with the private key, the keystore password is the fallback for an unset
			// truststore password.
			if (myTrustStorePass != null)
			{
				trustStore.load(fis, myTrustStorePass.toCharArray());
			}
			else
			{
				trustStore.load(fis, myKeyStorePass.toCharArray());
			}
			fis.close();
			// Nulling the reference stops the finally block from closing the stream a second time;
			// if load fails first, finally performs the close.
			fis = null;

			tf.init(trustStore);

			// The listing is gated on sSuccess but reported at sSecurity, numbering trusted
			// entries from 0.
			if (fLogger.getLogLevel() <= fLogger.sSuccess)
			{
				Enumeration<String> trustStorealiases = trustStore.aliases();
				int linecounter = 0;

				while (trustStorealiases.hasMoreElements())
				{
					String myAlias = trustStorealiases.nextElement();
					fLogger.log.report(fLogger.sSecurity, "Loaded Trusted CA Certificate " + linecounter + " " + myAlias);
					linecounter++;
				}

				Enumeration<String> keyStoreAliases = keyStore.aliases();

				while (keyStoreAliases.hasMoreElements())
				{
					String myAlias = keyStoreAliases.nextElement();
					fLogger.log.report(fLogger.sSecurity, "Loaded Certificate " + myAlias);
				}
			}

			// The key managers reflect the pruned keystore, so only the selected alias is offered
			// to peers.
			sslContext.init(km.getKeyManagers(), tf.getTrustManagers(), secRandom);
		}
		catch (IOException io)
		{
			fLogger.println(fLogger.sFatal, "IOException raised loading truststore keystore <" + myTrustStoreFile + ">");
			throw io;
		}
		catch (NoSuchAlgorithmException al)
		{
			fLogger.println(fLogger.sFatal, "Algorithm not raised during truststore keystore load <" + myTrustStoreFile + ">");
			fLogger.log.report(fLogger.sFatal, al);
			throw new IOException("No such algorithm found : " + getMessage(al));
		}
		catch (CertificateException c)
		{
			fLogger.println(fLogger.sFatal, "Certificate error raised during truststore keystore load <" + myTrustStoreFile + ">");
			fLogger.log.report(fLogger.sFatal, c);
			throw new IOException("Certificate Exception : " + getMessage(c));
		}
		catch (KeyStoreException k)
		{
			fLogger.println(fLogger.sFatal, "KeyStore Exception raised during truststore keystore load <" + myTrustStoreFile + ">");
			fLogger.log.report(fLogger.sFatal, k);
			throw new IOException("Keystore Exception : " + getMessage(k));
		}
		catch (KeyManagementException k)
		{
			fLogger.println(fLogger.sFatal, "KeyManagement Exception raised during truststore keystore load <" + myTrustStoreFile + ">");
			fLogger.log.report(fLogger.sFatal, k);
			throw new IOException("KeyManagement Exception : " + getMessage(k));
		}
		finally
		{
			if (fis != null)
			{
				fis.close();
				fis = null;
			}
		}
		return sslContext;
	}
	

	/**
	 * Returns null, meaning use the default, for a null or one-character algorithm name. Otherwise
	 * it asks for the algorithm from the given provider, or from any provider when none is named.
	 * Any failure, such as an unknown algorithm or provider, is logged and also gives null.
	 */
	public SecureRandom loadSecureRandom(String aGenerator, String aProvider)
	{
		SecureRandom aRandom = null;
		if (aGenerator == null || aGenerator.length() <= 1)
		{
			fLogger.log.report(fLogger.sSuccess, "Using default SecureRandom generator");
			return aRandom;
		}
		try
		{
			if (aProvider != null)
			{
				aRandom = SecureRandom.getInstance(aGenerator, aProvider);
				fLogger.log.report(fLogger.sSuccess, "Using secure random generator algoritm : " + aGenerator + " provided by " + aProvider);
			}
			else
			{
				aRandom = SecureRandom.getInstance(aGenerator);
				fLogger.log.report(fLogger.sSuccess, "Using secure random generator algoritm : " + aGenerator);
			}
		}
		catch (Exception e)
		{
			fLogger.log.report(fLogger.sSecurity, "Unable to load secure random generator algoritm : " + aGenerator + " using default");
		}
		return aRandom;
	}
	
	/**
	 * Returns the exception message when non-empty, otherwise the class text such as "class
	 * java.io.IOException", and a fixed text for a null exception.
	 */
	private static String getMessage(Exception e)
	{
		if (e != null)
		{
			if (e.getMessage() != null && e.getMessage().length() > 0)
			{
				return e.getMessage();
			}
			else
			{
				return e.getClass().toString();
			}
		}
		else
		{
			return "Unknown exception raised, is Null";
		}
	}

}
