/*
 * An SSL socket factory that sends every createSocket call to an inner factory built on first use.
 * That inner factory comes from the key store named by the javax.net.ssl system properties, with
 * its first key manager wrapped in fCustomKeyManager, inside a TLS context with default trust. The
 * cipher suite queries are answered by the JVM default factory instead.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fFile;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509KeyManager;

public class fSSLSocketFactory extends SSLSocketFactory
{
    /**
     * Null until the first createSocket call builds it, then reused.
     */
    private SSLSocketFactory sslFact;

    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        return (getSSLSocketFactory().createSocket(host, port));
    }

    public Socket createSocket(InetAddress host, int port, InetAddress localhost, int localport) throws IOException
    {
        return (getSSLSocketFactory().createSocket(host, port, localhost, localport));
    }

    public Socket createSocket(String host, int port) throws IOException
    {
        return getSSLSocketFactory().createSocket(host, port);
    }

    public Socket createSocket(String host, int port, InetAddress localhost, int localport) throws IOException
    {
        return getSSLSocketFactory().createSocket(host, port, localhost, localport);
    }

    /**
     * Layers SSL over an existing socket; the flag is the autoClose setting for the underlying
     * socket.
     */
    public Socket createSocket(Socket s, String host, int port, boolean flag) throws IOException
    {
        return getSSLSocketFactory().createSocket(s, host, port, flag);
    }

    /**
     * Lazily builds a TLS socket factory from the system key store, wrapping its key manager
     */
    private SSLSocketFactory getSSLSocketFactory()
    {
        // A failed build throws IllegalStateException and leaves the field null, so the next call
        // tries the build again.
        if (sslFact == null)
        {
            try
            {
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                FileInputStream inputStream = fFile.openFileInputStream(System.getProperty("javax.net.ssl.keyStore"));
                try
                {
                    ks.load(inputStream,System.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
                }
                finally
                {
                    inputStream.close();
                }
                keyManagerFactory.init(ks, System.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
                KeyManager keyManagers[] = keyManagerFactory.getKeyManagers();
                // Null trust managers and random source below leave those parts to the JSSE
                // defaults.
                SSLContext sc = SSLContext.getInstance("TLS");
                KeyManager[] kManagers = new KeyManager[1];
                // Only the first key manager is wrapped, and it must be an X509KeyManager.
                kManagers[0] = new fCustomKeyManager((X509KeyManager)keyManagers[0]);
                sc.init(kManagers, null, null);
                sslFact = sc.getSocketFactory();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                throw new IllegalStateException("Unable to build SSL socket factory from key store", ex);
            }
        }

        return sslFact;
    }

    /**
     * Both cipher queries come from the JVM default factory, not from the factory built above.
     */
    public String[] getDefaultCipherSuites()
    {
        return ((SSLSocketFactory) SSLSocketFactory.getDefault()).getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites()
    {
        return ((SSLSocketFactory) SSLSocketFactory.getDefault()).getSupportedCipherSuites();
    }

}
