/*
 * Wraps another fBaseConnection so that outgoing events are passed on only when they match an
 * fFilter, while reads, statistics, listeners and closing are forwarded to the wrapped connection
 * unchanged. Each write asks checkEvent first and returns false, without touching the wrapped
 * connection, when the filter rejects the event. The selector string is kept alongside the filter
 * and is serialized after the wrapped connection's own data. The send and receive timeouts are
 * held by this wrapper rather than by the wrapped connection.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class fFilterConnection implements fBaseConnection
{
	/** Used in class versioning */
    public static String sClassVersion = "$Name: not supported by cvs2svn $" + " - $Revision: 1.30 $";

	/**
	 * A null filter lets every event through; see checkEvent.
	 */
	private fFilter myFilter;
	private fBaseConnection myCon;
	private String mySelector;
	/**
	 * Both timeouts default to 300000 ms, or five minutes. They are only read and set through the
	 * getters and setters below and are not passed to the wrapped connection.
	 */
	private long rxTimeOut=300000;
	private long txTimeOut=300000;
	
	public fFilterConnection(fBaseConnection con,fFilter filter, String selector)
	{
		myCon = con;
		myFilter = filter;
		mySelector=selector;
	}
	
	/**
	 * Leaves the wrapped connection null, so every forwarding method throws NullPointerException
	 * until readExternal builds one.
	 */
	public fFilterConnection()
	{
	}
	
	public void addCloseListener(fCloseListener listener)
    {
        myCon.addCloseListener(listener);
    }

	public void setBufferSize(int bufferSize)
    {
        myCon.setBufferSize(bufferSize);
    }

	public fBaseConnection getConnection()
    {
        return myCon;
    }

    public InputStream getSockInputStream() throws fException
    {
        return myCon.getSockInputStream();
    }

    public OutputStream getSockOutputStream() throws fException
    {
        return myCon.getSockOutputStream();
    }

	public  fEventInputStream getInputStream()
    {
        return myCon.getInputStream();
    }

    public fEventOutputStream getOutputStream()
    {
        return myCon.getOutputStream();
    }

    public fSubject getSubject()
    {
        return myCon.getSubject();
    }
    
    public String getID()
    {
        return myCon.getID();
    }

    public String getLocalID()
    {
        return myCon.getLocalID();
    }

    public void setUniqueId(long id)
    {
        myCon.setUniqueId(id);
    }

    public long getUniqueId()
    {
        return myCon.getUniqueId();
    }

    public void close()
    {
        myCon.close();
    }

    public long getEventTxCount()
    {
        return myCon.getEventTxCount();
    }

    public long getOutputByteCount()
    {
        return myCon.getOutputByteCount();
    }

    public long getInputByteCount()
    {
        return myCon.getInputByteCount();
    }

    public long getLastOutputByteCount()
    {
        return myCon.getLastOutputByteCount();
    }

    public long getLastInputByteCount()
    {
        return myCon.getLastInputByteCount();
    }

    public long getEventRxCount()
    {
        return myCon.getEventRxCount();
    }

    public long getLastTxTime()
    {
        return myCon.getLastTxTime();
    }

    public long getLastRxTime()
    {
        return myCon.getLastRxTime();
    }

    public long getTxTimeOut()
    {
        return txTimeOut;
    }

    public long getRxTimeOut()
    {
        return rxTimeOut;
    }

    public void setTxTimeOut(long ms)
    {
        txTimeOut = ms;
    }

    public void setRxTimeOut(long ms)
    {
        rxTimeOut = ms;
    }

    public int getLastTxEventId()
    {
        return myCon.getLastTxEventId();
    }

    public int getLastRxEventId()
    {
        return myCon.getLastRxEventId();
    }

    public boolean isAlive()
    {
        return myCon.isAlive();
    }
    
    public boolean wouldBlock()
    {
        return myCon.wouldBlock();
    }

    /**
     * The three write overloads are synchronized on this wrapper, so the filter check and the
     * matching write to the wrapped connection form one step for other writes through the same
     * wrapper. A true result means the event passed the filter and the wrapped write returned
     * without throwing.
     */
    public synchronized boolean write(fBaseEvent ev) throws Exception
    {
    	if (checkEvent(ev))
    	{
    		myCon.write(ev);
    		return true;
    	}
    	return false;
    }

    public synchronized boolean write(fBaseEvent ev, boolean block) throws Exception
    {
    	if (checkEvent(ev))
    	{
    		myCon.write(ev,block);
    		return true;
    	}
    	return false;
    }

    public synchronized boolean write(fBaseEvent ev, boolean block,boolean flush) throws Exception
    {
    	if (checkEvent(ev))
    	{
    		myCon.write(ev,block,flush);
    		return true;
    	}
    	return false;
    }

    /**
     * The result depends only on the wrapped connection's ID length, plus five; an ID of 12
     * characters gives 4 + 12 + 1 = 17.
     */
    public int getSize()
    {
        return 4+myCon.getID().length()+1;
    }

    public long getQueueSize()
    {
        return myCon.getQueueSize();
    }

    /**
     * Incoming events are not filtered; only writes go through checkEvent.
     */
    public fBaseEvent read() throws Exception
    {
    	return myCon.read();
    }

    public void addReconnectionHandler(fReconnectionHandler h)
    {
        myCon.addReconnectionHandler(h);
    }
    
    public void removeReconnectionHandler(fReconnectionHandler h)
    {
        myCon.removeReconnectionHandler(h);
    }

    public Object getDisconnectedList(Object security) 
    { 
        return myCon.getDisconnectedList(security);
    }

    public String getSelector()
    {
    	return mySelector;
    }

    public String toString()
    {
        return myCon.toString();
    }

    /**
     * Reads in the same order that writeExternal writes: the wrapped connection's data first, then
     * the selector. The wrapped connection is always rebuilt as a plain fConnection, and no filter
     * is read, so myFilter keeps whatever value it already had.
     */
    public void readExternal(fEventInputStream input) throws IOException, ClassNotFoundException
    {
        myCon = new fConnection();
        myCon.readExternal(input);
        mySelector = input.readString();
    }

    public void writeExternal(fEventOutputStream output) throws IOException
    {
        myCon.writeExternal(output);
        output.writeString(mySelector);
    }

    /**
     * Replaces the filter and selector together; a null filter turns filtering off for later
     * writes.
     */
    public void setFilter(fFilter filter, String selector)
    {
        myFilter = filter;
        mySelector = selector;
    }

    /**
     * With a filter set, the result is whatever isMatch returns for the event; without one, every
     * event is accepted.
     */
    public boolean checkEvent(fBaseEvent ev)
    {
        if ( myFilter != null )
            return myFilter.isMatch(ev);
        else
            return true;
    }

    public void addConnectionQueueListener(fConnectionQueueListener listener)
    {
        myCon.addConnectionQueueListener(listener);
    }
    
    public void addConnectionQueueListener(fConnectionQueueListener listener, boolean includeAck, boolean includeHeartbeat, boolean includeUAck, 
                                           boolean includeRTT, boolean includeData)
    {
        myCon.addConnectionQueueListener(listener);
    }
    
    /**
     * Gets the filter being used for the connection
     * @return filter being used
     */
    public fFilter getFilter()
    {
        return myFilter;
    }
}
