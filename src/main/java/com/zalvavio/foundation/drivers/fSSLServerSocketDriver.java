/*
 * Listens for SSL connections and turns each accepted socket into an SSL socket driver.
 * createServerSocket builds the context from the SSL config, binds the server socket and applies
 * the client-certificate and cipher settings. It writes the enabled and supported cipher lists
 * back into that config, installs a connection validator on the shared login context and records
 * the client-auth flag in myClientRequired. createDriver hands that context, the protocol id and
 * the flag to every new driver. validate then runs the handshake on a helper thread and waits up
 * to myTimeout for the completion listener. It closes the socket and throws IOException on
 * failure, on a timeout, or on an out-of-date peer certificate.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fThread;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.security.cert.X509Certificate;

/**
 * This driver will set up a server socket and listen for incoming connections that
 * have been created using a client driver of the same type. It will create a server
 * side driver to handle the communication with the client.
 *   
 */

public class fSSLServerSocketDriver extends fServerSocketDriver
{
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.23 $";

    /**
     * Taken from the config's cert-required flag in createServerSocket; it is passed to every
     * driver created and decides whether validate date-checks the peer certificate chain.
     */
    private boolean myClientRequired;
    
    /**
     * Class constructor. Create an SSL server Socket driver
     * 
     * @param SocketConfig the configuration object
     * @param eAcceptHandler the handler we should pass new drivers to
     * @param protocolId protocol identifier for the new drivers
     *
     * @throws IOException  if socket connection failed
     */    

    public fSSLServerSocketDriver(fBaseDriverConfig SocketConfig, fAcceptHandler eAcceptHandler, String protocolId) throws IOException
    {
        super(SocketConfig, eAcceptHandler, protocolId);
    }
    
    /**
     * Completes the SSL handshake for SSL socket drivers before they are accepted
     * 
     * @return true once the handshake and peer checks have passed
     * @throws IOException if the handshake fails, times out or the peer can not be verified
     */    
    
    public boolean validate(fDriver driver) throws IOException
    {
        // Only SSL socket drivers get a handshake; any other driver passes with true. The
        // HandshakeComplete constructor blocks until the handshake ends or times out and throws on
        // failure, so reaching the return means every check passed.
        if (driver instanceof fSSLSocketDriver)
        {
            new HandshakeComplete( (SSLSocket) ((fSSLSocketDriver) driver).mySocket);
        }
        return true;
    }

    /**
     * Set up the server socket
     *
     * @param SocketConfig the configuration to use when setting up the socket
     *
     * @throws IOException indicates a socket can not be opened
     */
    
    protected void createServerSocket(fBaseDriverConfig SocketConfig) throws IOException
    {
        // The config must be an fBaseSSLConfig, both here and below, or the cast throws
        // ClassCastException.
        SSLContext aContext = (SSLContext) fJDKHelper.getSSLContextFactory().getContext((fBaseSSLConfig)SocketConfig);
        SSLServerSocket aServerSocket = (SSLServerSocket) aContext.getServerSocketFactory().createServerSocket(SocketConfig.getPort(), SocketConfig.getBacklog(), InetAddress.getByName(SocketConfig.getAdapter()));
        // Set on the server socket, so sockets it accepts start with this receive buffer size.
        aServerSocket.setReceiveBufferSize(SocketConfig.getReadBufferSize());
        fBaseSSLConfig aSSLConfig = (fBaseSSLConfig) SocketConfig;
        // With this set, a handshake with a client that sends no certificate fails.
        aServerSocket.setNeedClientAuth(aSSLConfig.getCertRequired());
        // A configured cipher list restricts the socket to exactly those suites; with none, the
        // socket's defaults stay in use and are written back into the config.
        if( aSSLConfig.getEnabledCiphers() != null)
        {
            aServerSocket.setEnabledCipherSuites(aSSLConfig.getEnabledCiphers());
        }
        else
        {
            aSSLConfig.setEnabledCiphers(aServerSocket.getEnabledCipherSuites());
        }
        
        // The supported suites are stored in the config in every case.
        aSSLConfig.setConfigredCiphers(aServerSocket.getSupportedCipherSuites());
        
        logCipherList(SocketConfig, aServerSocket.getEnabledCipherSuites());
        
        // The validator goes onto myContext, which createDriver shares with every accepted driver.
        myContext.setConnectionValidator(fSubjectHelper.loadValidator(SocketConfig));
        myClientRequired = aSSLConfig.getCertRequired();
        // The server socket is stored only after every setting above has been applied.
        myServerSocket = aServerSocket;
    }
    
    /**
     * Logs one security entry per suite; an empty array logs nothing.
     */
    private void logCipherList(fDriverConfig aConfig, String[] theCiphers)
    {
        for (int i = 0; i < theCiphers.length; i++)
        {
            fLogger.log.report(fLogger.sSecurity,"SSL " + "CipherList for " + aConfig.getURL() + " " + theCiphers[i]);
        }
    }
    
    /**
     * Creates a driver for an accepted socket
     */
    

