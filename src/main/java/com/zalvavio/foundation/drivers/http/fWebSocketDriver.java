package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * This abstract class provides the common elements that are required to
 * implement each version of the Web Socket protocol. Web Socket drivers extend
 * from this class to wrap an underlying driver.
 */
public abstract class fWebSocketDriver extends fDriver implements fHTTPDriver
{
    // Header that needs to be returned to indicate upgrade to web socket
    protected final static byte[] sWebSocketHandshakeHeader = ("HTTP/1.1 101 Switching Protocols\r\n" +
            "Upgrade: WebSocket\r\n" +
            "Connection: Upgrade\r\n" +
            "Sec-WebSocket-Accept: ").getBytes();
    
    // Line feed and carriage return combined
    protected final static byte[] sLFCR = "\r\n".getBytes();
    
    // reset headers following the Date header, returned if the request from client is wrong
    private final static byte[] myResetString = ("\r\nCache-Control: no-cache\r\nNrvResp: Invalid\r\nContent-Length: 0\r\n\r\n").getBytes();
    
    // Web socket magic key used in  websocket protocol to secure the handshake
    protected final static byte[] sWebSocketMagicKey = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11".getBytes();
    
    // Base http connection stripped of all HTTP levels
    protected final fDriver myBase;


    public abstract int getWebSocketVersion();
    
    /**
     * Static factory method for creating the correct driver class for the specified 
     * WebSocket protocol version.
     * @param fServerHTTPProcessor
     * @param header
     * @param fDriver
     * @return fWebSocketDriver
     * @throws Exception
     */
    public static fWebSocketDriver createInstance(fServerHTTPBaseDriver fServerHTTPProcessor, fHTTPHeader header, fDriver fDriver) throws Exception
    {
         switch (header.getWSVersion()) {
            case fWebSocketDriverV8.sWebSocketVersion:
               return new fWebSocketDriverV8(fServerHTTPProcessor, header, fDriver);
            case fWebSocketDriverV13.sWebSocketVersion:
               return new fWebSocketDriverV13(fServerHTTPProcessor, header, fDriver);
            case fWebSocketDriverV0.sWebSocketVersion:
            default:
               return new fWebSocketDriverV0(fServerHTTPProcessor, header, fDriver);
         }
    }
    
    /**
     * Call super constructor with null driver because we override createIputstream and createOutputstream
     * to return the underlying non http stream which will be wrapped by the outermost layer of this driver
     * @param fServerHTTPProcessor
     *            the driver
     * @param header
     *            the request
     * @param fDriver
     *            the base driver
     * @throws Exception
     */
    public fWebSocketDriver (fServerHTTPBaseDriver fServerHTTPProcessor, fHTTPHeader header, fDriver fDriver) throws Exception
    {
        super(null);
        
        myBase = fDriver;
        
        // Smart release of HTTP base
        fServerHTTPProcessor.release(new fHTTPHeader());
        
        myOutputStream = createOutputStream(myBase.getOutputStream());
        myInputStream  = createInputStream(myBase.getInputStream());

        if( myBase.isSecure() )
            myType = "wss";
        else
            myType = "ws";
        
        sendInitOKHeaders(header);
    }

    /**
     * @see com.zalvavio.foundation.drivers.fNative#close()
     */
    public void close() throws fException, IOException
    {
        super.close();
        
        if( myBase != null )
        {
           myBase.close();
           isClosed = true;
           myOutputStream.close();
           myInputStream.close();
           
           if( myListener != null )
              myListener.close();
        }
    }

    @Override
    public boolean sendTimeOutEvent()
    {
        return false;
    }

    /**
     * @see com.zalvavio.foundation.drivers.fNative#isNative()
     */
    public boolean isNative()
    {
        return false;
    }

    /**
     * @see com.zalvavio.foundation.drivers.fNative#allocate()
     */
    public void allocate()
    {
        // Unsupported operation
    }

    /**
     * @see com.zalvavio.foundation.drivers.fNative#deallocate()
     */
    public void deallocate()
    {
        // Unsupported operation
    }

    /**
     * @see com.zalvavio.foundation.drivers.fNative#isAllocated()
     */
    public boolean isAllocated()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     * @see com.zalvavio.foundation.drivers.fDriver#supportMultipleRequests()
     */
    public boolean supportMultipleRequests()
    {
        return false;
    }

    /**
     * @see com.zalvavio.foundation.drivers.http.fHTTPDriver#getVersion()
     */
    public String getVersion()
    {
        return "1.1";
    }

    /**
     * @see com.zalvavio.foundation.drivers.fNative#getInputStream()
     */
    public InputStream getInputStream() throws IOException
    {
        return createInputStream(myInputStream);
    }

    /**
     * @see com.zalvavio.foundation.drivers.fNative#getOutputStream()
     */
    public OutputStream getOutputStream() throws IOException
    {
        return createOutputStream(myOutputStream);
    }

    /**
     * @see com.zalvavio.foundation.drivers.fNative#setTimeout(int)
     */
    public void setTimeout(int timeout)
    {
       myBase.setTimeout(timeout);
    }

    /**
     * @see com.zalvavio.foundation.drivers.fNative#getTimeout()
     */
    public int getTimeout()
    {
        return myBase.getTimeout();
    }

    /**
     * @see com.zalvavio.foundation.drivers.fDriver#getSubject()
     */
    public fSubject getSubject()
    {
        return myBase.getSubject();
    }
    
    /**
     * @see com.zalvavio.foundation.drivers.fDriver#setSubject(com.zalvavio.foundation.security.fSubject)
     */
    public void setSubject(fSubject subject)
    {
        myBase.setSubject(subject);
    }

    /**
     * @see com.zalvavio.foundation.drivers.fDriver#getId()
     */
    public String getId()
    {
        return myBase.getId();
    }

    /**
     * @see com.zalvavio.foundation.drivers.fInfo#getLocalId()
     */
    public String getLocalId()
    {
        return myBase.getLocalId();
    }

    /**
     * @see com.zalvavio.foundation.drivers.fInfo#getLocalPort()
     */
    public int getLocalPort()
    {
        return myBase.getLocalPort();
    }

    /**
     * @see com.zalvavio.foundation.drivers.fInfo#getConnectionDetails()
     */
    public fConnectionDetails getConnectionDetails()
    {
        return myBase.getConnectionDetails();
    }

    /**
     * @see com.zalvavio.foundation.drivers.fDriver#isSecure()
     */
    public boolean isSecure()
    {
        return myBase.isSecure();
    }

    /**
     * @see com.zalvavio.foundation.drivers.http.fHTTPDriver#sendOKHeaders(fHTTPHeader,
     *      boolean)
     */
    public void sendOKHeaders(fHTTPHeader httpHeader, boolean isContinue)
    {
    // Unused in WebSocket driver
    }

    /**
     * @see com.zalvavio.foundation.drivers.http.fHTTPDriver#getLowerDriver()
     */
    public fDriver getLowerDriver()
    {
        return myBase;
    }

    /**
     * @see com.zalvavio.foundation.drivers.http.fHTTPDriver#sendNotOKHeaders()
     */
    public void sendNotOKHeaders()
    {
        try
        {
            myBase.getOutputStream().write(("HTTP/1.1 205 reset\r\nDate: "+ new Date()).getBytes());
            myBase.getOutputStream().write(myResetString);
            myBase.getOutputStream().flush();
        }
        catch (Exception e)
        {
            fLogger.log.report(fLogger.sFailure, e);
        }
        
    }
}
