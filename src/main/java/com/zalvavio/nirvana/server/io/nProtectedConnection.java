/*
 * Lets a holder inspect, configure and close an fBaseConnection without moving events over it.
 * Every method either forwards to the single wrapped instance in myBase or refuses the call. The
 * wrapper keeps no state of its own, so counters, timeouts, IDs and listeners seen through it are
 * those of the base connection. Any change made here, such as a timeout, buffer size or unique id,
 * is visible to every other holder of the base.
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
 * Wrapper that passes through identity, statistics, timeouts, listeners, close and serialization
 * to the wrapped connection. It refuses all stream access, reads and writes. Every refused call
 * prints a stack trace to standard error first, so the caller can be traced.
 */
public class nProtectedConnection implements fBaseConnection
{
    /**
     * Set once in the constructor and never reassigned, so every forwarded call reaches the same
     * base connection.
     */
    private final fBaseConnection myBase;

    /**
     * Package-private, so only code in this package can create the wrapper. A null argument is
     * stored as given, and each forwarding call would then throw NullPointerException.
     */
    nProtectedConnection(fBaseConnection b)
    {
        this.myBase = b;
    }

    /**
     * Refused with fException. The other refused methods throw IOException or plain Exception, so
     * catching one type does not cover them all.
     */
    @Override
    public InputStream getSockInputStream() throws fException
    {
        // This exception is never thrown. It exists only so printStackTrace writes the current
        // call path to standard error before the real refusal below.
        Exception e = new Exception("write not supported in path:: DO NOT USE");
        // The constructor on the line above already captured the stack, so refilling it here
        // leaves the printed trace pointing at this method.
        e.fillInStackTrace();
        e.printStackTrace();
        throw new fException("Method not supported");
    }

    @Override
    public OutputStream getSockOutputStream() throws fException
    {
        Exception e = new Exception("write not supported in path:: DO NOT USE");
        e.fillInStackTrace();
        e.printStackTrace();
        // Thrown after the trace is printed, so the standard-error output appears even when the
        // caller catches and ignores the exception.
        throw new fException("Method not supported");
    }

    /**
     * Returns null instead of throwing, unlike the socket stream getters; callers must check for
     * null. getOutputStream behaves the same way.
     */
    @Override
    public fEventInputStream getInputStream()
    {
        Exception e = new Exception("getInputStream not supported in path:: DO NOT USE");
        e.fillInStackTrace();
        e.printStackTrace();
        // A caller that does not check gets a NullPointerException later, at first use. The trace
        // printed above shows where the null came from.
        return (null);
    }

    @Override
    public fEventOutputStream getOutputStream()
    {
        Exception e = new Exception("getOutputStream not supported in path:: DO NOT USE");
        e.fillInStackTrace();
        e.printStackTrace();
        return (null);
    }

    /**
     * Refused with IOException, as is write(fBaseEvent). The other write overloads and read throw
     * plain Exception.
     */
    @Override
    public boolean writeDelay(fBaseEvent event) throws IOException
    {
        Exception e = new Exception("writeDelay not supported in path:: DO NOT USE");
        e.fillInStackTrace();
        e.printStackTrace();
        // Being an IOException, this refusal is caught by a caller's IOException handler. The
        // overloads that throw plain Exception are not caught by such a handler.
        throw new IOException("Method not supported");
    }

    @Override
    public fSubject getSubject()
    {
        // The subject and both IDs are read from the base, so the wrapper reports the same
        // identity as the connection it wraps.
        return this.myBase.getSubject();
    }

    @Override
    public String getID()
    {
        return this.myBase.getID();
    }

    @Override
    public String getLocalID()
    {
        return (this.myBase.getLocalID());
    }

    /**
     * Closes the wrapped connection itself, not just this view of it.
     */
    @Override
    public void close()
    {
        this.myBase.close();
    }

    @Override
    public boolean isAlive()
    {
        // Reports the base's liveness, so a close made by any holder of the base, or through
        // close() here, shows up in this result.
        return (this.myBase.isAlive());
    }

    @Override
    public boolean write(fBaseEvent event) throws Exception
    {
        Exception e = new Exception("write not supported in path:: DO NOT USE");
        e.fillInStackTrace();
        e.printStackTrace();
        throw new IOException("Method not supported");
    }

    @Override
    public boolean write(fBaseEvent event, boolean flushInput, boolean checkReply) throws Exception
    {
        Exception e = new Exception("write not supported in path:: DO NOT USE");
        e.fillInStackTrace();
        e.printStackTrace();
        // The object thrown here is a plain Exception, so a catch for IOException around this call
        // does not stop it.
        throw new Exception("Method not supported");
    }

    @Override
    public boolean write(fBaseEvent event, boolean ToCheckRx) throws Exception
    {
        Exception e = new Exception("write not supported in path:: DO NOT USE");
        e.fillInStackTrace();
        e.printStackTrace();
        throw new Exception("Method not supported");
    }

