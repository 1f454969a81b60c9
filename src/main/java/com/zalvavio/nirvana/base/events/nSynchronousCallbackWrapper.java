package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nRequestCallback;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * Carries one request to one of several connections and keeps the response that connection gives.
 * <p>
 * The same request may go out on several connections, each through its own wrapper. A wrapper
 * has the id of the request and writes exactly what the request writes, so the connection sends
 * the request itself. When the response arrives, response() keeps it and counts the latch down
 * once, which lets a caller wait for all connections with one latch.
 */
public class nSynchronousCallbackWrapper extends nEvent implements nRequestCallback
{
	private final nEvent myOutboundEvent;
	private volatile nEvent myInboundEvent;
	private CountDownLatch myCountDownLatch;

	public nSynchronousCallbackWrapper(nEvent anOutboundEvent)
	{
		this(anOutboundEvent, null);
	}

	public nSynchronousCallbackWrapper(nEvent anOutboundEvent, CountDownLatch aLatch)
	{
		super(anOutboundEvent.getId());
		myOutboundEvent = anOutboundEvent;
		myCountDownLatch = aLatch;
		setCallback(this);
	}

	/**
	 * @return the request this wrapper carries
	 */
	public nEvent getOutboundEvent()
	{
		return myOutboundEvent;
	}

	/**
	 * @return the response, or null while none has arrived
	 */
	public nEvent getInboundEvent()
	{
		return myInboundEvent;
	}

	public synchronized void setCountDownLatch(CountDownLatch aLatch)
	{
		myCountDownLatch = aLatch;
	}

	/**
	 * Keeps the response and counts the latch down. Only the first response counts; a second one
	 * replaces the kept response but does not count again.
	 */
	public void response(nEvent aRequest, nEvent aResponse)
	{
		CountDownLatch latch;
		boolean first;
		synchronized (this)
		{
			first = (myInboundEvent == null);
			myInboundEvent = aResponse;
			latch = myCountDownLatch;
		}
		if (first && latch != null)
		{
			latch.countDown();
		}
	}

	public boolean isSynchronous()
	{
		return myOutboundEvent.isSynchronous();
	}

	/**
	 * @return the request id of the request, or -1 if it is not a synchronous request
	 */
	public int getRequestId()
	{
		if (myOutboundEvent instanceof nSynchronous)
		{
			return ((nSynchronous) myOutboundEvent).getRequestId();
		}
		return -1;
	}

	protected void performWrite(fEventOutputStream aEventStream) throws IOException
	{
		myOutboundEvent.performWrite(aEventStream);
	}

	/**
	 * A wrapper is never read: the response is read as its own event and handed to response().
	 */
	protected void performRead(fEventInputStream aEventStream) throws IOException, ClassNotFoundException
	{
		throw new IOException("nSynchronousCallbackWrapper is not read from a stream");
	}

	public nEvent createInstance()
	{
		return myOutboundEvent.createInstance();
	}
}
