package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.fCircularQueue;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fQueueFullException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implementation of a connection for the foundation layer. This is
 * slightly strange in that we use this structure for both sides of
 * the communication.
 * 
 * The LHS represents the pathway from connect to accept. And the RHS
 * represents the pathway from accept to connect.
 */
public class fLoopConnection extends fConnection
{
    /** Used in class versioning */
    public static String sClassVersion = "$Name: not supported by cvs2svn $" + " - $Revision: 1.35 $";
    
    /**
     * The queue for incoming data  
     */
    protected transient fCircularQueue rxQueue = null;
    
    
    /**
     * The queue for outgoing data
     */
    protected transient fCircularQueue txQueue = null;
    
    private fLoopConnectionAsyncReadHandler myReadHandler;
    private fSubject mySubject;
    /**
     * The other side of the loop. It is set on both sides only when the second constructor runs,
     * and isAlive, write and read all use it.
     */
    private fLoopConnection myRxConnection;
    private boolean myEnableQueueing = true;
    
    /**
     * Creates one side of a loop connection. The receiving queue is set
     * when the other side is created with this connection.
     * 
     * @param rSubject subject used at connection time
     * @param rDriver driver for the connection
     * @param rFactory to use in the reader/writers
     */
    public fLoopConnection(fSubject rSubject, fDriver rDriver, fBaseEventFactory rFactory)
    {
        super();
        isAlive = true;
        mySubject = rSubject;

        txQueue = new fCircularQueue(8192);
        rxQueue = null;
        myDriver = rDriver;
        myFactory = rFactory;
        id = myDriver.getConnectionDetails().toString();
    }
    
    /**
     * Creates the other side of a loop connection and links the queues of
     * both sides together.
     * 
     * @param rSubject subject used at connection time
     * @param rRxConnection the other side of the loop
     * @param rDriver driver for the connection
     * @param rFactory to use in the reader/writers
     */
    public fLoopConnection(fSubject rSubject, fLoopConnection rRxConnection, fDriver rDriver, fBaseEventFactory rFactory)
    {
        super();
        myDriver = rDriver;
        isAlive = true;
        mySubject = rSubject;
        
        txQueue = new fCircularQueue(8192);
        myFactory = rFactory;
        // Each side reads from the other side's txQueue, so an event put on one side's txQueue is
        // read by the peer.
        myRxConnection = rRxConnection;
        myRxConnection.myRxConnection = this;
        rxQueue = rRxConnection.txQueue;
        myRxConnection.rxQueue = txQueue;
        id = myDriver.getConnectionDetails().toString();
    }

    /**
     * Registers  the specified handler as the rEvent manager to which
     * rEvents will be dispatched as required
     * 
     * @param rHandler to be used for rEvent handling
     */
    public void registerHandler(fConnectionHandler rHandler) throws Exception
    {
        myHandler = rHandler;
        // The read handler must exist before the peer's writes can deliver through it. Until then,
        // queued writes only notify the queue.
        myReadHandler = new fLoopConnectionAsyncReadHandler(this);
    }

    /**
     * Gets the driver interface that was used to connect for this connection
     * 
     * @return driver interface
     */
    public fDriver getDriver()
    {
        return myDriver;
    }
    
    /**
     * Gets whether queueing is active on the connection
     * @return queueing is active
     */
    public boolean isEnableQueueing()
    {
        return myEnableQueueing;
    }

    /**
     * Sets whether queueing is active on the connection
     * @param queueing boolean to queue
     */
    public void setEnableQueueing(boolean queueing)
    {
        myEnableQueueing = queueing;
    }

    /**
     * Gets the current sending buffer size.
     * 
     * @return Length of the queue for rEvents being sent off to the server
     */
    public long getQueueSize() 
    { 
        return txQueue.size(); 
    }
    
    
    /**
     * Gets the connection details for the connection.
     * 
     * @return connection details
     */
    public fConnectionDetails getConnectionDetails()
    {
        return myDriver.getConnectionDetails();
    }

    /**
     * Gets the subject that was used at connection time
     * 
     * @return subject that was used at connection time (if any)
     */
    public fSubject getSubject()
    {
        return mySubject;
    }

