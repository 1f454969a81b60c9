/*
 * Parses an HTTP request header held in a reusable byte buffer, keeping offsets into that buffer
 * instead of copying values out. readHeader reads from a stream, and processBufferFull works on
 * bytes already in the buffer. Both use preProcessBuffer to record line start offsets in
 * lineMarkers, then processBuffer scans the request line and the header lines. processBuffer
 * recognizes headers by sampling a few bytes at fixed offsets, and it sets flags and index ranges.
 * Accessors read those ranges, and some of them (origin, WebSocket headers) rescan lineMarkers
 * when called. loadRemaining then reads the body sized by Content-Length into the same buffer, and
 * clear resets the state before the object parses another header.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.utils.fAsciiByteArrayToPrimitiveType;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * A Class for parsing the HTTP header.
 */
public class fHTTPHeader
{

    /**
     * The CR LF CR LF sequence, a line break followed by an empty line, which ends an HTTP header.
     */
    public static final byte[] sEndOfHeader = new byte[] { 13, 10, 13, 10 };

    /**
     * Codes held in connectionType, chosen from the first letters of a Connection-Type header
     * value or query parameter: R for request, C or S for connect, and a leading J for the JS
     * variants. The value is -1 until one is found.
     */
    public static final int sConnectTypeUnknown = -1;
    public static final int sConnectTypeRequest = 0;
    public static final int sConnectTypeRequestJS = 1;
    public static final int sConnectTypeConnect = 2;
    public static final int sConnectTypeConnectJS = 3;

    /**
     * Codes for the digit after HTTP/1. in the request line; getHashTable reports them as the text
     * 0 or 1.
     */
    public static final int sHTTPVersion10 = 0;
    public static final int sHTTPVersion11 = 1;
    private static final int sHTTPVersionUnknown = -1;

    /**
     * Most of these patterns are matched only by sampling a few positions, not byte for byte, so
     * any line that agrees at those positions counts as a match. For example, sConnectionType is
     * tested only at its indexes 3, 10 and 11.
     */
    private static final byte[] sConnectionType = "Connection-Type".getBytes();
    private static final byte[] sHTTP = "HTTP/1.".getBytes();
    private static final byte[] sContentLength = "Content-Length".getBytes();
    private static final byte[] sTransferEncoding = "Transfer-Encoding: chunked".getBytes();
    private static final byte[] sXForwardedFor = "X-Forwarded-For".getBytes();
    /**
     * The prefix that marks a cookie value, compared at its indexes 0, 3 and 7 both in a
     * Connection-Type header and in the query string.
     */
    private static final byte[] sCookie = "nirvana_".getBytes();

    private static final byte[] sUserAgent = "User-Agent".getBytes();
    private static final byte[] sWSUpgrade = "Upgrade: websocket".getBytes();
    private static final byte[] sWSVersion = "Sec-WebSocket-Version".getBytes();
    /**
     * Alt forms serve getHeaderParameter as a per-byte alternative, so each byte may match either
     * form. Both forms of a pair must be at least as long as the primary one.
     */
    private static final byte[] sWSVersionAlt = "sec-webSocket-version".getBytes();
    private static final byte[] sWSSecKey = "Sec-WebSocket-Key".getBytes();
    private static final byte[] sOrigin = "Origin".getBytes();
    private static final byte[] sOriginAlt = "origin".getBytes();

    private static final byte[] sFirefox = "Firefox".getBytes();
    private static final byte[] sFirefoxAlt = "firefox".getBytes();

    private static final byte[] sWebSocketSecureKey1 = "Sec-WebSocket-Key1".getBytes();
    private static final byte[] sWebSocketSecureKey1Alt = "sec-webSocket-key1".getBytes();
    private static final byte[] sWebSocketSecureKey2 = "Sec-WebSocket-Key2".getBytes();
    private static final byte[] sWebSocketSecureKey2Alt = "sec-webSocket-key2".getBytes();
    private static final byte[] sHostRequest = "Host".getBytes();
    private static final byte[] sHostRequestAlt = "host".getBytes();
    private static final byte[] sWebSocketProtocolRequest = "WebSocket-Protocol".getBytes();
    private static final byte[] sWebSocketProtocolRequestAlt = "webSocket-protocol".getBytes();

    /**
     * Query-string markers used by checkForParameter, extractInt and the P= transport detection in
     * processBuffer.
     */
    private static final byte[] sCometCloseRequest = "F=30&".getBytes();
    private static final byte[] sLongPollFlush = "F=3&".getBytes();
    private static final byte[] sLongPollFlushAlt = "F=1&".getBytes();
    private static final byte[] sCometRequestCount = "&R=".getBytes(); //"P=ncr&R=21"
    private static final byte[] sCometChunkedDetection = "P=ncc&".getBytes();
    private static final byte[] sCometSSEDetection = "P=nsse&".getBytes();
    private static final byte[] sLongPollDetectionJsonP = "P=nlpj&".getBytes();
    private static final byte[] sLongPollDetectionCors = "P=nlpc&".getBytes();
    private static final byte[] sLongPollDetection = "P=nlp".getBytes();

    /**
     * Initial capacity of lineMarkers; ensureLineMarkers doubles it when more lines arrive.
     */
    private static final int sHeaderLines = 30;
    private static final byte sReturn = 13;
    private static final byte sLineFeed = 10;

