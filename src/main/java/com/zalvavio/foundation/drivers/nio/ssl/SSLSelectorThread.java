package com.zalvavio.foundation.drivers.nio.ssl;

import com.zalvavio.foundation.drivers.nio.io.SelectorThread;

import java.io.IOException;
import java.util.LinkedHashSet;

/**
 * Selector thread for SSL channels. Besides socket readiness it delivers the events an SSL
 * channel raises itself: readable when decrypted data is already buffered, writable when its
 * outgoing buffer is empty. Those events run on this thread in the next pass of its loop.
 */
public class SSLSelectorThread extends SelectorThread
{
	private final LinkedHashSet<SSLChannel> myReadReady = new LinkedHashSet<SSLChannel>();
	private final LinkedHashSet<SSLChannel> myWriteReady = new LinkedHashSet<SSLChannel>();

	public SSLSelectorThread(String aName) throws IOException
	{
		super(aName);
	}

	public void registerForRead(SSLChannel aChannel)
	{
		synchronized (myReadReady)
		{
			myReadReady.add(aChannel);
		}
		mySelector.wakeup();
	}

	public void unregisterForRead(SSLChannel aChannel)
	{
		synchronized (myReadReady)
		{
			myReadReady.remove(aChannel);
		}
	}

	public void registerForWrite(SSLChannel aChannel)
	{
		synchronized (myReadReady)
		{
			myWriteReady.add(aChannel);
		}
		mySelector.wakeup();
	}

	public void unregisterForWrite(SSLChannel aChannel)
	{
		synchronized (myReadReady)
		{
			myWriteReady.remove(aChannel);
		}
	}

	protected boolean hasTasks()
	{
		if (super.hasTasks())
		{
			return true;
		}
		synchronized (myReadReady)
		{
			return !myReadReady.isEmpty() || !myWriteReady.isEmpty();
		}
	}

	/**
	 * Runs the queued interest changes, then fires the pending channel events. Events raised while
	 * firing wait for the next pass.
	 */
	protected void processDelayedSelections()
	{
		super.processDelayedSelections();
		SSLChannel[] reads;
		SSLChannel[] writes;
		synchronized (myReadReady)
		{
			reads = myReadReady.toArray(new SSLChannel[0]);
			writes = myWriteReady.toArray(new SSLChannel[0]);
			myReadReady.clear();
			myWriteReady.clear();
		}
		for (SSLChannel ch : reads)
		{
			ch.fireReadEvent();
		}
		for (SSLChannel ch : writes)
		{
			ch.fireWriteEvent();
		}
	}
}
