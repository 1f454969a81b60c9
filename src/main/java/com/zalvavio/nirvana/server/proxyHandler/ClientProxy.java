/*
 * Relays bytes both ways between an accepted client connection and a new connection to a remote
 * name, counting bytes per proxy and in shared totals. Each direction runs as an
 * AsyncReaderListener on the common thread pool when the source driver reads asynchronously.
 * Otherwise it runs as a StreamReadWriter thread of its own. Both kinds write through a
 * ClientOutputStreamManager. Live proxies sit in a static registry used for status and bandwidth
 * reports. End of stream, an I/O error or the session byte limit in either direction closes the
 * whole proxy, which notifies the throughput listener and closes both drivers.
 */
package com.zalvavio.nirvana.server.proxyHandler;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fDriverFactory;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.utils.Base64;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.events.nFanoutStatus;
import com.zalvavio.nirvana.server.jdk.nJDKHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;

public class ClientProxy
{
    /**
     * Totals for all proxies; unlike the per-proxy counts they are never reset.
     */
    private static long myFromClientCount;
    private static long myFromServerCount;
    
    /**
     * Tuning values shared by every proxy and output manager: read buffer size in bytes, plus the
     * values ClientOutputStreamManager uses for flushing and for its flusher's sleep.
     */
    public static int myBufferSize = 10240;
    public static long myTimeout = 120000L;
    public static int myDelayTime = 5;
    public static long myMaxDelay = 5L;
    
	/**
	 * Keyed by the proxy itself; its lock guards registering, removal and both report loops.
	 */
	public static HashMap myCurrentClients = new HashMap();
	
	public static long getTotalFromClientCount()
	{
	    return myFromClientCount;
	}
	
    public static long getTotalFromServerCount()
    {
        return myFromServerCount;
    }
    
    public static Iterator getConnections()
	{
		return myCurrentClients.keySet().iterator();
	}
	
	public static Vector generateStats()
	{
	    Vector ret = new Vector();
	    // Holding the registry lock keeps proxies from registering or closing mid-report.
	    synchronized(myCurrentClients)
	    {
	        Iterator itr = myCurrentClients.keySet().iterator();
	        while (itr.hasNext())
	        {
	            ClientProxy cp = (ClientProxy) itr.next();
	            nFanoutStatus stat = new nFanoutStatus();
	            stat.setConnectTime(cp.getConnectTime());
	            stat.setForwardHost(cp.getForwardedHost());
	            stat.setReceivedCount(cp.getFromClient());
	            stat.setRemoteHost(cp.getRemoteId());
	            stat.setSentCount(cp.getFromServer());
	            stat.setSubject(cp.getName());
	            ret.add(stat);
	        }
	    }
	    return ret;
	}
	
	public static Vector generateBandwidthStats()
	{
	    Vector ret = new Vector();
	    synchronized(myCurrentClients)
	    {
	        Iterator itr = myCurrentClients.keySet().iterator();
	        while (itr.hasNext())
	        {
	            ClientProxy cp = (ClientProxy) itr.next();
	            // The class lock, shared with addForwarded, makes the read and the reset one step,
	            // so bytes counted between them aren't lost. Each report therefore holds the
	            // counts since the previous one.
	            synchronized(ClientProxy.class)
	            {
	                nRealmUsageStats stat = new nRealmUsageStats(cp.connection.getPort(), cp.getFromClient(), cp.getFromServer()); 
	                cp.resetBandwidthMetrics();
	                ret.add(stat);
	            }
	        }
	    }
	    return ret;
	}
	
    private String myName;
    private String myForwarded;
    private fDriver myClient;
    private fDriver myServer;
    /**
     * Set only under the registry lock by the first close; later calls return early.
     */
    private boolean isClosed;
    private StreamReader myInReader;
    private StreamReader myOutReader;
    /**
     * Per-proxy counts since the last bandwidth reset; the session limit checks compare their sum.
     */
    private long fromClient;
    private long fromServer;
    private long myConnectTime;
    private fConnectionDetails connection;
    /**
     * Milliseconds slept before forwarding each chunk, in both directions; zero means no delay.
     */
    private int shapedDelay;