    @Override
    public fBaseEvent read() throws Exception
    {
        Exception e = new Exception("write not supported in path:: DO NOT USE");
        e.fillInStackTrace();
        e.printStackTrace();
        // With read refused as well as every write, no event passes through this wrapper in either
        // direction. Only metadata and control calls reach the base.
        throw new Exception("Method not supported");
    }

    /**
     * Handlers are registered on the wrapped connection, so they fire for it even though writes
     * through this wrapper are refused.
     */
    @Override
    public void addReconnectionHandler(fReconnectionHandler myReconnectionHandler)
    {
        this.myBase.addReconnectionHandler(myReconnectionHandler);
    }

    @Override
    public void removeReconnectionHandler(fReconnectionHandler myReconnectionHandler)
    {
        this.myBase.removeReconnectionHandler(myReconnectionHandler);
    }

    @Override
    public Object getDisconnectedList(Object event)
    {
        // The result is returned unchanged, so its type and contents are whatever the base gives
        // for this event.
        return (this.myBase.getDisconnectedList(event));
    }

    @Override
    public long getQueueSize()
    {
        // Queue size and wouldBlock describe the base's queue, so a caller can still observe its
        // queue state without being able to write to it.
        return (this.myBase.getQueueSize());
    }

    @Override
    public boolean wouldBlock()
    {
        return (this.myBase.wouldBlock());
    }

    @Override
    public String getSelector()
    {
        return (this.myBase.getSelector());
    }

    @Override
    public long getEventTxCount()
    {
        return (this.myBase.getEventTxCount());
    }

    @Override
    public long getEventRxCount()
    {
        return (this.myBase.getEventRxCount());
    }

    @Override
    public long getLastTxTime()
    {
        return (this.myBase.getLastTxTime());
    }

    @Override
    public long getLastRxTime()
    {
        return (this.myBase.getLastRxTime());
    }

    @Override
    public long getTxTimeOut()
    {
        return (this.myBase.getTxTimeOut());
    }

    @Override
    public long getRxTimeOut()
    {
        return (this.myBase.getRxTimeOut());
    }

    @Override
    public void setTxTimeOut(long timeOut)
    {
        // Changes the timeout on the base itself, so every holder of the base sees the new value,
        // not just this wrapper.
        this.myBase.setTxTimeOut(timeOut);
    }

    @Override
    public void setRxTimeOut(long rxTimeOut)
    {
        this.myBase.setRxTimeOut(rxTimeOut);
    }

    @Override
    public int getLastTxEventId()
    {
        return (this.myBase.getLastTxEventId());
    }

    @Override
    public int getLastRxEventId()
    {
        return (this.myBase.getLastRxEventId());
    }

    @Override
    public long getOutputByteCount()
    {
        return (this.myBase.getOutputByteCount());
    }

    @Override
    public long getInputByteCount()
    {
        return (this.myBase.getInputByteCount());
    }

    @Override
    public void addConnectionQueueListener(fConnectionQueueListener l)
    {
        // The listener is attached to the base, so it is tied to the base connection rather than
        // to this wrapper.
        this.myBase.addConnectionQueueListener(l);
    }

    @Override
    public void addConnectionQueueListener(fConnectionQueueListener callback, boolean sendCommitedOnSpaceLow, boolean sendUncommitedOnSpaceLow, boolean autoRefreshCommitedQueue, boolean alreadyCommitedIsOK, boolean alreadyCommitedIsFault)
    {
        this.myBase.addConnectionQueueListener(callback, sendCommitedOnSpaceLow, sendUncommitedOnSpaceLow, autoRefreshCommitedQueue, alreadyCommitedIsOK,
                alreadyCommitedIsFault);
    }

    @Override
    public void addCloseListener(fCloseListener myCloseListener)
    {
        // Registered on the base, so it relates to the base's close. close() on this wrapper
        // closes that same base.
        this.myBase.addCloseListener(myCloseListener);
    }

    @Override
    public void setBufferSize(int size)
    {
        // Sets the size on the base even though no data can be written through this wrapper.
        this.myBase.setBufferSize(size);
    }

    @Override
    public long getLastOutputByteCount()
    {
        return (this.myBase.getLastOutputByteCount());
    }

    @Override
    public long getLastInputByteCount()
    {
        return (this.myBase.getLastInputByteCount());
    }

    @Override
    public void setUniqueId(long myID)
    {
        // Replaces the base's unique id, so other holders of the base see the new id too.
        this.myBase.setUniqueId(myID);
    }

    @Override
    public long getUniqueId()
    {
        return (this.myBase.getUniqueId());
    }

    /**
     * Serialization is passed through, so the wrapped connection's state can still be written and
     * read via this wrapper.
     */
    @Override
    public void writeExternal(fEventOutputStream os) throws IOException
    {
        this.myBase.writeExternal(os);
    }

    @Override
    public void readExternal(fEventInputStream is) throws IOException, ClassNotFoundException
    {
        // Reading state in through this wrapper changes the base in place, even though event
        // writes through it are refused.
        this.myBase.readExternal(is);
    }
}