    /**
     * Computed once at class load, so a later change to the HTTPHeaderSize property does not
     * affect it.
     */
    private static final int sHeaderBufSize = init();

    /**
     * Configures the header buffer size based on a system property
     * @return the header buffer size
     */
    static int init() {
        // The default is 5120 bytes, and the HTTPHeaderSize system property overrides it. A value
        // that does not parse as an int leaves the default in place.
        int initValue = 5 * 1024;
        String headerSize = System.getProperty("HTTPHeaderSize", "" + initValue);
        try {
            initValue = Integer.parseInt(headerSize);
        } catch (NumberFormatException e) {}
        return initValue;
    }

    /**
     * Holds the raw header and, after loadRemaining, the body as well. growBuffer may double it
     * once, and loadRemaining may replace it with a larger array.
     */
    private byte[] buffer = new byte[sHeaderBufSize];
    /**
     * Set after the one permitted doubling, so the next overflow makes growBuffer throw.
     */
    private boolean extended = false;
    /**
     * Offsets where each line after the request line begins, so index 0 also marks the end of the
     * request line. After the last marker, preProcessBuffer writes the blank line's offset a
     * second time. Unused slots hold -1, which ends every scan of this array.
     */
    private int[] lineMarkers = new int[sHeaderLines];
    private int connectionType;
    private int contentLength;
    /**
     * Scan position of preProcessBuffer. Once the header is complete, it points at the first byte
     * after the blank line, which is the body start.
     */
    private int bufferIndexPosition;
    // e.g. how many bytes can use?
    private int endOfBuffer;
    private int version;
    /**
     * Byte count returned by the most recent read in readHeader; -1 after clear.
     */
    private int bufferEnd;
    /**
     * Offset of the space before HTTP/1. in the request line, so the URI and query end just before
     * it. It stays -1 if that token was not found.
     */
    private int parametersEndIndex;
    // parameters as in P=vanilla
    private int parametersStartIndex;
    /**
     * User-Agent value range. The end is the next line's start, so it includes the trailing CR LF.
     */
    private int userAgentStartIndex;
    private int userAgentEndIndex;
    /**
     * X-Forwarded-For value range, with the trailing CR LF excluded.
     */
    private int clientHostNameEndIndex;
    private int clientHostNameStartIndex;
    /**
     * Number of markers written to lineMarkers; clear uses it to decide how many slots to reset.
     */
    private int lineIdx;

    /**
     * Cached by getWSVersion; -1 means not found yet.
     */
    private int wsVersion;
    /**
     * Set only as a side effect of getWSSecKeyStart.
     */
    private int wsSecKeyEndIndex;

    private boolean isForwarded;
    private boolean isWebBasedClient;
    private boolean isNativeNirvana;
    private boolean isPost;
    private boolean isGet;
    private boolean chunkedInput;
    private boolean foundTransferEncoding;
    private boolean webSocket;
    private boolean javascript;
    private boolean cometChunked;

    /**
     * Cookie range in buffer, with an exclusive end; a cookieEndIndex of -1 means no cookie was
     * parsed from the buffer.
     */
    private int cookieStartIndex;
    private int cookieEndIndex;
    /**
     * Stays -1 until getOriginStartIndex has searched, and becomes 0 if that search found no
     * Origin line.
     */
    private int originEndIndex;
    /**
     * Cookie supplied through setCookie; getLongCookie uses it only when no cookie was parsed from
     * the buffer.
     */
    private byte[] cookie;
    private boolean serverSentEvents;
    private boolean longPoll;
    private boolean longPollJsonP;
    private int originStartIndex;
    private boolean corsSupport;
    /**
     * Ensures that only the first P= parameter after a JS connection type is examined for the
     * transport kind.
     */
    private boolean checkedJavascriptProtocol;

    public fHTTPHeader() {
        // Set to the full array length so that clear resets every slot of the fresh lineMarkers to
        // -1.
        lineIdx = sHeaderLines;
        clear();
    }

    /**
     * Resets all the fields within the class.
     */
    public void clear() {
        // Resets the slots counted by lineIdx. buffer and extended are left as they are, so the
        // buffer's size carries over to the next header.
        for (int x = 0; x < lineIdx; x++) lineMarkers[x] = -1;
        version = sHTTPVersionUnknown;
        bufferIndexPosition = 0;
        endOfBuffer = 0;
        bufferEnd = -1;
        connectionType = sConnectTypeUnknown;
        contentLength = -1;
        isForwarded = false;
        isWebBasedClient = false;
        isNativeNirvana = false;
        isPost = false;
        isGet = false;
        parametersEndIndex = -1;
        parametersStartIndex = -1;
        userAgentStartIndex = -1;
        userAgentEndIndex = -1;
        clientHostNameStartIndex = -1;
        clientHostNameEndIndex = -1;
        chunkedInput = false;
        foundTransferEncoding = false;
        lineIdx = 0;
        webSocket = false;
        wsVersion = -1;
        javascript = false;
        cometChunked = false;
        cookieEndIndex = -1;
        cookieStartIndex = -1;
        wsSecKeyEndIndex = -1;
        cookie = null;
        originEndIndex = -1;
        originStartIndex = -1;
        corsSupport = false;
        checkedJavascriptProtocol = false;
        serverSentEvents = false;
        longPoll = false;
        longPollJsonP = false;
    }