    /**
     * Close listeners are ignored by loop connections
     * 
     * @param listener close listener
     */
    public void addCloseListener(fCloseListener listener)
    {
    }
    
    /**
     * Buffer sizes are ignored by loop connections
     * 
     * @param size buffer size
     */
    public void setBufferSize(int size)
    {
    }
    
    /**
     * Gets the id of this connection
     * 
     * @return the id of this connection
     */
    public String getID()
    {
        return id;
    }

    /**
     * Gets the local id of this connection
     * 
     * @return the local id of this connection
     */
    public String getLocalID()
    {
        return localId;
    }

    /**
     * Close this connection
     */
    public void close()
    {
        try
        {
            if(isAlive == false)
                return;
            // Cleared before the listener, handler and peer are told. When the peer's close calls
            // back into this one, it returns at once instead of recursing.
            isAlive = false;
            if ( myCloseListener != null )
                myCloseListener.closed();
            if(myHandler != null) 
                myHandler.closeHandler();
            if ( myRxConnection != null )
                myRxConnection.close();
        }
        catch(Throwable e)
        {
            // Nothing much we can do here...
        }
    }

    /**
     * Add a reconnection handler to the client. The handler is called with
     * the connection when the qos is sufficiently low to warrant more 
     * rEvents.
     * 
     * @param handler fReconnectionHandler
     */
    public void addReconnectionHandler(fReconnectionHandler handler)
    {
        // Locked because fireReconnectList removes entries from this list on another thread.
        synchronized(disconnectedList)
        {
            disconnectedList.add(handler);
        }
    }
    
    /**
     * Takes one event from the incoming queue. When fewer than 10 remain, the peer's waiting
     * reconnection handlers are fired, outside the queue lock.
     */
    protected fBaseEvent popFromQueue()
    {
        boolean notify = false;
        fBaseEvent event = null;
        synchronized(rxQueue)
        {
            event = (fBaseEvent) rxQueue.get();
            notify = (rxQueue.size() < 10);
        }
        if ( notify ) 
            myRxConnection.fireReconnectList();
        return event;
    }
    
    /**
     * Is this connection alive and able to use to send data  
     * 
     * @return true if it is okay otherwise false
     */
    public boolean isAlive()
    {
        // A loop connection is alive only while both sides are open.
        return isAlive && myRxConnection.isAlive;
    }
    
    /**
     * Passes an event to the other side of the loop, either directly to its
     * read handler or through the queue.
     * 
     * @param ev to be sent
     * @return true once the event has been passed on
     */
    public boolean write(fBaseEvent ev) throws Exception
    {
        // Counters are updated before the alive checks, so writes that throw are still counted.
        myEventTxCount++;
        myLastTxTime = fTimer.currentTimeMillis();
        if ( myRxConnection.isAlive == false )
        {
            throw new IOException("Loop connection has been closed");
        }
        
        if ( isAlive == false )
        {
            throw new IOException("Connection closed");
        }
        
        // With queueing off, the original event, not a clone, goes straight to the peer's read
        // handler on this thread. The peer must have registered a handler.
        if (myEnableQueueing == false)
        {
           myRxConnection.myReadHandler.process(ev);
        }
        else
        {
            synchronized(txQueue)
            {
                // A processed clone is queued so the receiver does not share the sender's object.
                // If cloning fails, the original is queued.
                txQueue.put(checkEvent(ev));
                if ( myRxConnection.myReadHandler != null)
                {
                    myRxConnection.myReadHandler.dataReady();
                }
                else
                {
                    // With no read handler on the peer, a reader blocked in read() on this same
                    // queue is woken instead.
                    txQueue.notify();
                }
            }
            
        }
        return true;
    }
    
    /**
     * Returns a clone with processLoopback applied. On any failure it prints the stack trace and
     * returns the original event unchanged.
     */
    private fBaseEvent checkEvent(fBaseEvent ev)
    {
        try
        {
            fBaseEvent result = ev.getClone();
            result.processLoopback();
            return result;
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            return ev;
        }
    }

