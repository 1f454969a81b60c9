package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.javascript.fStreamWrapper;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class is an extension of the WebSocket driver class that is
 * specifically for version 8 of the WebSocket protocol.
 */
public class fWebSocketDriverV8 extends fWebSocketDriver implements fAsyncReadListener, fWebSocketProtocol {


    protected final static int sWebSocketVersion = 8;
    
    /**
     * Call super constructor and send initial handshake to client
     * @param fServerHTTPProcessor
     *            the driver
     * @param header
     *            the request
     * @param fDriver
     *            the base driver (ssl/socket)
     * @throws Exception
     */
    public fWebSocketDriverV8 (fServerHTTPBaseDriver fServerHTTPProcessor, fHTTPHeader header, fDriver fDriver) throws Exception
    {
        super(fServerHTTPProcessor, header, fDriver);
        
        myOutputStream = new fStreamWrapper(myOutputStream);
        myBase.registerListener(this);    
    }


    /**
     * Return the WebSocket protocol version of this driver
     * @see com.zalvavio.foundation.drivers.http.fWebSocketDriver#getWebSocketVersion()
     */
    public int getWebSocketVersion()
    {
        return sWebSocketVersion;
    }
    


    /**
     * @see com.zalvavio.foundation.drivers.http.fHTTPDriver#sendInitOKHeaders(fHTTPHeader)
     */
    public void sendInitOKHeaders(fHTTPHeader request)
    {    
        try
        {
            myBase.getOutputStream().write(sWebSocketHandshakeHeader);    
            myBase.getOutputStream().write(calcAcceptResponse(request.getBuffer(), request.getWSSecKeyStart(), request.getWsSecKeyEnd()).getBytes());
            myBase.getOutputStream().write(sLFCR);
            myBase.getOutputStream().write(sLFCR);
            myBase.getOutputStream().flush();
            
            final StringBuilder sb = new StringBuilder();
            sb.append("WebSocket: Initial WebSocket request received from ");
            sb.append(myBase.getId());
            sb.append(", upgrade accepted (Protocol Version ");
            sb.append(getWebSocketVersion());
            sb.append("), waiting final application handshake");
            
            fLogger.println(sb.toString());
        }
        catch (Exception e)
        {
            fLogger.log.report(fLogger.sFailure, e);
            throw new IllegalStateException("WebSocket handshake failed", e);
        }        
    }


    /**
     * Given the byte array and the request security key start and end indexes calculate the response
     * according to the RFC specification and return as a string
     * @param buffer
     * @param wsSecKeyStart
     * @param wsSecKeyEnd
     * @return the generated response
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
    public static String calcAcceptResponse(byte[] buffer, int wsSecKeyStart, int wsSecKeyEnd) throws NoSuchAlgorithmException, UnsupportedEncodingException 
    {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(buffer, wsSecKeyStart, wsSecKeyEnd - wsSecKeyStart);
        sha1.update(sWebSocketMagicKey);
        
        return Base64.encode(sha1.digest());
    }


    /**
     * @see com.zalvavio.foundation.drivers.fDriver#createInputStream(java.io.InputStream)
     */
    @Override
    public InputStream createInputStream(final InputStream inputStream)
    {
        if (myInputStream == null)
            myInputStream = new fWebSocketInputStream(super.createInputStream(inputStream), this);
        
        return myInputStream;
    }


    /**
     * @see com.zalvavio.foundation.drivers.fDriver#createOutputStream(java.io.OutputStream)
     */
    @Override
    public OutputStream createOutputStream(final OutputStream output)
    {
        if (myOutputStream == null)
            myOutputStream = new fWebSocketOutputStream(super.createOutputStream(output));
        
        return myOutputStream;
    }
    
    /**
     * @see com.zalvavio.foundation.drivers.fAsyncReadListener#dataReady()
     */
    public void dataReady() throws IOException
    {
        //Read from underlying stream before notifying
        //the listener, so that pending frame headers
        //are processed first.
        try
        {
           ((fWebSocketInputStream)myInputStream).readFromUnderlyingStream();
        }
        catch (IOException e)
        {
           close();
        }
        
        if (myListener != null)
           myListener.dataReady();
    }

    /**
     * @see com.zalvavio.foundation.drivers.fDriver#getListener()
     */
    @Override
    public fAsyncReadListener getListener()
    {
        return myListener;
    }
    
    /**
     * @see com.zalvavio.foundation.drivers.fDriver#registerListener(fAsyncReadListener iListener)
     */
    @Override
    public void registerListener(fAsyncReadListener eventListener) throws Exception
    {
        super.registerListener(eventListener);
        
        if (myInputStream.available() > 0)
            eventListener.dataReady();
    }


    /**
     * @see com.zalvavio.foundation.drivers.fDriver#resumeReading()
     */
    @Override
    public void resumeReading()
    {
       myBase.resumeReading();
    }
    
    /**
     * @see com.zalvavio.foundation.drivers.fDriver#supportAsyncWriting()
     */
    public boolean supportAsyncWriting()
    {
         return true;
    }


    /**
     * {@inheritDoc}
     * @see com.zalvavio.foundation.drivers.fDriver#supportAsyncReading()
     */
    @Override
    public boolean supportAsyncReading()
    {
        return true;
    }


    /**
     * Handle received close frame
     */
    public void closeReceived()
    {
    }


    /**
     * Handle received ping frame
     */
    public void pingReceived()
    {
    }


    /**
     * Handle pong response to ping request
     */
    public void pongReceived()
    {
    }
    
    /**
     * Close stream or socket
     */
    @Override
    public void close()
    {
       try
       {
          super.close();
       }
       catch (fException | IOException e)
       {
       }
    }
}
