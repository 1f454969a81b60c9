/*
 * Turns a STOMP SEND frame into a publish event. The base class parses the headers; readRequest
 * copies them into an event dictionary, and readBody reads the body either up to the NUL
 * terminator or by content-length. process appends the publish event to the factory's transaction
 * list when a transaction header is present and answers with a ping; otherwise it returns the
 * event directly. The headers must be parsed before readBody, process or getNirvanaEvent run,
 * since all of them read the header map.
 */
package com.zalvavio.nirvana.server.plugins.protocols.stomp.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPing;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nTXPublishCommit;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.server.api.protocol.ProtocolDriver;
import com.zalvavio.nirvana.server.api.protocol.ProtocolEventFactory;
import com.zalvavio.nirvana.server.api.protocol.ProtocolHelper;
import com.zalvavio.nirvana.server.plugins.protocols.stomp.StompEventFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * SEND request sent from client to server
 */
public class sSendRequest extends sEventRequest {

    @Override
    public String getRequestName() {
        return "SEND";
    }

    /**
     * Index 0 is read by getDestination, and isValid passes this array to validate as the required
     * set.
     */
    private static String[] sRequiredHeaders = { "destination" }; // mandatory

    /**
     * The order matters: index 0 is read by getTransactionId and index 1 by getContentLength.
     */
    private static String[] sOptionalHeaders = { "transaction",
            "content-length" };// optional headers

    /**
     * @return channel name to send the message to
     */
    public String getDestination() {
        return myHeader.get(sRequiredHeaders[0]);
    }

    /**
     * @return transaction id if present
     */
    public String getTransactionId() {
        return myHeader.get(sOptionalHeaders[0]);
    }

    /**
     * @return content length of the body if present
     */
    public String getContentLength() {
        return myHeader.get(sOptionalHeaders[1]);
    }

    /** Dictionary of custom headers **/
    private fEventDictionary dictionary;

    /** Body / data section of the STOMP frame **/
    private byte[] data;

    @Override
    public void readRequest(DataInputStream aDIS) throws IOException {
        super.readRequest(aDIS);

        // headers have already been read at this stage
        // build the dictionary here
        dictionary = new fEventDictionary();

        // Every parsed header, including destination and transaction, is copied into the
        // dictionary attached to the published event; the raw iterator needs these casts.
        Iterator iter = myHeader.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry nextEntry = (Map.Entry) iter.next();
            dictionary.put((String) nextEntry.getKey(), (String) nextEntry
                    .getValue());
        }
    }

    @Override
    public void readBody(DataInputStream aDIS) throws IOException {
        int length = 0;

        String content_length = getContentLength();
        if (content_length != null) {
            // A non-numeric header makes parseInt throw the unchecked NumberFormatException rather
            // than an IOException.
            length = Integer.parseInt(content_length);
            if (length < 0) {
                throw new IOException("Invalid content-length " + content_length);
            }
        }

        // without a usable content-length, read up to the null terminator
        if (content_length == null || length == 0) {

            ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
            int sByte = aDIS.read();
            // read returns 0 to 255 or -1, so the loop ends at the NUL terminator or at end of
            // stream; for example "ab\0" yields a 2-byte body.
            while (sByte > 0) {
                buffer.write(sByte);

                sByte = aDIS.read();
            }

            // The loop stops at -1 as well as at the terminator, so this check separates a closed
            // stream from a complete frame.
            if (sByte < 0) {
                throw new EOFException("Stream closed while reading body");
            }

            data = buffer.toByteArray();
        } else {

            ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
            // The buffer is capped at 1024 bytes; a content-length of 2500 is read in requests of
            // at most 1024, 1024 and 452 bytes.
            byte[] chunk = new byte[Math.min(length, 1024)];

            // read until the whole body has arrived
            int remaining = length;
            while (remaining > 0) {
                int toRead = Math.min(remaining, chunk.length);

                // read may return fewer bytes than asked for, so remaining shrinks by the count
                // actually read and the loop keeps going.
                int next = aDIS.read(chunk, 0, toRead);

                // stream closed
                if (next < 0) {
                    throw new EOFException("Stream closed while reading body");
                }

                buffer.write(chunk, 0, next);
                remaining -= next;
            }

            this.data = buffer.toByteArray();

            // skip anything up to the frame terminator
            int sByte = aDIS.read();
            // Bytes between the declared body and the NUL are discarded, which leaves the stream
            // at the start of the next frame.
            while (sByte != 0) {
                if (sByte < 0) {
                    throw new EOFException("Stream closed while reading body");
                }

                sByte = aDIS.read();
            }
        }
    }

    @Override
    public sEventRequest createInstance() {
        return new sSendRequest();
    }

    @Override
    public boolean isValid() {
        return validate(sRequiredHeaders, sOptionalHeaders);
    }

    @Override
    public nEvent process(ProtocolDriver aProtocolDriver,
            ProtocolEventFactory factory) {
        String txn_id = getTransactionId();
        if (txn_id != null) {
            // msg is part of a txn
            nPing pingEvent = new nPing();

            StompEventFactory temp = (StompEventFactory) factory;
            // Transaction lists are looked up by id on the factory; a null result means no list is
            // held for that id.
            ArrayList eventList = temp.getTransactionHolder().get(txn_id);

            if (eventList != null) {

                // set an error to break the txn once it holds more than 100 events
                if (eventList.size() > 100) {
                    setErrorMessage("Transaction exceeded size limit "
                            + txn_id + " unable to add message to it");

                    // Only the error pings get a request id from startRequest; the ping after a
                    // successful add carries none.
                    pingEvent.setRequestId(factory.startRequest(this));
                } else {
                    eventList.add(getNirvanaEvent());

                }

                return pingEvent;

            } else {
                setErrorMessage("Transaction not found " + txn_id
                        + " unable to add message to it");

                pingEvent.setRequestId(factory.startRequest(this));
                return pingEvent;
            }
        }

        // Without a transaction header, the publish event is handed back for immediate delivery.
        return getNirvanaEvent();
    }

    public nEvent getNirvanaEvent() {
        nPublished event = new nPublished(ProtocolHelper
                .getStoreUniqueId(getDestination()), null, data,
                (byte) 0, dictionary, 0L, true, null);

        // set destination and type of message
        nHeader header = new nHeader();
        header.setDestination(getDestination().getBytes());
        header.setMessageType((byte) 5);
        event.setHeader(header);

        // When a receipt is requested, the single event is wrapped in a commit for the same store.
        if (getReceipt() != null) {
            // wrap in a commit so that a receipt can be returned
            Vector v = new Vector();
            v.add(event);

            return new nTXPublishCommit(ProtocolHelper
                    .getStoreUniqueId(getDestination()), v, 0L, 0L, 0L);
        } else {
            return event;
        }
    }

    /**
     * The id is always 0.
     */
    public int getId() {
        return 0;
    }
}
