/*
 * Carries protocol messages over an SSL socket, either one accepted by the server driver or one
 * created as a client. Both client paths build the socket from getSSLFact and turn on "HTTPS" host
 * name checking. They date-check the last certificate of the peer chain and store the socket in
 * mySocket only when that check passes. getSSLFact chooses a custom factory from the login
 * context's SSL attributes, or one built from the system key store when a certificate alias is
 * set, or otherwise the JVM default. The subject is built lazily from the SSL session, open
 * authenticates through the login context, and close logs out and closes the socket while a
 * watchdog task waits to report a stall.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fLoginResponse;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fLoginContextSSLAttributes;
import com.zalvavio.foundation.security.fSSLLoginContext;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509KeyManager;
import javax.security.cert.X509Certificate;

/**
 * This class allows protocol handlers to send and receive messages over a
 * Networks Java SSL socket connection
 *   
 */
public class fSSLSocketDriver extends fSocketDriver implements fSSLDriver
{

    /**
     * Class version information
     */
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.36 $";
    /**
     * The tick count at which the socket close started.
     */
    private long myStartCloseTime = 0;

    /**
     * Defaults to true; the server driver overrides it through setRequireClientAuth, and
     * getSubject passes it on when building the subject.
     */
    private boolean requireClientAuth = true;

    /**
     * Built on the first alias-based factory creation and reused by this driver after that.
     */
    private KeyManager[] customKeyManager;

    public fSSLSocketDriver(Socket aSocket, fLoginContext authHandler) throws Exception
    {
        super(aSocket,authHandler);
        // Each of the three constructors marks the driver type as "nsps".
        myType = "nsps";
    }

    public fSSLSocketDriver(String hostname, int port, fLoginContext authHandler) throws Exception
    {
        super(hostname,port,authHandler);
        myType = "nsps";
    }

    public fSSLSocketDriver(String aNodeName, int aPort, fLoginContext authHandler,Socket aSocket) throws Exception
    {
        super(authHandler);
        myType = "nsps";
        // The SSL socket is stored in mySocket before socketSetup runs, so the setup applies to
        // the SSL layer.
        createSocket(aSocket, aNodeName, aPort);
        socketSetup();
    }

    /**
     * Create an SSL socket layered over the given socket and check the peer certificate chain
     */
    protected void createSocket(Socket aSocket, String aNodeName, int aPort) throws IOException
    {
        SSLSocket aTmpSock = null;

        SSLSocketFactory aSSLFactory = null;
       
        try
        {
            aSSLFactory = getSSLFact();
        }
        catch (Exception ex)
        {
            // An IOException passes through unchanged and anything else is wrapped, so the method
            // only ever throws IOException.
            if (ex instanceof IOException) throw (IOException) ex;
            throw new IOException(ex);
        }

        // With autoClose false, closing the SSL layer leaves the given underlying socket open.
        aTmpSock = (SSLSocket) aSSLFactory.createSocket(aSocket, aNodeName, aPort, false);
        // Set before getSession, which starts the handshake, so the host name check applies to
        // that handshake.
        enableHostnameVerification(aTmpSock);

        // getSession runs the handshake if needed; if it fails, the session is invalid and
        // getPeerCertificateChain below throws.
        SSLSession aSession = aTmpSock.getSession();
         
        try
        {
            X509Certificate[] aCerts = aSession.getPeerCertificateChain();
            // Only the last entry is date-checked; for a chain of three, index 2. An empty chain
            // throws an index exception, which closes the socket.
            aCerts[aCerts.length - 1].checkValidity();
        }
        catch (Exception ex)
        {
            // A ClassNotFoundException is only logged and the socket is kept; any other exception
            // closes the socket and is rethrown as IOException.
            if(ex instanceof ClassNotFoundException)
            {
                fLogger.log.report(fLogger.sInformative, ex);
            }
            else
            {
                try
                {
                    aTmpSock.close();
                }
                catch (IOException closeEx)
                {
                }
                if (ex instanceof IOException) throw (IOException) ex;
                throw new IOException(ex);
            }
        }
        // Assigned only after the checks, so a failed attempt leaves mySocket unchanged.
        mySocket = aTmpSock;
    }

