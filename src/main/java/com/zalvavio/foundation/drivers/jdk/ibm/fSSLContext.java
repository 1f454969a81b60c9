/*
 * Builds a TLS SSLContext from the key store, trust store, passwords, alias and random-source
 * settings in an fBaseSSLConfig, and hands out engines or server socket factories from it.
 * getContext checks the required settings and obtains a TLS context from the configured provider
 * or the JVM default. It loads a JKS key store, optionally pruned to one alias, into a key manager
 * factory and a JKS trust store into a trust manager factory. It then initialises the context with
 * both and with a SecureRandom from loadSecureRandom. Checked failures are logged through fLogger
 * and surface as IOExceptions, with new messages built by getMessage.
 */
package com.zalvavio.foundation.drivers.jdk.ibm;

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

public class fSSLContext implements fSSLContextFactory
{

    public fSSLContext()
    {
        super();
    }

    public Object getSSLEngine(fBaseSSLConfig aConfig) throws IOException
    {
        // A new context, with both stores read from disk again, is built for every engine.
        SSLContext sc = (SSLContext) getContext(aConfig);
        return sc.createSSLEngine();
    }

    public Object getSSLSocketFactory(fBaseSSLConfig aConfig) throws IOException
    {
        SSLContext sc = (SSLContext) getContext(aConfig);
        // Returns the server socket factory of a freshly built context.
        return sc.getServerSocketFactory();
    }

