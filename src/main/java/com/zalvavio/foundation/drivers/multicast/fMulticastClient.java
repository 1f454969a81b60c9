/*
 * Runs the receiving side of one multicast stream. Control messages arrive over a reliable
 * fConnection, and readOOBMessage dispatches them by their type byte. The first encoding-key
 * message creates the fMulticastReceiver, later ones schedule key changes on it, and a
 * session-cookie message supplies the digest handed to it. The receiver calls back through
 * sendAck, missingPacket and buffersInSync, which reply on the same connection's output stream.
 * close() sends an OOB reset and drops the receiver, so the next key message builds a fresh one.
 */
package com.zalvavio.foundation.drivers.multicast;

import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.multicast.client.fBufferSynchronisation;
import com.zalvavio.foundation.drivers.multicast.client.fMulticastReceiver;
import com.zalvavio.foundation.drivers.multicast.client.fMulticastReceiverManager;
import com.zalvavio.foundation.drivers.multicast.crypto.fCryptoHelper;
import com.zalvavio.foundation.drivers.multicast.crypto.fDigest;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.memory.fMemoryManager;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.BitSet;

public class fMulticastClient implements fMulticastReceiverManager,fBufferSynchronisation {

	private final fMulticastConfig myConfig;
	private final fConnection myReliableOutput;
	private fMulticastReceiver myMulticastReceiver;
	private final fAsyncReadListener myListener;
	private final short myStreamId;
	/**
	 * Kept so that a receiver created after the cookie message still gets the cookie and digest.
	 */
	private byte[] myCRCCookie;
	private fDigest myDigest;

	public fMulticastClient(short streamId,fMulticastConfig config, fConnection strmIn, fAsyncReadListener readListener)	{
		myStreamId = streamId;
		myConfig = config;
		myListener = readListener;
		myReliableOutput = strmIn;
	}

	public String getId()	{
		return myConfig.getMulticastAddress() + ":" + myConfig.getActivePort();
	}

	/**
	 * These statistics getters return 0, and getInputStream returns null, until the first key
	 * message creates the receiver and again after close().
	 */
	public int getReceived() {
		if (myMulticastReceiver != null)	{
			return myMulticastReceiver.getReceivedBuffers();
		}
		return 0;
	}

	public int getMissedPackets() {
		if (myMulticastReceiver != null)	{
			return myMulticastReceiver.getMissedBuffers();
		}
		return 0;
	}

	public int getDuplicatePackets() {
		if (myMulticastReceiver != null)	{
			return myMulticastReceiver.getDuplicateBuffers();
		}
		return 0;
	}

	public long getBytesReceived() {
		if (myMulticastReceiver != null)	{
			return myMulticastReceiver.getBytesReceived();
		}
		return 0;
	}

	public InputStream getInputStream() {
		if (myMulticastReceiver != null)	{
			return myMulticastReceiver.getInputStream();
		}
		return null;
	}

	public int getQueueSize() {
		if (myMulticastReceiver != null)	{
			return myMulticastReceiver.getQueueSize();
		}
		return 0;
	}

	/**
	 * A reset reported by the receiver and a direct reset() both just run close().
	 */
	@Override
	public void receivedReset()	{
		close();
	}

	@Override
	public void sendAck(long myExpectedEventId) {
		// Takes the stream id from the receiver, so this callback and the others that do the same
		// need it to exist; sendReady uses myStreamId instead.
		fMulticastConstants.sendOOBPacket(myReliableOutput.eventOut, myMulticastReceiver.getStreamId(), fMulticastConstants.sAck, myExpectedEventId);		
	}

	@Override
	public void missingPacket(long myExpectedEventId,BitSet bitSet) {
		byte[] tmpBuffer = null;
		int countBitsSet = 0;
		if (bitSet == null) {
			// A null bit set is sent as a single zero byte.
			tmpBuffer = new byte[1];
		}
		else {
			// The bitmap has length()/8 + 1 bytes, and bit i goes into byte (size - 1 - i/8), so
			// bit 0 lands in the last byte. Example: bits {0, 9} with length() 10 give 2 bytes;
			// bit 0 sets 0x01 in byte 1 and bit 9 sets 0x02 in byte 0.
			tmpBuffer = fMemoryManager.getInstance().allocateBuffer(bitSet.length()/8 + 1);
			for (int i = 0; i < bitSet.length(); i++)
			{
				if (bitSet.get(i)) {
					countBitsSet++;
					tmpBuffer[tmpBuffer.length - i/8 - 1] |= (1 << i%8);
				}
			}
		}
		fMulticastConstants.log("Missing packets from " + myExpectedEventId+" No."+countBitsSet);
		fMulticastConstants.sendOOBPacket(myReliableOutput.eventOut, myMulticastReceiver.getStreamId(), fMulticastConstants.sMissedPacketRequest, myExpectedEventId,tmpBuffer);
	}