    /**
     * Puts all the data form the header buffer into a HashTable The HashTable will have "Command" and "HTTP_Version" as two fields The data will also
     * have the possiblity of having "buffer" as a field aswell which could have any left over bytes form the header.
     * 
     * @return A HashTable containing all the headers fields as parameters, Corresponding with their names.
     */
    public Hashtable<String, Object> getHashTable()
    {
        Hashtable<String, Object> res = new Hashtable<String, Object>();
        try
        {
            // start tracks the beginning of the current line. The request line runs from 0 to
            // lineMarkers[0], including its CR LF.
            int start = lineMarkers[0];
            res.put("Command", fStringByteConverter.convert(buffer, 0, lineMarkers[0]));
            // Stores the version code as text: 1 for HTTP/1.1, 0 for 1.0, -1 if unknown.
            res.put("HTTP_Version", version + "");

            // Bytes read past the header, from the body start to endOfBuffer, are returned as a
            // copy under the key buffer.
            if (endOfBuffer - bufferIndexPosition > 0)
            {
                byte[] leftOver = new byte[endOfBuffer - bufferIndexPosition];
                System.arraycopy(buffer, bufferIndexPosition, leftOver, 0, leftOver.length);
                res.put("buffer", leftOver);
            }
            for (int x = 1; x < lineMarkers.length; x++)
            {
                if (lineMarkers[x] == -1) break;
                int len = lineMarkers[x] - start;
                // Lengths of 2 or less are the blank line or the repeated final marker; they are
                // skipped without moving start. A line such as Host: a.b gives the key Host and
                // the value " a.b" with its leading space, because only the whole line is trimmed.
                if (len > 2)
                {
                    String line = fStringByteConverter.convert(buffer, start, lineMarkers[x] - start).trim();
                    // For a line with no colon, indexOf returns -1 and substring throws; the catch
                    // below then returns the entries gathered so far.
                    res.put(line.substring(0, line.indexOf(":")), line.substring(line.indexOf(":") + 1));
                    start = lineMarkers[x];
                }
            }
        }
        catch (Exception e)
        {
        }
        return res;
    }

    protected void growBuffer() throws IOException {
        // The first call doubles the buffer to twice sHeaderBufSize and keeps the bytes read so
        // far. A second call logs and throws, so a header may take at most 2 × sHeaderBufSize
        // bytes (10240 by default).
        if (!extended) {
            byte[] newBuffer = new byte[sHeaderBufSize * 2];
            System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
            buffer = newBuffer;
            newBuffer = null;
            extended = true;
        } else {
            fLogger.println(fLogger.sLog, "HTTP-Accept loop exceeded maximum buffer size, terminating link");
            throw new IOException("HTTP-Accept: Exceeded buffer size of " + (sHeaderBufSize * 2));
        }
    }

    /**
     * Reads the InputStream and grabs the data, filters out all the parameters and assigns them to fields in the object. "\r\n\r\n" is the series of
     * characters that signal the end of the HTTP header.
     * 
     * @param is
     *            InputStream containing the HTTP header
     * @return boolean If the InputStream did actually contain a HTTP header.
     * @throws IOException
     */
    protected boolean readHeader(InputStream is) throws IOException {
        boolean headerDone = false;
        // lineIdx is not reset here, so markers from an earlier header remain unless clear ran
        // first.
        bufferIndexPosition = 0;
        endOfBuffer = 0;
        while (!headerDone) {
            if (buffer.length <= endOfBuffer) {
                growBuffer();
            }
            // Appends to the bytes read so far; preProcessBuffer then resumes its scan from
            // bufferIndexPosition, not from the start.
            bufferEnd = is.read(buffer, endOfBuffer, buffer.length - endOfBuffer);
            // A read of zero bytes is treated as a failure.
            if (bufferEnd == 0) {
                throw new IOException("Failed to read HTTP header");
            }
            // Once four bytes are present, this pattern is taken as non-HTTP data: a first byte of
            // zero or less, then 0, 0, then 0 or 1. false is returned with endOfBuffer not yet
            // advanced, while bufferEnd holds the count from this read.
            if ((endOfBuffer + bufferEnd) >= 4) {
                if (buffer[0] <= 0 && buffer[1] == 0 && buffer[2] == 0 && (buffer[3] == 0 || buffer[3] == 1)) {
                    return false;
                }
            }
            // This check comes after the binary test, so a -1 read with enough bytes already held
            // can still return false first.
            if (bufferEnd == -1) {
                throw new IOException("EOF Reached on socket");
            }
            endOfBuffer += bufferEnd;
            headerDone = preProcessBuffer();
        }

        // add in the new lines, find content length and any optional fields
        bufferIndexPosition += 2;
        // The preceding step moved bufferIndexPosition past the blank line's CR LF to the first
        // body byte. processBuffer now parses the marked lines.
        processBuffer();
        return true;
    }

    /**
     * Processes a header that is already fully held in the buffer.
     * @return true if the end of the header was found
     */
    protected boolean processBufferFull() {
        // add in the new lines, find content length and any optional fields. The scan restarts
        // from the top each time more of the header has arrived, so the line markers do too.
        bufferIndexPosition = 0;
        // Restarts both the scan and the marker count, because the whole header is rescanned each
        // time. Only bytes below endOfBuffer are scanned, so that value must already cover the
        // data in buffer.
        lineIdx = 0;
        // Returns false while the blank line has not arrived, leaving the flags untouched so a
        // later call can try again.
        if (!preProcessBuffer()) return false;
        processBuffer();
        // Moves from the blank line's CR to the first body byte, as readHeader does.
        bufferIndexPosition += 2;
        return true;
    }

