/*
 * Holds the OOB message type codes and the writers that frame OOB packets. Each frame is the int
 * tag fBaseEventFactory.OOB_MULTICAST_REQUEST, the short stream id and the type byte, followed by
 * a payload that differs by overload. Each writer holds the output stream's lock for the whole
 * frame so that concurrent senders never interleave. On any write failure the writer closes the
 * stream and swallows the error, so callers see nothing but a closed stream.
 */
package com.zalvavio.foundation.drivers.multicast;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fEnvironment;

public class fMulticastConstants {
    /**
     * Built once by setupMarker when the class loads.
     */
    final public static byte[] sMyMarker = setupMarker();

    /**
     * Evaluated once when the class loads, so the debug setting cannot change while the process
     * runs.
     */
    final public static boolean sDebug = fEnvironment
            .isDebugEnabled("multicast");

    /**
     * These codes are read by the switch in fMulticastClient.readOOBMessage; each must stay
     * distinct, and its payload must match what that reader consumes.
     */
    final public static byte sReset = 0;
    final public static byte sRetransmittedPacket = 1;
    final public static byte sMissedPacketRequest = 2;
    final public static byte sInSync = 3;
    final public static byte sOutSync = 4;
    final public static byte sOOBReady = 5;
    final public static byte sOOBReset = 6;
    final public static byte sChangeEncodingKey = 7;
    final public static byte sSessionCookie = 8;
    final public static byte sExpectingId = 9;
    final public static byte sRecoveryComplete = 10;
    final public static byte sAck = 11;

    private static byte[] setupMarker() {
        byte[] tmpArr = new byte[5];
        tmpArr[0] = 8;
        tmpArr[1] = (byte) 0xFF;
        tmpArr[2] = 0;
        tmpArr[3] = (byte) 0xFF;
        tmpArr[4] = 0;
        return tmpArr;
    }

    /**
     * Payload: one long, for example the expected event id carried by an ack.
     */
    public static void sendOOBPacket(fEventOutputStream oobOut,
            short myStreamId, byte type, long myExpectedEventId) {
        synchronized (oobOut) {

            try {
                oobOut.writeInt(fBaseEventFactory.OOB_MULTICAST_REQUEST);
                oobOut.writeShort(myStreamId);
                oobOut.writeByte(type);
                oobOut.writeLong(myExpectedEventId);
                oobOut.flush();
            } catch (Exception ioe) {
                try {
                    oobOut.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The array is written only when it is non-null, so the reader must tell from the type alone
     * whether one follows.
     */
    public static void sendOOBPacket(fEventOutputStream oobOut,
            short myStreamId, byte type, byte[] inBuffer) {
        synchronized (oobOut) {

            try {
                oobOut.writeInt(fBaseEventFactory.OOB_MULTICAST_REQUEST);
                oobOut.writeShort(myStreamId);
                oobOut.writeByte(type);
                if (inBuffer != null) {
                    oobOut.writeByteArray(inBuffer);
                }
                oobOut.flush();
            } catch (Exception ioe) {
                try {
                    oobOut.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Payload: a byte array and then a string, the order in which readOOBMessage reads a session
     * cookie.
     */
    public static void sendOOBPacket(fEventOutputStream oobOut,
            short myStreamId, byte type, byte[] myEncodingKey, String password) {
        synchronized (oobOut) {
            try {
                oobOut.writeInt(fBaseEventFactory.OOB_MULTICAST_REQUEST);
                oobOut.writeShort(myStreamId);
                oobOut.writeByte(type);
                oobOut.writeByteArray(myEncodingKey);
                oobOut.writeString(password);
                oobOut.flush();
            } catch (Exception ioe) {
                try {
                    oobOut.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Payload: a long and then the array, which is written without a null check; missing-packet
     * requests use this layout.
     */
    public static void sendOOBPacket(fEventOutputStream oobOut,
            short myStreamId, byte type, long myExpectedEventId,
            byte[] inBuffer) {
        synchronized (oobOut) {

            try {
                oobOut.writeInt(fBaseEventFactory.OOB_MULTICAST_REQUEST);
                oobOut.writeShort(myStreamId);
                oobOut.writeByte(type);
                oobOut.writeLong(myExpectedEventId);
                oobOut.writeByteArray(inBuffer);
                oobOut.flush();
            } catch (Exception ioe) {
                try {
                    oobOut.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Writes the same frame as the byte-array overload but does not flush, so the frame may stay
     * buffered until a later flush on the stream.
     */
    public static void sendOOBPacketNoFlush(fEventOutputStream oobOut,
            short myStreamId, byte type, byte[] inBuffer) {
        synchronized (oobOut) {

            try {
                oobOut.writeInt(fBaseEventFactory.OOB_MULTICAST_REQUEST);
                oobOut.writeShort(myStreamId);
                oobOut.writeByte(type);
                if (inBuffer != null) {
                    oobOut.writeByteArray(inBuffer);
                }
            } catch (Exception ioe) {
                try {
                    oobOut.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Only the write is skipped when debug is off; callers still build the message string.
     */
    public static void log(String message) {
        if (sDebug) {
            fConstants.logger.info("Multicast>> " + message);
        }
    }

}
