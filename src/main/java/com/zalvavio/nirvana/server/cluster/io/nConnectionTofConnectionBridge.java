/*
 * Wraps a cluster nConnection so that it can be used where an fBaseConnection is expected. Writes
 * are wrapped in nClusterEvent and passed to the wrapped connection. Reconnection handlers are
 * mapped to flow-resume callbacks on that connection, tracked by handler identity under the map's
 * lock. Most other interface methods are fixed stubs that return null, 0 or nothing.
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
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.io.nConnection;
import com.zalvavio.nirvana.server.io.nFlowResumeCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.IdentityHashMap;
import java.util.Map;

public final class nConnectionTofConnectionBridge implements fBaseConnection
{
	/**
	 * Every bridge reports this same local id, so getLocalID is always "0".
	 */
	private final static long myLocalId = 0;

	private final nConnection myActualConnection;
	private final long myId;
	/**
	 * A static counter hands each new bridge the next id, starting at 0; getID returns it as text.
	 */
	private static long mySId  = 0;
	private boolean closeQueued = false;
	/**
	 * Keyed by handler identity rather than equals, so two equal handlers get separate callbacks.
	 */
	private final Map<fReconnectionHandler, nFlowResumeToReconnectMap> myResumeCallbacks = new IdentityHashMap<fReconnectionHandler, nFlowResumeToReconnectMap>();

	public nConnectionTofConnectionBridge(nConnection myActualConnection)
	{
		this.myId = mySId++;
		this.myActualConnection = myActualConnection;
	}

	/**
	 * The flag is only stored and returned here; this class does not act on it.
	 */
	public void setCloseQueued(boolean closeQueued)
	{
		this.closeQueued = closeQueued;
	}

	public boolean isCloseQueued()
	{
		return closeQueued;
	}

	public nConnection getnConnection()
	{
		return myActualConnection;
	}

	/**
	 * Raw socket streams are not exposed; the event streams below come from the wrapped
	 * connection's own connection.
	 */
	public InputStream getSockInputStream() throws fException
	{
		return null;
	}

	public OutputStream getSockOutputStream() throws fException
	{
		return null;
	}

	public fEventInputStream getInputStream()
	{
		return myActualConnection.getConnection().getInputStream();
	}

	public fEventOutputStream getOutputStream()
	{
		return myActualConnection.getConnection().getOutputStream();
	}

	public fSubject getSubject()
	{
		return null;
	}

	public String getID()
	{
		return "" + myId;
	}

	public String getLocalID()
	{
		return "" + myLocalId;
	}

	/**
	 * Closing the bridge leaves the wrapped connection open.
	 */
	public void close()
	{
	}

	public boolean isAlive()
	{
		return myActualConnection.isAlive();
	}

	public boolean write(fBaseEvent aEvent) throws Exception
	{
		return write(aEvent, false);
	}

	/**
	 * Any non-cluster event is wrapped as sData; a wrapped nPublished gets request id -1. Cluster
	 * events pass through as they are. The method returns true whenever the wrapped write does not
	 * throw.
	 */
	public boolean write(fBaseEvent aEvent, boolean immediate) throws Exception
	{
		nClusterEvent ev = null;
		if (!(aEvent instanceof nClusterEvent))
		{
			ev = new nClusterEvent(nClusterEvent.sData, (nEvent) aEvent);
			if (aEvent instanceof nPublished)
			{
				ev.setRequestId(-1);
			}
		}
		else
		{
			ev = (nClusterEvent) aEvent;
		}
		myActualConnection.write(ev);
		return true;
	}

	/**
	 * The third flag is dropped and the call goes through the two-argument write.
	 */
	public boolean write(fBaseEvent arg0, boolean arg1, boolean arg2) throws Exception
	{
		return write(arg0, arg1);
	}

	class nFlowResumeToReconnectMap implements nFlowResumeCallback
	{

		fReconnectionHandler myHandler = null;
		/**
		 * Volatile because add and remove clear it while holding the map lock, while resume reads
		 * it without that lock.
		 */
		volatile boolean isActive = true;

		public nFlowResumeToReconnectMap(fReconnectionHandler handle)
		{
			myHandler = handle;
		}

		/**
		 * A deactivated callback does nothing when resumed, so a replaced or removed handler is
		 * never reconnected.
		 */
		public void resume()
		{
			if (isActive)
			{
				myHandler.reconnect(nConnectionTofConnectionBridge.this);
			}
		}
	}

	@Override
	public void addReconnectionHandler(fReconnectionHandler aHandler)
	{
		// Each add registers a new resume callback, since the wrapped connection drops a callback
		// once it has resumed; a callback still pending for the same handler is deactivated.
		synchronized (myResumeCallbacks)
		{
			nFlowResumeToReconnectMap callback = new nFlowResumeToReconnectMap(aHandler);
			nFlowResumeToReconnectMap previous = myResumeCallbacks.put(aHandler, callback);
			if (previous != null)
			{
				previous.isActive = false;
			}
			myActualConnection.addResumeCallback(callback);
		}
	}

	@Override
	public fBaseEvent read() throws Exception
	{
		return null;
	}

	@Override
	public void removeReconnectionHandler(fReconnectionHandler aHandler)
	{
		synchronized (myResumeCallbacks)
		{
			// The callback is only deactivated; it stays registered with the wrapped connection
			// but has no effect when resumed.
			nFlowResumeToReconnectMap callback = myResumeCallbacks.remove(aHandler);
			if (callback != null)
			{
				callback.isActive = false;
			}
		}
	}

	@Override
	public Object getDisconnectedList(Object aMutex)
	{
		return null;
	}

	public void processObject(Object anObject, long aWaitTime)
	{
	}

	public void reachedLWM()
	{
	}

	public void reachedHWM()
	{
	}

	@Override
	public long getQueueSize()
	{
		return 0;
	}

	@Override
	public boolean wouldBlock()
	{
		return myActualConnection.wouldBlock();
	}

	@Override
	public String getSelector()
	{
		return null;
	}

	@Override
	public long getEventTxCount()
	{
		return 0;
	}

	@Override
	public long getEventRxCount()
	{
		return 0;
	}

	@Override
	public long getLastTxTime()
	{
		return 0;
	}

	@Override
	public long getLastRxTime()
	{
		return 0;
	}

	@Override
	public long getTxTimeOut()
	{
		// Both timeouts report the server's idle session delay, and the matching setters ignore
		// their argument.
		return cConstants.myIdleSessionDelay;
	}

	@Override
	public long getRxTimeOut()
	{
		return cConstants.myIdleSessionDelay;
	}

	@Override
	public void setTxTimeOut(long l)
	{

	}

	@Override
	public void setRxTimeOut(long l)
	{

	}

	@Override
	public int getLastTxEventId()
	{
		return 0;
	}

	@Override
	public int getLastRxEventId()
	{
		return 0;
	}

	@Override
	public long getOutputByteCount()
	{
		return 0;
	}

	@Override
	public long getInputByteCount()
	{
		return 0;
	}

	@Override
	public void addConnectionQueueListener(fConnectionQueueListener arg0, boolean arg1, boolean arg2, boolean arg3, boolean arg4, boolean arg5)
	{
	}

	@Override
	public void addCloseListener(fCloseListener arg0)
	{
	}

	@Override
	public void setBufferSize(int arg0)
	{
	}

	@Override
	public long getLastOutputByteCount()
	{
		return 0;
	}
	@Override
	public long getLastInputByteCount()
	{
		return 0;
	}

	@Override
	public void addConnectionQueueListener(fConnectionQueueListener arg0)
	{
	}

	@Override
	public void setUniqueId(long arg0)
	{
	}

	@Override
	public long getUniqueId()
	{
		return 0;
	}

	/**
	 * Serialisation hooks do nothing, so no state of the bridge is written or read.
	 */
	@Override
	public void writeExternal(fEventOutputStream arg0) throws IOException
	{
		
	}

	@Override
	public void readExternal(fEventInputStream arg0) throws IOException, ClassNotFoundException
	{
	}
}
