package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fDriverMonitorEntry;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Nirvana http 1.1 driver with keep alive support
 */
public class fHTTP11Driver extends fBaseHTTPDriver
{
	/** The reset string for a 1.1 driver */
	private static byte[] myResetString() {
		return (
			"HTTP/1.1 205 reset\r\n" +
					"Date: " + new Date() + "\r\n" +
					"Cache-Control: no-store,no-cache\r\n" +
					"NrvResp: Invalid\r\n" +
					"Content-Length: 0\r\n\r\n").getBytes();
	}
	
	/** The main header part of the response */
	private static final byte[] sMainHeader = (
			"HTTP/1.1 200 OK\r\n" +
					"Date: " + new Date() + "\r\n" +
					sMyServerString +
					"Cache-Control: no-store,no-cache\r\n" +
          "Content-Length: 0\r\n").getBytes();
	
	/** OK Headers */
	private static final byte[] sOKHeaders = oKHeaders();
	
	/** OK Headers started before content type added */
	private static final byte[] sOKHeaderInit = (
			"HTTP/1.1 200 OK\r\n" +
					"Date: " + new Date() + "\r\n" +
					sMyServerString +
					"Content-Type: ").getBytes();
	
  /** Cache-Control + optional keep alive 1.1 header */
  private static final byte[] noCacheHeaders() {
          // Read once at class load through sNoCacheHeader, so setting HTTPKEEPALIVEREMOVE11 later
          // has no effect.
          if (System.getProperties().containsKey("HTTPKEEPALIVEREMOVE11")) {
                  return "Cache-Control: no-cache\r\nPragma: no-cache\r\n".getBytes();
          }
          return "Cache-Control: no-cache\r\nPragma: no-cache\r\nKeep-Alive: timeout=15, max=100\r\n".getBytes();
  }

  /** The no-cache headers for 1.1 responses */
  private static final byte[] sNoCacheHeader = noCacheHeaders();
  
  private static final byte[] oKHeaders(){
	  // Chosen once at class load. Both variants send Content-Length 0 and keep-alive, so the
	  // client can send its next request on this connection.
	  if (System.getProperties().containsKey("HTTPOKHEADEROLD")) {
		  return (
				  "HTTP/1.1 200 OK\r\n" +
						  "Date: " + new Date().toString() + "\r\n" +
						  sMyServerString +
						  "Cache-Control: no-cache\r\n" +
						  "Content-Length: 0\r\n"+
						  "Connection: keep-alive\r\n\r\n").getBytes();  
	  }
	  return (
			  "HTTP/1.1 200 OK\r\n" +
					  "Date: " + new Date().toString() + "\r\n" +
					  sMyServerString +
					  "Cache-Control: no-store,no-cache\r\n" +
					  "Content-Length: 0\r\n"+
					  "Connection: keep-alive\r\n\r\n").getBytes();
  }
  
  /** Http header for chunked transfer encoding */
  private static final byte[] sOriginHeader = ("Transfer-Encoding: chunked\r\n").getBytes();
  /** Http header for keep alive */
  private static final byte[] sKeepAliveHeader = ("Connection: keep-alive\r\n").getBytes();
  /** Http header for closing the connection */
  private static final byte[] sCloseHeader = ("Connection: close\r\n").getBytes();
  
  /** Lock used to notify waiters when the connection is closed or no longer readable */
  private final Object mutex = new Object();
  
  /** Used to signal if this connection can be read still i.e next request */
  private boolean isReadable = true;
  
  /** A flag indicating we havent run yet */
  private boolean initialRun = true;
  
  /** Used to select when reading can occur */
  private final RequestSelector mySelector;
  
  /** The Nirvana monitor handle for this driver */
  private fDriverMonitorEntry myMonitorEntry;
  
  /**
   * Creates a new http 1.1 driver
   * @param aParent
   * @param aHeader
   * @param base
   * @throws Exception 
   */
  public fHTTP11Driver(fServerHTTPBaseDriver aParent, fHTTPHeader aHeader, fDriver base) throws Exception
  {
    // Order matters: the parent gets a fresh header, then the selector is registered. dataReady
    // then queues the first execute, which handles aHeader itself through initialRun.
    super(aParent, aHeader, base);
    
    // hand a fresh header back to the parent
    myParent.release(aHeader.createNew());
    // create a new request selector
    mySelector = new fHTTP11Driver.RequestSelector();
    // register it as async read listener
    base.registerListener(mySelector);
    // selector is data ready as signalled from base driver
    mySelector.dataReady();
  }
  