    protected void createSocket(String aNodeName, int aPort) throws IOException
    {
        SSLSocket aTmpSock = null;

        SSLSocketFactory aSSLFactory = null;

        try
        {
            aSSLFactory = getSSLFact();
        }
        catch (Exception ex)
        {
            if (ex instanceof IOException) throw (IOException) ex;
            throw new IOException(ex);
        }

        aTmpSock = (SSLSocket) aSSLFactory.createSocket();
        enableHostnameVerification(aTmpSock);
        // Binding to null picks an ephemeral local port and the wildcard address before
        // connecting.
        aTmpSock.bind(null);
        // The connect waits no longer than the configured socket connect timeout.
        aTmpSock.connect(new InetSocketAddress(aNodeName, aPort), fConnectionSettings.getSocketConnectTimeout());
        SSLSession aSession = aTmpSock.getSession();

        try
        {
            X509Certificate[] aCerts = aSession.getPeerCertificateChain();
            aCerts[aCerts.length - 1].checkValidity();
        }
        catch (Exception ex)
        {
            if(ex instanceof ClassNotFoundException)
            {
                fLogger.log.report(fLogger.sInformative, ex);
            }
            else
            {
                try
                {
                    aTmpSock.close();
                }
                catch (IOException closeEx)
                {
                }
                if (ex instanceof IOException) throw (IOException) ex;
                throw new IOException(ex);
            }
        }
        mySocket = aTmpSock;
    }

    private static void enableHostnameVerification(SSLSocket aSocket)
    {
        SSLParameters aParams = aSocket.getSSLParameters();
        aParams.setEndpointIdentificationAlgorithm("HTTPS");
        aSocket.setSSLParameters(aParams);
    }

