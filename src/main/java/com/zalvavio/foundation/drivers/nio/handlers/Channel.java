package com.zalvavio.foundation.drivers.nio.handlers;

import com.zalvavio.foundation.drivers.nio.fModChannel;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * A non-blocking socket channel served by a SelectorThread. The selector calls handleRead and
 * handleWrite on readiness; interest in an operation lasts for one notification and is asked
 * for again with registerForRead / registerForWrite.
 */
public abstract class Channel
{
	protected final SelectorThread mySelectorThread;
	protected final SocketChannel mySocketChannel;
	protected final ChannelListener myListener;
	/** Queued on the selector thread to add read interest */
	protected final fModChannel myReadMod;
	/** Queued on the selector thread to add write interest */
	protected final fModChannel myWriteMod;

	public Channel(SelectorThread aSelectorThread, SocketChannel aSocketChannel, ChannelListener aListener)
	{
		mySelectorThread = aSelectorThread;
		mySocketChannel = aSocketChannel;
		myListener = aListener;
		myReadMod = new fModChannel(aSocketChannel, SelectionKey.OP_READ, aSelectorThread);
		myWriteMod = new fModChannel(aSocketChannel, SelectionKey.OP_WRITE, aSelectorThread);
	}

	public SelectorThread getSelector()
	{
		return mySelectorThread;
	}

	public SocketChannel getSocketChannel()
	{
		return mySocketChannel;
	}

	/**
	 * Finishes setting up the channel (registration with the selector, handshakes).
	 */
	public abstract void complete() throws IOException;

	public abstract int read(ByteBuffer aBuffer) throws IOException;

	public abstract int write(ByteBuffer aBuffer) throws IOException;

	public abstract void registerForRead() throws IOException;

	public abstract void unregisterForRead() throws IOException;

	public abstract void registerForWrite() throws IOException;

	public abstract void unregisterForWrite() throws IOException;

	/**
	 * Called by the selector thread when the socket is readable.
	 */
	public abstract void handleRead();

	/**
	 * Called by the selector thread when the socket is writable.
	 */
	public abstract void handleWrite();

	public abstract void close() throws IOException;
}