  /**
   * close this connection
   */
  public void close() throws IOException, fException
  {
    if (myBase == null)
    {
      return;
    }
    // Wakes a thread waiting on mutex before the base is closed.
    synchronized (mutex)
    {
      mutex.notify();
    }
    super.close();
    // we need to remove this connection from the monitor list
    if (myMonitorEntry != null)
    {
    	myParent.myConnectionMonitor.remove(myMonitorEntry);
    }
    // Once this is set, restart stops re-arming the selector.
    isClosed = true;
  }
  
  /**
   * checks if multiple http requests per connection are allowed. Returns true
   * if protocol accepted is HTTP 1.1 otherwise returns false.
   * 
   * @return boolean true if multiple requests allowed otherwise false
   */
  public boolean supportMultipleRequests()
  {
    return true;
  }
  
	public String getVersion()
	{
		return "1.1";
	}

  public void allocate()
  {
    isAllocated = true;
  }
  
  public void deallocate()
  {
    // Must be cleared before restart, which does nothing while the driver is allocated. Unlike
    // 1.0, the connection stays open for the next request.
    isAllocated = false;
    // we now register the request selector
    try
    {
      mySelector.restart();
    }
    catch (Exception e)
    {
    }
  }
  
  public boolean isAllocated()
  {
    return isAllocated;
  }
  
  /**
   * closes the reading of this connection
   */
  public void closeRead()
  {
    synchronized (mutex)
    {
      isReadable = false;
      mutex.notify();
    }
  }
  
  public void sendOKHeaders(fHTTPHeader aHeader,boolean aCloseConnection)
	{
  	try
  	{
      // Only JavaScript responses honour aCloseConnection. All others get sOKHeaders, which always
      // say keep-alive.
      if (aHeader.isJavascript())
      {
        myOut.write(sMainHeader);
        if (aHeader.isCORSSupport())
        {
        	writeOrigin(myOut, aHeader);
        }
        if (aCloseConnection)
        {
          myOut.write(sCloseHeader);          
        }
        else
        {
          myOut.write(sKeepAliveHeader);
        }
        myOut.write(sEnd);
      }
      else
      {
        myOut.write(sOKHeaders);
      }
  		myOut.flush();
			if ((fServerHTTPBaseDriver.myDebugManager != null) && (fServerHTTPBaseDriver.myDebugManager.getConfig(myBase.getId()) != null))
			{
				fLogger.println(fLogger.sFailure, "Protocol: HTTPD: Response to " + myBase.getId() + " Headers : " + fStringByteConverter.convert(sOKHeaders));				
			}
  	}
  	catch (Exception e)
  	{
  		fLogger.log.report(fLogger.sFailure, e);
  	}
	}
  
  public void completedRequest() throws Exception
  {
    // Created on the first completed request and refreshed afterwards. It is added again on every
    // call because execute removes it for a last request.
    if (myMonitorEntry == null)
    {
      myMonitorEntry = new fDriverMonitorEntry(myBase);
    }
    else
    {
      myMonitorEntry.refresh();
    }
    myParent.myConnectionMonitor.add(myMonitorEntry);
    // Re-arms reading so the next request on this connection is picked up.
    mySelector.restart();
  }
  
  /**
   * resumes reading this connection
   */
  public void resumeReading()
  {
    myBase.resumeReading();
  }
  
  /**
   * checks if this connection is currently readable
   */
  public boolean isReadable()
  {
    return isReadable;
  }
  
	public InputStream getInputStream() throws IOException
	{
		return createInputStream(myBase.getInputStream());
	}
	
	public void registerListener(fAsyncReadListener aList) throws Exception
	{
		myBase.registerListener(aList);
	}
	