    public long getLastOutputByteCount()
    {
        // TODO Correctly implement this
        return 0;
    }

    public long getLastInputByteCount()
    {
        // TODO Correctly implement this
        return 0;
    }

    public long getOutputByteCount()
    {
        // TODO Correctly implement this
        return 0;
    }
    
    public long getInputByteCount()
    {
        // TODO Correctly implement this
        return 0;
    }
    
    /**
     * More than 100 queued events counts as would-block, and blocking writes wait on this.
     */
    public boolean wouldBlock()
    {
        return txQueue.size() > 100;
    }

    public InputStream getSockInputStream() throws fException
    {
        return null;
    }

    public OutputStream getSockOutputStream() throws fException
    {
        return null;
    }    

    public void readExternal(fEventInputStream input) throws IOException, ClassNotFoundException
    {
    }

    public void writeExternal(fEventOutputStream output) throws IOException
    {
    }

    public String getSelector()
    {
        return null;
    }

    /**
     * Flushing has no meaning for a loop, so the flag is ignored.
     */
    public boolean write(fBaseEvent ev, boolean block, boolean flush) throws Exception
    {
        return write(ev, block);
    }

    public boolean write(fBaseEvent ev, boolean block) throws Exception
    {
        myEventTxCount++;
        myLastTxTime = fTimer.currentTimeMillis();
        if ( myRxConnection.isAlive == false )
        {
            throw new IOException("Loop connection has been closed");
        }
        
        if ( isAlive == false )
        {
            throw new Exception("Connection closed");
        }
        
        // Queues when the peer has no read handler or queueing is on. Otherwise the clone goes
        // straight to the peer's handler on this thread.
        if (myRxConnection.myReadHandler == null || myEnableQueueing)
        {
            synchronized(txQueue)
            {
                txQueue.put(checkEvent(ev));
                if ( myRxConnection.myReadHandler != null)
                {
                    myRxConnection.myReadHandler.dataReady();
                }
                // The event is already queued before this check, so a non-blocking write that
                // throws fQueueFullException has still delivered it. A blocking write waits in 1
                // ms steps, releasing the queue lock, until at most 100 remain or this side
                // closes.
                if ( wouldBlock() )
                {
                    if ( block == false )
                        throw new fQueueFullException("Full Queue");
                    else
                        while (wouldBlock() && isAlive){try{txQueue.wait(1);}catch(Exception e){}}
                }
                
                txQueue.notify();
            }
        }
        else
        {
            myRxConnection.myReadHandler.process(checkEvent(ev));
        }
        return true;
    }

    public fBaseEvent read() throws Exception
    {
        myEventRxCount++;
        myLastRxTime = fTimer.currentTimeMillis();
        if ( myRxConnection.isAlive == false )
        {
            throw new IOException("Loop connection has been closed");
        }
        
        // Fires the peer's reconnection handlers before waiting for data.
        if ( myRxConnection.disconnectedList.size() != 0 )
           myRxConnection.fireReconnectList();
        
        synchronized(rxQueue)
        {
            // Waits in 100 ms steps so a close on the peer is seen even without a notify. It
            // leaves only with an event or an IOException.
            while(rxQueue.size()==0)
            {
                rxQueue.wait(100);
                if ( myRxConnection.isAlive  == false )
                {
                    throw new IOException("Loop connection has been closed");
                }
            }
            
            return (fBaseEvent)rxQueue.get();
        }
    }

    /**
     * Each handler is removed under the list lock and then called outside it. A handler that
     * throws is logged and does not stop the rest.
     */
    private void fireReconnectList()
    {
        while(disconnectedList.size()!=0)
        {
            fReconnectionHandler handler = null;
            synchronized(disconnectedList)
            {
                if (disconnectedList.size() == 0)
                    break;
                handler = disconnectedList.remove(0);
            }
            try
            {
                if ( handler != null )
                    handler.reconnect(this);
            }
            catch(Exception e)
            {
                fLogger.println(fLogger.sFailure,e);
            }
        }
    }

    public void processObject(Object obj, long expires)
    {
        
    }

    public int getSize()
    {
        return 0;
    }

}
