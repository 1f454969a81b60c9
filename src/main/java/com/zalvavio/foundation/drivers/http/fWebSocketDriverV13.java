package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.drivers.fDriver;

/**
 * This class is an extension of the WebSocket driver class that is
 * specifically for version 13 of the WebSocket protocol.
 */
public class fWebSocketDriverV13 extends fWebSocketDriverV8
{
    protected final static int sWebSocketVersion = 13;
    
    /**
     * Call super constructor to send initial handshake to client
     * @param fServerHTTPProcessor
     *            the driver
     * @param header
     *            the request
     * @param fDriver
     *            the base driver (ssl/socket)
     * @throws Exception
     */
    public fWebSocketDriverV13 (fServerHTTPBaseDriver fServerHTTPProcessor, fHTTPHeader header, fDriver fDriver) throws Exception
    {
        super(fServerHTTPProcessor, header, fDriver);
    }


    /**
     * Return the WebSocket protocol version of this driver
     * @see com.zalvavio.foundation.drivers.http.fWebSocketDriver#getWebSocketVersion()
     */
    public int getWebSocketVersion()
    {
        return sWebSocketVersion;
    }
}
