/*
 * Wraps one output stream of a proxied connection so written bytes reach it through explicit
 * flushes, either at once or later by a shared background thread. Every live manager sits in a
 * static registry. Creating the first one starts the ForwardFlusher daemon, and closing the last
 * one stops it. The flusher wakes every few milliseconds, copies the registry and flushes each
 * manager that write left marked, holding the manager's lock as write does.
 */
package com.zalvavio.nirvana.server.proxyHandler;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.threads.fThread;
import com.zalvavio.nirvana.server.jdk.nJDKHelper;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class ClientOutputStreamManager
{
    /**
     * Keyed by the manager itself; its own lock also covers creating and stopping myFlusher.
     */
    private static LinkedHashMap myConnections = new LinkedHashMap();
    private static ForwardFlusher myFlusher;
    
    private OutputStream myOut;
    private boolean closed;
    private boolean needsFlush;
    private long myLastFlush;
    /**
     * Bytes written since the last flush, cleared by flush.
     */
    private long myWritten;
    
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public ClientOutputStreamManager(OutputStream strm)
    {
        myOut = strm;
        closed = false;
        
        synchronized (myConnections)
        {
	        if (myConnections.size() == 0)
	        {
	            myFlusher = new ForwardFlusher();
	        }
	        
	        myConnections.put(this,this);
        }
    }
    
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public void close()
    {
        synchronized (myConnections)
        {
        	myConnections.remove(this);
	        if (myConnections.size() == 0)
	        {
	            if (myFlusher != null)
	                myFlusher.close();
	            
	            // Cleared so the next manager created starts a fresh flusher.
	            myFlusher = null;
	        }
        }
        closed = true;
    }
    
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public void flush()
    	throws IOException
    {
        // Flushes through the connection factory with ClientProxy.myTimeout, then resets the
        // pending state; if the flush throws, needsFlush and the counters keep their values.
        nJDKHelper.getConnectionFactory().flushStream(myOut, ClientProxy.myTimeout);
        needsFlush = false;
        myLastFlush = fTimer.getTicks();
        myWritten = 0;
    }
    
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public boolean needsFlush()
    {
        return needsFlush;
    }
    
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public long getLastFlush()
    {
        return myLastFlush;
    }
    
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public void write(byte[] data, int len)
    	throws IOException
	{
        // Once closed, any further write fails with EOFException instead of reaching the stream.
        if (closed)
            throw new EOFException("Stream has been closed");
        
        myOut.write(data, 0, len);

        long curtime = fTimer.getTicks();	        
        
        synchronized(this)
        {
            myWritten += len;
            
            // The byte count alone forces a flush once it exceeds ClientProxy.myBufferSize. With
            // 10240 and writes of 4000, the totals go 4000, 8000, 12000; the third write flushes
            // and resets the count to zero.
            if  ( (curtime + ClientProxy.myDelayTime > myLastFlush)||(myWritten > ClientProxy.myBufferSize))
            {
                flush();
            }
            else
            {
                // Left for the flusher thread to pick up on its next pass.
                needsFlush = true;
            }
        }
	}
    
    //--------------------------------------------------------------
    //  Flush all output streams at least every X ms
    //--------------------------------------------------------------
    static public class ForwardFlusher extends fThread
    {
        volatile boolean run;
        
        public ForwardFlusher()
        {
            setDaemon(true);
            setName("Forward Stream Monitor");
            run = true;
            start();
        }
        
        public void close()
        {
            run = false;
        }
        
        public void run()
        {
            boolean didfl = false;
            while (run)
            {
                try
                {
        			// After a pass that flushed it waits myMaxDelay, otherwise twice that, so with
        			// the default 5 it sleeps 5 or 10 between passes.
        			if (didfl)
        			    fJDKHelper.park(ClientProxy.myMaxDelay);
        			else
        			    fJDKHelper.park(ClientProxy.myMaxDelay * 2);
        			if (run)
        			{
            			Iterator itr;
            			synchronized (myConnections)
            			{
            			    // Iterates a copy so the registry lock isn't held while flushing, and
            			    // managers may be added or removed meanwhile.
            			    itr = new LinkedHashMap(myConnections).values().iterator();
            			}
            			didfl = false;
            			while (itr.hasNext() && run)
            			{
            			    ClientOutputStreamManager strm = (ClientOutputStreamManager) itr.next();
            			    if (strm.needsFlush())
            			    {
            			        // Same lock as write, so a flush can't interleave with a write's
            			        // count update.
            			        synchronized(strm)
            			        {
            			            strm.flush();
            			            didfl = true;
            			        }
            			    }
            			}
        			}
        			else
        			    break;
                } catch (Exception e)
                {
                    
                }
            }
        }
    }
}