    /**
     * Finds line boundaries by stepping two bytes at a time: a CR LF pair is two adjacent bytes,
     * so a two-byte step always lands on its CR or its LF. On an LF it steps one byte, and on a CR
     * two, to reach the next line start. It records that offset and stops when that line itself
     * begins with a CR. For example, with GET / HTTP/1.1 CR LF CR LF, the scan hits the CR at 14,
     * records 16, finds a CR there and stops at 16.
     */
    private boolean preProcessBuffer() {
        boolean headerDone = false;
        while (!headerDone && bufferIndexPosition < endOfBuffer) {
            if (buffer[bufferIndexPosition] == sLineFeed) {
                bufferIndexPosition++;
                ensureLineMarkers();
                lineMarkers[lineIdx++] = bufferIndexPosition;
                if (buffer[bufferIndexPosition] == sReturn) {
                    headerDone = true;
                    // Writes the blank line's offset again at lineIdx without counting it. When
                    // the blank line is scanned as a line, its end marker then equals its start.
                    lineMarkers[lineIdx] = bufferIndexPosition;
                }
                continue;
            }
            if (buffer[bufferIndexPosition] == sReturn) {
                bufferIndexPosition += 2;
                ensureLineMarkers();
                lineMarkers[lineIdx++] = bufferIndexPosition;
                if (buffer[bufferIndexPosition] == sReturn) {
                    headerDone = true;
                    lineMarkers[lineIdx] = bufferIndexPosition;
                }
                continue;
            }
            bufferIndexPosition += 2;
        }
        return headerDone;
    }

    private void ensureLineMarkers() {
        // Keeps room for the marker about to be written and the repeated final marker after it.
        // New slots are filled with -1 so that scans of lineMarkers still stop at the first unused
        // slot.
        if (lineIdx + 2 >= lineMarkers.length) {
            int[] newMarkers = new int[lineMarkers.length * 2];
            Arrays.fill(newMarkers, -1);
            System.arraycopy(lineMarkers, 0, newMarkers, 0, lineMarkers.length);
            lineMarkers = newMarkers;
        }
    }

