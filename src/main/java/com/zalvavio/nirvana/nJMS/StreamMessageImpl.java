package com.zalvavio.nirvana.nJMS;

import com.zalvavio.foundation.io.fByteArrayInputStream;
import com.zalvavio.foundation.io.fDataInputStream;
import com.zalvavio.foundation.io.fDataOutputStream;
import com.zalvavio.nirvana.client.nEventProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.StreamMessage;

/**
 * Implements the JMS StreamMessage interface. Each value is written as a type byte (the type_
 * values of MessageImpl, or sNullType) followed by the value. Values are read back with the
 * conversions JMS allows; a refused conversion leaves the read position where it was.
 */
public class StreamMessageImpl extends MessageImpl implements StreamMessage
{
	private static final int sNullType = 10;

	private fDataOutputStream myOut = null;
	/** The values of a read-only message, and the index of the next one */
	private List<Object> myValues = null;
	private int myPosition = 0;
	/** Bytes of the current byte array value already returned by readBytes, -1 for none */
	private int myBytesRead = -1;

	public StreamMessageImpl()
	{
		super(StreamMessageType);
		if (Constants.trace) Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
		openForWrite();
	}

	/**
	 * Constructor for a received message; setBuffer then supplies the body.
	 */
	protected StreamMessageImpl(nEventProperties prop)
	{
		super(StreamMessageType, prop);
		if (Constants.trace) Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
	}

	private void openForWrite()
	{
		baos = new ByteArrayOutputStream();
		myOut = new fDataOutputStream(baos);
		myValues = null;
	}

	/**
	 * Decodes the body into its values and puts the read position at the first one.
	 */
	private void openForRead() throws javax.jms.JMSException
	{
		myValues = new ArrayList<Object>();
		myPosition = 0;
		myBytesRead = -1;
		if (buffer == null)
		{
			return;
		}
		fDataInputStream in = new fDataInputStream(new fByteArrayInputStream(buffer));
		try
		{
			while (in.available() > 0)
			{
				int type = in.readByte();
				switch (type)
				{
					case type_boolean:
						myValues.add(Boolean.valueOf(in.readBoolean()));
						break;
					case type_byte:
						myValues.add(Byte.valueOf(in.readByte()));
						break;
					case type_short:
						myValues.add(Short.valueOf(in.readShort()));
						break;
					case type_char:
						myValues.add(Character.valueOf(in.readChar()));
						break;
					case type_int:
						myValues.add(Integer.valueOf(in.readInt()));
						break;
					case type_long:
						myValues.add(Long.valueOf(in.readLong()));
						break;
					case type_float:
						myValues.add(Float.valueOf(in.readFloat()));
						break;
					case type_double:
						myValues.add(Double.valueOf(in.readDouble()));
						break;
					case type_string:
						myValues.add(in.readUTF());
						break;
					case type_byteArray:
						byte[] bytes = new byte[in.readInt()];
						in.readFully(bytes);
						myValues.add(bytes);
						break;
					case sNullType:
						myValues.add(null);
						break;
					default:
						throw new MessageFormatException("StreamMessage: unknown value type " + type);
				}
			}
		}
		catch (IOException ex)
		{
			javax.jms.JMSException jmse = new javax.jms.JMSException("StreamMessage: corrupt body " + ex);
			jmse.setLinkedException(ex);
			throw jmse;
		}
	}

	/**
	 * @return the next value, without moving past it
	 */
	private Object peek() throws javax.jms.JMSException
	{
		if (!readOnly)
		{
			throw new MessageNotReadableException("Message is write-only");
		}
		if (myValues == null)
		{
			openForRead();
		}
		if (myBytesRead >= 0)
		{
			throw new MessageFormatException("StreamMessage: the byte array value has not been read to its end");
		}
		if (myPosition >= myValues.size())
		{
			throw new MessageEOFException("End of message body reached");
		}
		return myValues.get(myPosition);
	}

	/**
	 * Checks that the next value converts to the type, then moves past it.
	 */
	private Object next(int aType) throws javax.jms.JMSException
	{
		Object value = peek();
		if (value != null)
		{
			convert(value, aType);
		}
		return value;
	}

