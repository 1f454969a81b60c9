/*
 * Presents a received cluster event as an fBaseConnection carrying only identity. The subject
 * comes from the event, and both ids are the event's remote id. Everything else is a fixed stub:
 * it is always alive, and writes deliver nothing and return false.
 */
package com.zalvavio.nirvana.server.cluster.io;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fCloseListener;
import com.zalvavio.foundation.io.fConnectionQueueListener;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fReconnectionHandler;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A small fConnection implementation to allow us to create a nNamedContollerPriority used for prioritisation of slaves
 * during cluster formation
 */

public class nNamedPriorityPlaceholder implements fBaseConnection
{

	/**
	 * The event supplies the subject and the remote id; nothing else of it is read.
	 */
	private final nClusterEvent myConnection;

	public nNamedPriorityPlaceholder(nClusterEvent myConnection)
	{
		this.myConnection = myConnection;
	}

	public fSubject getSubject()
	{
		return this.myConnection.getSubject();
	}

	public String getID()
	{
		// Both getID and getLocalID return the remote id, so the placeholder carries the remote
		// side's identity only.
		return myConnection.getRemoteId();
	}

	public String getLocalID()
	{
		return myConnection.getRemoteId();
	}

	public void close()
	{

	}

	public fEventInputStream getInputStream()
	{
		return null;
	}

	public fEventOutputStream getOutputStream()
	{
		return null;
	}

	public InputStream getSockInputStream() throws fException
	{
		return null;
	}

	public OutputStream getSockOutputStream() throws fException
	{
		return null;
	}

	public boolean isAlive()
	{
		// Always true, since there is no real link to fail.
		return true;
	}

	public boolean write(fBaseEvent aEvent) throws Exception
	{
		// All three write overloads drop the event and return false.
		return false;
	}

	public boolean write(fBaseEvent aEvent, boolean immediate, boolean heartbeat) throws Exception
	{
		return false;
	}

	public boolean write(fBaseEvent aEvent, boolean immediate) throws Exception
	{
		return false;
	}

	public fBaseEvent read() throws Exception
	{
		return null;
	}

	/**
	 * Reconnection and queue listeners are accepted and discarded; nothing is ever called back.
	 */
	public void addReconnectionHandler(fReconnectionHandler handler)
	{

	}

	public void removeReconnectionHandler(fReconnectionHandler handler)
	{

	}

	public Object getDisconnectedList(Object reconnectMutex)
	{
		return null;
	}

	public long getQueueSize()
	{
		return 0;
	}

	public boolean wouldBlock()
	{
		return false;
	}

	public String getSelector()
	{
		return null;
	}

	public long getEventTxCount()
	{
		return 0;
	}

	public long getEventRxCount()
	{
		return 0;
	}

	public long getLastTxTime()
	{
		return 0;
	}

	public long getLastRxTime()
	{
		return 0;
	}

	/**
	 * Both timeouts are fixed at 1 and the setters ignore their argument.
	 */
	public long getTxTimeOut()
	{
		return 1L;
	}

	public long getRxTimeOut()
	{
		return 1L;
	}

	public void setTxTimeOut(long timeout)
	{
	}

	public void setRxTimeOut(long timeout)
	{
	}

	public int getLastTxEventId()
	{
		return 0;
	}

	public int getLastRxEventId()
	{
		return 0;
	}

	public long getOutputByteCount()
	{
		return 0;
	}

	public long getInputByteCount()
	{
		return 0;
	}

	public void addConnectionQueueListener(fConnectionQueueListener listener, boolean sustained, boolean soft, boolean hard, boolean reachablewm, boolean unreachablewm)
	{
	}

	public void addCloseListener(fCloseListener listener)
	{
	}

	public void setBufferSize(int size)
	{
	}

	public long getLastOutputByteCount()
	{
		return 0;
	}

	public long getLastInputByteCount()
	{
		return 0;
	}

	public void addConnectionQueueListener(fConnectionQueueListener arg0)
	{
	}

	public void setUniqueId(long arg0)
	{
	}

	/**
	 * Unique id is always 0 because setUniqueId stores nothing.
	 */
	public long getUniqueId()
	{
		return 0;
	}

	public void writeExternal(fEventOutputStream arg0) throws IOException
	{
	}

	public void readExternal(fEventInputStream arg0) throws IOException, ClassNotFoundException
	{
	}
}