    // have read the header, now process it
    private void processBuffer() {
        // from HTTP spec
        // Request-Line = Method SP Request-URI SP HTTP-Version CRLF
        int inc = 0;
        // Stops at the first P or G in either case (bytes 80, 112, 71, 103). It skips 5 bytes
        // after a P, as for POST and a space, or 4 after a G, as for GET and a space, leaving inc
        // at the request URI.
        while (!isPost || !isGet) {
            if (buffer[inc] == 80 || buffer[inc] == 112) {
                isPost = true;
                // P...
                inc += 5;
                break;
            }
            if (buffer[inc] == 103 || buffer[inc] == 71) {
                isGet = true;
                // G...
                inc += 4;
                break;
            }
            inc++;
        }

        int x = 0;
        // now need to move from areas of interest in one buffer to another
        while (lineMarkers[x] < endOfBuffer && lineMarkers[x] != -1) {
            int idx = lineMarkers[x++];
            // Only the first Connection-Type header counts, and 17 skips its name, the colon and
            // the space. R or r means request, C or S connect, J or j followed by R or r the JS
            // request, and J or j followed by C or S the JS connect.
            if (connectionType == sConnectTypeUnknown && sConnectionType[3] == buffer[idx + 3] && sConnectionType[10] == buffer[idx + 10] && sConnectionType[11] == buffer[idx + 11]) {
                // [Connection-Type: ] = 17
                idx += 17;
                if (buffer[idx] == 'R' || buffer[idx] == 'r') {
                    isNativeNirvana = true;
                    connectionType = sConnectTypeRequest;
                    // [sCookie] start of cookie e.g. sCookie:nirvana_ +8 = foo
                    idx += 8;
                    // For a request, the cookie prefix is searched from 8 bytes into the value up
                    // to the next line start. The cookie end is that line start minus CR LF.
                    for (; idx < lineMarkers[x]; idx++) {
                        if (buffer[idx] == sCookie[0] && buffer[idx + 3] == sCookie[3] && buffer[idx + 7] == sCookie[7]) {
                            cookieStartIndex = idx;
                            cookieEndIndex = lineMarkers[x] - 2;
                            break;
                        }
                    }
                } else
                    if (buffer[idx] == 'C' || buffer[idx] == 'S') {
                        connectionType = sConnectTypeConnect;
                        isNativeNirvana = true;
                    } else if ((buffer[idx] == 'J' || buffer[idx] == 'j') && (buffer[idx + 1] == 'R' || buffer[idx + 1] == 'r')) {
                        // jsonp ( and websocket)
                        connectionType = sConnectTypeRequestJS;
                        javascript = true;
                    } else if ((buffer[idx] == 'J' || buffer[idx] == 'j') && (buffer[idx + 1] == 'C' || buffer[idx + 1] == 'S')) {
                        // jsonp - two connect
                        connectionType = sConnectTypeConnectJS;
                        javascript = true;
                    }
                continue;
            }
            // [Content-Length:] - is posted 10+6=16
            if (isPost && contentLength == -1 && buffer[idx + 3] == sContentLength[3] && buffer[idx + 6] == sContentLength[6] && buffer[idx + 9] == sContentLength[9] && buffer[idx + 13] == sContentLength[13]) {
                // Parsed only for POST, and only from the first Content-Length line. 16 skips
                // Content-Length, the colon and the space, and the length passed runs to the next
                // line start.
                contentLength = fAsciiByteArrayToPrimitiveType.convertToInt(buffer, idx + 16, lineMarkers[x] - (idx + 16));
                continue;
            }

            if (userAgentStartIndex == -1 && buffer[idx + 1] == sUserAgent[1] && buffer[idx + 3] == sUserAgent[3] && buffer[idx + 5] == sUserAgent[5] && buffer[idx + 9] == sUserAgent[9]) {
                // 12 skips User-Agent, the colon and the space; the end is the next line start.
                userAgentStartIndex = idx + 12;
                userAgentEndIndex = lineMarkers[x];
                continue;
            }

            // [Transfer-Encoding:_chunked] - 17+9=26
            if (!foundTransferEncoding && buffer[idx + 1] == sTransferEncoding[1] && buffer[idx + 5] == sTransferEncoding[5] && buffer[idx + 9] == sTransferEncoding[9] && buffer[idx + 13] == sTransferEncoding[13] && buffer[idx + 19] == sTransferEncoding[19] && buffer[idx + 22] == sTransferEncoding[22]) {
                // The sampled offsets include the c and the n of chunked, so the value has to
                // match as well as the header name.
                chunkedInput = true;
                foundTransferEncoding = true;
                continue;
            }
            // [X-Forwarded-For:] - 14+3=17
            if (!isForwarded && buffer[idx + 1] == sXForwardedFor[1] && buffer[idx + 2] == sXForwardedFor[2] && buffer[idx + 8] == sXForwardedFor[8] && buffer[idx + 12] == sXForwardedFor[12]) {
                // 17 skips X-Forwarded-For, the colon and the space; the end excludes the CR LF.
                clientHostNameStartIndex = idx + 17;
                clientHostNameEndIndex = lineMarkers[x] - 2;
                isForwarded = true;
                continue;
            }
            // [Upgrade: ] - 8+9=17
            if (!webSocket && buffer[idx + 1] == sWSUpgrade[1] && buffer[idx + 3] == sWSUpgrade[3] && buffer[idx + 13] == sWSUpgrade[13] && buffer[idx + 17] == sWSUpgrade[17]) {
                // Offsets 13 and 17 fall inside the value, so the value must agree at those
                // positions too.
                webSocket = true;
            }
        }

        // This pass goes over the request line from the URI to the end of that line. The first ?
        // or space starts the parameters. After that, it looks for a Connection-Type parameter,
        // the HTTP version, a cookie and the P= transport parameter.
        int idx = inc;
        while (idx < lineMarkers[0]) {
            if (parametersStartIndex == -1 && (buffer[idx] == '?' || buffer[idx] == ' ')) {
                parametersStartIndex = idx + 1;
            } else if (parametersStartIndex > -1) {
                // For a Connection-Type query parameter, 16 skips its name and the following byte,
                // and an = there marks a web-based client; the JS types clear that flag again. R,
                // C or S then skip 7 more bytes, and a J pair skips 2.
                if (connectionType == sConnectTypeUnknown && sConnectionType[3] == buffer[idx + 3] && sConnectionType[10] == buffer[idx + 10] && sConnectionType[11] == buffer[idx + 11]) {
                    idx += 16;
                    if (buffer[idx - 1] == '=') {
                        isWebBasedClient = true;
                    }

                    if (buffer[idx] == 'R' || buffer[idx] == 'r') {
                        idx += 7;
                        connectionType = sConnectTypeRequest;
                        isNativeNirvana = true;
                    } else if (buffer[idx] == 'C' || buffer[idx] == 'S') {
                        idx += 7;
                        connectionType = sConnectTypeConnect;
                        isNativeNirvana = true;
                    } else if ((buffer[idx] == 'J' || buffer[idx] == 'j') && (buffer[idx + 1] == 'R' || buffer[idx + 1] == 'r')) {
                        // jsonp ( and websocket)
                        idx += 2;
                        connectionType = sConnectTypeRequestJS;
                        javascript = true;
                        isWebBasedClient = false;
                    } else if ((buffer[idx] == 'J' || buffer[idx] == 'j') && (buffer[idx + 1] == 'C' || buffer[idx + 1] == 'S')) {
                        // jsonp - two connect
                        idx += 2;
                        connectionType = sConnectTypeConnectJS;
                        javascript = true;
                        isWebBasedClient = false;
                    }
                    idx++;
                    continue;
                } else if (version == sHTTPVersionUnknown && (buffer[idx] == sHTTP[0] && buffer[idx + 2] == sHTTP[2] && buffer[idx + 3] == sHTTP[3] && buffer[idx + 5] == sHTTP[5])) {
                    // The byte before H is the space that ends the URI and query. 7 then skips
                    // HTTP/1. to reach the minor version digit.
                    parametersEndIndex = idx - 1;
                    idx += 7;
                    if (buffer[idx] == '1') {
                        version = sHTTPVersion11;
                    } else if (buffer[idx] == '0') {
                        version = sHTTPVersion10;
                    }
                    idx++;
                    continue;
                }
                // Runs only if no cookie came from a header. The cookie runs from its prefix to
                // the next space or &, with an exclusive end.
                if (cookieEndIndex == -1 && buffer[idx]==sCookie[0] && buffer[idx+3]==sCookie[3] && buffer[idx+7]==sCookie[7]) {
                    cookieStartIndex = idx;
                    while (buffer[idx] != ' ' && buffer[idx] != '&') {
                        idx++;
                    }
                    cookieEndIndex = idx;
                    continue;
                }
                // Examines only the first P= after a JS connection type. ncc sets cometChunked and
                // corsSupport, and nsse sets serverSentEvents. nlp sets longPoll, plus
                // longPollJsonP for a following j or corsSupport for a following c. Each branch
                // skips the parameter's length, e.g. 7 for P=nlpj& through the extra increment.
                if (javascript && !checkedJavascriptProtocol && buffer[idx] == sCometChunkedDetection[0] && buffer[idx+1] == sCometChunkedDetection[1]) {
                    checkedJavascriptProtocol = true;
                    if (buffer[idx+2] == sCometChunkedDetection[2] && buffer[idx+3] == sCometChunkedDetection[3] && buffer[idx+4] == sCometChunkedDetection[4]) {
                        cometChunked = true;
                        corsSupport = true;
                        idx += 6;
                    } else if (buffer[idx+2] == sLongPollDetection[2] && buffer[idx+3] == sLongPollDetection[3] && buffer[idx+4] == sLongPollDetection[4]) {
                        if (buffer[idx+5] == sLongPollDetectionJsonP[5]) {
                            longPollJsonP = true;
                            idx++;
                        } else if (buffer[idx+5] == sLongPollDetectionCors[5]) {
                            corsSupport = true;
                            idx++;
                        }
                        longPoll = true;
                        idx += 6;
                    } else if (buffer[idx+2] == sCometSSEDetection[2] && buffer[idx+3] == sCometSSEDetection[3] && buffer[idx+4] == sCometSSEDetection[4]){
                        serverSentEvents = true;
                        idx+=7;
                    }
                }
            }
            // Advances one byte; branches that use continue have already advanced idx themselves.
            idx++;
        }
    }

