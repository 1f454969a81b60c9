/*
 * Comet driver base that turns incoming HTTP requests into a readable byte stream. pushData frames
 * each accepted request's parameters, and any body, into an internal pipe as length-prefixed
 * records, which callers read back through getInputStream. Writes go to myOutputStream, which
 * subclasses set up. Registering a listener signals it at once if data is already buffered. close
 * tears down the base registration, both pipe ends, the output stream and the listener in a fixed
 * order, and only the first call has any effect.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fHTTPInstanceDriver;
import com.zalvavio.foundation.io.PipedInputStream;
import com.zalvavio.foundation.io.PipedOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class fBaseCometDriver extends fHTTPInstanceDriver {
    private static final Object sMutex = new Object();
    private static final byte[] packing = "&".getBytes();
    
    /**
     * Pipe capacity in bytes, read only in the constructor, so a change affects only drivers
     * created afterwards.
     */
    protected static int sPipedBufferSize = 5120;
    
    /**
     * Only sizes strictly between 1024 and 102400 are taken; 1024 or 102400 themselves are ignored
     * and the current value stays.
     */
    public static void setBufferSize(int theSize) {
        if (theSize > 1024 && theSize < 102400)
            fBaseCometDriver.sPipedBufferSize = theSize;
    }
    
    public static int getBufferSize() {
        return fBaseCometDriver.sPipedBufferSize;
    }
    
    /**
     * Counter shared by every driver for generateId; it starts at 10 and is incremented under
     * sMutex so concurrent calls get distinct suffixes.
     */
    private static long sId = 10;
    
    /**
     * Keeps the text before the first colon and appends the next counter value, so "host:5555"
     * becomes "host:10" on the first call; a value without a colon is returned unchanged and uses
     * no counter value.
     */
    public static String generateId(String theVal) {
        int aIndex = theVal.indexOf(":");
        if (aIndex != -1) {
            synchronized (sMutex) {
                return theVal.substring(0, aIndex) + ":" + (sId++);
            }                
        } else {
            return theVal;
        }
    }
    
    protected final fServerHTTPBaseDriver myBase;
    protected final PipedInputStream myPis;
    private final PipedOutputStream myPos;
    protected final long myKey;
    protected final byte[] myCookie;
    private final String myId;
    private final String myLocalId;
    private final int myLocalPort;
    protected final boolean isSSL;
    protected final boolean corsSupport;

    /**
     * Compared in pushData with each header's comet request number; while it is zero, every
     * request is framed.
     */
    protected int myNextRequestNumber = 0;
    
    public fBaseCometDriver(fHTTPDriver theSource, fLoginContext theLc, fSubject theSubject, fHTTPHeader theHeader, fServerHTTPBaseDriver theBase) throws IOException {
        super(theLc);
        myBase = theBase;
        myKey = theHeader.getLongCookie();
        myCookie = theHeader.getCookie();
        myPos = new PipedOutputStream();
        // Bytes that pushData writes to myPos become readable here, buffered up to
        // sPipedBufferSize.
        myPis = new PipedInputStream(myPos, sPipedBufferSize);
        
        mySubject = theSubject;
        isSSL = theSource.getLowerDriver().isSecure();
        myLocalId = theSource.getLowerDriver().getLocalId();
        myId = generateId(theSource.getLowerDriver().getId());
        myLocalPort = theSource.getLowerDriver().getLocalPort();
        corsSupport = theHeader.isCORSSupport();
    }

    public boolean sendTimeOutEvent() {
        return false;
    }
    
    public boolean isSecure() {
        return isSSL;
    }
    
    public boolean isNative() {
        return false;
    }
    
    /**
     * The timeout applies to reads from the pipe; a failure is logged, not thrown.
     */
    public void setTimeout(int theTimeout) {
        try {
            myPis.setTimeout(theTimeout);
        } catch (Exception e) {
            fLogger.println(fLogger.sFailure, e);
        }
    }
    
    public void open() throws IOException, fException {
        super.open();
        if (fLogger.canLog(fLogger.sSuccess)){
            String aId = isSSL ? "comets":"comet";
            fLogger.println(fLogger.sSuccess, "Protocol: " + aId + ": " + getId() + " connected.");
        }
    }
    
    /**
     * The check after registration makes sure a frame pushed before any listener existed still
     * produces a dataReady signal.
     */
    public void registerListener(fAsyncReadListener theListener) throws Exception {
        super.registerListener(theListener);
        if (myPis.available() != 0) {
            myListener.dataReady();
        }
    }
    
    public InputStream getInputStream() {
        return myPis;
    }
    
    public OutputStream getOutputStream() throws IOException {
        return myOutputStream;
    }
    
    public void close() throws IOException, fException {
        // isClosed is set before teardown starts, so a close that is re-entered during teardown
        // returns at once.
        if (!(isClosed)){        
            if (fLogger.canLog(fLogger.sSuccess)){
                String aId = isSSL ? "NHPS":"NHP";
                fLogger.println(fLogger.sSuccess, "Protocol: " + aId + ": " + getId() + " disconnected.");
            }
            isClosed = true;
            // Order of teardown: leave the base server, close the read end, close the parent, then
            // the write end, the output stream and the listener; getOutputStream returns null
            // afterwards.
            myBase.closeDriver(this);
            myPis.close();
            super.close();
            myPos.close();
            myOutputStream.close();
            if (myListener != null) {
                myListener.close();
            }
            myOutputStream = null;
        }
    }
    
    public fSubject getSubject() {
        return mySubject;
    }
    
    public void setSubject(fSubject theSubject) {
        mySubject = theSubject;
    }

    /**
     * Always returns true. The rest of the request is loaded from theIn whether or not it is
     * framed, so the stream is consumed either way. A header without a parameter section fails
     * with IOException before anything is loaded.
     */
    public boolean pushData(InputStream theIn, fHTTPDriver theSource, fHTTPHeader theHeader) throws IOException {
        boolean aReady = false;
        if (theHeader.cometRequestNumber() > myNextRequestNumber || myNextRequestNumber == 0) {
            aReady = true;
        }
        if (theHeader.getParametersEndIndex() == -1) {
            throw new IOException("Received request but no parameters found in request");
        }
        theHeader.loadRemaining(theIn);
        if (aReady) {
            // The body is appended only when Content-Length is positive; otherwise a second start
            // of -1 makes the framing step write the parameters alone.
            if (theHeader.ContentLength() > 0) {
                pushData(theHeader.getBuffer(), theHeader.getParametersStartIndex(), theHeader.getParametersEndIndex() - theHeader.getParametersStartIndex(), theHeader.getBufferIndex(), theHeader.ContentLength());
            } else {
                pushData(theHeader.getBuffer(), theHeader.getParametersStartIndex(), theHeader.getParametersEndIndex() - theHeader.getParametersStartIndex(), -1, 0);
            }                
        }
        return true;
    }
    
    /**
     * Writes one record: a 4-byte length, then the parameter bytes, then an '&' and the body when
     * one is present. The listener is signalled after the length is written and before the
     * payload. It is synchronized so records from concurrent requests never interleave.
     */
    protected synchronized void pushData(byte[] theBuffer, int theStart1, int theLenth1, int theStart2, int theLenth2) throws IOException {
        // The length counts the separator: 20 parameter bytes and a 30-byte body give 20 + 30 + 1
        // = 51, and 20 parameter bytes with a start of -1 give 20.
        pushSize(theLenth1 + ((theStart2 > 0) ? (theLenth2 + 1) : 0));
        if (myListener != null) {
            myListener.dataReady();
        }
        pushAll(theBuffer, theStart1, theLenth1);
        if (theStart2 > -1) {
            pushAll(packing, 0, 1);
            pushAll(theBuffer, theStart2, theLenth2);
        }
    }
    
    /**
     * The length is written big-endian, so 51 is written as the bytes 0, 0, 0, 51.
     */
    private void pushSize(int theSize) throws IOException {
        myPos.write((theSize>>24) & 0xff);
        myPos.write((theSize>>16) & 0xff);
        myPos.write((theSize>>8) & 0xff);
        myPos.write(theSize & 0xff); 
        myPos.flush();
    }
    
    /**
     * Flushing after each write lets the reader see the bytes without waiting for the buffer to
     * fill.
     */
    private void pushAll(byte[] theBuffer, int theStart, int theSize) throws IOException {
        myPos.write(theBuffer, theStart, theSize);
        myPos.flush();
    }
    
    public long getKey() {
        return myKey;
    }
    
    public byte[] getCookieAsBytes() {
        return myCookie;
    }
    
    public String getId() {
        return myId;
    }
    
    public String getLocalId() {
        return myLocalId;
    }
    
    public int getLocalPort() {
        return myLocalPort;
    }

    public boolean isCORSSupport() {
        return corsSupport;
    }
}
