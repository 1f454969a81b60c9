/*
 * Serializes typed values into one byte body and reads them back in the same order. Every typed
 * read goes through read() and every typed write through write(), so the mode checks, lazy stream
 * opening and exception mapping sit in one place. Writes collect in an in-memory stream, and
 * reset() takes a snapshot of it as buffer. Reads then consume that array from its start.
 */
package com.zalvavio.nirvana.nJMS;

import com.zalvavio.foundation.io.fByteArrayInputStream;
import com.zalvavio.foundation.io.fDataInputStream;
import com.zalvavio.foundation.io.fDataOutputStream;
import com.zalvavio.nirvana.client.nEventProperties;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

/**
 * Implements the JMS BytesMessage interface. The body is written with a data output stream (Java
 * DataOutput encoding). A new message is write-only until reset() makes it read-only; a received
 * message is read-only until clearBody().
 */
public class BytesMessageImpl extends MessageImpl implements BytesMessage
{
	/**
	 * Null while the body is read-only; checkWrite reopens it when needed.
	 */
	private fDataOutputStream myOut = null;
	/**
	 * Null until the first read or reset. openForRead rebuilds it over buffer, which also rewinds
	 * the read position to the start.
	 */
	private fDataInputStream myIn = null;

	public BytesMessageImpl()
	{
		super(BytesMessageType);
		if (Constants.trace) Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
		openForWrite();
	}

	/**
	 * Constructor for a received message; setBuffer then supplies the body.
	 */
	protected BytesMessageImpl(nEventProperties prop)
	{
		super(BytesMessageType, prop);
		if (Constants.trace) Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
	}

	private void openForWrite()
	{
		// A fresh output stream drops anything written before, so writing starts on an empty body.
		// Setting myIn to null makes checkRead reopen from buffer later.
		baos = new ByteArrayOutputStream();
		myOut = new fDataOutputStream(baos);
		myIn = null;
	}

	private void openForRead()
	{
		// A missing body is treated as zero bytes, so reads hit end of stream instead of a null
		// pointer.
		if (buffer == null)
		{
			buffer = new byte[0];
		}
		bais = new fByteArrayInputStream(buffer);
		myIn = new fDataInputStream(bais);
	}

	private void checkRead() throws MessageNotReadableException
	{
		// Reads are refused until readOnly is set, which reset() does for a message that is being
		// written.
		if (!readOnly)
		{
			throw new MessageNotReadableException("Message is write-only");
		}
		// Opens the stream lazily for a read-only message whose stream has not been built yet.
		if (myIn == null)
		{
			openForRead();
		}
	}

	private void checkWrite() throws MessageNotWriteableException
	{
		if (readOnly)
		{
			throw new MessageNotWriteableException("Message is read-only");
		}
		if (myOut == null)
		{
			openForWrite();
		}
	}

	private static javax.jms.JMSException readFailed(IOException ex)
	{
		javax.jms.JMSException jmse;
		// Reading past the last value raises the JMS end-of-body error, while any other I/O
		// failure becomes a plain JMSException. Both keep the cause as the linked exception.
		if (ex instanceof EOFException)
		{
			jmse = new MessageEOFException("End of message body reached");
		}
		else
		{
			jmse = new javax.jms.JMSException("BytesMessage: read failed " + ex);
		}
		jmse.setLinkedException(ex);
		return jmse;
	}

	private static javax.jms.JMSException writeFailed(IOException ex)
	{
		javax.jms.JMSException jmse = new javax.jms.JMSException("BytesMessage: write failed " + ex);
		jmse.setLinkedException(ex);
		return jmse;
	}

	private interface Reading<T>
	{
		T read(fDataInputStream in) throws IOException;
	}

	private interface Writing
	{
		void write(fDataOutputStream out) throws IOException;
	}

	/**
	 * Reads one value from the body once the message is readable.
	 */
	private <T> T read(Reading<T> reading) throws javax.jms.JMSException
	{
		checkRead();
		try
		{
			return reading.read(myIn);
		}
		catch (IOException ex)
		{
			throw readFailed(ex);
		}
	}

	/**
	 * Writes one value to the body once the message is writable.
	 */
	private void write(Writing writing) throws javax.jms.JMSException
	{
		checkWrite();
		// Counted before the write is tried, so a write that fails still increments myChanges.
		myChanges++;
		try
		{
			writing.write(myOut);
		}
		catch (IOException ex)
		{
			throw writeFailed(ex);
		}
	}

	/**
	 * @throws MessageNotReadableException while the message is write-only
	 */
	public long getBodyLength() throws javax.jms.JMSException
	{
		checkRead();
		// This is the length of the whole body, whatever has already been read.
		return buffer.length;
	}

	public boolean readBoolean() throws javax.jms.JMSException
	{
		return read(fDataInputStream::readBoolean);
	}

	public byte readByte() throws javax.jms.JMSException
	{
		return read(fDataInputStream::readByte);
	}

	public int readUnsignedByte() throws javax.jms.JMSException
	{
		return read(fDataInputStream::readUnsignedByte);
	}

	public short readShort() throws javax.jms.JMSException
	{
		return read(fDataInputStream::readShort);
	}

	public int readUnsignedShort() throws javax.jms.JMSException
	{
		return read(fDataInputStream::readUnsignedShort);
	}

	public char readChar() throws javax.jms.JMSException
	{
		return read(fDataInputStream::readChar);
	}

	public int readInt() throws javax.jms.JMSException
	{
		return read(fDataInputStream::readInt);
	}