    /**
     * Finds the value of a given header parameter
     * @param header the HTTP header
     * @param header2 the HTTP header in lower case
     */
    private byte[] getHeaderParameter(byte[] header, byte[] header2) {
        // Compares the start of each line byte by byte, where each byte may match either form, and
        // stops at the first mismatch. On a full match, the value skips the name, the colon and
        // the space, and drops the trailing CR LF. For Host: a.b CR LF at offset 0 with the next
        // line at 11, the copy is 11 - 8 = 3 bytes from offset 6, a.b. Returns null when no line
        // matches.
        int x = 0;
        // now need to move from areas of interest in one buffer to another
        while (lineMarkers[x] < endOfBuffer && lineMarkers[x] != -1) {
            int idx = lineMarkers[x++];
            int size = 0;
            for (int y=0;y<header.length;y++) {
                if (buffer[idx+y] == header[y] || buffer[idx+y] == header2[y]) size++;
                else if (size != header.length) break;
            }
            if (size == header.length) {
                byte[] key = new byte[lineMarkers[x] - (idx+size+4)]; 
                System.arraycopy(buffer, idx+size+2, key, 0, key.length);
                return key;
            }
        }
        return null;
    }

    /**
     * Matches lines as getHeaderParameter does, but parses the value as an int. Parsing starts
     * after the colon and space, with a length running to the next line start. Returns -1 when no
     * line matches.
     */
    private int getHeaderParameterInt(byte[] header, byte[] header2) {
        // now need to move from areas of interest in one buffer to another
        int x = 0;
        while (lineMarkers[x] < endOfBuffer && lineMarkers[x] != -1) {
            int idx = lineMarkers[x++];
            int size = 0;
            for (int y=0;y<header.length;y++) {
                 if (buffer[idx+y] == header[y] || buffer[idx+y] == header2[y]) size++;
                 else if (size != header.length) break;
            }
            if (size == header.length) {
                return fAsciiByteArrayToPrimitiveType.convertToInt(buffer, idx+size+2, lineMarkers[x] - (idx+size+2));
            }
        }
        return -1;
    }
    
