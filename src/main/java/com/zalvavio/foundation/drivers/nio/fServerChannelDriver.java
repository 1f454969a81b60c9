/*
 * Listens on a bound server socket channel and turns each accepted socket into an fChannelDriver
 * that shares this driver's login context, protocol id and authentication timeout. The constructor
 * builds the selector threads and buffer managers before binding. If no buffer manager is
 * available or binding fails, the selectors are signalled to close and any opened channel is
 * closed before the exception leaves.
 */
package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fNIOManager;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.jdk.fBufferManagement;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.nio.handlers.ChannelFactory;
import com.zalvavio.foundation.drivers.nio.handlers.PlainChannelFactory;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;
import com.zalvavio.foundation.security.fServerLoginContext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * The server end of the NIO socket driver: accepts socket channels and hands each to an
 * fChannelDriver served by one of a pool of selector threads.
 */
public class fServerChannelDriver extends fServerDriver
{
	protected ServerSocketChannel myServerChannel;
	protected SelectorThread[] myMonitor;
	protected ChannelFactory myFactory;
	protected fBufferManagement[] myBufferManager;
	protected int mySelectorIdx = 0;
	protected int myBufferIdx = 0;
	protected final fServerLoginContext myContext;
	protected final String myProtocolId;
	/**
	 * Not final: setAuthenticationTimeout may change it, and each accepted driver gets the value
	 * current at its accept.
	 */
	protected int myTimeout;
	protected final int myRecvBufferSize;
	protected final int mySendBufferSize;

	public fServerChannelDriver(fBaseDriverConfig config, fAcceptHandler parent, String dialect) throws IOException
	{
		super(parent, config);
		myContext = fServerLoginContext.getInstance(dialect);
		myContext.setConfig(config);
		myProtocolId = dialect;
		myTimeout = config.getAuthTimeOut();
		myRecvBufferSize = config.getReadBufferSize();
		mySendBufferSize = config.getWriteBufferSize();
		setupSelectors(config);
		// createDriver indexes myBufferManager, so without at least one manager the selector
		// threads just made are signalled to close and construction fails.
		if (myBufferManager == null || myBufferManager.length == 0)
		{
			closeSelectors();
			throw new IOException("NIO buffer managers are not available");
		}
		try
		{
			myServerChannel = ServerSocketChannel.open();
			// Set before bind so that sockets accepted from this channel take the size from it.
			myServerChannel.socket().setReceiveBufferSize(myRecvBufferSize);
			InetSocketAddress sa;
			// The wildcard address binds every local interface; any other adapter text is resolved
			// by name.
			if (config.getAdapter().equals("0.0.0.0"))
			{
				sa = new InetSocketAddress(config.getPort());
			}
			else
			{
				sa = new InetSocketAddress(InetAddress.getByName(config.getAdapter()), config.getPort());
			}
			myServerChannel.socket().bind(sa, config.getBacklog());
			// Blocking, so accept waits for a client; performAccept still handles a null result.
			myServerChannel.configureBlocking(true);
		}
		catch (IOException e)
		{
			closeSelectors();
			if (myServerChannel != null)
			{
				try
				{
					myServerChannel.close();
				}
				catch (IOException ignored)
				{
				}
			}
			throw e;
		}
		// Started last, since performAccept and createDriver use the fields above.
		start();
	}

	/**
	 * Creates the selector threads, the channel factory and the buffer managers.
	 */
	protected void setupSelectors(fBaseDriverConfig config) throws IOException
	{
		// At least one selector: a pool size of 0 or below gives 1.
		int count = Math.max(1, config.getSelectorPoolSize());
		myMonitor = new SelectorThread[count];
		for (int i = 0; i < myMonitor.length; i++)
		{
			myMonitor[i] = new SelectorThread(config.getName() + " NIO Selector thread:" + i);
		}
		myFactory = new PlainChannelFactory();
		myBufferManager = fNIOManager.getBufferManager();
	}

	private void closeSelectors()
	{
		if (myMonitor != null)
		{
			for (SelectorThread st : myMonitor)
			{
				if (st != null)
				{
					st.signalClose();
				}
			}
		}
	}

	public fDriver performAccept() throws IOException
	{
		SocketChannel channel = myServerChannel.accept();
		if (channel == null)
		{
			return null;
		}
		try
		{
			fJDKHelper.setupSocket(channel.socket(), myRecvBufferSize, mySendBufferSize);
			fDriver d;
			// The lock keeps the two round-robin indexes consistent when several threads accept at
			// once.
			synchronized (this)
			{
				d = createDriver(channel);
			}
			d.setTimeout(myTimeout);
			return d;
		}
		catch (Exception e)
		{
			// Any failure after accept closes the channel first, and the error is then rethrown as
			// an IOException built from its text.
			try
			{
				channel.close();
			}
			catch (IOException ignored)
			{
			}
			throw new IOException(e.toString());
		}
	}

	/**
	 * Selectors and buffer managers are handed out round-robin.
	 */
	protected fDriver createDriver(SocketChannel channel) throws Exception
	{
		// With 2 selectors and 3 buffer managers, successive connections get the pairs (0,0),
		// (1,1), (0,2), (1,0), so the two indexes wrap independently.
		fChannelDriver d = new fChannelDriver(channel, myContext, myMonitor[mySelectorIdx], myBufferManager[myBufferIdx], myFactory);
		mySelectorIdx++;
		if (mySelectorIdx == myMonitor.length) mySelectorIdx = 0;
		myBufferIdx++;
		if (myBufferIdx == myBufferManager.length) myBufferIdx = 0;
		d.setProtocolId(myProtocolId);
		return d;
	}

	public boolean validate(fDriver driver) throws IOException
	{
		// Accepts every driver.
		return true;
	}

	public void setAuthenticationTimeout(long timeout)
	{
		myTimeout = (int) timeout;
	}

	public String getName() throws IOException
	{
		return InetAddress.getLocalHost().getHostAddress();
	}

	public void close() throws IOException
	{
		stop();
		try
		{
			myServerChannel.close();
		}
		finally
		{
			// In finally so the base driver and the selectors close even when closing the channel
			// throws.
			super.close();
			closeSelectors();
		}
	}
}
