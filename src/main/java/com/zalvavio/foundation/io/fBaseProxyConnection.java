/*
 * Wraps an existing connection so that events written to it are handed to a subclass's
 * processEvent hook instead of being sent over the network. Identity, subject, queue, timeout and
 * traffic-counter queries are forwarded to the wrapped connection, so the proxy reports the same
 * state as the connection it wraps. Stream accessors return null and close does nothing. Reading,
 * listener registration and serialization throw Error.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class fBaseProxyConnection implements fBaseConnection
{
	/**
	 * The wrapped connection, fixed at construction; every delegating method reads it, so it is
	 * shared with any other holder of the same connection.
	 */
	private final fBaseConnection actual;
        
        /**
         * A null conn is stored as is, and each delegating method would then throw
         * NullPointerException.
         */
        public fBaseProxyConnection(fBaseConnection conn)
        {
              actual = conn;
        }
        
        public fBaseConnection getBaseConnection()
        {
                return actual;
        }
        
        /**
         * The single sink for all three write overloads; an exception thrown here propagates out
         * of write to the caller.
         */
        public abstract void processEvent(fBaseEvent evt) throws Exception;
        
	/**
	 * Returns null rather than the wrapped connection's streams, so callers must check for null
	 * before using them.
	 */
	public InputStream getSockInputStream() throws fException
	{
	 return null;
	}

	public OutputStream getSockOutputStream() throws fException
	{
	 return null;
	}

	/**
	 * Forwarded to the wrapped connection, unlike write, so a delayed write bypasses processEvent.
	 */
	public boolean writeDelay(fBaseEvent event) throws IOException
	{
 	 return actual.writeDelay(event);
	}

	public fEventInputStream getInputStream()
	{
	 return null;
	}

	public fEventOutputStream getOutputStream()
	{
	 return null;
	}

	public fSubject getSubject()
	{
	 return actual.getSubject();
	}

	public String getID()
	{
	 return actual.getID();
	}

	public String getLocalID()
	{
	 return actual.getLocalID();
	}

	/**
	 * Deliberately empty: closing the proxy leaves the wrapped connection open.
	 */
	public void close()
	{
 
	}

	public boolean isAlive()
	{
 	  return actual.isAlive();
	}

	/**
	 * Returns true whenever processEvent completes; the result says nothing about delivery.
	 */
	public boolean write(fBaseEvent event) throws Exception
	{
	 processEvent(event);
	 return true;
	}

	/**
	 * bWaitSent and bUncompressed are ignored; the event goes straight to processEvent.
	 */
	public boolean write(fBaseEvent event, boolean bWaitSent,
		boolean bUncompressed) throws Exception
	{
           processEvent(event);
	  return true;
	}

	public boolean write(fBaseEvent event, boolean bWaitSent) throws Exception
	{
          processEvent(event);

	  return true;
	}

	/**
	 * Throws java.lang.Error, which is not a subclass of Exception, so catch (Exception) blocks in
	 * callers will not catch it.
	 */
	public fBaseEvent read() throws Exception
	{
	  throw new Error("Not Supported");
	}

	public void addReconnectionHandler(fReconnectionHandler handler)
	{
      throw new Error("Not Supported");	    
	}

	public void removeReconnectionHandler(fReconnectionHandler handler)
	{
      throw new Error("Not Supported");	    

	}

	public Object getDisconnectedList(Object handler)
	{
      throw new Error("Not Supported");
	}

	/**
	 * The counters, times and sizes from here on come from the wrapped connection, so events
	 * passed to processEvent are not counted unless the subclass sends them through it.
	 */
	public long getQueueSize()
	{
		return actual.getQueueSize();
	}

	public boolean wouldBlock()
	{
	      return actual.wouldBlock();
	}

	public String getSelector()
	{
	      return actual.getSelector();
	}

	public long getEventTxCount()
	{
		return actual.getEventTxCount();
	}

	public long getEventRxCount()
	{
		return actual.getEventRxCount();
	}

	public long getLastTxTime()
	{
	      return actual.getLastTxTime();
	}

	public long getLastRxTime()
	{
	      return actual.getLastRxTime();
	}

	public long getTxTimeOut()
	{
	      return actual.getTxTimeOut();
	}

	public long getRxTimeOut()
	{
	      return actual.getRxTimeOut();
	}

	/**
	 * Changes the timeout on the wrapped connection itself, which affects every user of that
	 * connection.
	 */
	public void setTxTimeOut(long timeout)
	{
             actual.setTxTimeOut(timeout);
	}

	public void setRxTimeOut(long timeout)
	{
              actual.setRxTimeOut(timeout);
	}

	public int getLastTxEventId()
	{
	      return actual.getLastTxEventId();
	}

	public int getLastRxEventId()
	{
	      return actual.getLastRxEventId();
	}

	public long getOutputByteCount()
	{
	      return actual.getOutputByteCount();
	}

	public long getInputByteCount()
	{
          return actual.getInputByteCount();
	}

	public void addConnectionQueueListener(fConnectionQueueListener listener)
	{
	      throw new Error("Not Supported");

	}

	public void addConnectionQueueListener(fConnectionQueueListener listener,
		boolean bListenForMemoryCallback, boolean bListenForPublishCallback,
		boolean bListenForSwapCallback, boolean bListenForReadCallback,
		boolean bListenForDestinationCallback)
	{
	      throw new Error("Not Supported");
	}

	public void addCloseListener(fCloseListener listener)
	{
	      throw new Error("Not Supported");

	}

	public void setBufferSize(int sizeKb)
	{
	      throw new Error("Not Supported");

	}

	public long getLastOutputByteCount()
	{
	      return actual.getLastOutputByteCount();
	}

	public long getLastInputByteCount()
	{
	      return actual.getLastInputByteCount();
	}

	/**
	 * Unlike getUniqueId, which reads the wrapped connection's id, setting the id is refused with
	 * Error.
	 */
	public void setUniqueId(long id)
	{
      throw new Error("Not Supported");
	}

	public long getUniqueId()
	{
	      return actual.getUniqueId();
	}

	public void writeExternal(fEventOutputStream oos) throws IOException
	{
      throw new Error("Not Supported");
	}

	public void readExternal(fEventInputStream ois) throws IOException
	{
      throw new Error("Not Supported");
	}

}
