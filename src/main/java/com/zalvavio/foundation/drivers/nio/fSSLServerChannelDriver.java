/*
 * Accepts SSL connections and defers each one's setup until its TLS handshake has finished.
 * setupSelectors builds a pool of SSL selector threads and an SSL channel factory. createDriver
 * wraps each accepted socket in an fSSLChannelDriver and spreads connections across selectors and
 * buffer managers round-robin. validate attaches a HandshakeComplete listener. When the handshake
 * ends, that listener can check the peer certificate chain and then queues itself on the common
 * thread pool to finish the driver connection under a timeout.
 */
package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fNIOManager;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;
import com.zalvavio.foundation.drivers.nio.ssl.SSLChannelFactory;
import com.zalvavio.foundation.drivers.nio.ssl.SSLSelectorThread;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fDriverMonitorEntry;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;

import java.io.IOException;
import java.nio.channels.SocketChannel;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.security.cert.X509Certificate;

/**
 * <P><CODE>fSSLServerChannelDriver</CODE> is a specialization of the
 * fServerChannelDriver that creates contexts to handle SSL connections.
 * </P>
 */

public class fSSLServerChannelDriver extends fServerChannelDriver
{
  /**
   * Copied from the SSL configuration in the constructor and pushed onto every driver; when true,
   * peer certificates are also checked for validity after the handshake.
   */
  boolean clientRequired = false;

  public fSSLServerChannelDriver(fBaseDriverConfig config, fAcceptHandler parent, String dialect) throws IOException 
  {
    super(config, parent, dialect);
    // The config must be an fBaseSSLConfig, otherwise this cast throws and the server driver is
    // not built.
    clientRequired = ((fBaseSSLConfig)config).getCertRequired();
  }

  public void close() throws IOException
  {
    super.close();
  }

  protected void setupSelectors(fBaseDriverConfig config) throws IOException 
  {
    myMonitor = new SelectorThread[config.getSelectorPoolSize()];
    for (int i=0;i<myMonitor.length;i++)
    {
      myMonitor[i] = new SSLSelectorThread(config.getName()+" NIO Selector thread:"+i);
    }
    myFactory = new SSLChannelFactory((fBaseSSLConfig)config);
    myBufferManager = fNIOManager.getBufferManager();
  }

  protected fDriver createDriver(SocketChannel channel) throws Exception
  {
    fSSLChannelDriver d = new fSSLChannelDriver(channel,myContext,myMonitor[mySelectorIdx],myBufferManager[myBufferIdx],myFactory);
    d.setRequireClientAuth(clientRequired);
    mySelectorIdx++;
    // Round-robin: with 4 selectors, index 3 is used, becomes 4 and wraps to 0 for the next
    // connection; the buffer index wraps the same way on its own.
    if (mySelectorIdx==myMonitor.length) mySelectorIdx=0;
    myBufferIdx++;
    if (myBufferIdx==myBufferManager.length) myBufferIdx=0;
    d.setProtocolId(myProtocolId);
    return d;
  }

  public boolean validate(fDriver driver) throws IOException
  {
    // The listener registers itself in its constructor, so setup is finished later from
    // handshakeCompleted rather than from this call's return value.
    new HandshakeComplete((fSSLChannelDriver)driver);
    return false;
  }

  /**
   * Tracks one connection from handshake start to driver setup: it is added to the connection
   * monitor on creation, removed when the handshake completes, then run as a pool task.
   */
  private class HandshakeComplete extends fDriverMonitorEntry implements HandshakeCompletedListener, fTask
  {
    fSSLChannelDriver myChannel;
    boolean handShakeEnded = false;
      
    public HandshakeComplete(fSSLChannelDriver driver) throws IOException
    {
      super(driver);
      myChannel = driver;
      myConnectionMonitor.add(this);
      validate();
    }
      
    private void validate() throws IOException
    {
      if (fLogger.canLog(fLogger.sSuccess))
      {
        fLogger.log.report(fLogger.sSuccess,"SSL handshake starting with remote host : "+myChannel.myChannel.socket().getInetAddress().getHostAddress());
      }
      myChannel.addHandshakeCompletedListener(this);
    }
    
    public void handshakeCompleted(HandshakeCompletedEvent event)
    {
      synchronized (this)
      {
        handShakeEnded = true;
      }
      myConnectionMonitor.remove(this);
      myChannel.removeHandshakeCompletedListener(this);
      try
      {
        if (handShakeEnded == false)
        {
          fLogger.log.report(fLogger.sFailure, "SSL handshake time out failure with remote host : "+myChannel.myChannel.socket().getInetAddress().getHostAddress());
          try{myChannel.close();}catch(Exception z){}
          throw new IOException("Unable to complete SSL handshake within time frame");
        }
        if (clientRequired)
        {
          try
          {
            // Every certificate in the peer chain must be within its validity period. A missing
            // chain or any expired or not-yet-valid entry closes the connection, and the thrown
            // IOException is only logged by the outer catch, so no setup task is queued.
            X509Certificate[] chain = myChannel.getSSLSession().getPeerCertificateChain();
            for (int i = 0;i < chain.length; i++)
              chain[i].checkValidity();
          }
          catch (Exception ex)
          {
            fLogger.log.report(fLogger.sSecurity, "SSL Peer unverified. Reason: "+ex.getMessage());
            try{myChannel.close();}catch(Exception z){}
            throw new IOException("SSL Peer unverified", ex);
          }
        }
        fThreadPool.getCommonThreadPool().addTask(this);
      }
      catch (Exception e)
      {
        fLogger.println(fLogger.sFatal, e);
      }
    }
         
    public void execute()
    {
      try
      {
        // The configured timeout applies only while the connection completes and is reset to 0
        // afterwards.
        myChannel.setTimeout(myTimeout);
        completeDriverConnection(myChannel);
        myChannel.setTimeout(0);
      }
      catch (Exception e)
      {
        fLogger.println(fLogger.sFatal,"SSL Unable to complete client driver setup for connection from "+myChannel.getId()+" with subject="+myChannel.getSubject()+" - "+e);
        if (e instanceof RuntimeException) fLogger.println(fLogger.sFatal, e);
        try
        {
          myChannel.close();
        }
        catch(Throwable tex1)
        {
        }
      }
    }
      
    public boolean reQueue()
    {
      return false;
    }
  }
}
