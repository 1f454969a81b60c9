package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fChunkedInputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * The extended Nirvana http 1.0 driver.
 */
public class fHTTP10Driver extends fBaseHTTPDriver
{
	/** The reset string */
	private static byte[] myResetString() {
		return (
			"HTTP/1.0 205 reset\r\n" +
					"Date: " + new Date() + "\r\n" +
					"Cache-Control: no-cache\r\n" +
					"NrvResp: Invalid\r\n\r\n").getBytes();
	}
	
	/** OK Headers */
	private static final byte[] sOKHeaders = (
			"HTTP/1.0 200 OK\r\n" +
					"Date: " + new Date().toString() + "\r\n" +
					sMyServerString +
					"Cache-Control: no-cache\r\n\r\n").getBytes();
	
	/** OK Headers started before content type added */
	private static final byte[] sOKHeaderInit = (
			"HTTP/1.0 200 OK\r\n" +
					"Date: " + new Date() + "\r\n" +
					sMyServerString +
					"Content-Type: ").getBytes();
	
	/** OK Headers left open so further header lines can be added */
	private static final byte[] sOKHeaderUnFinished = (
			"HTTP/1.0 200 OK\r\n" +
					"Date: " + new Date().toString() + "\r\n" +
					sMyServerString +
					"Cache-Control: no-cache\r\n").getBytes();
	
	/** Cache-Control + optional keep alive header */
    private static final byte[] noCacheHeaders() {
            if (System.getProperties().containsKey("HTTPKEEPALIVEREMOVE10")) {
                    return "Cache-Control: no-cache\r\nPragma: no-cache\r\n".getBytes();
            }
            return "Cache-Control: no-cache\r\nPragma: no-cache\r\nKeep-Alive: timeout=15\r\n".getBytes();

    }
	
    /**
     * Read once when the class loads, so setting HTTPKEEPALIVEREMOVE10 later has no effect; the
     * Date lines in the static header arrays are likewise fixed at load time.
     */
    private static final byte[] sNoCacheHeader = noCacheHeaders();
    
	/** Input stream from the socket */
	protected final InputStream myIn;

	/**
	 * Creates a new http 1.0 driver from an existing http 1.1 driver
	 * 
	 * @param aDriver the http 1.1 driver to take the connection from
	 * @throws Exception on error
	 */
	public fHTTP10Driver(fHTTP11Driver aDriver) throws Exception
	{
		// Shares parent, header and base with the 1.1 driver and reads the raw base stream.
		// Chunked input is not unwrapped on this path, and no request is processed here.
		super(aDriver.myParent, aDriver.myHeader, aDriver.myBase);
		myIn = myBase.getInputStream();
	}

	/**
	 * Creates a new http 1.0 driver
	 * 
	 * @param aParent the parent server driver
	 * @param aHeable the header for this connection
	 * @param driver the base driver for this connection
	 * @throws Exception on error
	 */
	public fHTTP10Driver(fServerHTTPBaseDriver aParent, fHTTPHeader aHeable, fDriver driver) throws Exception
	{
		super(aParent, aHeable, driver);

		// Chunked request bodies are decoded before the parent reads them.
		if (aHeable.isChunkedInput())
		{
			myIn = new fChunkedInputStream(myBase.getInputStream());
		}
		else
		{
			myIn = myBase.getInputStream();
		}
		// The request is handled inside the constructor, so myIn must be assigned before this
		// call.
		myParent.processRequest(myHeader, this, myIn);
	}

