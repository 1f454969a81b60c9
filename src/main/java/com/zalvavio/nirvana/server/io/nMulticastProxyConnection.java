/*
 * Wraps a physical fBaseConnection and forwards each connection operation to it unchanged, so the
 * proxy can be used anywhere an fBaseConnection is expected. Its only state of its own is an
 * in-sync flag, which starts false and is changed only through setInSync. That flag is never
 * passed to the wrapped connection or written by writeExternal. getPhysical hands callers the
 * wrapped connection itself.
 */
package com.zalvavio.nirvana.server.io;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fCloseListener;
import com.zalvavio.foundation.io.fConnectionQueueListener;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fReconnectionHandler;
import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A proxy connection that delegates to the real connection and tracks whether it is in sync.
 *
 */
public class nMulticastProxyConnection implements fBaseConnection
{
    /**
     * Set once in the constructor and never replaced, so the proxy stays bound to one physical
     * connection.
     */
    private final fBaseConnection myRealConnection;
    /**
     * Starts false, so a new proxy counts as out of sync until setInSync(true) is called.
     */
    private boolean inSync;

    public nMulticastProxyConnection(fBaseConnection realConnection)
    {
        this.myRealConnection = realConnection;
        this.inSync = false;
    }
    
    public void setInSync(boolean sync)
    {
        this.inSync = sync;
    }
    
    public boolean isInSync()
    {
        return this.inSync;
    }

    /**
     * Returns the same object that was passed to the constructor.
     */
    public fBaseConnection getPhysical()
    {
        return this.myRealConnection;
    }
    
    /**
     * Socket streams come straight from the wrapped connection, so bytes moved through them pass
     * around the proxy entirely.
     */
    @Override
    public InputStream getSockInputStream() throws fException
    {
        return myRealConnection.getSockInputStream();
    }

    @Override
    public OutputStream getSockOutputStream() throws fException
    {
        return myRealConnection.getSockOutputStream();
    }

    @Override
    public fEventInputStream getInputStream()
    {
        return myRealConnection.getInputStream();
    }

    @Override
    public fEventOutputStream getOutputStream()
    {
        return myRealConnection.getOutputStream();
    }

    @Override
    public fSubject getSubject()
    {
        return myRealConnection.getSubject();
    }

    /**
     * Identity values are those of the wrapped connection, so a proxy and its physical connection
     * report the same ID and local ID.
     */
    @Override
    public String getID()
    {
        return myRealConnection.getID();
    }

    @Override
    public String getLocalID()
    {
        return myRealConnection.getLocalID();
    }
    
    /**
     * Closing the proxy closes the physical connection; the in-sync flag is left as it was.
     */
    @Override
    public void close()
    {
        myRealConnection.close();
    }

    /**
     * Liveness is the wrapped connection's, so the proxy reads as dead once the physical link is
     * closed.
     */
    @Override
    public boolean isAlive()
    {
        return myRealConnection.isAlive();
    }

    /**
     * All three write overloads pass their flags through and return the wrapped connection's
     * result; the in-sync flag is not consulted before writing.
     */
    @Override
    public boolean write(fBaseEvent evt) throws Exception
    {
        return myRealConnection.write(evt);
    }

    @Override
    public boolean write(fBaseEvent evt, boolean immediate, boolean blockOnMemory) throws Exception
    {
        return myRealConnection.write(evt, immediate, blockOnMemory);
    }

    @Override
    public boolean write(fBaseEvent evt, boolean flush) throws Exception
    {
        return myRealConnection.write(evt, flush);
    }

    /**
     * Reads are taken from the wrapped connection, so reading through the proxy and through
     * getPhysical draws on one source.
     */
    @Override
    public fBaseEvent read() throws Exception
    {
        return myRealConnection.read();
    }

    /**
     * Reconnection handlers are registered on the wrapped connection, so adding through the proxy
     * and removing through getPhysical act on the same object.
     */
    @Override
    public void addReconnectionHandler(fReconnectionHandler r)
    {
        myRealConnection.addReconnectionHandler(r);
    }