	public void sendInitOKHeaders(fHTTPHeader aHeader)
	{
		try
		{			
			myOut.write(sOKHeaderInit);
			if (aHeader.isNativeNirvana())
			{
				myOut.write(myParent.getContentEncoding());
			}
			else if (aHeader.isCometSSE())
			{
				myOut.write(myParent.getContentEncodingJavascriptSSE());
			}
			else
			{
				myOut.write(myParent.getContentEncodingJavascript());				
			}
			myOut.write(sEnd);
			if (aHeader.isJavascript() == false)
			{
				myOut.write(sCookieHeader);
				myOut.write(aHeader.getCookie());
				myOut.write(sEnd);
			}
			if (aHeader.isJavascript())
			{
				// CORS origin lines take the place of the Connection header; at most one of the
				// three branches is written.
				if (aHeader.isCORSSupport())
				{
					writeOrigin(myOut, aHeader);					
				}
        else if (aHeader.isCometCloseRequest())
        {
          myOut.write(sCloseHeader);
        }
        else if (aHeader.isCometSSE())
        {
          myOut.write(sKeepAliveHeader);          
        }
			}
			if (myParent.getHeaderFactory().getSize() > 0)
			{
				String aHeaders = myParent.getHeaderFactory().getHeaders(aHeader.UserAgent());
				if (aHeaders != null)
				{
					myOut.write(aHeaders.getBytes());
				}
			}
			// Placed after the factory headers. JavaScript and forwarded responses are announced
			// as chunked.
			if ((aHeader.isJavascript()) || (aHeader.isForwarded()))
			{
					myOut.write(sNoCacheHeader);
					myOut.write(sOriginHeader);					
			}
			myOut.write(sEnd);
			if ((fServerHTTPBaseDriver.myDebugManager != null) && (fServerHTTPBaseDriver.myDebugManager.getConfig(myBase.getId()) != null))
			{
				fLogger.println(fLogger.sFailure, "Protocol: HTTPD: Response to " + myBase.getId());
			}
			if (aHeader.isWebBasedClient())
			{
				myOut.write(aHeader.getCookie());
				myOut.write(sEnd);
				// We do some padding
				if (aHeader.isFirefox())
				{
					myOut.write(sPaddingSize[sFirefoxPadding]);
					myOut.write(sPadding[sFirefoxPadding], 0 , sPadding[sFirefoxPadding].length - (aHeader.getCookie().length + 2 + sPaddingSize[sFirefoxPadding].length));
				}
				else
				{
					myOut.write(sPaddingSize[sGenericPadding]);
					myOut.write(sPadding[sGenericPadding], 0 , sPadding[sGenericPadding].length - (aHeader.getCookie().length + 2 + sPaddingSize[sGenericPadding].length));
				}
			}
			else if (aHeader.isJavascript() == false)
			{
				myOut.write(sNonWebPadding);
			}
			if (aHeader.isNativeNirvana() || aHeader.isCometChunking())
			{
				myOut.flush();
			}
		}
		catch (Exception e)
		{
			fLogger.log.report(fLogger.sFailure, e);
		}
	}
	