	/**
	 * Ignored; the client does no binding work.
	 */
	@Override
	public void bindingToServer(InetAddress inetAddress) {

	}

	public void readOOBMessage(fConnection strmIn, short streamId) {
		try {
			// Each message starts with a type byte, and each case must read its whole payload so
			// that the next message starts in the right place.
			fEventInputStream oobIn = strmIn.getInputStream();
			byte type = oobIn.readByte();
			switch (type) {
			// A reset from the server closes the reliable connection itself, not only the
			// receiver.
			case fMulticastConstants.sReset:
				// Destroy the connection
				strmIn.close();
				break;
			case fMulticastConstants.sRetransmittedPacket:
				// Decoded with the constructor that takes no digest, so no trailer is checked
				// before the buffer is pushed into the receiver.
				byte[] myTempBuffer = oobIn.readByteArray();
				fBuffer myBuffer = new fBuffer(myTempBuffer);
				myMulticastReceiver.pushToBuffer(myBuffer);
				break;

            // These four types carry no payload here and are ignored.
            case fMulticastConstants.sOOBReady:


                break;


            case fMulticastConstants.sInSync:

                break;

            case fMulticastConstants.sOOBReset:


                break;

            case fMulticastConstants.sOutSync:

                break;

            case fMulticastConstants.sMissedPacketRequest:
                // Consume the request payload, nothing to do on the client side
                oobIn.readLong();
                oobIn.readByteArray();
                break;

            case fMulticastConstants.sChangeEncodingKey:
            		// The first key message builds the receiver with this key and the current
            		// cookie and ignores myChangeAt; later ones pass myChangeAt on to
            		// changeEncodingKey.
            		long myChangeAt = oobIn.readLong();
            		byte[] myNewKey = oobIn.readByteArray();
					if (myMulticastReceiver == null) {
						myMulticastReceiver = new fMulticastReceiver(myStreamId, myConfig, this, myNewKey, myListener, this,myCRCCookie,myReliableOutput.getDriver());
						myMulticastReceiver.setCRCSessionCookie(myDigest);
						break;
					}

                	myMulticastReceiver.changeEncodingKey(myChangeAt,myNewKey,myCRCCookie);
                break;

        	case fMulticastConstants.sSessionCookie:
        		// The cookie bytes come first, then a string that is passed with them to
        		// fCryptoHelper.getDigest. A receiver that already exists gets the new digest at
        		// once.
        		myCRCCookie = oobIn.readByteArray();

        		myDigest = fCryptoHelper.getDigest(oobIn.readString(), myCRCCookie);
        		if (myMulticastReceiver != null)	{
        			myMulticastReceiver.setCRCSessionCookie(myDigest);
        		}
        		break;
        	case fMulticastConstants.sExpectingId:
        		// sExpectingId and sRecoveryComplete need a receiver; without one, the
        		// NullPointerException is caught below and the connection is closed.
        		myMulticastReceiver.setLastBroadcastMessage(oobIn.readLong());
        		break;
        	case fMulticastConstants.sRecoveryComplete:
    			if (fMulticastConstants.sDebug)	{
        			fMulticastConstants.log("Missing packet completed received from master,... rescanning");
        		}
        		myMulticastReceiver.recoveryComplete();
        		break;
        	// An unknown type drops the receiver but leaves the connection open, unlike a failure
        	// while reading.
        	default:
				close();
				break;
			}
		} catch (Exception e) {
			// Any failure while reading or handling a message is logged as fatal and closes the
			// reliable connection.
			fConstants.logger.fatal(e);
			strmIn.close();
		}
	}

	/**
	 * Sends the OOB reset while the receiver and its stream id are still there; a second call does
	 * nothing because the receiver is null by then.
	 */
	protected void close() {
		if (myMulticastReceiver != null) {
			removeOOBHandler();
			myMulticastReceiver.close();
			myMulticastReceiver = null;
		}
	}

	@Override
	public void buffersInSync() {
		// The null argument selects the byte-array overload, which then writes no payload.
		fMulticastConstants.sendOOBPacket(myReliableOutput.eventOut, myMulticastReceiver.getStreamId(), fMulticastConstants.sInSync, null);
	}

	@Override
	public void reset() {
		close();
	}

	public void removeOOBHandler() {
		fMulticastConstants.sendOOBPacket(myReliableOutput.eventOut, myMulticastReceiver.getStreamId(), fMulticastConstants.sOOBReset, null);
	}

	public void sendReady()	{
		fMulticastConstants.sendOOBPacket(myReliableOutput.eventOut, myStreamId, fMulticastConstants.sOOBReady, null);
	}
}
