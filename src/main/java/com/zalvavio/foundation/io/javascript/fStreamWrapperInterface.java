package com.zalvavio.foundation.io.javascript;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Base of the writers that send JSON events to browser clients. Events are written as
 * {"d":[type,arg,...]} objects, responses as {"d":[type,requestId,arg,...]}; the messages written
 * between two flushes travel as one JSON array. Subclasses frame that array for their transport
 * through markStartOfMessage and flush.
 */
public abstract class fStreamWrapperInterface extends OutputStream
{
	private static final byte[] sStartEvent = "{\"d\":[".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] sEndEvent = "]}".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] sTrue = "true".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] sFalse = "false".getBytes(StandardCharsets.US_ASCII);

	/** The transport stream the JSON is written to */
	protected OutputStream myOutputStream;
	/** Set once closed; writes then fail */
	protected volatile boolean isClosed = false;
	/** Set while a message array is open, i.e. a message was started since the last flush */
	protected boolean isQueued = false;
	/** Set while closing */
	protected boolean isClosing = false;
	/** Bytes written to the transport */
	protected long bytesSent = 0;

	public fStreamWrapperInterface(OutputStream anOutputStream)
	{
		myOutputStream = anOutputStream;
	}

	/**
	 * Opens the message array with the first message after a flush; later messages only add a
	 * separator.
	 * @throws IOException if closed or the write fails
	 */
	public void markStartOfMessage() throws IOException
	{
		if (isClosed) throw new IOException("Stream Closed, Unable to write");
		if (isQueued)
		{
			writeArraySeparator();
		}
		else
		{
			isQueued = true;
			writeArrayStart();
		}
	}

	/**
	 * Asks for what is queued to be sent as soon as possible
	 */
	public void flushImmediately()
	{
		try
		{
			flush();
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * @return the transport stream
	 */
	public OutputStream getBaseStream()
	{
		return myOutputStream;
	}

	/**
	 * @return the number of bytes written to the transport
	 */
	public long getBytesSent()
	{
		return bytesSent;
	}

	protected void writeRaw(byte[] aBytes) throws IOException
	{
		if (isClosed) throw new IOException("Stream Closed, Unable to write");
		myOutputStream.write(aBytes);
		bytesSent += aBytes.length;
	}

	private void writeRaw(int aByte) throws IOException
	{
		if (isClosed) throw new IOException("Stream Closed, Unable to write");
		myOutputStream.write(aByte);
		bytesSent++;
	}

	public void write(int aByte) throws IOException
	{
		writeRaw(aByte);
	}

	public void write(byte[] aByteArray) throws IOException
	{
		writeRaw(aByteArray);
	}

	public void write(byte[] aByteArray, int aStartPos, int aLength) throws IOException
	{
		if (isClosed) throw new IOException("Stream Closed, Unable to write");
		myOutputStream.write(aByteArray, aStartPos, aLength);
		bytesSent += aLength;
	}

	public void flush() throws IOException
	{
		if (isClosed) throw new IOException("Stream Closed, Unable to flush");
		myOutputStream.flush();
	}

	public void close() throws IOException
	{
		if (!isClosed)
		{
			isClosed = true;
			myOutputStream.close();
		}
	}

	public void writeArrayStart() throws IOException
	{
		writeRaw('[');
	}

	public void writeArrayEnd() throws IOException
	{
		writeRaw(']');
	}

	public void writeArraySeparator() throws IOException
	{
		writeRaw(',');
	}

	/**
	 * Starts an event message: {"d":[type,
	 * @param aType the event type, as ASCII digits
	 * @throws IOException if the write fails
	 */
	public void writeStartEvent(byte[] aType) throws IOException
	{
		markStartOfMessage();
		writeRaw(sStartEvent);
		writeRaw(aType);
		writeArraySeparator();
	}

	public void writeEndEvent() throws IOException
	{
		writeRaw(sEndEvent);
	}

	/**
	 * Starts the response to a request: {"d":[type,requestId,
	 * @param aRequestId the id the client gave the request
	 * @param aType the response type, as ASCII digits
	 * @throws IOException if the write fails
	 */
	public void writeStartResponse(long aRequestId, byte[] aType) throws IOException
	{
		markStartOfMessage();
		writeRaw(sStartEvent);
		writeRaw(aType);
		writeArraySeparator();
		writeLong(aRequestId);
		writeArraySeparator();
	}

	public void writeEndResponse() throws IOException
	{
		writeRaw(sEndEvent);
	}

	public void writeBoolean(boolean aValue) throws IOException
	{
		writeRaw(aValue ? sTrue : sFalse);
	}

	public void writeLong(long aValue) throws IOException
	{
		writeRaw(Long.toString(aValue).getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * @param aNumber a number already in ASCII digits
	 * @throws IOException if the write fails
	 */
	public void writeInt(byte[] aNumber) throws IOException
	{
		writeRaw(aNumber);
	}

	/**
	 * Writes an empty string
	 * @throws IOException if the write fails
	 */
	public void writeString() throws IOException
	{
		writeRaw('"');
		writeRaw('"');
	}

	/**
	 * Writes a quoted, escaped JSON string; null is written as an empty string
	 * @param aString the text
	 * @throws IOException if the write fails
	 */
	public void writeString(String aString) throws IOException
	{
		writeString(aString == null ? new byte[0] : aString.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Writes UTF-8 text as a quoted, escaped JSON string
	 * @param aString the text, UTF-8 encoded
	 * @throws IOException if the write fails
	 */
	public void writeString(byte[] aString) throws IOException
	{
		writeRaw('"');
		if (aString != null)
		{
			for (byte b : aString)
			{
				int c = b & 0xFF;
				if (c == '"' || c == '\\')
				{
					writeRaw('\\');
					writeRaw(c);
				}
				else if (c < 0x20 || c == '<' || c == '>' || c == '&')
				{
					writeRaw(String.format("\\u%04x", c).getBytes(StandardCharsets.US_ASCII));
				}
				else
				{
					writeRaw(c);
				}
			}
		}
		writeRaw('"');
	}
}
