/*
 * Server-side SSL connection driver that extends fChannelDriver for connections whose packet
 * channel is an SSLChannel. Session access and handshake-listener registration cast the packet
 * channel's channel to SSLChannel, so the factory that builds it must produce one. The peer
 * subject is built lazily on the first request from the socket, the SSL session and the
 * client-auth flag.
 */
package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.drivers.fSSLDriver;
import com.zalvavio.foundation.drivers.fSubjectHelper;
import com.zalvavio.foundation.drivers.jdk.fBufferManagement;
import com.zalvavio.foundation.drivers.nio.handlers.ChannelFactory;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;
import com.zalvavio.foundation.drivers.nio.ssl.SSLChannel;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fSubject;

import java.nio.channels.SocketChannel;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;

public class fSSLChannelDriver extends fChannelDriver implements fSSLDriver
{
  private boolean requireClientAuth;
  
  public fSSLChannelDriver(SocketChannel channel,fLoginContext context,SelectorThread selector,fBufferManagement bufmgr,ChannelFactory factory) throws Exception
  {
    super(channel,context,selector,bufmgr,factory);
    myType = "nsps";
    // Client authentication is required by default; fSSLServerChannelDriver overrides this from
    // its configuration right after construction.
    requireClientAuth = true;
  }

  public void setRequireClientAuth(boolean requireClientAuth)
  {
    this.requireClientAuth = requireClientAuth;
  }
  
  public fSubject getSubject()
  {
    fSubject s = super.getSubject();
    if (s == null)
    {
      String uid = "";
      // requireClientAuth is read only here, so it must be set before the first getSubject call.
      // The built subject is stored in mySubject.
      mySubject = fSubjectHelper.extractSubject(uid,this.myChannel.socket(),((SSLChannel)this.myPacketChannel.getChannel()).getSession(),requireClientAuth,myAuthHandler);
      return mySubject;
    }
    return s;
  }

  public SSLSession getSSLSession()
  {
    return ((SSLChannel)getChannel()).getSession();
  }
  
  public boolean isSecure()
  {
    return true;
  }
  
  public void addHandshakeCompletedListener(HandshakeCompletedListener listener)
  {
    ((SSLChannel)myPacketChannel.getChannel()).addHandshakeCompletedListener(listener);
  }
  
  public void removeHandshakeCompletedListener(HandshakeCompletedListener listener)
  {
    ((SSLChannel)myPacketChannel.getChannel()).removeHandshakeCompletedListener(listener);
  }
}