	/**
	 * This ClientProxy creates the necessary adapter drivers and takes in the connections socket 
	 * driver. It then registers the relevant Stream readers and the drivers, then the connection
	 * is ready to pass on
	 *  
	 * @param driver
	 * @param forward
	 * @throws Exception
	 */
	public ClientProxy(fDriver driver, String forward) throws Exception
	{        
	    myClient = driver;
	    myName = myClient.getSubject().toString();
	    isClosed = false;
	    myForwarded = forward;
	   
	    //----------------------------------------------
	    //  Connect to the forward site under the given stream name
	    //----------------------------------------------
        String srvrname = "forwarded:" + Base64.encode(fStringByteConverter.convert(myName));
	    fDriverFactory fac = nJDKHelper.getConnectionFactory().create(srvrname);
	    fac.addConnection(forward);
	    myServer = fac.connect(1, true);
	    // The port of the first and only configured connection identifies this proxy to the
	    // throughput listener and in bandwidth stats.
	    connection = fac.getConnectionList().elementAt(0);
	    
	    if (myClient.supportAsyncReading())
        {
            // true marks the client-to-server direction, counted in fromClient; the
            // server-to-client reader passes false.
            myInReader = new AsyncReaderListener(myClient, myServer.getOutputStream(), true);
            myClient.registerListener((AsyncReaderListener)myInReader);
        }
        else
        {
            myInReader = (new StreamReadWriter(myClient.getInputStream(), myServer.getOutputStream(), true));
        }
        
        if (myServer.supportAsyncReading())
        {
            myOutReader = new AsyncReaderListener(myServer, myClient.getOutputStream(), false);
            myServer.registerListener((AsyncReaderListener)myOutReader);            
        }
        else
        {
            myOutReader = (new StreamReadWriter(myServer.getInputStream(), myClient.getOutputStream(), false));
        }
	    
        // A StreamReadWriter starts reading in its constructor and may already have closed the
        // proxy, so a closed proxy isn't registered.
        synchronized(myCurrentClients)
        {
            if (!isClosed)
                myCurrentClients.put(this,this);
        }
        
        myConnectTime = System.currentTimeMillis();
        
        ClientAcceptHandler handler = ClientAcceptHandler.getInstance();
        if(handler.getThroughputListener()!=null)
        {
        	// Asked once per connection; setShaped can change the delay later.
        	shapedDelay = handler.getThroughputListener().delay(this.connection.getPort());
        }else
        {
        	shapedDelay = 0;
        }
	}

	public long getConnectTime()
	{
	    return myConnectTime;
	}
	
	public String getName()
	{
	    return myName;
	}
	
	public String getForwardedHost()
	{
	    return myForwarded;
	}
	
	public String getRemoteId()
	{
	    return myClient.getId();
	}
	
	public long getFromClient()
	{
	    return fromClient;
	}
	
	public long getFromServer()
	{
	    return fromServer;
	}
	
	public int getServerPort()
	{
	    return connection.getPort();
	}
	
	/**
	 * Resets the bandwidth usage counters, usualy done when the counts have been collected.
	 */
	public void resetBandwidthMetrics()
	{
		// Class lock, as addForwarded uses, so a reset can't drop a chunk being added.
		synchronized(ClientProxy.class)
		{
			fromClient = 0L;
			fromServer = 0L;
		}
	}
	
	/**
	 * Adds a forwarded chunk to this proxy's count and the shared total for its direction.
	 */
	private void addForwarded(boolean inBound, int bytes)
	{
		synchronized(ClientProxy.class)
		{
			if (inBound)
			{
				fromClient += bytes;
				myFromClientCount += bytes;
			}
			else
			{
				fromServer += bytes;
				myFromServerCount += bytes;
			}
		}
	}
	
	public int getShaped()
	{
		return shapedDelay;
	}
	
	/**
	 * Allows users to set an additional delay.
	 * @param shapedDelay delay is in ms
	 */
	public void setShaped(int shapedDelay)
	{
		this.shapedDelay = shapedDelay;
	}
	
	public void close()
	{
		if (isClosed)
		    return;
		
		// Second check under the lock so that, of two racing callers, only one goes on to notify
		// and close.
		synchronized(myCurrentClients)
		{
		    if (isClosed)
		        return;
		    isClosed = true;
		    myCurrentClients.remove(this);
		}
		
        ClientAcceptHandler handler = ClientAcceptHandler.getInstance();
        if(handler.getThroughputListener()!=null)
        {
        	// Reports the counts since the last bandwidth reset, not whole-session totals.
        	handler.getThroughputListener().onClose(this.connection.getPort(), this.fromClient, this.fromServer);
        }
		fLogger.println(fLogger.sLog, "ProxyForward: Disconnect for " + myName);

		// Each reader's close calls back into this method, which returns at once since isClosed is
		// already set.
		myInReader.close();
		myOutReader.close();
        try
        {
            myClient.close();
        } catch (Exception e)
        {
        }
        
        try
        {
            myServer.close();
        } catch (Exception e)
        {
            
        }
	}

	/**
	 * Thread-per-direction relay, used when the source driver has no asynchronous reading.
	 */
	public class StreamReadWriter extends Thread implements StreamReader
	{
		private InputStream myInput;
		private ClientOutputStreamManager myOutput;
		private boolean inBound;
		
		public StreamReadWriter(InputStream in, OutputStream out, boolean isName)
		{
			myInput = in;
			myOutput = new ClientOutputStreamManager(out);
			inBound = isName;
			start();
		}
		
		/**
		 * Closes this direction's output and then the whole proxy.
		 */
		public void close()
		{
		    myOutput.close();
		    ClientProxy.this.close();
		}
		