	public boolean readBoolean() throws javax.jms.JMSException
	{
		Object value = next(type_boolean);
		boolean ret = convertToBoolean(value).booleanValue();
		myPosition++;
		return ret;
	}

	public byte readByte() throws javax.jms.JMSException
	{
		Object value = next(type_byte);
		byte ret = (value == null) ? Byte.valueOf((String) null).byteValue() : convertToByte(value).byteValue();
		myPosition++;
		return ret;
	}

	public short readShort() throws javax.jms.JMSException
	{
		Object value = next(type_short);
		short ret = (value == null) ? Short.valueOf((String) null).shortValue() : convertToShort(value).shortValue();
		myPosition++;
		return ret;
	}

	public char readChar() throws javax.jms.JMSException
	{
		Object value = next(type_char);
		if (value == null)
		{
			throw new NullPointerException("StreamMessage: null value read as char");
		}
		char ret = convertToChar(value).charValue();
		myPosition++;
		return ret;
	}

	public int readInt() throws javax.jms.JMSException
	{
		Object value = next(type_int);
		int ret = (value == null) ? Integer.valueOf((String) null).intValue() : convertToInt(value).intValue();
		myPosition++;
		return ret;
	}

	public long readLong() throws javax.jms.JMSException
	{
		Object value = next(type_long);
		long ret = (value == null) ? Long.valueOf((String) null).longValue() : convertToLong(value).longValue();
		myPosition++;
		return ret;
	}

	public float readFloat() throws javax.jms.JMSException
	{
		Object value = next(type_float);
		if (value == null)
		{
			throw new NullPointerException("StreamMessage: null value read as float");
		}
		float ret = convertToFloat(value).floatValue();
		myPosition++;
		return ret;
	}

	public double readDouble() throws javax.jms.JMSException
	{
		Object value = next(type_double);
		if (value == null)
		{
			throw new NullPointerException("StreamMessage: null value read as double");
		}
		double ret = convertToDouble(value).doubleValue();
		myPosition++;
		return ret;
	}

	public String readString() throws javax.jms.JMSException
	{
		Object value = next(type_string);
		myPosition++;
		return (value == null) ? null : convertToString(value);
	}

	/**
	 * Reads a byte array value, in pieces if the array given is shorter.
	 *
	 * @return the number of bytes read; less than value.length when the value is done, -1 for a
	 *         null value or after the last piece filled the array exactly
	 */
	public int readBytes(byte[] value) throws javax.jms.JMSException
	{
		if (myBytesRead < 0)
		{
			Object current = peek();
			if (current == null)
			{
				myPosition++;
				return -1;
			}
			if (!(current instanceof byte[]))
			{
				throw new MessageFormatException("StreamMessage: the next value is not a byte array");
			}
			myBytesRead = 0;
		}
		byte[] current = (byte[]) myValues.get(myPosition);
		int left = current.length - myBytesRead;
		if ((left == 0) && (myBytesRead > 0))
		{
			myBytesRead = -1;
			myPosition++;
			return -1;
		}
		int count = Math.min(left, value.length);
		System.arraycopy(current, myBytesRead, value, 0, count);
		myBytesRead += count;
		if ((count < value.length) || (current.length == 0))
		{
			// The whole value fitted: the next call goes on with the next value.
			myBytesRead = -1;
			myPosition++;
		}
		return count;
	}

	/**
	 * @return the next value as the object it was written as; byte arrays as a copy
	 */
	public Object readObject() throws javax.jms.JMSException
	{
		Object value = peek();
		myPosition++;
		return (value instanceof byte[]) ? ((byte[]) value).clone() : value;
	}