	public void sendNotOKHeaders()
	{
		// Logged before writing; write failures are ignored without any report.
		if ((fServerHTTPBaseDriver.myDebugManager != null) && (fServerHTTPBaseDriver.myDebugManager.getConfig(myBase.getId()) != null))
		{
			fLogger.println(fLogger.sFailure, "Protocol: HTTPD: Response to " + myBase.getId() + " Headers : " + fStringByteConverter.convert(myResetString()));				
		}
		try
		{
			myOut.write(myResetString());				
			myOut.flush();
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * 
	 * Selector class used to select when this driver is readable.
	 *
	 */
  class RequestSelector implements fAsyncReadListener,fTask
  {
    /** Indicating if this selector has been added or not */
    boolean added = false;
    /** Used to indicate a read is in progress */
    boolean inRead = false;
    /** Used to indicate this selector is dead and will not read aynthing else */
    boolean exitTask = false;
    
    /**
     * Creates a new selector
     */
    public RequestSelector()
    {
    }
    
    /**
     * @see fAsyncReadListener#dataReady()
     */
    public void dataReady()
    {
      synchronized (this)
      {
        // added keeps the task from being queued twice. While it is queued, a closed base closes
        // this driver instead.
        if (added == false)
        {
          fThreadPool.getReadPool().addTask(this);
          added = true;
        }
        else if (myBase.isClosed())
        {
          close();
        }
      }
    }
    
    /**
     * Closes the underlying request driver
     */
    public void close()
    {
      try
      {
        try
        {
          // Unregister first so no further dataReady arrives during close. Any error here is
          // ignored so the close still runs.
          myBase.registerListener(null);
        }
        catch (Throwable e)
        {
        }
        fHTTP11Driver.this.close();
      }
      catch (IOException e)
      {
      }
      catch (fException e)
      {
      }
    }
    
    /**
     * Restarts this selector an re-adds as listener
     * 
     * @throws Exception
     */
    public void restart() throws Exception
    {
      // No re-arm while another thread holds the connection or after it is closed.
      if (isAllocated())
      {
        return;
      }
      if (isClosed)
      {
      	return;
      }
      if (myBase.isClosed())
      {
        return;
      }
      // Cleared before registering so the next dataReady queues the task again.
      added = false;
      exitTask = false;
      myBase.registerListener(this);
      myBase.resumeReading();
    }
    
    /**
     * @see fTask#execute()
     */
    public void execute()
    {
      try
      {
        boolean doRead = false;
        synchronized (this)
        {
          // Only one execute reads at a time; a second one returns at once.
          if (inRead)
          {
            return;
          }
          doRead = true;
          inRead = true;
        }
        // read and process requests while data is available
        while (doRead)
        {
          fHTTPHeader aHeader;
          // The first run uses the header parsed before this driver was made. Later runs parse a
          // new one from the stream.
          if (initialRun == false)
          {
            aHeader = myHeader.createNew();
            aHeader.readHeader(myBase.getInputStream());
          }
          else
          {
            aHeader = myHeader;
          }
          initialRun = false;
          // last request on this connection: stop listening and hand it over
          if ((aHeader.getConnectionType() == fHTTPHeader.sConnectTypeUnknown) || (aHeader.getConnectionType() == fHTTPHeader.sConnectTypeConnect) || ((aHeader.getConnectionType() == fHTTPHeader.sConnectTypeConnectJS) && (aHeader.isLongPoll() == false)))
          {
						if (myMonitorEntry != null)
						{
							myParent.myConnectionMonitor.remove(myMonitorEntry);
						}
						myBase.registerListener(null);
            myParent.processRequest(aHeader, fHTTP11Driver.this, myBase.getInputStream());
            exitTask = true;
            return;
          }
          else
          {
          	if (myMonitorEntry != null)
          	{
          		myMonitorEntry.refresh();
          	}
            myParent.processRequest(aHeader, fHTTP11Driver.this, myBase.getInputStream());
          }
          // make sure we havent closed or given a request to another thread and there is still data to be read
          if((myBase.isClosed() == false) && (isAllocated() == false) && (myBase.getInputStream().available() != 0))
          {
            doRead = true;
          }
          else
          {
            doRead = false;
          }
        }
        // When another thread holds the connection, reading stays paused for that thread.
        if (isAllocated() == false)
        {
          myBase.resumeReading();
        }
      }
      catch (Throwable e)
      {
        try
        {
          // Any failure drops the connection. Pending IO is aborted and both the base and this
          // driver are closed, ignoring further errors.
          myBase.abortAllIO();
          myBase.close();
        }
        catch (Throwable t)
        {
        }
        try
        {
          close();
        }
        catch (Throwable t)
        {
        }
      }
      finally
      {
        synchronized (this)
        {
          // Cleared in finally so a later execute can run after a return or a failure.
          inRead = false;
        }
      }
    }

    /**
     * @see fTask#reQueue()
     */
    public boolean reQueue()
    {
      // A last request was handed over, so the task is never queued again.
      if (exitTask)
      {
        return false;
      }
      synchronized (this)
      {
        try
        {
          // Returning true requeues the task at once because data is waiting. Otherwise reading
          // resumes and added is cleared so dataReady can queue it later. On an exception, added
          // keeps its old value.
          if ((myBase == null) || (myBase.isClosed()))
          {
            added = false;
          }
          else if (myBase.getInputStream().available() == 0)
          {
            myBase.resumeReading();
            added = false;
          }
          else
          {
            added = true;
          }
        }
        catch (Exception e)
        {
        }
        return added;
      }
    }
  }
}