	private SSLSocketFactory getSSLFact() throws Exception
	{
		SSLSocketFactory aFactory = null;

		String aUrl = null;
		String aPassword = null;
		String aCert = null;

		String aRealMUrl = null;
		String aRealMPw = null;

		String aProt = null;
		String[] aCipherSuites = null;

		// Only a login context with SSL attributes supplies store paths, protocol and ciphers;
		// otherwise all of them stay null.
		if (myAuthHandler instanceof fLoginContextSSLAttributes)
		{
			fLoginContextSSLAttributes aSslLogin = (fLoginContextSSLAttributes) myAuthHandler;
			aUrl = aSslLogin.getKeyStorePath();
			aPassword = aSslLogin.getKeyStorePass();
			aCert = aSslLogin.getKeyStoreCert();

			aRealMUrl = aSslLogin.getTrustStorePath();
			aRealMPw = aSslLogin.getTrustStorePass();

			aProt = aSslLogin.getProtocol();

			aCipherSuites = aSslLogin.getEnabledCiphers();

		}

		// If any one of key store path, trust store path or protocol is set, the custom factory
		// gets all seven values, nulls included.
		if (aUrl == null && aRealMUrl == null && aProt == null)
		{
			// A non-empty certificate alias selects the system key store path; otherwise the JVM
			// default factory is used.
			if (fConnectionSettings.sCertificateAlias != null && fConnectionSettings.sCertificateAlias.length() != 0)
			{
				try
				{
					// The protocol is the first entry in the default context's default protocol
					// list.
					SSLContext sc = SSLContext.getInstance(SSLContext.getDefault().getDefaultSSLParameters().getProtocols()[0]);
					if (customKeyManager == null)
					{
						KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
						KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
						// Location and password come from the standard javax.net.ssl system
						// properties; a missing password property throws NullPointerException,
						// which the catch below rethrows.
						FileInputStream inputStream = fFile.openFileInputStream(System.getProperty("javax.net.ssl.keyStore"));
						try
						{
							ks.load(inputStream, System.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
						}
						finally
						{
							// Closed even when loading the store fails.
							inputStream.close();
						}
						keyManagerFactory.init(ks, System.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
						KeyManager keyManagers[] = keyManagerFactory.getKeyManagers();
						customKeyManager = new KeyManager[1];
						// Only the first key manager is wrapped, and it must be an X509KeyManager.
						customKeyManager[0] = new fCustomKeyManager((X509KeyManager) keyManagers[0]);
					}
					// Null trust managers and random source make the context use the JSSE
					// defaults.
					sc.init(customKeyManager, null, null);
					aFactory = sc.getSocketFactory();
				}
				catch (Exception ex)
				{
					// Any failure is passed on to the caller.
					ex.printStackTrace();
					// Reaches createSocket, which rethrows it as IOException.
					throw ex;
				}
			}
			else
			{
				fLogger.log.report(fLogger.sLog, "Getting Default SSL SocketFactory");
				aFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
			}
		}
		else
			aFactory = new fCustomSSLSocketFactory(aUrl, aPassword, aCert, aRealMUrl, aRealMPw, aProt, aCipherSuites);

		return aFactory;
	}

    public void setRequireClientAuth(boolean req)
    {
        requireClientAuth = req;
    }

    /**
     * Indicates this driver uses a secure connection
     * 
     * @return always true
     */
    public boolean isSecure()
    {
        return true;
    }

    /**
     * Return the subject for this connection.
     */
    public fSubject getSubject()
    {
        fSubject aSubject = super.getSubject();

        // On the first call the subject is built from the SSL session and stored in mySubject.
        if (aSubject == null)
        { // build subject
            fSSLSocketDriver aDriver = this;
            // getSession may start the handshake if it has not run yet.
            mySubject = fSubjectHelper.extractSubject("", aDriver.mySocket,
                                                      ((SSLSocket) aDriver.mySocket).getSession(),
                                                      requireClientAuth,
                                                      aDriver.myAuthHandler);
            aSubject = mySubject;
        }

        return aSubject;
    }

    /**
     * Authenticate the driver with its login context
     * 
     * @throws fException indicates the driver could not be authenticated
     */
    public void open() throws IOException, fException
    {
        // A response that is not authenticated ends in an fException naming the driver id and
        // subject.
        fLoginResponse aSub = myAuthHandler.login(this);

        if (!aSub.authenticated()) 
            throw new fException("An error occured while authenticating driver "+getId() + " with Subject " + getSubject());
        else
            if (fLogger.getLogLevel() <= fLogger.sSuccess)
                fLogger.log.report(fLogger.sSuccess, (  "Protocol: NSPS: " + getId() + " connected."));
    }
    
    public void updateResource(String aResource,Object anObject[]) throws fException
    {
    	// Only an SSL login context takes the resource; with any other context the call does
    	// nothing.
    	if (myAuthHandler instanceof fSSLLoginContext)
        {
    		fSSLLoginContext myLoginContext = (fSSLLoginContext) myAuthHandler;
    		myLoginContext.setResource(aResource, anObject);
    		// The context's subject then replaces this driver's subject.
    		setSubject(myLoginContext.getSubject());
    	}
    }

    /**
     * close the clients socket
     * 
     * @throws IOException indicates the connection failed to close
     */

    public void close() throws IOException, fException
    {
        // The driver is marked closed before any step that can block.
        isClosed = true;
        CloseWatcher watch = new CloseWatcher();
        // The watchdog is due 40000 ms from now and logs a blocked close; the finally block
        // removes it, so a close that finishes in time never logs.
        fThreadScheduler.getInstance().addTask(watch, 40000L);
        try
        {
            myAuthHandler.logout(this);
            super.remove();
            myStartCloseTime = fTimer.getTicks();
            try
            {
                // With linger off, close does not wait for unsent data and the 10 is ignored; a
                // failure here is ignored too.
                mySocket.setSoLinger(false, 10);
            }
            catch (Exception ex)
            {
            }
            mySocket.close();
            // Only closes that take more than 1000 ticks are logged.
            if ((fTimer.getTicks() - myStartCloseTime) > 1000L)
            {
                fLogger.log.report(fLogger.sInformative, "Socket Close took " + (fTimer.getTicks() - myStartCloseTime));
            }

            if (fLogger.getLogLevel() <= fLogger.sSuccess)
                fLogger.log.report(fLogger.sSuccess, ( "Protocol: NSPS: " + getId() + " disconnected."));
        }
        finally
        {
            fThreadScheduler.getInstance().delTask(watch);
        }
    }    

    /**
     * The cast holds because createSocket stores an SSLSocket; getSession may start the handshake.
     */
    public SSLSession getSSLSession()
    {
        SSLSocket sSock;
        sSock = (SSLSocket) mySocket;
        return sSock.getSession();
    }

    /**
     * One-off task scheduled by close and removed in its finally block, so it only runs while a
     * close is still stuck.
     */
    public static class CloseWatcher extends fScheduledTask
    {
        public void execute()
        {
            fLogger.println(fLogger.sFailure, "SSL-Socket> Close thread is blocked");
        }

        public long reSchedule()
        {
            return -1;
        }

        public String getName()
        {
            return "I/O Close monitor";
        }
    }
}