    protected fDriver createDriver(Socket aSocket) throws Exception
    {
        // Every driver shares the server's login context, so the validator installed in
        // createServerSocket applies to all of them.
        fSSLSocketDriver aDiver = new fSSLSocketDriver(aSocket, myContext);
        aDiver.setProtocolId(myProtocolId);
        aDiver.setRequireClientAuth(myClientRequired);
        return aDiver;
    }

    /**
     * Joins the handshake thread and the waiting thread; handShakeEnded is read and written under
     * this object's monitor.
     */
    private class HandshakeComplete implements HandshakeCompletedListener
    {
        SSLSocket aSocket;
        boolean handShakeEnded = false;
   
        public HandshakeComplete(SSLSocket s) throws IOException
        {
            aSocket = s;
            // All of the work happens in the constructor, so creating the object runs the whole
            // check.
            validate();
        }
               
        public void handshakeCompleted(HandshakeCompletedEvent event)
        {
            // The flag is set under the same lock the waiter holds, so the signal cannot slip in
            // between its check and its wait.
            synchronized (this)
            {
                handShakeEnded = true;
                this.notify();
            }
            // Removed after the first completion so that a later renegotiation does not call this
            // listener again.
            event.getSocket().removeHandshakeCompletedListener(this);
        }

        private void validate() throws IOException
        {
            long startTime = 0;
            
            if( fLogger.canLog(fLogger.sInformative))
            {
                startTime = System.currentTimeMillis();
            }
            
            if(fLogger.canLog(fLogger.sSuccess))
            {
                fLogger.log.report(fLogger.sSuccess, "SSL " + "handshake starting with remote host : " + aSocket.getInetAddress().getHostAddress());
            }
            
            // The listener is added and the thread started while the lock is held; the completion
            // callback cannot set the flag until wait releases the lock, so no notify is lost.
            synchronized(this)
            {
                aSocket.addHandshakeCompletedListener(this);

                try
                {
                    // The handshake runs on its own thread so that a stalled peer cannot hold this
                    // thread past the timeout.
                    new fSSLHandShake(aSocket);
                }
                catch(Throwable t)
                {
                    aSocket.close();
                    throw new IOException("Unable to allocate a SSL Handshake completion thread");
                }
                
                // A failed handshake thread notifies without setting the flag, so the wait ends
                // early and the check below treats it as a failure.
                if(!handShakeEnded)
                {
                    try
                    {
                        // Waits at most myTimeout milliseconds; an interrupt is swallowed and ends
                        // up like a timeout if the flag is still false.
                        wait(myTimeout);
                    }
                    catch(Exception e) {	}
                }
            }
            
            // A false flag covers a timeout, a failed handshake and an early wake-up alike; all of
            // them close the socket and throw.
            if(!handShakeEnded)
            {
                fLogger.log.report(fLogger.sFailure, "SSL " + "handshake time out failure with remote host : " + aSocket.getInetAddress().getHostAddress());
                
                try
                {
                    aSocket.close();
                }
                catch(Exception e){}
                
                throw new IOException("Unable to complete SSL handshake within time frame");             
            }
            
            if(fLogger.canLog(fLogger.sSuccess))
            {                
                fLogger.log.report(fLogger.sSuccess, "SSL Handshake took " + (System.currentTimeMillis() - startTime));
            }
            
            // when client certificates are required, check the peer's certificate chain is valid
            if(myClientRequired)
            {
                // Only the validity dates are checked here; a peer that is not verified makes
                // getPeerCertificateChain throw, which also ends as IOException.
                try
                {
                    X509Certificate[] aCerts = aSocket.getSession().getPeerCertificateChain();
                    for (int x = 0; x < aCerts.length; x++)
                    {
                        aCerts[x].checkValidity();
                    }
                }
                catch (Exception ex)
                {
                    fLogger.log.report(fLogger.sSecurity, "SSL " + "Peer unverified." + " Peer host = " + sMyHostName + " Reason: " + ex.getMessage());
                    throw new IOException("SSL Peer unverified");
                }
            }
        }
        
        /**
         * Daemon thread that starts itself in its constructor, so creating it begins the handshake
         * at once.
         */
        private class fSSLHandShake extends fThread
        {
            private SSLSocket mySSLSocket;
            public fSSLHandShake(SSLSocket sSSLSocket)
            {
                mySSLSocket = sSSLSocket;
                setName("SSL-HandshakeThread-"+sSSLSocket.getInetAddress().getHostAddress());
                setDaemon(true);
                start();
            }
            
            public void run()
            {
                try
                {
                    // Blocks until the handshake ends; success is reported through the listener,
                    // not from here.
                    mySSLSocket.startHandshake();
                }
                catch(Exception ex)
                {
                    fLogger.log.report(fLogger.sFailure, "SSL " + "handshake failure with remote host : " + mySSLSocket.getInetAddress().getHostAddress());
                    fLogger.log.report(fLogger.sFailure, ex.getMessage());
                    try
                    {
                        mySSLSocket.close();
                    }
                    catch(Exception e) {}
                    // Wakes the waiter under the outer object's lock without setting the flag, so
                    // validate fails at once instead of waiting out the timeout.
                    synchronized(HandshakeComplete.this) {HandshakeComplete.this.notify();}
                }
            }
        }
    }

}//end class
