package com.zalvavio.foundation.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * HTTP/1.1 chunked transfer encoding: bytes are collected and each flush sends them as one chunk
 * (hex size, CRLF, data, CRLF). Close sends the last, empty chunk.
 */
public class fChunkedOutputStream extends OutputStream
{
	private static final byte[] sCRLF = {'\r', '\n'};
	private static final byte[] sLastChunk = "0\r\n\r\n".getBytes(StandardCharsets.US_ASCII);

	private final OutputStream myOut;
	private final ByteArrayOutputStream myChunk = new ByteArrayOutputStream();
	private boolean isClosed = false;

	public fChunkedOutputStream(OutputStream anOutputStream)
	{
		myOut = anOutputStream;
	}

	public synchronized void write(int b) throws IOException
	{
		if (isClosed) throw new IOException("Stream closed");
		myChunk.write(b);
	}

	public synchronized void write(byte[] b, int off, int len) throws IOException
	{
		if (isClosed) throw new IOException("Stream closed");
		myChunk.write(b, off, len);
	}

	/**
	 * Sends what was written since the last flush as one chunk; nothing written sends nothing, as
	 * an empty chunk would end the body.
	 */
	public synchronized void flush() throws IOException
	{
		if (isClosed) throw new IOException("Stream closed");
		writeChunk();
		myOut.flush();
	}

	private void writeChunk() throws IOException
	{
		if (myChunk.size() > 0)
		{
			myOut.write(Integer.toHexString(myChunk.size()).getBytes(StandardCharsets.US_ASCII));
			myOut.write(sCRLF);
			myChunk.writeTo(myOut);
			myOut.write(sCRLF);
			myChunk.reset();
		}
	}

	public synchronized void close() throws IOException
	{
		if (!isClosed)
		{
			isClosed = true;
			try
			{
				writeChunk();
				myOut.write(sLastChunk);
				myOut.flush();
			}
			finally
			{
				myOut.close();
			}
		}
	}
}
