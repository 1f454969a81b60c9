/*
 * Builds a TLS SSLContext from the key store, trust store and passwords in an fBaseSSLConfig, and
 * hands out an SSLEngine or server socket factory made from it. getSSLEngine and
 * getSSLSocketFactory each call getContext, so every call loads both store files again and yields
 * a new context. getContext works in a fixed order: check the required settings, get the TLS
 * context (the named provider first, the JVM default on NoSuchProviderException), load the JKS key
 * store and init a SunX509 key manager, load the JKS trust store and init a trust manager, then
 * init the context with both and a random source from loadSecureRandom. Each checked failure is
 * logged and rethrown as IOException, with getMessage supplying text when an exception has no
 * message.
 */
package com.zalvavio.foundation.drivers.jdk.v1_5;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.drivers.jdk.fSSLContextFactory;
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
 * This is an SSL implementation for JVM implmentations above version 1.5 
 *
 */
public class fSSLContext implements fSSLContextFactory
{
    
  /**
   * Returns a new SSL Engine instance populate with certificate, truststore etc configured as set in the 
   * supplied sslCfg parameter
   * 
   * @param sslCfg the ssl configuration to use
   * @return an SSLEngine instance
   * @throws IOException thrown if the SSLEngine could no be created
   */
  public Object getSSLEngine(fBaseSSLConfig sslCfg) throws IOException
  {
    // Each call loads the store files again through getContext, so nothing is shared between
    // engines.
    SSLContext ctx = (SSLContext) getContext(sslCfg);
    return ctx.createSSLEngine();
  }

   /**
    * Returns a new SSL Socket Factory  instance populate with certificate, truststore etc configured as set in the 
    * supplied sslCfg parameter
    * 
    * @param sslCfg the ssl configuration to use
    * @return an SSL Socket Factory  instance
    * @throws IOException thrown if the SSL Socket Factory instance could no be created
    */
  public Object getSSLSocketFactory(fBaseSSLConfig sslCfg) throws IOException
  {
    SSLContext ctx = (SSLContext) getContext(sslCfg);
    // Returns the context's server socket factory as an Object, so callers must cast it to
    // javax.net.ssl.SSLServerSocketFactory.
    return ctx.getServerSocketFactory();
  }
  
