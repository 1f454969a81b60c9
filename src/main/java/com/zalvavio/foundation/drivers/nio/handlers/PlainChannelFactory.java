/*
 * Implements ChannelFactory by wrapping the accepted socket, its selector and listener in a new
 * PlainChannel, which PacketChannel's constructor then completes.
 */
package com.zalvavio.foundation.drivers.nio.handlers;

import com.zalvavio.foundation.drivers.nio.io.SelectorThread;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public class PlainChannelFactory implements ChannelFactory
{
  public Channel createChannel(SocketChannel channel,SelectorThread selector,ChannelListener listener) throws IOException
  {
    return new PlainChannel(selector, channel, listener);
  }
}