    /**
     * Loads any remaing content into the buffer ensuring we have all the data.
     * 
     * @param is
     * @throws IOException
     */
    protected void loadRemaining(InputStream is) throws IOException {
        if (contentLength > 0) {
            // bufferIndexPosition is the body start, so contentLength + bufferIndexPosition is
            // where the body ends. For example, body start 200, length 100 and 250 bytes held
            // leave 50 to read. Nothing happens without a positive Content-Length.
            int bytesRemaining = contentLength + bufferIndexPosition - endOfBuffer;
            if (bytesRemaining > 0) {
                // If the buffer is too small, a buffer of header plus body size is taken from
                // fMemoryManager and the bytes held so far are copied over.
                if (endOfBuffer + bytesRemaining > buffer.length) {
                    byte[] newbuffer = buffer;
                    buffer = fMemoryManager.getInstance().allocateBuffer((contentLength + bufferIndexPosition));
                    System.arraycopy(newbuffer, 0, buffer, 0, newbuffer.length);
                }

                int read = 0;
                // Loops because read may return fewer bytes than asked for; reaching the end of
                // the stream before the body is complete throws.
                while (bytesRemaining != 0) {
                    read = is.read(buffer, endOfBuffer, bytesRemaining);
                    if (read == -1) throw new IOException("End of stream");
                    bytesRemaining -= read;
                    endOfBuffer += read;
                }
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder returning = new StringBuilder();
        // Converts the whole buffer, including any bytes past endOfBuffer.
        returning.append(fStringByteConverter.convert(buffer)).append("\n");
        return returning.toString();
    }

    /**
     * See if any have setup correct initial paramters.
     * @param parameter
     */
    private boolean checkForParameter(byte[] parameter) {
        // A plain substring search over the query range from parametersStartIndex to
        // parametersEndIndex. A match must fit wholly inside the range, so a parameter cut off at
        // the range end is not found. Without a parsed HTTP version, parametersEndIndex is -1 and
        // the result is false.
        if (parametersStartIndex > -1) {
            for (int p = parametersStartIndex; p < parametersEndIndex; p++) {
                int size = 1;
                int a = 0;
                // ensure enough chars left in parameter list to detect before
                // checking match
                for (; a < parameter.length && (a + p) < parametersEndIndex; a++) {
                    if (buffer[p + a] != parameter[a]) {
                        size = 0;
                        break;
                    }
                }
                if ((size != 0) && (a == parameter.length)) return true;
            }
        }
        return false;
    }

    /**
     * Extract integer from between parameter name and following "&"
     */
    private int extractInt(byte[] parameter) {
        // Finds the parameter as checkForParameter does, then parses the digits after it up to the
        // next & or the query end. For example, in ...&R=21&x, sCometRequestCount matches and 21
        // is returned. Returns -1 when the query end is unknown or the parameter is absent.
        if (parametersEndIndex > -1) {
            for (int p = parametersStartIndex; p < parametersEndIndex; p++) {
                int size = 1;
                int a = 0;
                // ensure enough chars left in parameter list to detect before checking match
                for (; a < parameter.length && a < parametersEndIndex; a++) {
                    if (buffer[p + a] != parameter[a]) {
                        size = 0;
                        break;
                    }
                }
                if ((size != 0) && (a == parameter.length)) {
                    // now get integer
                    int end;
                    //get end
                    for (end=p+a; end < parametersEndIndex; end++) {
                        if (buffer[end] == '&') break;
                    }
                    return fAsciiByteArrayToPrimitiveType.convertToInt(buffer, p+a, end-(p+a));
                }
            }
        }
        return -1;
    }

    /**
     * Creates a new Object of the same class.
     */
    public fHTTPHeader createNew() {
        // Returns a fresh instance with cleared state instead of resetting this one.
        return new fHTTPHeader();
    }

    public boolean isLongPollFlush() {
        // Either flush form, F=3& or F=1&, counts.
        return checkForParameter(sLongPollFlush) || checkForParameter(sLongPollFlushAlt);
    }
    
    public boolean isCometCloseRequest() {
        return checkForParameter(sCometCloseRequest);
    }

    public int cometRequestNumber() {
        // Only an R parameter preceded by & is found, because the pattern includes the &.
        return extractInt(sCometRequestCount);
    }
    
    /**
     * The Content Length of the header
     * @return Content Length of the header
     */
    public int ContentLength() {
        // -1 means no Content-Length header was parsed, and it is reported as 0.
        if (contentLength == -1) return 0;
        return contentLength;
    }

    public boolean isGet() {
        return isGet;
    }

    public int getParametersStartIndex() {
        return parametersStartIndex;
    }

    public int getParametersEndIndex() {
        return parametersEndIndex;
    }

    public int getsCookieEndIdx() {
        return cookieEndIndex;
    }

    public long getLongCookie() {
        // Prefers the cookie parsed from this header, then one given to setCookie; otherwise
        // returns 0.
        if (cookieEndIndex!=-1) {
            return ByteArrayHash.hash(buffer, cookieStartIndex, cookieEndIndex-cookieStartIndex);
        } else if (cookie != null) {
            return ByteArrayHash.hash(cookie);
        }
        return 0;
    }
    
    public byte[] getCookie() {
        return cookie;
    }

    /**
     * @return the Client Host Name
     */
    public String ClientHostName() {
        // Returns null unless an X-Forwarded-For line was found.
        if (isForwarded) return fStringByteConverter.convert(buffer, clientHostNameStartIndex, clientHostNameEndIndex - clientHostNameStartIndex);
        return null;
    }

    /**
     * @return The User Agent
     */
    public String UserAgent() {
        // Uses the User-Agent range, which ends at the next line start and so includes the CR LF.
        return fStringByteConverter.convert(buffer, userAgentStartIndex, userAgentEndIndex - userAgentStartIndex);
    }

    public boolean isCometChunking() {
        return cometChunked;
    }

    public boolean isCometSSE() {
        return serverSentEvents;
    }
    
    public boolean isLongPollJsonP() {
        return longPollJsonP;
    }

    public boolean isLongPoll() {
        return longPoll;
    }

    public boolean isCORSSupport() {
        return corsSupport;
    }

    public void setCorsSupport(boolean b) {
        corsSupport = b;
    }

    public void setCometChunking(boolean value) {
        cometChunked = value;
    }

    /**
     * Returns start of CORS origin request header
     */
    public int getOriginStartIndex() {
        // The search runs once. When no Origin line is found, the end is set to 0, so later calls
        // return the unchanged start of -1 without rescanning. 8 skips Origin, the colon and the
        // space, and the end drops the CR LF. The first letter may be either case, but the other
        // sampled letters must match exactly.
        if (originEndIndex == -1) {
            int x = 0;
            // now need to move from areas of interest in one buffer to another
            while (lineMarkers[x] < endOfBuffer && lineMarkers[x] != -1) {
                int idx = lineMarkers[x++];
                if ((buffer[idx]==sOrigin[0] || buffer[idx]==sOriginAlt[0]) && buffer[idx+2]==sOrigin[2] && buffer[idx+4]==sOrigin[4]) {
                    originEndIndex = lineMarkers[x]-2;
                    originStartIndex = idx+8;
                    break;
                }
            }
            if (originEndIndex == -1) originEndIndex = 0;
        }
        return originStartIndex;
    }

    public int getOriginEndIndex() {
        // Meaningful only after getOriginStartIndex has run; it is -1 before that.
        return originEndIndex;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public byte[] getBuffer() {
        // Returns the live array; its contents, and which array it is, change with growBuffer and
        // loadRemaining.
        return buffer;
    }

    public int getBufferIndex() {
        // After a completed header, this is the offset of the first body byte.
        return bufferIndexPosition;
    }

    public int getEndOfBuffer() {
        return endOfBuffer;
    }

    public int getBufferEnd() {
        // The count from readHeader's last read call; it is useful after readHeader returns false,
        // because endOfBuffer was not advanced then.
        return bufferEnd;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setEndOfBuffer(int value) {
        // The line scans and processBufferFull only look below this offset.
        this.endOfBuffer = value;
    }

    public void setCookie(byte[] value) {
        this.cookie = value;
    }

    public boolean isForwarded() {
        return isForwarded;
    }

    public boolean isWebBasedClient() {
        return isWebBasedClient;
    }

    public boolean isChunkedInput() {
        return chunkedInput;
    }

    public byte[] getURI() {
        if (parametersEndIndex!=-1) {
            // skip passes over GET and a space (4 bytes) or a 5-byte prefix such as POST and a
            // space. For GET /a?b HTTP/1.1, parametersEndIndex is 8, giving the 4 bytes /a?b from
            // offset 4. Without a parsed version, the URI defaults to /.
            int skip = 5;
            if (isGet) skip = 4;
            byte[] b = fMemoryManager.getInstance().allocateBuffer((parametersEndIndex - skip));
            System.arraycopy(buffer, skip, b, 0, b.length);
            return b;
        } else {
            return "/".getBytes();
        }
    }
    
    public boolean isWebSocket() {
        return webSocket;
    }
    
    public int getWSVersion() {
        // The result is cached once found; when the header is absent, -1 remains and each call
        // searches again.
        if (wsVersion == -1) {
            wsVersion = getHeaderParameterInt(sWSVersion, sWSVersionAlt);
        }
        return wsVersion;
    }

    public int getWSSecKeyStart() {
        // Rescans on every call, and 19 skips Sec-WebSocket-Key, the colon and the space. It also
        // records the value end, minus CR LF, for getWsSecKeyEnd, so this must be called first.
        // Returns -1 if no line matches.
        int x = 0;
        // now need to move from areas of interest in one buffer to another
        while (lineMarkers[x] < endOfBuffer && lineMarkers[x] != -1) {
            int idx = lineMarkers[x++];
            if (buffer[idx+1]==sWSSecKey[1] && buffer[idx+2]==sWSSecKey[2] && buffer[idx+12]==sWSSecKey[12] && buffer[idx+15]==sWSSecKey[15] && buffer[idx+16]==sWSSecKey[16]) {
                wsSecKeyEndIndex = lineMarkers[x]-2;
                return idx+19;
            }
        }
        return -1;
    }

    public int getWsSecKeyEnd() {
        // Holds -1, or the end recorded by the last successful getWSSecKeyStart.
        return wsSecKeyEndIndex;
    }

    public byte[] getWSSecKey1() {
        // Each of these accessors returns a copy of the named header's value via
        // getHeaderParameter, or null when that header is absent.
        return getHeaderParameter(sWebSocketSecureKey1, sWebSocketSecureKey1Alt);
    }
    
    public byte[] getWSSecKey2() {
        return getHeaderParameter(sWebSocketSecureKey2, sWebSocketSecureKey2Alt);
    }
    
    public byte[] getWSHost() {
        return getHeaderParameter(sHostRequest, sHostRequestAlt);
    }

    public byte[] getWSProtocol() {
        return getHeaderParameter(sWebSocketProtocolRequest, sWebSocketProtocolRequestAlt);
    }

    public boolean isJavascript() {
        return javascript;
    }

    public boolean isNativeNirvana() {
        return isNativeNirvana;
    }

    public boolean isFirefox() {
        // Matches sFirefox within the User-Agent range. The first letter must equal sFirefox's
        // exactly, and later letters may match either sFirefox or sFirefoxAlt. A mismatch restarts
        // matching from the following byte; the mismatching byte is not retested as a new first
        // letter.
        boolean found = false;
        int status = 0;
        int y = 0;
        for (int x=userAgentStartIndex; x<userAgentEndIndex; x++) {
            if (status == 0 && buffer[x] == sFirefox[y]) {
                y++;
                status = 1;
            } else if (status != 0 && (buffer[x] == sFirefox[y] || buffer[x] == sFirefoxAlt[y])) {
                y++;
            } else {
                y = 0;
                status = 0;
            }
            if (status != 0 && y>= sFirefox.length) return true;
        }
        return found;
    }
}