  /**
   * Returns a new SSL Context instance populate with certificate, truststore etc configured as set in the 
   * supplied sslCfg parameter
   * 
   * @param sslCfg the ssl configuration to use
   * @return an SSL Context instance
   * @throws IOException thrown if the SSL Context could no be created
   */
  public Object getContext(fBaseSSLConfig sslCfg) throws IOException
  {
    
    // All four settings are required, and a missing one fails before any provider is looked up or
    // any file is opened.
    if (sslCfg.getKeyStore() == null)
    {
      throw new IOException("No Keystore file supplied, unable to support SSL");
    }
    if (sslCfg.getTrustStore() == null)
    {
      throw new IOException("No Truststore file supplied, unable to support SSL");
    }
    if (sslCfg.getTrustStorePassword() == null)
    {
      throw new IOException("No Truststore password supplied, unable to support SSL");
    }
    if (sslCfg.getKeyStorePassword() == null)
    {
      throw new IOException("No Keystore password supplied, unable to support SSL");
    }
    
    SSLContext ctx= null;
    String provider = sslCfg.getProvider();
    KeyManagerFactory kmf = null;
    TrustManagerFactory tmf = null;
    try
    {

      // A named provider that the JVM lacks is not fatal: it is logged and the default TLS
      // provider is used, whereas a missing TLS algorithm ends in IOException below.
      if (provider != null)
      {
        try
        {
          ctx = SSLContext.getInstance("TLS", provider);
        }
        catch (NoSuchProviderException ex)
        {
          fLogger.println("No such provider found " + provider + " using JVM default");
          fLogger.println(fLogger.sFatal, ex);
          ctx = SSLContext.getInstance("TLS");
        }
      }
      else
      {
        ctx = SSLContext.getInstance("TLS");
      }
      if (fLogger.canLog(fLogger.sSuccess))
      {
        fLogger.println(fLogger.sSuccess, "JSSE provider " + ctx.getProvider().toString() + " used");
      }
    }
    catch (RuntimeException ex)
    {
      // Unchecked errors from the lookup are turned into IOException so callers only have to
      // handle one exception type.
      fLogger.println(fLogger.sFatal, "No support for TLS found during initial SSL Context load. Unable to support SSL");
      fLogger.println(fLogger.sFatal, getMessage(ex));
      throw new IOException("No support for TLS found during initial SSL Context load: " + getMessage(ex));
    }
    catch (NoSuchAlgorithmException ex)
    {
      fLogger.println(fLogger.sFatal, "Algorithm not found during initial SSL Context load. Unable to support SSL");
      fLogger.log.report(fLogger.sFatal, ex);
      throw new IOException("No such algorithm found during initial SSL Context load : " + getMessage(ex));
    }

    KeyStore ks = null;
    FileInputStream ksIs = null;
    FileInputStream stIs = null;

    try
    {

      // The key manager algorithm and both store types are fixed to SunX509 and JKS, so a store
      // file in another format fails when it is loaded.
      kmf = KeyManagerFactory.getInstance("SunX509");

      ks = KeyStore.getInstance("JKS");

      ksIs = fFile.openFileInputStream(sslCfg.getKeyStore());
      try
      {
        ks.load(ksIs, sslCfg.getKeyStorePassword().toCharArray());
      }
      finally
      {
        // The stream is closed even when load throws, before the catch blocks below log and
        // rethrow.
        ksIs.close();
      }

      // With more than one entry and a non-empty alias, each entry whose name differs from the
      // alias, ignoring case, is deleted from the in-memory store so the key manager sees only
      // that key; entries server, backup and ca with alias SERVER leave just server. If no entry
      // matches, all are deleted and the size check below fails.
      if (ks.size() > 1)
      {
        if (sslCfg.getAlias() != null && sslCfg.getAlias().length() > 0)
        {
          for (Enumeration e = ks.aliases(); e.hasMoreElements();)
          {
            String s = (String) e.nextElement();
            if (!s.equalsIgnoreCase(sslCfg.getAlias()))
            {
              ks.deleteEntry(s);
            }
          }
        }
      }
      else
      {
        // A store with zero or one entry is left as is; this loop only logs, and its condition
        // ends it at once when success logging is off.
        for (Enumeration e = ks.aliases(); e.hasMoreElements() && fLogger.canLog(fLogger.sSuccess);)
        {
          String element = (String) e.nextElement();
          fLogger.log.report(fLogger.sSuccess, "KeyStore has only one certificate :" + element.toString());
        }
      }

      // Catches both an empty key store file and an alias that matched no entry.
      if (ks.size() == 0)
      {
        fLogger.log.report(fLogger.sFatal, "No certificates found in keystore : " + sslCfg.getKeyStore() + ", Alias : " + sslCfg.getAlias());
        throw new IOException("No certificates found in keystore : " + sslCfg.getKeyStore() + ", Alias : " + sslCfg.getAlias());
      }
      
      // The private key password is optional and falls back to the key store password when null.
      if (sslCfg.getPrivateKeyPassword() != null)
      {
        kmf.init(ks, sslCfg.getPrivateKeyPassword().toCharArray());
      }
      else
      {
        kmf.init(ks, sslCfg.getKeyStorePassword().toCharArray());
      }
    }
    catch (IOException ex)
    {
      fLogger.println(fLogger.sFatal, "IOException raised while loading private keystore <" + sslCfg.getKeyStore() + "> : " + getMessage(ex));
      fLogger.log.report(fLogger.sFatal, ex);
      // IOExceptions keep their original type and message, while the other checked exceptions are
      // wrapped with a short prefix.
      throw ex;
    }
    catch (NoSuchAlgorithmException ex)
    {
      fLogger.println(fLogger.sFatal, "Algorithm not raised during private keystore load <" + sslCfg.getKeyStore() + ">");
      fLogger.log.report(fLogger.sFatal, ex);
      throw new IOException("No such algorithm found : " + getMessage(ex));
    }
    catch (CertificateException ex)
    {
      fLogger.println(fLogger.sFatal, "Certificate error raised during private keystore load <" + sslCfg.getKeyStore() + ">");
      fLogger.log.report(fLogger.sFatal, ex);
      throw new IOException("Certificate Exception : " + getMessage(ex));
    }
    catch (UnrecoverableKeyException ex)
    {
      fLogger.println(fLogger.sFatal, "Unrecoverable Key Exception raised during private keystore load <" + sslCfg.getKeyStore() + ">");
      fLogger.log.report(fLogger.sFatal, ex);
      throw new IOException("Unrecoverable Key Exception : " + getMessage(ex));
    }
    catch (KeyStoreException ex)
    {
      fLogger.println(fLogger.sFatal, "KeyStore Exception raised during private keystore load <" + sslCfg.getKeyStore() + ">");
      fLogger.log.report(fLogger.sFatal, ex);
      throw new IOException("Keystore Exception : " + getMessage(ex));
    }

    KeyStore st = null;

    try
    {

      tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

      st = KeyStore.getInstance("JKS");

      stIs = fFile.openFileInputStream(sslCfg.getTrustStore());
      try
      {
        if (sslCfg.getTrustStorePassword() != null)
        {
          st.load(stIs, sslCfg.getTrustStorePassword().toCharArray());
        }
        else
        {
          st.load(stIs, sslCfg.getKeyStorePassword().toCharArray());
        }
      }
      finally
      {
        stIs.close();
      }
      // tmf.init reads the trusted certificates from st; the entries are logged afterwards only
      // while success logging is on, so trustedEntries counts only logged entries.
      tmf.init(st);
      int trustedEntries = 0;
      for (Enumeration e = st.aliases(); e.hasMoreElements() && fLogger.canLog(fLogger.sSuccess);)
      {
        String next = (String) e.nextElement();
        fLogger.log.report(fLogger.sSuccess, "Loaded Trusted CA Certificate " + trustedEntries + " " + next);
        trustedEntries++;
      }
      // Logs the key store entries left after alias filtering.
      for (Enumeration e = ks.aliases(); e.hasMoreElements() && fLogger.canLog(fLogger.sSuccess);)
      {
        String next = (String) e.nextElement();
        fLogger.log.report(fLogger.sSuccess, "Loaded Certificate " + next);
      }
      
      // A null result is passed straight to ctx.init, which then uses the JVM's default random
      // source.
      SecureRandom secureRandom = loadSecureRandom(sslCfg.getRandomAlgorithm(), sslCfg.getRandomProvider());
      
      // The context must be initialised last, since it cannot create engines or socket factories
      // until it holds key and trust managers.
      ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), secureRandom); 