    @Override
    public void removeReconnectionHandler(fReconnectionHandler r)
    {
        myRealConnection.removeReconnectionHandler(r);
    }

    @Override
    public Object getDisconnectedList(Object reconnector)
    {
        return myRealConnection.getDisconnectedList(reconnector);
    }

    /**
     * Queue size and wouldBlock report the wrapped connection's backlog, so flow control sees the
     * physical queue.
     */
    @Override
    public long getQueueSize()
    {
        return myRealConnection.getQueueSize();
    }

    @Override
    public boolean wouldBlock()
    {
        return myRealConnection.wouldBlock();
    }

    @Override
    public String getSelector()
    {
        return myRealConnection.getSelector();
    }

    /**
     * The counters, timestamps and timeouts below all read or set the wrapped connection's values;
     * setting a timeout through the proxy changes it for every holder of the physical connection.
     */
    @Override
    public long getEventTxCount()
    {
        return myRealConnection.getEventTxCount();
    }

    @Override
    public long getEventRxCount()
    {
        return myRealConnection.getEventRxCount();
    }

    @Override
    public long getLastTxTime()
    {
        return myRealConnection.getLastTxTime();
    }

    @Override
    public long getLastRxTime()
    {
        return myRealConnection.getLastRxTime();
    }

    @Override
    public long getTxTimeOut()
    {
        return myRealConnection.getTxTimeOut();
    }

    @Override
    public long getRxTimeOut()
    {
        return myRealConnection.getRxTimeOut();
    }

    @Override
    public void setTxTimeOut(long millis)
    {
        myRealConnection.setTxTimeOut(millis);
    }

    @Override
    public void setRxTimeOut(long millis)
    {
        myRealConnection.setRxTimeOut(millis);
    }

    @Override
    public int getLastTxEventId()
    {
        return myRealConnection.getLastTxEventId();
    }

    @Override
    public int getLastRxEventId()
    {
        return myRealConnection.getLastRxEventId();
    }

    @Override
    public long getOutputByteCount()
    {
        return myRealConnection.getOutputByteCount();
    }

    @Override
    public long getInputByteCount()
    {
        return myRealConnection.getInputByteCount();
    }

    /**
     * Both overloads register the listener on the wrapped connection with the flags unchanged.
     */
    @Override
    public void addConnectionQueueListener(fConnectionQueueListener fcql)
    {
        myRealConnection.addConnectionQueueListener(fcql);
    }

    @Override
    public void addConnectionQueueListener(fConnectionQueueListener fcql, boolean onasynccount, boolean ontxortaileventid, boolean onoutputbytes, boolean onrxcount, boolean ontxqsize)
    {
        myRealConnection.addConnectionQueueListener(fcql, onasynccount, ontxortaileventid, onoutputbytes, onrxcount, ontxqsize);
    }

    @Override
    public void addCloseListener(fCloseListener l)
    {
        myRealConnection.addCloseListener(l);
    }

    @Override
    public void setBufferSize(int size)
    {
        myRealConnection.setBufferSize(size);
    }

    @Override
    public long getLastOutputByteCount()
    {
        return myRealConnection.getLastOutputByteCount();
    }

    @Override
    public long getLastInputByteCount()
    {
        return myRealConnection.getLastInputByteCount();
    }

    /**
     * The unique id lives on the wrapped connection, so a proxy and its physical connection share
     * one id.
     */
    @Override
    public void setUniqueId(long id)
    {
        myRealConnection.setUniqueId(id);
    }

    @Override
    public long getUniqueId()
    {
        return myRealConnection.getUniqueId();
    }

    /**
     * Serialization writes and reads only the wrapped connection's state; the in-sync flag is not
     * part of the stream and keeps its current value after readExternal.
     */
    @Override
    public void writeExternal(fEventOutputStream out) throws IOException
    {
        myRealConnection.writeExternal(out);
    }

    @Override
    public void readExternal(fEventInputStream in) throws IOException, ClassNotFoundException
    {
        myRealConnection.readExternal(in);
    }

}
