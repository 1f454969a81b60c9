/*
 * Wraps a platform SSLSocketFactory built from an optional key store, optional certificate alias,
 * optional trust store and a protocol name, and forces a chosen cipher suite list onto each socket
 * it creates. The constructor runs createCustomSSLSocketFactory, which resolves the protocol, logs
 * the settings, builds key and trust managers from the store files and initialises an SSLContext.
 * Each createSocket variant delegates to that factory and then passes the socket through
 * setEnabledCipherSuites, which closes the socket if the suites cannot be applied. With a null
 * cipher list, sockets keep the wrapped factory's defaults.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.logger.fLogger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

public class fCustomSSLSocketFactory extends SSLSocketFactory
{
  private final SSLSocketFactory sslFact;
  private final String[] enabledCiphers;
  
  /**
   * Checked exceptions from construction are rethrown with their declared types. Anything else,
   * such as a runtime exception, is wrapped in an IOException that keeps the original as its
   * cause.
   */
  public fCustomSSLSocketFactory(final String aCertPath, final String aCertPassword,final String aCertAlias,final String aTrustStorePath, final String aTrustPassword, final String aProtocol,final String[] aCiphers)
      throws CertificateException, UnrecoverableKeyException,NoSuchAlgorithmException, IOException, KeyManagementException,
      KeyStoreException {
    try
    {
      sslFact = createCustomSSLSocketFactory(aCertPath, aCertPassword, aCertAlias,aTrustStorePath,aTrustPassword,aProtocol);
      enabledCiphers=aCiphers;
    }
    catch (final Exception ex)
    {
      if (ex instanceof CertificateException) throw (CertificateException) ex;
      if (ex instanceof UnrecoverableKeyException) throw (UnrecoverableKeyException) ex;
      if (ex instanceof NoSuchAlgorithmException) throw (NoSuchAlgorithmException) ex;
      if (ex instanceof KeyManagementException) throw (KeyManagementException) ex;
      if (ex instanceof KeyStoreException) throw (KeyStoreException) ex;
      if (ex instanceof IOException) throw (IOException) ex;
      
      final IOException newEx = new IOException(ex.getMessage());
      newEx.initCause(ex);
      throw newEx;
    }
  }

  /**
   * Both lists come from the wrapped factory and ignore enabledCiphers.
   */
  @Override
  public String[] getDefaultCipherSuites() { return sslFact.getDefaultCipherSuites(); }

  @Override
  public String[] getSupportedCipherSuites() { return sslFact.getSupportedCipherSuites(); }

  /**
   * Layers TLS over an already connected socket; the boolean is passed straight to the wrapped
   * factory.
   */
  @Override
  public Socket createSocket(final Socket aSocket, final String aHost, final int aPort, final boolean aFlag)
      throws IOException {
    final Socket sock = sslFact.createSocket(aSocket, aHost, aPort, aFlag);
    setEnabledCipherSuites(sock);      
    return sock;
  }

  @Override
  public Socket createSocket(final String aHost, final int aPort)
      throws IOException, UnknownHostException {
    final Socket sock = sslFact.createSocket(aHost, aPort);
    setEnabledCipherSuites(sock);
    return sock;
  }

  @Override
  public Socket createSocket(final String aHost, final int aPort,final InetAddress aLocalHost, final int aLocalPort) 
      throws IOException, UnknownHostException {
    final Socket sock = sslFact.createSocket(aHost, aPort, aLocalHost, aLocalPort);
    setEnabledCipherSuites(sock);
    return sock;
 }

  @Override
  public Socket createSocket(final InetAddress aHost, final int aPort)
      throws IOException {
    final Socket sock = sslFact.createSocket(aHost, aPort);
    setEnabledCipherSuites(sock);
    return sock;
  }

  @Override
  public Socket createSocket(final InetAddress aAddress, final int aPort,final InetAddress aLocalAddress, final int aLocalPort)
      throws IOException {
    final Socket sock = sslFact.createSocket(aAddress, aPort, aLocalAddress,aLocalPort);
    setEnabledCipherSuites(sock);
    return sock;
  }

  /**
   * The unconnected socket also gets the configured suites before it is returned.
   */
  @Override
  public Socket createSocket() throws IOException
  {
    final Socket sock = sslFact.createSocket();
    setEnabledCipherSuites(sock);
    return sock;
  }

  /**
   * Set cipher suite
   * @throws IOException if the cipher suites cannot be set on the socket
   */
  private void setEnabledCipherSuites(final Socket aSocket) throws IOException {
    try
    {
      // Relies on the wrapped factory returning SSLSocket instances. A failed cast and a rejected
      // suite name both land in the catch.
      if (enabledCiphers != null)
        ((SSLSocket) aSocket).setEnabledCipherSuites(enabledCiphers);
    }
    catch (final Exception sslE)
    {
      // The socket is closed so a failed configuration does not leak it. A failure to close is
      // kept as a suppressed exception on the original.
      try
      {
        aSocket.close();
      }
      catch (final IOException closeEx)
      {
        sslE.addSuppressed(closeEx);
      }
      final IOException initEx = new IOException("Error setting cipher suite on socket");
      // The cause chain runs IOException, then SSLException, then the original failure.
      initEx.initCause(new SSLException("Could not set cipher suite - check exception cause").initCause(sslE));
      throw initEx;
    }
  }

  private String getDefaultProtocol()
  {
    String protocol = null;
    try
    {
      final SSLContext sc = SSLContext.getDefault();
      // Uses the first protocol listed by the default context's parameters. If the default context
      // cannot be obtained, the plain name TLS is used.
      protocol=sc.getDefaultSSLParameters().getProtocols()[0];
    }
    catch (final Exception sslE)
    {
      protocol="TLS";
    }
    return protocol;
  }

  private void logMessage(final String aCertPath, final String aCertAlias,final String aTrustStorePath,final String aProtocol)
  {
    // The message is only assembled when success-level output is enabled, and passwords are never
    // included.
    if (fLogger.canLog(fLogger.sSuccess))
    {
      final StringBuilder sb = new StringBuilder();
      sb.append("--- Custom SSL Values ---"+System.lineSeparator());
      if (aCertPath != null) sb.append("KeyStorePath: " + aCertPath + System.lineSeparator());
      if (aCertAlias != null) sb.append("KeyStoreCertificate: " + aCertAlias + System.lineSeparator());
      if (aTrustStorePath != null) sb.append("TrustStorePath: " + aTrustStorePath + System.lineSeparator());
      if (aProtocol  != null) sb.append("Protocol: " + aProtocol   + System.lineSeparator());
      fLogger.log.report(fLogger.sSuccess, sb.toString());
    }
  }

  private TrustManager[] constructTrustManager(final String aTustStorePath, final String aTustStorePassword) throws Exception
  {
    // A null path returns null, so SSLContext.init falls back to the platform's default trust.
    if (aTustStorePath != null)
    {
      try
      {
        // A null password is passed through to KeyStore.load as null.
        final char[] password = (aTustStorePassword==null)?null:aTustStorePassword.toCharArray();
        final TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        final KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
              
        final FileInputStream in = fFile.openFileInputStream(aTustStorePath);
        try
        {
          trustStore.load(in, password);
        }
        finally
        {
          in.close();
        }

        trustFactory.init(trustStore);
        return trustFactory.getTrustManagers();
      }
      catch (final FileNotFoundException fnfe)
      {
        final SSLKeyException sslE = new SSLKeyException("Invalid TrustStore Path - "+ aTustStorePath);
        sslE.initCause(fnfe);
        throw sslE;
      }
      catch (final Exception ex) //NOSONAR
      {
        // KeyStore.load reports a wrong password as an exception caused by
        // UnrecoverableKeyException. That case becomes a clearer SSLKeyException, and everything
        // else is rethrown unchanged.
        if (ex.getCause() != null)
        {
          if ((ex.getCause() instanceof UnrecoverableKeyException))
          {
            final SSLKeyException sslE = new SSLKeyException("Invalid TrustStore Password");
            sslE.initCause(ex.getCause());
            throw sslE;
          }
        }
        throw ex;
      }
    }
    return null;
  }
  
  private KeyManager[] constructKeyManager(final String aCertPath, final String aCertPassword,final String aCertAlias)throws Exception
  {
    KeyManager[] keyManagers = null;
    if (aCertPath != null)
    {
      try
      {
        final char[] password = (aCertPassword==null)?null:aCertPassword.toCharArray();
        final KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());

        final FileInputStream in = fFile.openFileInputStream(aCertPath);
        try
        {
          ks.load(in, password);
        }
        finally
        {
          in.close();
        }

        // The store password also unlocks the keys, so every key entry must use the same password
        // as the store.
        keyFactory.init(ks, password);
        keyManagers = keyFactory.getKeyManagers();
      }
      catch (final FileNotFoundException fnfe)
      {
        final SSLKeyException sslE = new SSLKeyException("Invalid KeyStore Path - "+ aCertPath);
        sslE.initCause(fnfe);
        throw sslE;
      }
      catch (final Exception ex) //NOSONAR
      {
        if (ex.getCause() != null)
        {
          if ((ex.getCause() instanceof UnrecoverableKeyException))
          {
            final SSLKeyException sslE = new SSLKeyException("Invalid KeyStore Password");
            sslE.initCause(ex.getCause());
            throw sslE;
          }
        }
        throw ex;
      }

      // The alias is checked against the first key manager, cast to X509KeyManager. If it has no
      // certificate chain, construction fails with SSLException before any wrapping happens.
      if (aCertAlias != null)
      {
        if ((((X509KeyManager)keyManagers[0]).getCertificateChain(aCertAlias)== null))
        {
          throw new SSLException("No certificate chain exists for alias - " + aCertAlias);
        }
        // uses custom key manager for socket end point key identification
        keyManagers = new KeyManager[]{new fCustomKeyManager(((X509KeyManager)keyManagers[0]),aCertAlias)};
      }
    }
    return keyManagers;
  }
  
  private SSLSocketFactory createCustomSSLSocketFactory(
      String aCertPath, 
      String aCertPassword, 
      String aCertAlias, 
      final String aTustStorePath, 
      final String aTustStorePassword, 
      String aProtocol) throws Exception
    {
      try
      {
        fLogger.log.report(fLogger.sInformative, "Constructing Custom SSL SocketFactory");
        
        // The protocol is resolved before logging so the log shows the one actually used.
        if (aProtocol == null)
          aProtocol = getDefaultProtocol();

        logMessage(aCertPath, aCertAlias, aTustStorePath, aProtocol);
        
        // An unknown protocol name fails here, before any store file is opened.
        final SSLContext sslContext = SSLContext.getInstance(aProtocol);
        final KeyManager[] customKeyManager = constructKeyManager(aCertPath,aCertPassword,aCertAlias);
        final TrustManager[] customTrustManager = constructTrustManager(aTustStorePath,aTustStorePassword);
        // Null key or trust arrays select the platform defaults, as does the null SecureRandom.
        sslContext.init(customKeyManager, customTrustManager, null);
        return sslContext.getSocketFactory();
      }
      catch (final Exception ex)
      {
        // Failures are logged and rethrown unchanged, leaving the mapping of exception types to
        // the constructor.
        fLogger.log.report(fLogger.sFailure, "Failed to construct SSL SocketFactory - "+ ex.getMessage());
        throw ex;
      }
    }

}