      if (sslCfg.getCertRequired())
      {
        // Client Authentication mode
      }
    }
    catch (IOException ex)
    {
      fLogger.println(fLogger.sFatal, "IOException raised loading truststore keystore <" + sslCfg.getTrustStore() + ">");
      throw ex;
    }
    catch (NoSuchAlgorithmException ex)
    {
      fLogger.println(fLogger.sFatal, "Algorithm not raised during truststore keystore load <" + sslCfg.getTrustStore() + ">");
      fLogger.log.report(fLogger.sFatal, ex);
      throw new IOException("No such algorithm found : " + getMessage(ex));
    }
    catch (CertificateException ex)
    {
      fLogger.println(fLogger.sFatal, "Certificate error raised during truststore keystore load <" + sslCfg.getTrustStore() + ">");
      fLogger.log.report(fLogger.sFatal, ex);
      throw new IOException("Certificate Exception : " + getMessage(ex));
    }
    catch (KeyStoreException ex)
    {
      fLogger.println(fLogger.sFatal, "KeyStore Exception raised during truststore keystore load <" + sslCfg.getTrustStore() + ">");
      fLogger.log.report(fLogger.sFatal, ex);
      throw new IOException("Keystore Exception : " + getMessage(ex));
    }
    catch (KeyManagementException ex)
    {
      fLogger.println(fLogger.sFatal, "KeyManagement Exception raised during truststore keystore load <" + sslCfg.getTrustStore() + ">");
      fLogger.log.report(fLogger.sFatal, ex);
      throw new IOException("KeyManagement Exception : " + getMessage(ex));
    }

    return ctx;
  }
  
  /**
   * Loads the secure random generator to be used.
   * 
   * @param alg the algorithm
   * @param provider the provider
   * @return the secure random generator, or null to use the default one
   */
  public SecureRandom loadSecureRandom(String alg, String provider)
  {
    SecureRandom random = null;
    // An algorithm name of length 0 or 1 counts as unset, and the default generator is kept.
    if (alg != null && alg.length() > 1)
    {
      try
      {
        if(provider != null)
        {
          random = SecureRandom.getInstance(alg, provider);
          if (fLogger.canLog(fLogger.sSuccess))
          {
            fLogger.log.report(fLogger.sSuccess, "Using secure random generator algoritm : " + alg + " provided by " + provider);
          }
        }
        else
        {
          random = SecureRandom.getInstance(alg);
          if (fLogger.canLog(fLogger.sSuccess))
          {
            fLogger.log.report(fLogger.sSuccess, "Using secure random generator algoritm : " + alg);
          }
        }
 
      }
      catch(Exception ex)
      {
        // Any failure, an unknown algorithm or provider included, is logged and null is returned,
        // so SSL setup goes on with the default generator rather than failing.
        fLogger.log.report(fLogger.sSecurity, "Unable to load secure random generator algoritm : " + alg + " using default");
      }   
    }
    else if (fLogger.canLog(fLogger.sSuccess))
    {
      fLogger.log.report(fLogger.sSuccess, "Using default SecureRandom generator");
    }
    return random;
  }
  
  /**
   * Gives non-empty text for error messages: the exception's message, else its class name, else a
   * fixed text when the exception itself is null.
   */
  private static String getMessage(Exception ex)
  {
    String xceptionMessage = "";

    if (ex != null)
    {
      if (ex.getMessage() != null && ex.getMessage().length() > 0)
      {
        xceptionMessage = ex.getMessage();
      }
      else
      {
        xceptionMessage = ex.getClass().toString();
      }
    }
    else
    {
      xceptionMessage = "Unknown exception raised, is Null";
    }
  
    return xceptionMessage;
  }
  
  
}
