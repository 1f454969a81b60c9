package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.javascript.fWebSocketVersion0;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * This class is an extension of the WebSocket driver class that is
 * specifically for version 0 of the WebSocket protocol.
 */
public class fWebSocketDriverV0 extends fWebSocketDriver
{
    protected final static int sWebSocketVersion = 0;
    
    private final static byte sStart              = (byte) 0x00;
    private final static byte sEnd                = (byte) 0xFF;
    private final static byte[] noop              = { sStart, sEnd };
    private final static byte[] sMarker           = {13,10};
    private final static byte[] sProtocol         = "Sec-WebSocket-Protocol: ".getBytes();
    private final static byte[] sSecHeader        = ("HTTP/1.1 101 WebSocket Protocol Handshake\r\nUpgrade: WebSocket\r\nConnection: Upgrade\r\nSec-WebSocket-Location: ").getBytes();
    private final static byte[] sMidHeader        = "ws://".getBytes();
    private final static byte[] sSecMidHeader     = "wss://".getBytes();
    private final static byte[] sOrigin           = "Sec-WebSocket-Origin: ".getBytes();

    /**
    * Call super constructor, which sends the initial handshake back to the client,
    * then wrap the streams with the protocol specific wrappers.
    * @param fServerHTTPProcessor
    *            the driver
    * @param header
    *            the request
    * @param fDriver
    *            the base driver (ssl/socket)
    * @throws Exception
    */
    public fWebSocketDriverV0 (fServerHTTPBaseDriver fServerHTTPProcessor, fHTTPHeader header, fDriver fDriver) throws Exception
    {
        super(fServerHTTPProcessor, header, fDriver);
        
        myOutputStream = new fWebSocketVersion0(myOutputStream);
        
        myInputStream  = new fWebsSocketInputStreamV0(myInputStream);
    }


    /**
     * @see com.zalvavio.foundation.drivers.fDriver#registerListener(fAsyncReadListener iListener)
     */
    @Override
    public void registerListener(fAsyncReadListener eventListener) throws Exception
    {
        myBase.registerListener(eventListener);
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
     * This method takes a security key sent from the client in a WebSocket upgrade
     * request and calculates the key number for the server response: the digits
     * of the key divided by the number of spaces in it.
     * @param securityKey the web socket request security key
     * @return result the key number, or -1 if it cannot be calculated
     */
    private static long calcSecKeyNum(String securityKey)
    {
        StringBuilder numString = new StringBuilder();
        int spaceCount = 0;
        
        for (int i = 0; i < securityKey.length(); i++)
        {
            char ch = securityKey.charAt(i);
            if (ch == ' ')
                spaceCount++;
            else if (ch >= '0' && ch <= '9')
                numString.append(ch);
        }
        
        long result = -1;
        if (spaceCount > 0) 
        {
            try
            {
                result = Long.parseLong(numString.toString()) / spaceCount;
            }
            catch (NumberFormatException e)
            {
            // Security key is not a number so return -1
            }
        }
        
        return result;
    }




    /**
     * @see com.zalvavio.foundation.drivers.http.fHTTPDriver#sendInitOKHeaders(fHTTPHeader)
     */
    public void sendInitOKHeaders(fHTTPHeader request)
    {    
        try
        {
            myOutputStream.write(sSecHeader);
            
            if( myBase.isSecure() )
                myOutputStream.write(sSecMidHeader);
            else 
                myOutputStream.write(sMidHeader);
            
            myOutputStream.write(request.getWSHost());
            myOutputStream.write(request.getURI());
            
            myOutputStream.write(sMarker);
            
            myOutputStream.write(sOrigin);
            myOutputStream.write(request.getBuffer(), request.getOriginStartIndex(), request.getOriginEndIndex() - request.getOriginStartIndex());
            
            myOutputStream.write(sMarker);
            
            if( request.getWSProtocol()!= null)
            {
                myOutputStream.write(sProtocol);
                myOutputStream.write(request.getWSProtocol());
                myOutputStream.write(sMarker);
            }
            
            myOutputStream.write(sMarker);
            
            final long key1 = calcSecKeyNum(fStringByteConverter.convert(request.getWSSecKey1()));
            final long key2 = calcSecKeyNum(fStringByteConverter.convert(request.getWSSecKey2()));
            final byte[] crypto = new byte[8];
            System.arraycopy(request.getBuffer(), request.getEndOfBuffer() - 8, crypto, 0, 8);
            
            myOutputStream.write(getSecureWebSocketResponse(key1, key2, crypto));
            myOutputStream.write(noop);
            myOutputStream.flush();
            
            final StringBuilder sb = new StringBuilder();
            
            sb.append("WebSocket: Initial WebSocket request received from ");
            sb.append(myBase.getId());
            sb.append(", upgrade accepted (");
            sb.append((myBase.isSecure() ? "Draft 76" : "Draft 75"));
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
     * This method calculates the bytes to send back to the client
     * in a WebSocket Upgrade request as per the protocol specifications
     * @param key1 first security key sent from client
     * @param key2 second security key sent from client
     * @param crypto last 8 bytes of the client request
     * @return response the byte array to return to the client for web socket upgrade
     */
    private static byte[] getSecureWebSocketResponse(long key1, long key2, byte[] crypto) 
    {

        byte[] response = null;
        
        BigInteger num1 = new BigInteger("" + key1);
        BigInteger num2 = new BigInteger("" + key2);
        
        // bytes of the byte array to digest in length 16
        byte[] bytesToDigest = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0 };
       
        // fill the first 4 bytes of the byte array with the last 4 bytes of the first key
        byte[] temp = num1.toByteArray();
        int i=0;
        int offSet = temp.length;
        while(offSet > 0 && i < 4) {
            offSet--;
            i++;
            bytesToDigest[4-i] = temp[offSet];
        }
        // fill the next 4 bytes of the byte array with the last 4 bytes of the second key
        i=0;
        temp = num2.toByteArray();
        offSet = temp.length;
        while(offSet > 0  && i < 4) {
            offSet--;
            i++;
            bytesToDigest[8-i] = temp[offSet];
        } 
        
        System.arraycopy(crypto, 0, bytesToDigest, 8, 8);
        
        // generate the digest
        try
        {
            response = MessageDigest.getInstance("MD5").digest(bytesToDigest);
        }
        catch (Exception e)
        {
        // On Error ignore
        }

        return response;
    }


    /**
     * @see com.zalvavio.foundation.drivers.fDriver#getListener()
     */
    @Override
    public fAsyncReadListener getListener()
    {
        return myBase.getListener();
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
         return myBase.supportAsyncWriting();
    }

    /**
     * {@inheritDoc}
     * @see com.zalvavio.foundation.drivers.fDriver#supportAsyncReading()
     */
    @Override
    public boolean supportAsyncReading()
    {
       return myBase.supportAsyncReading();
    }
}
