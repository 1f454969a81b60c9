/*
 * Defines a connection that exchanges fBaseEvent objects. It offers raw socket streams alongside
 * event-level streams, several write overloads and a read of the next event, reconnection, queue
 * and close listeners, traffic counters and timestamps, transmit and receive timeouts, and a
 * settable unique id. The default methods let implementations without an outbound queue ignore the
 * queue callbacks and route writeDelay through write(event).
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.security.fSubject;

import java.io.InputStream;
import java.io.OutputStream;

public abstract interface fBaseConnection extends fExternalable
{
	public static final String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.23 $";
	public abstract InputStream getSockInputStream() throws fException;
	public abstract OutputStream getSockOutputStream() throws fException;
	/**
	 * Event-level counterparts of the raw socket streams above.
	 */
	public abstract fEventInputStream getInputStream();
	public abstract fEventOutputStream getOutputStream();
	public abstract fSubject getSubject();
	public abstract String getID();
	public abstract String getLocalID();
	public abstract void close();
	public abstract boolean isAlive();
	/**
	 * This single-argument overload is the only one the default writeDelay calls.
	 */
	public abstract boolean write(fBaseEvent event) throws Exception;
	public abstract boolean write(fBaseEvent event, boolean paramBoolean1, boolean paramBoolean2) throws Exception;
	public abstract boolean write(fBaseEvent event, boolean paramBoolean) throws Exception;
	/**
	 * Queues the event without waiting on a suspended queue. Connections that have no such queue
	 * write it as write(event) does.
	 */
	public default boolean writeDelay(fBaseEvent event) throws java.io.IOException
	{
		// An IOException is rethrown unchanged, and any other Exception, checked or unchecked, is
		// wrapped as the cause, so callers handle a single checked type.
		try
		{
			return write(event);
		}
		catch (java.io.IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new java.io.IOException(e);
		}
	}
	public abstract fBaseEvent read() throws Exception;
	public abstract void addReconnectionHandler(fReconnectionHandler fReconnectionHandler);
	public abstract void removeReconnectionHandler(fReconnectionHandler fReconnectionHandler);
	public abstract Object getDisconnectedList(Object paramObject);
	/**
	 * Water mark and delivery callbacks of an outbound queue. Connections without such a queue
	 * ignore them.
	 */
	public default void reachedLWM()
	{
	}
	public default void reachedHWM()
	{
	}
	public default void processObject(Object anObject, long aSize)
	{
	}
	public abstract long getQueueSize();
	public abstract boolean wouldBlock();
	public abstract String getSelector();
	public abstract long getEventTxCount();
	public abstract long getEventRxCount();
	public abstract long getLastTxTime();
	public abstract long getLastRxTime();
	public abstract long getTxTimeOut();
	public abstract long getRxTimeOut();
	public abstract void setTxTimeOut(long timeout);
	public abstract void setRxTimeOut(long timeout);
	public abstract int getLastTxEventId();
	public abstract int getLastRxEventId();
	public abstract long getOutputByteCount();
	public abstract long getInputByteCount();
	public abstract void addConnectionQueueListener(fConnectionQueueListener listener);
	public abstract void addConnectionQueueListener(fConnectionQueueListener listener, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4, boolean paramBoolean5);
	public abstract void addCloseListener(fCloseListener listener);
	public abstract void setBufferSize(int bufferSize);
	public abstract long getLastOutputByteCount();
	public abstract long getLastInputByteCount();
	/**
	 * Stored identifier, read back through getUniqueId.
	 */
	public abstract void setUniqueId(long id);
	public abstract long getUniqueId();
}
