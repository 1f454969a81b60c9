/*
 * Presents one session on an existing connection as an fBaseConnection, keyed by the wrapped
 * connection's ID plus a session id, and records the event ids used to work out the last
 * acknowledged position. Only the local ID and the event input and output streams reach the
 * wrapped connection. The writes, read, listeners, counters and socket streams answer with fixed
 * values or do nothing, so callers needing real I/O go through getActualConnection.
 */
package com.zalvavio.nirvana.server.store.helper;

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

public class nIteratorConnection implements fBaseConnection
{
    private fBaseConnection myActualConnection;    
    private long myCurrentEid;
    /**
     * When true, getLastAck reports the current event id instead of the value set through
     * setLastAck.
     */
    private boolean autoAck;
    private long lastAck; 
    private String conId; 
 
    public nIteratorConnection(fBaseConnection aConnection, long sessionId, boolean isAutoAck)
    {
        myActualConnection = aConnection;
        // Both positions start at -1, which getLastAck returns until the matching setter is
        // called.
        myCurrentEid =-1; 
        lastAck = -1; 
        autoAck = isAutoAck;
        // Joins the wrapped connection's ID and the session id with a dash, e.g. connection "c12"
        // with session 7 gives "c12-7", so several sessions on one connection get distinct IDs.
        conId = aConnection.getID() + "-" + sessionId; 
         
    }
    
    public boolean isAutoAck()
    {
        return autoAck; 
    }
    
    public void setCurrentEid(long anUUID)
    {
        myCurrentEid = anUUID;
    }
    
    public void setLastAck( long anUUID ) 
    {
        lastAck = anUUID; 
    }
    
    /**
     * In auto-ack mode the last ack is the last id passed to setCurrentEid; otherwise only an
     * explicit setLastAck moves it.
     */
    public long getLastAck()
    {
        if(autoAck)
            return myCurrentEid;
        else 
            return lastAck; 
    }
    
    public fBaseConnection getActualConnection()
    {
        return myActualConnection;
    }
    
    
    @Override
    public String getID()
    {
        return conId;
    }
    
    public void close()
    {
    }

    /**
     * Reports not alive and, like the write and read methods below, never touches the wrapped
     * connection: every write returns false and read returns null.
     */
    public boolean isAlive()
    {
        return false;
    }

    public boolean write(fBaseEvent event) throws Exception
    {
        return false;
    }

    public boolean write(fBaseEvent event, boolean lockIt, boolean followedByFlush) throws Exception
    {
        return false;
    }

    public boolean write(fBaseEvent event, boolean lockIt) throws Exception
    {
        return false;
    }

    public fBaseEvent read() throws Exception
    {
        return null;
    }

    @Override
    public void addReconnectionHandler(fReconnectionHandler h)
    {
    }

    @Override
    public void removeReconnectionHandler(fReconnectionHandler h)
    {
    }

    @Override
    public Object getDisconnectedList(Object aList)
    {
        return null;
    }

    @Override
    public long getQueueSize()
    {
        return 0;
    }

    @Override
    public boolean wouldBlock()
    {
        return false;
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

    /**
     * Both timeouts are fixed at 1, and the setters below ignore their argument.
     */
    @Override
    public long getTxTimeOut()
    {
        return 1;
    }

    @Override
    public long getRxTimeOut()
    {
        return 1;
    }

    @Override
    public void setTxTimeOut(long aTimeout)
    {
        
    }

    @Override
    public void setRxTimeOut(long aTimeout)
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
    public void addConnectionQueueListener(fConnectionQueueListener l)
    {
    }

    @Override
    public void addConnectionQueueListener(fConnectionQueueListener l, boolean inputMessageSlow, boolean outputMessageSlow, 
                                            boolean inputByteSlow, boolean outputByteSlow, boolean queueSizeSlow)
    {

    }

    @Override
    public void addCloseListener(fCloseListener l)
    {
    }

    @Override
    public void setBufferSize(int bsize)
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
    public void setUniqueId(long i)
    {
    }

    @Override
    public long getUniqueId()
    {
        return 0;
    }

    @Override
    public void writeExternal(fEventOutputStream objectStream) throws IOException
    {
    }

    @Override
    public void readExternal(fEventInputStream objectStream) throws IOException, ClassNotFoundException
    {
    }

    /**
     * Delegated to the wrapped connection, as are getInputStream and getOutputStream.
     */
    @Override
    public String getLocalID()
    {
        return myActualConnection.getLocalID();
    }

    @Override
    public InputStream getSockInputStream() throws fException
    {
        return null;
    }

    @Override
    public OutputStream getSockOutputStream() throws fException
    {
        return null;
    }

    @Override
    public fEventInputStream getInputStream()
    {
        return myActualConnection.getInputStream();
    }

    @Override
    public fEventOutputStream getOutputStream()
    {
        return myActualConnection.getOutputStream();
    }

    @Override
    public fSubject getSubject()
    {
        return null;
    }
}
