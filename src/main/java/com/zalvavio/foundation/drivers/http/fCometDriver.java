/*
 * Concrete comet driver that streams server output to a client over a long-lived HTTP response,
 * while the base class frames the requests that come in. The constructor picks one of three
 * encodings from the request header: chunked, server-sent events, or script tags inside an HTML
 * page that forwards each message to its parent window. It then writes any prelude and flushes.
 * Timing, async support and timeouts come from the lower driver that carries the response. Closing
 * shuts that driver first and then the base.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fChunkedOutputStream;
import com.zalvavio.foundation.io.javascript.fChunkedStreamWrapper;
import com.zalvavio.foundation.io.javascript.fScriptTagInsertion;
import com.zalvavio.foundation.io.javascript.fServerSentEvents;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;
import java.io.InputStream;

public class fCometDriver extends fBaseCometDriver {
    
    /**
     * Attached to the transport beneath the lower HTTP driver; dataReady only probes available(),
     * so an IOException there closes this comet driver.
     */
    public class AsyncListener implements fAsyncReadListener {
        public void dataReady() throws IOException                                                                        
        {
            try {
                myLowerDriver.getInputStream().available();
            } catch (IOException e) {
                close();
            }
        }

        /**
         * Failures while closing are logged rather than thrown, because this runs on the listener
         * path.
         */
        public void close() 
        {
            try {
                fCometDriver.this.close();
            } catch (Throwable e) {
                fLogger.println(e);
            }
        }          
    }
    
    private final fDriver myLowerDriver;
    private final boolean isChunking;
    
    /**
     * Both preludes are built once, when the class loads.
     */
    private static final byte[] chunkedPrelude = createChunkedPrelude();
    private static final byte[] iFrameData = createIframeContent();

    private final static String cometType = "comet";
    private final static String cometSType = "comets";
    
    public fCometDriver(fHTTPDriver theSource, fLoginContext theLc, fSubject theSubject, fHTTPHeader theHeader, fServerHTTPBaseDriver theBase) throws IOException {
        super(theSource, theLc, theSubject, theHeader, theBase);
        // The type name differs for SSL connections and is also set as the lower driver's protocol
        // id.
        if (isSSL) {
            myType = cometSType;
        } else {
            myType = cometType;
        }
        isChunking = theHeader.isCometChunking();
        myLowerDriver = theSource.getLowerDriver();
        // Chunking wins over SSE, and SSE wins over the script-tag default; SSE writes no prelude.
        // The final flush sends any prelude out at once.
        if (isChunking) {
            myOutputStream = new fChunkedStreamWrapper(new fChunkedOutputStream(myLowerDriver.getOutputStream()));
            myOutputStream.write(chunkedPrelude);
        } else if (theHeader.isCometSSE()) { 
            myOutputStream = new fServerSentEvents(myLowerDriver.getOutputStream());
        } else {
            myOutputStream = new fScriptTagInsertion(myLowerDriver.getOutputStream());
            myOutputStream.write(iFrameData);            
        }
        myLowerDriver.setProtocolId(myType);
        myOutputStream.flush();
    }

    /**
     * The page defines a(go), which passes each message to the parent window's onMessage and then
     * removes every child but the first from the first script's parent node, so the document does
     * not keep growing. If EnableIframeNoCatch is "true", the call is not wrapped in try/catch.
     * After the page come 40 × 100 = 4000 spaces.
     */
    private static byte[] createIframeContent() {
        StringBuilder aBuilder = new StringBuilder();
        if (Boolean.parseBoolean(System.getProperty("EnableIframeNoCatch"))) {
            aBuilder.append("<html><head><script>function a(go){window.parent.onMessage(go); var b=window.document.getElementsByTagName(\"script\")[0].parentNode;while(b.hasChildNodes()&&b.childNodes.length>1){b.removeChild(b.lastChild);}}</script></head><body>");
        } else {
            aBuilder.append("<html><head><script>function a(go){try{window.parent.onMessage(go)}catch(error){} var b=window.document.getElementsByTagName(\"script\")[0].parentNode;while(b.hasChildNodes()&&b.childNodes.length>1){b.removeChild(b.lastChild);}}</script></head><body>");
        }
        for (int i = 0; i < 40; i++) {
            aBuilder.append("                                                                                                    ");
        }
        return aBuilder.toString().getBytes();
    }

    /**
     * 20 × 100 = 2000 spaces, written first on a chunked stream.
     */
    private static byte[] createChunkedPrelude() {
        StringBuilder aBuilder = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            aBuilder.append("                                                                                                    ");
        }
        return aBuilder.toString().getBytes();
    }

    public void open() throws IOException, fException {
        super.open();
        if (fLogger.canLog(fLogger.sSuccess)){
            fLogger.println(fLogger.sSuccess, "Protocol: " + myType + ": " + getId() + " connected.");
        }
    }

    /**
     * The lower driver is closed first. Its listener is cleared in a finally block, so this
     * happens even if that close throws. super.close is always attempted, and its failures are
     * swallowed.
     */
    public void close() throws IOException, fException {
        if (isClosed) {
            return;
        }
        try {
            if (myLowerDriver != null) { 
                try {
                    myLowerDriver.close();
                } finally {
                    try {
                        myLowerDriver.registerListener(null);
                    } catch (Exception e) {
                    }
                }
            }
        } finally {
            try {
                super.close();
            } catch (Throwable t) {
            }        
        }
    }    
    
    /**
     * Reads the lower driver's timeout, whereas setTimeout sets both the pipe and the lower
     * driver.
     */
    public int getTimeout() {
        return myLowerDriver.getTimeout();
    }
    
    public void setTimeout(int theTimeout) {
        super.setTimeout(theTimeout);
        try {
            myLowerDriver.setTimeout(theTimeout);
        } catch (Exception e) {
            fLogger.println(fLogger.sFailure, e);
        }
    }

    /**
     * Reports the lower driver's host, port and file, but under the comet protocol tag.
     */
    public fConnectionDetails getConnectionDetails() {
        fConnectionDetails aResult = myLowerDriver.getConnectionDetails();
        return new fConnectionDetails(fConnectionDetails.s_comet, aResult.getHost(), aResult.getPort(), aResult.getFile());
    }

    public long getLastRead() {
        return myLowerDriver.getLastRead();
    }

    public long getLastWrite() {
        return myLowerDriver.getLastWrite();
    }

    public void setLastWrite() {
        myLowerDriver.setLastWrite();
    }

    public void setLastRead() {
        myLowerDriver.setLastRead();
    }

    public boolean supportAsyncReading() {
        return myLowerDriver.supportAsyncReading();
    }

    public boolean supportAsyncWriting() {
        return myLowerDriver.supportAsyncWriting();
    }
    
    /**
     * AsyncListener is attached to the transport beneath the lower driver only when that driver is
     * itself an HTTP driver; then the base registers the caller's listener and signals it if data
     * is pending.
     */
    public void registerListener(fAsyncReadListener theListener) throws Exception {
        if (myLowerDriver instanceof fHTTPDriver) {
            ((fHTTPDriver)myLowerDriver).getLowerDriver().registerListener(new AsyncListener());
        }
        super.registerListener(theListener);
    }    
    
    /**
     * Each incoming request marks a read on the long-lived lower driver and resets that request's
     * transport timeout to the server read timeout before it is framed.
     */
    public boolean pushData(InputStream theIn, fHTTPDriver theSource, fHTTPHeader theHeader) throws IOException {
        myLowerDriver.setLastRead();
        theSource.getLowerDriver().setTimeout(fServerHTTPBaseDriver.getReadTimeOut());
        return super.pushData(theIn, theSource, theHeader);
    }    

    public boolean isChunking() {
        return isChunking;
    }
}
