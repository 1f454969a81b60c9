/*
 * Frames a sequence-numbered payload for multicast. packBuffer writes an 8-byte big-endian id,
 * then the payload and, when a digest is given, a digest trailer; the decoding constructors read
 * that layout back and check the trailer. Payload arrays come from the shared fMemoryManager and
 * go back to it through reset(). Static helpers build the keep-alive and reset packets in the same
 * layout.
 */
package com.zalvavio.foundation.drivers.multicast;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.multicast.crypto.fDigest;
import com.zalvavio.foundation.memory.fMemoryManager;

import java.io.IOException;

public class fBuffer {
	private long myId;
	private byte[] myData;
	private int myDataLen;
	private int myOffset;
	public final static int headerSize = 8;
	private static fMemoryManager myManager = fMemoryManager.getInstance();

	public fBuffer() {
		
	}

	public fBuffer(long sequenceId,byte[] data) {
		myId = sequenceId;
		myData = data;
		myDataLen = data.length;
		myOffset = 0;
	}

	public fBuffer(long sequenceId,byte[] data,int offset,int len) {
		myId = sequenceId;
		myData = data;
		myOffset = offset;
		myDataLen = len;
	}
	/**
	 * Decodes a packet that has no digest trailer; any array of 8 or more bytes gives a payload of
	 * its length minus 8, which may be empty.
	 */
	public fBuffer(byte[] data) throws IOException	{
		myId = unpackLong(data,0);
		if (data.length > headerSize - 1)	{
			myData = myManager.allocateBuffer(data.length - headerSize);
			System.arraycopy(data, headerSize, myData, 0, myData.length);
		}
	}
	
	public fBuffer(byte[] data,int length,fDigest mySessionCookie) throws IOException	{
		myId = unpackLong(data,0);
		if (length > headerSize - 1)	{
			// With a digest, at least one payload byte must lie between header and trailer: for a
			// 16-byte digest a 24-byte packet is rejected and a 25-byte one passes.
			if (mySessionCookie != null)	{
				// First check buffer is big enough
				if (length > headerSize + mySessionCookie.getLength())	{
					byte[] myTempData = myManager.allocateBuffer(mySessionCookie.getLength());
					// The trailer is the last digest-length bytes, and the digest is fed
					// everything before it, header plus payload.
					System.arraycopy(data, length - myTempData.length, myTempData, 0, myTempData.length);
					
					// Setup the crc
					mySessionCookie.update(data,0,length - myTempData.length);
					
					// Check it
					if (mySessionCookie.test(myTempData) == false)	{
						throw new IOException("CRC on packet failed");
					}
					
					// Reset it
					mySessionCookie.reset();
					
					
					// Example: length 40 with a 16-byte digest gives a payload of 40 - 24 = 16
					// bytes, copied from offset 8.
					myData = myManager.allocateBuffer(length - (headerSize + myTempData.length));
					System.arraycopy(data, headerSize, myData, 0, myData.length);
				}
				else	{
					throw new IOException("CRC buffer underrun");
				}
			}
			else	{
				myData = myManager.allocateBuffer(length - headerSize);
				System.arraycopy(data, headerSize, myData, 0, myData.length);
			}
		}
	}
	
	public byte[] packBuffer(fDigest mySessionCookie)	{
		// Example: an 8-byte payload with a 16-byte digest packs into 8 + 8 + 16 = 32 bytes.
		int size = headerSize + myDataLen;
		if (mySessionCookie != null)	{
			size += mySessionCookie.getLength();
		}
		byte[] myTempData = myManager.allocateBuffer(size);
		packLong(myId,myTempData,0);
		// Copies only myDataLen bytes starting at myOffset, so a buffer built with the offset
		// constructor sends just that slice.
		System.arraycopy(myData, myOffset, myTempData, headerSize, myDataLen);	
		if (mySessionCookie != null)	{
			// Update the digest with what we are sending
			mySessionCookie.update(myTempData,0,headerSize + myDataLen);	
			
			// Copy the digest into the data to be sent
			System.arraycopy(mySessionCookie.digest(), 0, myTempData, headerSize + myDataLen, mySessionCookie.getLength());
			
			// Reset the digest
			mySessionCookie.reset();
		}
		return myTempData;
	}

	public long getId()	{
		return myId;
	}
	
	public byte[] getData()		{
		return myData;
	}
	
	public void setData(byte[] data)	{
		myData = data;
	}

	/**
	 * For any id other than the keep-alive marker this returns -1, so a keep-alive that carries -1
	 * reads the same as an ordinary buffer.
	 */
	public long getKeepAliveId()	{
		// -2 marks a keep alive buffer
		if (myId == -2L)	{
			return unpackLong(myData,0);
		}
		return -1;
	}
	
	public static byte[] getKeepAliveBuffer(long id,fDigest mySessionCookie)	{
		byte[] myData = myManager.allocateBuffer(8);
		packLong(id,myData,0);
		fBuffer myBuffer = new fBuffer(-2L,myData);
		return myBuffer.packBuffer(mySessionCookie);
	}
	
	public static byte[] getResetBuffer(fDigest mySessionCookie)	{
		byte[] myData = myManager.allocateBuffer(8);
		packLong(fTimer.getTicks(),myData,0);
		// -1 marks a reset buffer
		fBuffer myBuffer = new fBuffer(-1L,myData);
		return myBuffer.packBuffer(mySessionCookie);
	}

	/**
	 * Hands the payload array back to the memory manager, so the array must not be used after this
	 * call.
	 */
	public void reset()	{
		myManager.release(myData);
		myData = null;
		myDataLen = 0;
		myOffset = 0;
		myId = 0;
	}

	/**
	 * Re-points the buffer at new data without releasing the previous array, unlike reset().
	 */
	public void reset(long id, byte[] data)	{
		reset(id, data, 0, data.length);
	}
	
	public void reset(long id, byte[] data, int offset, int len)	{
		myId = id;
		myData = data;
		myOffset = offset;
		myDataLen = len;
	}
	
	/**
	 * Reads 8 bytes from off, most significant first. Masking with 0xFFL stops a byte such as 0xFF
	 * from sign-extending to -1 and filling the high bits. Example: seven zero bytes followed by
	 * 0x01 give 1.
	 */
	private static long unpackLong(byte[] b, int off) {
		long result=(b[off]&0xFFL)<<56;
		result|=(b[off+1]&0xFFL)<<48;
		result|=(b[off+2]&0xFFL)<<40;
		result|=(b[off+3]&0xFFL)<<32;
		result|=(b[off+4]&0xFFL)<<24;
		result|=(b[off+5]&0xFFL)<<16;
		result|=(b[off+6]&0xFFL)<<8;
		result|=(b[off+7]&0xFFL);
		return result;
	}

	/**
	 * Inverse of unpackLong, writing the most significant byte first: -2 becomes FF FF FF FF FF FF
	 * FF FE.
	 */
	private static void packLong(long v, byte[] b, int off) {
		b[off]=(byte)((v>>>56)&0xFF);
		b[off+1]=(byte)((v>>>48)&0xFF);
		b[off+2]=(byte)((v>>>40)&0xFF);
		b[off+3]=(byte)((v>>>32)&0xFF);
		b[off+4]=(byte)((v>>>24)&0xFF);
		b[off+5]=(byte)((v>>>16)&0xFF);
		b[off+6]=(byte)((v>>>8)&0xFF);
		b[off+7]=(byte)(v&0xFF);
	}
}