    public Object getContext(fBaseSSLConfig aConfig) throws IOException
    {
        // All four settings are required; a missing one fails before any provider lookup or file
        // access.
        if (aConfig.getKeyStore() == null)
        {
            throw new IOException("No Keystore file supplied, unable to support SSL");
        }
        if (aConfig.getTrustStore() == null)
        {
            throw new IOException("No Truststore file supplied, unable to support SSL");
        }
        if (aConfig.getTrustStorePassword() == null)
        {
            throw new IOException("No Truststore password supplied, unable to support SSL");
        }
        if (aConfig.getKeyStorePassword() == null)
        {
            throw new IOException("No Keystore password supplied, unable to support SSL");
        }

        SSLContext sc = null;
        KeyManagerFactory kmf = null;
        SecureRandom secrand = null;
        KeyStore ks = null;
        //Load the SSL context
        String jsseProvider = aConfig.getProvider();
        try
        {
            // A named provider that isn't installed only logs the error and falls back to the
            // JVM's default TLS implementation.
            if (jsseProvider != null)
            {
                try
                {

                    // build up our TLS objects
                    sc = SSLContext.getInstance("TLS", jsseProvider);
                }
                catch (NoSuchProviderException e)
                {
                    fLogger.println("No such provider found " + jsseProvider + " using JVM default");
                    fLogger.println(fLogger.sFatal, e);
                    sc = SSLContext.getInstance("TLS");
                }
            }
            else
            {
                sc = SSLContext.getInstance("TLS");

            }

            fLogger.println(fLogger.sSuccess, "JSSE provider " + sc.getProvider().toString() + " used");

        }
        catch (RuntimeException re)
        {
            // Runtime failures from the provider lookup are wrapped, so callers only see
            // IOException.
            fLogger.println(fLogger.sFatal, "No support for TLS found during initial SSL Context load. Unable to support SSL");
            fLogger.println(fLogger.sFatal, getMessage(re));
            throw new IOException("No support for TLS found during initial SSL Context load: " + getMessage(re));
        }
        catch (NoSuchAlgorithmException nsae)
        {
            fLogger.println(fLogger.sFatal, "Algorithm not found during initial SSL Context load. Unable to support SSL");
            fLogger.log.report(fLogger.sFatal, nsae);
            throw new IOException("No such algorithm found during initial SSL Context load : " + getMessage(nsae));
        }

        //Now try to process the private keystore
        try
        {
            // Key managers use the JVM's default algorithm, while the key store format is always
            // JKS whatever provider was chosen.
            String algorithm = KeyManagerFactory.getDefaultAlgorithm();
            kmf = KeyManagerFactory.getInstance(algorithm);

            ks = KeyStore.getInstance("JKS");
            FileInputStream psstreamKeys = fFile.openFileInputStream(aConfig.getKeyStore());

            try
            {
                ks.load(psstreamKeys, aConfig.getKeyStorePassword().toCharArray());
            }
            finally
            {
                // Closed even when load fails on a wrong password or a corrupt file.
                psstreamKeys.close();
            }

            // Pruning only applies with several entries and a non-empty alias, matched ignoring
            // case; deletions touch the in-memory KeyStore, so the key manager sees just the
            // chosen entry.
            if (ks.size() > 1)
            {
                Enumeration myAliases = ks.aliases();

                if (aConfig.getAlias() != null && aConfig.getAlias().length() > 0)
                {
                    while (myAliases.hasMoreElements())
                    {
                        String anAlias = (String) myAliases.nextElement();

                        if (anAlias.equalsIgnoreCase(aConfig.getAlias()) == false)
                        {
                            ks.deleteEntry(anAlias);
                        }

                    }

                }

            }
            else
            {
                // With zero or one entry nothing is pruned; the entry is only logged.
                Enumeration myAliases = ks.aliases();
                while (myAliases.hasMoreElements())
                {
                    String anAlias = myAliases.nextElement().toString();
                    fLogger.log.report(fLogger.sSuccess, "KeyStore has only one certificate :" + anAlias);
                }

            }

            // Reached with zero entries when the file is empty or when the alias matched nothing,
            // e.g. alias "server" against entries "a" and "b" deletes both.
            if (ks.size() == 0)
            {
                fLogger.log.report(fLogger.sFatal, "No certificates found in keystore : " + aConfig.getKeyStore() + ", Alias : " + aConfig.getAlias());
                throw new IOException("No certificates found in keystore : " + aConfig.getKeyStore() + ", Alias : " + aConfig.getAlias());
            }

            // A separate private key password takes precedence; otherwise the key store password
            // must also unlock the keys.
            if (aConfig.getPrivateKeyPassword() != null)
            {
                kmf.init(ks, aConfig.getPrivateKeyPassword().toCharArray());

            }
            else
            {
                kmf.init(ks, aConfig.getKeyStorePassword().toCharArray());

            }
        }
        catch (IOException ioe)
        {
            // IOExceptions keep their type and message and are rethrown after logging with the
            // store path.
            fLogger.println(fLogger.sFatal, "IOException raised while loading private keystore <" + aConfig.getKeyStore() + "> : "
                    + getMessage(ioe));
            fLogger.log.report(fLogger.sFatal, ioe);
            throw ioe;
        }
        catch (NoSuchAlgorithmException nsae)
        {
            fLogger.println(fLogger.sFatal, "Algorithm not raised during private keystore load <" + aConfig.getKeyStore() + ">");
            fLogger.log.report(fLogger.sFatal, nsae);
            throw new IOException("No such algorithm found : " + getMessage(nsae));
        }
        catch (CertificateException ce)
        {
            fLogger.println(fLogger.sFatal, "Certificate error raised during private keystore load <" + aConfig.getKeyStore() + ">");
            fLogger.log.report(fLogger.sFatal, ce);
            throw new IOException("Certificate Exception : " + getMessage(ce));
        }
        catch (UnrecoverableKeyException uke)
        {
            fLogger.println(fLogger.sFatal, "Unrecoverable Key Exception raised during private keystore load <" + aConfig.getKeyStore()
                    + ">");
            fLogger.log.report(fLogger.sFatal, uke);
            throw new IOException("Unrecoverable Key Exception : " + getMessage(uke));
        }
        catch (KeyStoreException kse)
        {
            fLogger.println(fLogger.sFatal, "KeyStore Exception raised during private keystore load <" + aConfig.getKeyStore() + ">");
            fLogger.log.report(fLogger.sFatal, kse);
            throw new IOException("Keystore Exception : " + getMessage(kse));
        }

        TrustManagerFactory tmf = null;
        //now try to process the trusted keystore
        try
        {
            String algorithm = TrustManagerFactory.getDefaultAlgorithm();
            tmf = TrustManagerFactory.getInstance(algorithm);
            // The trust store is also read as JKS, and tmf.init builds the trust managers from it.
            KeyStore tks = KeyStore.getInstance("JKS");

            FileInputStream psstreamTrustedKeys = fFile.openFileInputStream(aConfig.getTrustStore());

            try
            {
                if (aConfig.getTrustStorePassword() != null)
                {
                    tks.load(psstreamTrustedKeys, aConfig.getTrustStorePassword().toCharArray());

                }
                else
                {
                    tks.load(psstreamTrustedKeys, aConfig.getKeyStorePassword().toCharArray());

                }
            }
            finally
            {
                psstreamTrustedKeys.close();
            }

            tmf.init(tks);

            // Only logs the aliases of both stores, numbering the trusted ones; the context is
            // unaffected.
            int index = 0;
            Enumeration myCertEnum = tks.aliases();
            while (myCertEnum.hasMoreElements())
            {
                String anAlias = (String) myCertEnum.nextElement();
                fLogger.log.report(fLogger.sSuccess, "Loaded Trusted CA Certificate " + index + " " + anAlias);
                index++;
            }

            myCertEnum = ks.aliases();
            while (myCertEnum.hasMoreElements())
            {
                String anAlias = (String) myCertEnum.nextElement();
                fLogger.log.report(fLogger.sSuccess, "Loaded Certificate " + anAlias);

            }

            // Load secure random generator before SSLContext.init

            secrand = loadSecureRandom(aConfig.getRandomAlgorithm(), aConfig.getRandomProvider());

            // A null secrand lets SSLContext.init use its default random source; init must run
            // before the context is returned, as engines and factories need an initialised
            // context.
            sc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), secrand);