	private void write(int aType, Object aValue) throws javax.jms.JMSException
	{
		if (readOnly)
		{
			throw new MessageNotWriteableException("Message is read-only");
		}
		if (myOut == null)
		{
			openForWrite();
		}
		myChanges++;
		try
		{
			myOut.writeByte(aType);
			switch (aType)
			{
				case type_boolean:
					myOut.writeBoolean(((Boolean) aValue).booleanValue());
					break;
				case type_byte:
					myOut.writeByte(((Byte) aValue).byteValue());
					break;
				case type_short:
					myOut.writeShort(((Short) aValue).shortValue());
					break;
				case type_char:
					myOut.writeChar(((Character) aValue).charValue());
					break;
				case type_int:
					myOut.writeInt(((Integer) aValue).intValue());
					break;
				case type_long:
					myOut.writeLong(((Long) aValue).longValue());
					break;
				case type_float:
					myOut.writeFloat(((Float) aValue).floatValue());
					break;
				case type_double:
					myOut.writeDouble(((Double) aValue).doubleValue());
					break;
				case type_string:
					myOut.writeUTF((String) aValue);
					break;
				case type_byteArray:
					byte[] bytes = (byte[]) aValue;
					myOut.writeInt(bytes.length);
					myOut.write(bytes);
					break;
				default:
					break;
			}
		}
		catch (IOException ex)
		{
			javax.jms.JMSException jmse = new javax.jms.JMSException("StreamMessage: write failed " + ex);
			jmse.setLinkedException(ex);
			throw jmse;
		}
	}

	public void writeBoolean(boolean value) throws javax.jms.JMSException
	{
		write(type_boolean, Boolean.valueOf(value));
	}

	public void writeByte(byte value) throws javax.jms.JMSException
	{
		write(type_byte, Byte.valueOf(value));
	}

	public void writeShort(short value) throws javax.jms.JMSException
	{
		write(type_short, Short.valueOf(value));
	}

	public void writeChar(char value) throws javax.jms.JMSException
	{
		write(type_char, Character.valueOf(value));
	}

	public void writeInt(int value) throws javax.jms.JMSException
	{
		write(type_int, Integer.valueOf(value));
	}

	public void writeLong(long value) throws javax.jms.JMSException
	{
		write(type_long, Long.valueOf(value));
	}

	public void writeFloat(float value) throws javax.jms.JMSException
	{
		write(type_float, Float.valueOf(value));
	}

	public void writeDouble(double value) throws javax.jms.JMSException
	{
		write(type_double, Double.valueOf(value));
	}

	public void writeString(String value) throws javax.jms.JMSException
	{
		write((value == null) ? sNullType : type_string, value);
	}

	public void writeBytes(byte[] value) throws javax.jms.JMSException
	{
		write((value == null) ? sNullType : type_byteArray, value);
	}

	public void writeBytes(byte[] value, int offset, int length) throws javax.jms.JMSException
	{
		byte[] part = new byte[length];
		System.arraycopy(value, offset, part, 0, length);
		write(type_byteArray, part);
	}

	/**
	 * Writes a boxed primitive, a String, a byte array or null; anything else is refused.
	 */
	public void writeObject(Object value) throws javax.jms.JMSException
	{
		if (value == null)
			write(sNullType, null);
		else if (value instanceof Boolean)
			write(type_boolean, value);
		else if (value instanceof Byte)
			write(type_byte, value);
		else if (value instanceof Short)
			write(type_short, value);
		else if (value instanceof Character)
			write(type_char, value);
		else if (value instanceof Integer)
			write(type_int, value);
		else if (value instanceof Long)
			write(type_long, value);
		else if (value instanceof Float)
			write(type_float, value);
		else if (value instanceof Double)
			write(type_double, value);
		else if (value instanceof String)
			write(type_string, value);
		else if (value instanceof byte[])
			write(type_byteArray, value);
		else
			throw new MessageFormatException("StreamMessage: invalid type " + value.getClass().getName());
	}

	/**
	 * Makes the body read-only and puts the read position at the first value.
	 */
	public void reset() throws javax.jms.JMSException
	{
		if (!readOnly)
		{
			buffer = getBuffer();
			myOut = null;
			readOnly = true;
		}
		openForRead();
	}

	@Override
	public void clearBody() throws javax.jms.JMSException
	{
		super.clearBody();
		openForWrite();
	}

	/**
	 * Body of a received message.
	 */
	@Override
	protected void setBuffer(byte[] buf)
	{
		buffer = buf;
		baos = null;
		myOut = null;
		myValues = null;
	}

	/**
	 * @return the values written so far, or the body of a read-only message
	 */
	@Override
	protected byte[] getBuffer()
	{
		return writtenBody(myOut);
	}
}
