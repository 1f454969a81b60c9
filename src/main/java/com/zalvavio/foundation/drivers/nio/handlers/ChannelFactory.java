package com.zalvavio.foundation.drivers.nio.handlers;

import com.zalvavio.foundation.drivers.nio.io.SelectorThread;

import java.nio.channels.SocketChannel;

/**
 * Builds the Channel (plain or SSL) that a PacketChannel works over.
 */
public interface ChannelFactory
{
	public Channel createChannel(SocketChannel aChannel, SelectorThread aSelector, ChannelListener aListener) throws Exception;
}