            aConfig.getCertRequired();
            return sc;

        }
        catch (IOException ioe)
        {
            // Trust store read errors, such as a wrong trust store password, are rethrown
            // unchanged after one log line.
            fLogger.println(fLogger.sFatal, "IOException raised loading truststore keystore <" + aConfig.getTrustStore() + ">");
            throw ioe;

        }
        catch (NoSuchAlgorithmException nsae)
        {
            fLogger.println(fLogger.sFatal, "Algorithm not raised during truststore keystore load <" + aConfig.getTrustStore() + ">");
            fLogger.log.report(fLogger.sFatal, nsae);
            throw new IOException("No such algorithm found : " + getMessage(nsae));
        }
        catch (CertificateException ce)
        {
            fLogger.println(fLogger.sFatal, "Certificate error raised during truststore keystore load <" + aConfig.getTrustStore() + ">");
            fLogger.log.report(fLogger.sFatal, ce);
            throw new IOException("Certificate Exception : " + getMessage(ce));
        }
        catch (KeyStoreException kse)
        {
            fLogger.println(fLogger.sFatal, "KeyStore Exception raised during truststore keystore load <" + aConfig.getTrustStore() + ">");
            fLogger.log.report(fLogger.sFatal, kse);
            throw new IOException("Keystore Exception : " + getMessage(kse));
        }
        catch (KeyManagementException kme)
        {
            // Within this block only sc.init throws KeyManagementException, though it is reported
            // under the trust store path.
            fLogger.println(fLogger.sFatal, "KeyManagement Exception raised during truststore keystore load <" + aConfig.getTrustStore()
                    + ">");
            fLogger.log.report(fLogger.sFatal, kme);
            throw new IOException("KeyManagement Exception : " + getMessage(kme));
        }

    }

    public SecureRandom loadSecureRandom(String algoProvider, String providerName)
    {
        SecureRandom secRand = null;
        // A null algorithm or one of length 0 or 1 counts as unset, and the method returns null.
        if (algoProvider == null || algoProvider.length() <= 1)
        {
            // No algorithm was specified, so use defaults
            fLogger.log.report(fLogger.sSuccess, "Using default SecureRandom generator");
        }
        else
        {
            try
            {
                // With a provider name the algorithm must come from that provider; without one the
                // highest-priority provider offering it is used.
                if (providerName != null)
                {
                    secRand = SecureRandom.getInstance(algoProvider, providerName);
                    fLogger.log.report(fLogger.sSuccess, "Using secure random generator algoritm : " + algoProvider + " provided by "
                            + providerName);

                }
                else
                {
                    secRand = SecureRandom.getInstance(algoProvider);
                    fLogger.log.report(fLogger.sSuccess, "Using secure random generator algoritm : " + algoProvider);

                }

            }
            catch (Exception e)
            {
                // Any failure, such as an unknown algorithm or provider, is logged and leaves
                // secRand null, so context setup continues with the default source.
                fLogger.log.report(fLogger.sSecurity, "Unable to load secure random generator algoritm : " + algoProvider + " using default");
            }
        }
        return secRand;
    }

    private static String getMessage(Exception ex)
    {
        // Always yields non-empty text: the message if present, else the class, e.g. "class
        // java.security.KeyStoreException", else a fixed note for a null exception.
        if (ex != null)
        {
            String exMessage = ex.getMessage();
            if (exMessage == null || exMessage.length() <= 0)
            {
                return ex.getClass().toString();
            }
            else
            {
                return ex.getMessage();
            }
        }
        else
        {
            return "Unknown exception raised, is Null";
        }

    }

}
