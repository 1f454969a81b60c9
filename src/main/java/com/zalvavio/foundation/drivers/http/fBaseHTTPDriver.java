/*
 * Abstract HTTP driver layered over a lower fDriver. Timing, timeout, subject, identity and
 * connection queries are forwarded to that driver, while output is wrapped per call by the
 * subclass's createOutputStream. When the class loads, static setup builds the Server header line
 * and the padding blocks from system properties. writeOrigin and hasMatchingOrigin decide whether
 * to add CORS response headers by matching the request's Origin host against the parent server's
 * configuration.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.io.OutputStream;

public abstract class fBaseHTTPDriver extends fDriver implements fHTTPDriver {
    /**
     * System properties that give the padding lengths, indexed by sGenericPadding (0) and
     * sFirefoxPadding (1); sDefaultValues holds the matching defaults of 4000 and 32000 bytes.
     */
    protected static final String[] sPropertyNames = new String[]{"SILVERLIGHT_PADDING", "SILVERLIGHT_PADDING_FIREFOX"};
    protected static final String[] sDefaultValues = new String[]{"4000", "32000"};
    
    protected static final int sGenericPadding = 0;
    protected static final int sFirefoxPadding = 1;

    protected static byte[][] sPadding;
    protected static byte[][] sPaddingSize;

    /**
     * Builds "Server: <name>\r\n" from the ServerHeader property, or from the built-in default
     * name; an empty property gives an empty string, so no header line is produced.
     */
    private static String setupServerString() {
        String aResponse = System.getProperty("ServerHeader", "my-Channels");
        String aResult = "";
        if (aResponse.length() > 0) {
            aResult = "Server: " + aResponse + "\r\n";
        }
        return aResult;
    }

    /**
     * Runs through the static initializer of setup; it returns true only so that it can initialise
     * that field.
     */
    private static boolean setupPadding() {
        sPadding = new byte[sPropertyNames.length][];
        sPaddingSize = new byte[sPropertyNames.length][];
        for (int i = 0; i < sPropertyNames.length; i++) {
            loadPadding(i, sPropertyNames[i], sDefaultValues[i]);
        }
        return true;
    }

    /**
     * Padding bytes cycle through (i + 32) % 128, so i = 0 gives 32, i = 95 gives 127 and i = 96
     * wraps to 0. The size entry holds the decimal length followed by CRLF, for example
     * "4000\r\n". A non-numeric property throws NumberFormatException while the class is loading.
     */
    private static void loadPadding(int theIndex, String theProperty, String theDefault) {
        String aLength = System.getProperty(theProperty, theDefault);
        int aLengthAsInt = Integer.parseInt(aLength);
        sPadding[theIndex] = new byte[aLengthAsInt];
        for (int i = 0; i < aLengthAsInt; i++) {
            sPadding[theIndex][i] = (byte) (((i + 32) % 128));
        }
        sPaddingSize[theIndex] = fStringByteConverter.convert(aLength.trim() + "\r\n");
    }

    protected static final byte[] sCookieHeader = "SessionId: ".getBytes();
    
    /**
     * Computed once when the class loads.
     */
    public static final String sMyServerString = setupServerString();
    protected boolean isAllocated;
    protected final fDriver myBase;
    protected final fServerHTTPBaseDriver myParent;
    protected final OutputStream myOut;
    protected fHTTPHeader myHeader;
    protected static final byte[] sEnd = "\r\n".getBytes();

    protected static final byte[] sJSOrigin = "Access-Control-Allow-Origin: ".getBytes();
    protected static final byte[] sJSOriginCredentials = "Access-Control-Allow-Credentials: true\r\n".getBytes();
    
    protected static final byte[] sNonWebPadding = "n".getBytes();
    /**
     * Static fields initialise in textual order, so this must stay below sPropertyNames and
     * sDefaultValues, or setupPadding would find them null.
     */
    protected static boolean setup = setupPadding();

    /**
     * The base driver's output stream is captured once here; getOutputStream wraps this same
     * stream again on each call.
     */
    public fBaseHTTPDriver(fServerHTTPBaseDriver theParent, fHTTPHeader theHeader, fDriver theBase) throws Exception {
        super(null);
        myParent = theParent;
        myHeader = theHeader;
        myBase = theBase;
        isAllocated = false;
        myOut = myBase.getOutputStream();
    }

    public long getLastRead() {
        return myBase.getLastRead();
    }

    public long getLastWrite() {
        return myBase.getLastWrite();
    }

    public void setLastWrite() {
        myBase.setLastWrite();
    }

    public void setLastRead() {
        myBase.setLastRead();
    }

    public void close() throws IOException, fException {
        myBase.close();
    }

    public OutputStream getOutputStream() throws IOException {
        return createOutputStream(myOut);
    }

    public void setTimeout(int theTimeout) {
        myBase.setTimeout(theTimeout);
    }

    public int getTimeout() {
        return myBase.getTimeout();
    }

    /**
     * Returns an empty string when there is no base driver.
     */
    public String getId() {
        if (myBase == null) {
            return "";
        }
        return myBase.getId();
    }

    public boolean supportAsyncReading() {
        return myBase.supportAsyncReading();
    }

    public boolean supportAsyncWriting() {
        return myBase.supportAsyncWriting();
    }

    public fSubject getSubject() {
        return myBase.getSubject();
    }

    public void setSubject(fSubject val) {
        myBase.setSubject(val);
    }

    public fDriver getLowerDriver() {
        return myBase;
    }

    public String getLocalId() {
        return myBase.getLocalId();
    }

    public int getLocalPort() {
        return myBase.getLocalPort();
    }

    public fConnectionDetails getConnectionDetails() {
        return myBase.getConnectionDetails();
    }

    public boolean isSecure() {
        return myBase.isSecure();
    }
    
    /**
     * Headers are written only when the request has an Origin and it matches. The echoed span runs
     * two bytes past the origin's end index in the request buffer, so the line keeps the ending it
     * had in the request. The credentials line is added only if the configuration allows it.
     */
    protected void writeOrigin(OutputStream theOut, fHTTPHeader theHeader) throws IOException {
        int aStart = theHeader.getOriginStartIndex();
        if (aStart > -1) {
            if (hasMatchingOrigin(fStringByteConverter.convert(theHeader.getBuffer(), aStart, theHeader.getOriginEndIndex() - aStart))) {
                theOut.write(sJSOrigin);
                theOut.write(theHeader.getBuffer(), aStart, (theHeader.getOriginEndIndex()+2) - aStart);
                
                if (((fHTTPConfig)myParent.getConfig()).isAllowCrossOriginCredentials()) {
                    theOut.write(sJSOriginCredentials);
                }
            }            
            else {
                // A rejected origin writes no header and is logged only in debug mode.
                if (sDebug) {
                    log("[CORS] CORS Connection " + fStringByteConverter.convert(theHeader.getBuffer(), aStart, theHeader.getOriginEndIndex() - aStart)+" reject as did not match "+((fHTTPConfig)myParent.getConfig()).getAllowedOrigins());
                }
            }
        }
    }
    
    /**
     * The allow-all setting is checked before the list; with no list configured, every origin is
     * rejected.
     */
    protected boolean hasMatchingOrigin(String theOrigin) {
        String[] theAllowedOrigins = ((fHTTPConfig)myParent.getConfig()).getAllowedOriginsAsArray();
        
        if (((fHTTPConfig)myParent.getConfig()).isAllowedAllOrigins()) {
            return true;
        }
        
        if (theAllowedOrigins == null) {
            return false;
        }
            
        for(String aOrigin : theAllowedOrigins)	{
            // The Origin value may hold several space-separated origins, and each one is tried
            // against each allowed entry.
            String[] aData = theOrigin.split(" ");
            for(String aD : aData) {
                int aHeader = aD.indexOf(":");
                int aPort = aD.lastIndexOf(":");
                if (aPort <= aHeader) {
                    aPort = aD.length();
                }
                // Strict CORS compares case-sensitively; otherwise case is ignored.
                if (myParent.isStrictCORS) {
                    if ( aOrigin.equals(aD.substring(aHeader + 3, aPort))) {
                        return true;
                    }                
                } else {
                    if ( aOrigin.equalsIgnoreCase(aD.substring(aHeader + 3, aPort))) {
                        return true;
                    }                
                }
            }
        }
        return false;
    }
}