	public long readLong() throws javax.jms.JMSException
	{
		return read(fDataInputStream::readLong);
	}

	public float readFloat() throws javax.jms.JMSException
	{
		return read(fDataInputStream::readFloat);
	}

	public double readDouble() throws javax.jms.JMSException
	{
		return read(fDataInputStream::readDouble);
	}

	public String readUTF() throws javax.jms.JMSException
	{
		return read(in -> in.readUTF());
	}

	/**
	 * @return the number of bytes read, or -1 when the body has no more bytes
	 */
	public int readBytes(byte[] value) throws javax.jms.JMSException
	{
		return readBytes(value, value.length);
	}

	/**
	 * @return the number of bytes read, or -1 when the body has no more bytes
	 */
	public int readBytes(byte[] value, int length) throws javax.jms.JMSException
	{
		checkRead();
		// Length 0 is allowed and only checks for remaining bytes, answering 0 if any remain and
		// -1 at the end.
		if ((length < 0) || (length > value.length))
		{
			throw new IndexOutOfBoundsException("Invalid length " + length);
		}
		try
		{
			if (length == 0)
			{
				return (myIn.available() > 0) ? 0 : -1;
			}
			int read = myIn.read(value, 0, length);
			// A short last chunk returns its count, and only a read that yields nothing returns
			// -1. For example, with 3 bytes left and a 10-byte array, the first call returns 3 and
			// the next returns -1.
			return (read <= 0) ? -1 : read;
		}
		catch (IOException ex)
		{
			throw readFailed(ex);
		}
	}

	public void writeBoolean(boolean value) throws javax.jms.JMSException
	{
		write(out -> out.writeBoolean(value));
	}

	public void writeByte(byte value) throws javax.jms.JMSException
	{
		write(out -> out.writeByte(value));
	}

	public void writeShort(short value) throws javax.jms.JMSException
	{
		write(out -> out.writeShort(value));
	}

	public void writeChar(char value) throws javax.jms.JMSException
	{
		write(out -> out.writeChar(value));
	}

	public void writeInt(int value) throws javax.jms.JMSException
	{
		write(out -> out.writeInt(value));
	}

	public void writeLong(long value) throws javax.jms.JMSException
	{
		write(out -> out.writeLong(value));
	}

	public void writeFloat(float value) throws javax.jms.JMSException
	{
		write(out -> out.writeFloat(value));
	}

	public void writeDouble(double value) throws javax.jms.JMSException
	{
		write(out -> out.writeDouble(value));
	}

	public void writeUTF(String value) throws javax.jms.JMSException
	{
		write(out -> out.writeUTF(value));
	}

	public void writeBytes(byte[] value) throws javax.jms.JMSException
	{
		writeBytes(value, 0, value.length);
	}

	public void writeBytes(byte[] value, int offset, int length) throws javax.jms.JMSException
	{
		// The bytes are written raw with no length prefix, so a reader must already know how many
		// to read back.
		write(out -> out.write(value, offset, length));
	}

	/**
	 * Writes a boxed primitive, a String or a byte array; anything else is refused.
	 */
	public void writeObject(Object value) throws javax.jms.JMSException
	{
		// Null fails every instanceof test, so it reaches the null branch and gets a
		// NullPointerException rather than a MessageFormatException.
		if (value instanceof Boolean)
			writeBoolean(((Boolean) value).booleanValue());
		else if (value instanceof Byte)
			writeByte(((Byte) value).byteValue());
		else if (value instanceof Short)
			writeShort(((Short) value).shortValue());
		else if (value instanceof Character)
			writeChar(((Character) value).charValue());
		else if (value instanceof Integer)
			writeInt(((Integer) value).intValue());
		else if (value instanceof Long)
			writeLong(((Long) value).longValue());
		else if (value instanceof Float)
			writeFloat(((Float) value).floatValue());
		else if (value instanceof Double)
			writeDouble(((Double) value).doubleValue());
		else if (value instanceof String)
			writeUTF((String) value);
		else if (value instanceof byte[])
			writeBytes((byte[]) value);
		else if (value == null)
			throw new NullPointerException("BytesMessage: null value");
		else
			throw new MessageFormatException("BytesMessage: invalid type " + value.getClass().getName());
	}

	/**
	 * Makes the body read-only and puts the read position at its start.
	 */
	public void reset() throws javax.jms.JMSException
	{
		// On a message still being written, the flushed output becomes the body and writing is
		// closed. On one that is already read-only, only the read position is rewound. For
		// example, after writeInt and then reset, getBodyLength returns 4.
		if (!readOnly)
		{
			try
			{
				myOut.flush();
			}
			catch (IOException ex)
			{
				throw writeFailed(ex);
			}
			buffer = baos.toByteArray();
			myOut = null;
			readOnly = true;
		}
		openForRead();
	}

	@Override
	public void clearBody() throws javax.jms.JMSException
	{
		super.clearBody();
		// Replaces the output stream after the superclass clears its state, so the next write
		// starts an empty body.
		openForWrite();
	}

	/**
	 * Body of a received message.
	 */
	@Override
	protected void setBuffer(byte[] buf)
	{
		buffer = buf;
		// Dropping the write streams ties the message to the supplied bytes, and openForRead then
		// sets reading at their start.
		baos = null;
		myOut = null;
		openForRead();
	}

	/**
	 * @return the bytes written so far, or the body of a read-only message
	 */
	@Override
	protected byte[] getBuffer()
	{
		return writtenBody(myOut);
	}
}