	/**
	 * Gets the input stream for this http connection
	 * 
	 * @return InputStream the input
	 * @throws IOException
	 *             on error
	 */
	public InputStream getInputStream() throws IOException
	{
		return createInputStream(myIn);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getVersion()
	{
		return "1.0";
	}
	
	public void sendOKHeaders(fHTTPHeader aHeader,boolean aCloseConnection)
	{
		try
		{
			if ((fServerHTTPBaseDriver.myDebugManager != null) && (fServerHTTPBaseDriver.myDebugManager.getConfig(myBase.getId()) != null))
			{
				fLogger.println(fLogger.sFailure, "Protocol: HTTPD: Response to " + myBase.getId() + " Headers : " + fStringByteConverter.convert(sOKHeaders));				
			}
			// The CORS check uses this connection's header, not aHeader. The unfinished headers
			// stay open so writeOrigin can append lines, and sEnd then closes the header block.
			if ((myHeader.isJavascript()) && (myHeader.isCORSSupport()))
			{
				myOut.write(sOKHeaderUnFinished);
				writeOrigin(myOut, aHeader);
				myOut.write(sEnd);
			}
			else
			{
				myOut.write(sOKHeaders);
			}
			myOut.flush();
		}
		catch (Exception e)
		{
			fLogger.log.report(fLogger.sFailure, e);
		}
	}

	/**
	 * checks if multiple http requests per connection are allowed. Returns true
	 * if protocol accepted is HTTP 1.1 otherwise returns false.
	 * 
	 * @return boolean true if multiple requests allowed otherwise false
	 */
	public boolean supportMultipleRequests()
	{
		return false;
	}
	
	public void allocate()
	{
		isAllocated = true;
	}
	
	public void deallocate()
	{
		// HTTP 1.0 serves one request per connection, so releasing the driver closes it. Close
		// errors are dropped.
		isAllocated = false;
		try
		{
			close();
		}
		catch(Exception e)
		{
		}
	}
	
	public boolean isAllocated()
	{
		return isAllocated;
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
			if ((aHeader.isJavascript()) || (aHeader.isForwarded()))
			{
				myOut.write(sNoCacheHeader);
			}
			if ((aHeader.isJavascript()) && (myHeader.isCORSSupport()))
			{
				writeOrigin(myOut, aHeader);
			}
			if (myParent.getHeaderFactory().getSize() > 0)
			{
				String aHeaders = myParent.getHeaderFactory().getHeaders(aHeader.UserAgent());
				if (aHeaders != null)
				{
					myOut.write(aHeaders.getBytes());
				}
			}
			// Ends the header block; every later write is body.
			myOut.write(sEnd);
			if ((fServerHTTPBaseDriver.myDebugManager != null) && (fServerHTTPBaseDriver.myDebugManager.getConfig(myBase.getId()) != null))
			{
				fLogger.println(fLogger.sFailure, "Protocol: HTTPD: Response to " + myBase.getId());
			}
			if (aHeader.isWebBasedClient())
			{
				myOut.write(aHeader.getCookie());
				myOut.write(sEnd);
				if (aHeader.isFirefox())
				{
					myOut.write(sPaddingSize[sFirefoxPadding]);
					// Cookie, 2 bytes, size marker and padding add up to the sPadding length. With
					// 1024 padding bytes, a 20-byte cookie and a 6-byte marker, 996 bytes are
					// written, for 1024 in total.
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
			// Only native and chunked comet responses are flushed here.
			if (aHeader.isNativeNirvana() || aHeader.isCometChunking())
			{
				myOut.flush();
			}
		}
		catch (Exception e)
		{
			// Failures are only logged; the caller gets no signal.
			fLogger.log.report(fLogger.sFailure, "Error initialising client communications : " + e.getMessage());
		}
	}

	public void sendNotOKHeaders()
	{
		try
		{
			if ((fServerHTTPBaseDriver.myDebugManager != null) && (fServerHTTPBaseDriver.myDebugManager.getConfig(myBase.getId()) != null))
			{
				fLogger.println(fLogger.sFailure, "Protocol: HTTPD: Response to " + myBase.getId() + " Headers : " + fStringByteConverter.convert(myResetString()));
			}
			myOut.write(myResetString());				
			myOut.flush();
		}
		catch (Exception e)
		{
			fLogger.log.report(fLogger.sFailure, e);
		}
	}
}
