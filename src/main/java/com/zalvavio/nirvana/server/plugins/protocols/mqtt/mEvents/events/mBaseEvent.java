/*
 * Shared base for MQTT packets carried as protocol events. It holds the fixed-header fields (type,
 * DUP, QoS, retain), decodes the flag bits and the remaining length in readExternal, and encodes
 * response headers through buildResponse and toByte. Subclasses call readExternal(byte,
 * InputStream) first, then read their own variable header and payload from the same stream with
 * readShort and readString. Most ProtocolEvent overrides return neutral values (null, 0, false or
 * empty), and subclasses override the ones they need, such as getNirvanaEvent and getResponse.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.server.api.protocol.ProtocolEvent;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;

import java.io.IOException;
import java.io.InputStream;

public abstract class mBaseEvent extends ProtocolEvent
{
	/**
	 * The constant values are the MQTT control packet type numbers, which sit in the top four bits
	 * of the first header byte.
	 */
	public static final short CONNECT = 1, CONNACK = 2, PUBLISH = 3, PUBACK = 4, PUBREC = 5, PUBREL = 6, PUBCOMP = 7,
			SUBSCRIBE = 8, SUBACK = 9, UNSUBSCRIBE = 10, UNSUBACK = 11, PINGREQ = 12, PINGRESP = 13, DISCONNECT = 14;

	/**
	 * The array is indexed directly by packet type, so indexes 0 and 15 hold Reserved; a type
	 * outside 0 to 15 makes getMessageTypeName throw ArrayIndexOutOfBoundsException.
	 */
	private static final String sEventNames[] = { "Reserved", "CONNECT", "CONNACK", "PUBLISH", "PUBACK", "PUBREC",
			"PUBREL", "PUBCOMP", "SUBSCRIBE", "SUBACK", "UNSUBSCRIBE", "UNSUBACK", "PINGREQ", "PINGRESP", "DISCONNECT",
			"Reserved" };

	private final short myMessageType;
	protected final mEventFactory myFactory;
	private int myMessageID;
	private boolean myDUPFlag;
	private boolean myRetainFlag;
	private int myQOS;
	protected short myReserved;
	/**
	 * Set by readExternal to the remaining length, the number of bytes of variable header plus
	 * payload after the fixed header.
	 */
	int myLength;

	public mBaseEvent(short messageType, mEventFactory aFact)
	{
		myMessageType = messageType;
		myFactory = aFact;
		myReserved = 0;
	}

	@Override
	public nEvent getNirvanaEvent()
	{
		return null;
	}

	public byte[] getResponse()
	{
		return null;
	}

	public boolean isValid() throws IOException
	{
		return true;
	}

	public int getMessageID()
	{
		return myMessageID;
	}

	public void setMessageID(int aMessageID)
	{
		myMessageID = aMessageID;
	}

	public short getMessageType()
	{
		return myMessageType;
	}
	
	public boolean getRetainFlag()
	{
		return myRetainFlag;
	}

	public boolean isDUPFlag()
	{
		return myDUPFlag;
	}

	public void setDUPFlag(boolean dupFlag)
	{
		this.myDUPFlag = dupFlag;
	}

	public boolean isRetainFlag()
	{
		return myRetainFlag;
	}

	public void setRetainFlag(boolean retainFlag)
	{
		this.myRetainFlag = retainFlag;
	}

	public int getQOS()
	{
		return myQOS;
	}

	public void setQOS(int qOS)
	{
		this.myQOS = qOS;
	}

	public int getId()
	{
		return -1;
	}

	public String getMessageTypeName()
	{
		return sEventNames[myMessageType];
	}

	/**
	 * Constructs a response byte[] with Packet Identifier set
	 */
	protected byte[] buildResponse(short aMessageType, int aQOS, boolean aDupFlag, boolean aRetainFlag,
			int aMessageId, int aRemLength)
	{
		// The layout is the first header byte, the remaining length, then the packet identifier
		// big-endian (id 300 gives 0x01 0x2C). The length byte counts the two id bytes plus
		// aRemLength extra bytes, which the caller fills in from index 4.
		byte[] resp = new byte[4 + aRemLength];
		resp[0] = toByte(aMessageType, aQOS, aDupFlag, aRetainFlag);
		resp[1] = (byte) (2 + aRemLength);
		resp[2] = (byte) ((aMessageId >> 8) & 0xff);
		resp[3] = (byte) (aMessageId & 0xff);

		return resp;
	}

	/**
	 * Constructs a response byte[] with no variable header (i.e no Packet
	 * Identifier or additional remaining length)
	 */
	protected byte[] buildResponse(short aMessageType, int aQOS, boolean aDupFlag, boolean aRetainFlag)
	{
		byte[] resp = new byte[2];
		resp[0] = toByte(aMessageType, aQOS, aDupFlag, aRetainFlag);
		resp[1] = 0;
		return resp;
	}

	protected byte toByte(short aMessageType, int aQOS, boolean aDupFlag, boolean aRetainFlag)
	{
		// Example: PUBACK (4) with QoS 1, no DUP and no retain gives 0x40 | 0x02 = 0x42.
		byte data = (byte) (aMessageType << 4 & 0xf0); // set the top 4 bits of
														// flags.
		data = (byte) (data | ((aDupFlag ? 0x08 : 0)));// DUP flag is 0x08
		data = (byte) (data | ((aQOS & 0x03) << 1));// QOS value is bit flag
													// 0x06 top shift left 1 for
													// correct value
		// next is RETAIN flag
		data = (byte) (data | (aRetainFlag ? 0x01 : 0));

		return data;
	}

	public int readShort(InputStream in) throws IOException
	{
		// Reads an unsigned 16-bit big-endian value from 0 to 65535; the bytes 0x01 0x2C give 300.
		int byte1 = in.read() & 0xff;
		int byte2 = in.read();
		byte2 = byte2 & 0xff;
		return (byte1 << 8) | (byte2);
	}

	public byte[] readString(InputStream in) throws IOException
	{
		// Reads a two-byte length followed by that many bytes; the loop is needed because read may
		// return fewer bytes than requested.
		int len = readShort(in);
		if (len >= 0)
		{
			int cnt = 0;
			byte[] bytes = new byte[len];
			while (cnt < len)
			{
				int read = in.read(bytes, cnt, len - cnt);
				if (read < 0)
				{
					throw new IOException("End of stream reached during reading of string");
				}
				cnt += read;
			}
			return bytes;
		}
		return null;
	}

	protected String convertToString(byte[] bytes) throws IOException
	{
		return fStringByteConverter.convert(bytes);
	}

	public void readExternal(byte readByte, InputStream in) throws IOException
	{

		// readByte is the first fixed-header byte, already taken from the stream before this call.
		// Only its low four flag bits are decoded here, since the constructor fixes the type.
		myDUPFlag = (readByte & 0x08) != 0;// DUP flag is 0x08
		myQOS = (readByte >> 1) & 0x03;// QOS value is bit flag 0x06 >> 1
		myRetainFlag = (readByte & 0x01) != 0;// Retain flag is 0x01

		// Next is the size
		int multiplier = 0;
		int value = 0;
		int digit;
		do
		{
			digit = in.read();
			if (digit == -1)
			{
				throw new IOException("Socket closed");
			}
			value += ((digit & 0x7f) << multiplier);
			multiplier += 7;
			// A continuation bit still set on the fourth byte (multiplier reaching 28) would mean
			// more than four length bytes, so it is rejected.
			if ((multiplier >= 28) && ((digit & 0x80) != 0))
			{
				throw new IOException("Malformed remaining length");
			}
		}
		while ((digit & 0x80) != 0);
		myLength = value;
	}

	@Override
	public boolean isPersistant()
	{
		return true;
	}

	@Override
	public fBaseEvent getClone()
	{
		return null;
	}

	@Override
	public void setDictionary(fEventDictionary aDict)
	{
	}

	@Override
	public byte[] getData()
	{
		return null;
	}

	@Override
	public String getIndentifier()
	{
		return "";
	}

	@Override
	public boolean isMarked()
	{
		return false;
	}

	@Override
	public void setMarked()
	{
	}

	@Override
	public void processLoopback()
	{

	}

	@Override
	public boolean isOldVersion()
	{
		return false;
	}

	@Override
	public boolean isSynchronous()
	{
		return false;
	}

	@Override
	public void resetCache()
	{

	}

	@Override
	public void writeExternal(fEventOutputStream arg0) throws IOException
	{
	}

	@Override
	public void readExternal(fEventInputStream arg0) throws IOException, ClassNotFoundException
	{
	}

	@Override
	public int getPriority()
	{
		return 0;
	}

	@Override
	public long getKey()
	{
		return 0L;
	}

	@Override
	public void setKey(long aKey)
	{
	}

	@Override
	public int getSize()
	{
		return 0;
	}

	@Override
	public fEventDictionary getDictionary()
	{
		return null;
	}

	@Override
	public fEventDictionary getHeaderDictionary()
	{
		return null;
	}

	@Override
	public long getTTL()
	{
		return 0;
	}

	public void setReserved(short reserved)
	{
		myReserved = reserved;
	}
}