		public void run()
		{
		    int rval;

		    try
		    {
		        do
		        {
		            // A new buffer each pass, sized by myBufferSize at that moment.
		            byte buff[] = new byte[myBufferSize];
		            rval = myInput.read(buff); 
		            
		            // A read of zero bytes forwards nothing and loops again.
		            if (rval > 0)
		            {
		            	if(shapedDelay!=0)
		            	{
		            		try {
								Thread.sleep(shapedDelay);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
		            	}
		                // Flushed straight after writing, so each chunk leaves at once rather than
		                // waiting for the flusher.
		                myOutput.write(buff,rval);
		                myOutput.flush();
		                
		                // Counted only after the write and flush succeed.
		                addForwarded(inBound, rval);
		            }
		            else if (rval == -1)
		            {
		                //----------------------------------------------
		                //  End of stream reached - so close the output
		                //----------------------------------------------
		                close();		                
		                break;
		            }
		            
		            ClientAcceptHandler handler = ClientAcceptHandler.getInstance();
		            if(handler.getThroughputListener()!=null)
		            {
		            	// A limit of -1 means unlimited. Otherwise the two directions' counts
		            	// since the last reset are added together: with a limit of 1000, 600 from
		            	// the client plus 500 from the server totals 1100 and closes the proxy.
		            	if(fromClient+fromServer>handler.getThroughputListener().bytesAllowedPerSession() && handler.getThroughputListener().bytesAllowedPerSession() != -1)
		            	{
		            		close();
							fLogger.println(fLogger.sLog, "ProxyForward: Closed for " + myName + " as session limit reached.");
		    		    	return;
		            	}
		            }
		            
		        } while(true);
		        
            } catch (IOException e)
            {
                // Any read or write failure ends the whole proxy.
                close();
            }
		}
	}
	
	/**
	 * Pool-driven relay: the driver signals dataReady, one queued task drains what is available,
	 * and reQueue decides whether to run again or re-arm the driver.
	 */
	public class AsyncReaderListener implements fAsyncReadListener, fTask, StreamReader
	{
        private InputStream myIn;
        private ClientOutputStreamManager myOut;
        /**
         * One buffer reused across runs; isQueued allows only one queued task at a time.
         */
        private byte[] buff;
        private boolean isQueued;
        private boolean inBound;
        private boolean closed;
        private fDriver myDriver;
        
        public AsyncReaderListener(fDriver aDriver, OutputStream out, boolean isName)
        {
            myDriver = aDriver;
            try
            {
                myIn = myDriver.getInputStream();
            } catch (IOException e)
            {
                
            }
            myOut = new ClientOutputStreamManager(out);
            buff = new byte[myBufferSize];
            inBound = isName;
            isQueued = false;
            closed = false;
            // Reading is resumed only once the listener is fully set up.
            myDriver.resumeReading();
        }
        
		public synchronized void dataReady()
		{
		    // Queues at most once until reQueue clears isQueued, so repeated signals add no
		    // duplicate tasks.
		    if (!isQueued)
		    {
		        isQueued = true;
		        fThreadPool.getCommonThreadPool().addTask(this);
		    }
		}
		
		/**
		 * As with StreamReadWriter, closing either direction closes the whole proxy.
		 */
		public void close()
		{
		    closed = true;
		    myOut.close();
		    ClientProxy.this.close();
		}
		
		public void execute()
		{
			try
			{
			    int rval;
	            // Drains only what available reports, so a run ends instead of blocking on read.
	            int avail = myIn.available();
	            while (avail > 0)
	            {
    		        rval = myIn.read(buff); 
    		        
    		        if (rval > 0)
    		        {
    		        	if(shapedDelay!=0)
    		            {
    		            	try {
    							Thread.sleep(shapedDelay);
    						} catch (InterruptedException e) {
    							e.printStackTrace();
    						}
    		            }
    		        	
    		        	myOut.write(buff,rval);
    		        	myOut.flush();
    		        	
    	                addForwarded(inBound, rval);
    	            }
    		        else if (rval == -1)
    		        {
    	                //----------------------------------------------
    	                //  End of stream reached - so shutdown both streams
    	                //----------------------------------------------
    	                close();
    		        }
		            
		            ClientAcceptHandler handler = ClientAcceptHandler.getInstance();
		            if(handler.getThroughputListener()!=null)
		            {
		            	// Same session-limit rule as StreamReadWriter, with -1 meaning unlimited.
		            	if(fromClient+fromServer > handler.getThroughputListener().bytesAllowedPerSession() && handler.getThroughputListener().bytesAllowedPerSession() != -1)
		            	{
		            		close();
							fLogger.println(fLogger.sLog, "ProxyForward: Closed for " + myName + " as session limit reached.");
		    		    	return;
		            	}
		            }

    				avail = myIn.available();
	            }		            
            } catch (Throwable e)
            {
                // Catches Throwable, so even runtime errors end the proxy.
                close();
            }
		}
		
		public synchronized boolean reQueue()
        {
			try
			{
	            // True only while bytes are waiting and the listener is open. When nothing is
	            // waiting, resumeReading re-arms the driver for the next dataReady.
	            isQueued = (myIn.available() != 0);
	            if (!isQueued)
	            {
	                myDriver.resumeReading();
	            }
			} catch (IOException e)
            {
			    close();
            }
            
            return isQueued && !closed;
        }
	}
}
