package com.zalvavio.foundation.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an HTTP/1.1 chunked body: gives the chunk data and returns end of stream after the last,
 * empty chunk (its trailer lines are read and dropped). Chunk extensions are ignored.
 */
public class fChunkedInputStream extends InputStream
{
	private final InputStream myIn;
	/** Bytes left in the current chunk */
	private int myRemaining = 0;
	private boolean isFirst = true;
	private boolean isEnd = false;

	public fChunkedInputStream(InputStream anInputStream)
	{
		myIn = anInputStream;
	}

	private String readLine() throws IOException
	{
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = myIn.read()) != '\n')
		{
			if (c < 0) throw new EOFException("Unexpected end of chunked stream");
			if (c != '\r') sb.append((char) c);
		}
		return sb.toString();
	}

	/**
	 * Moves to the next chunk when the current one is used up; false at the end of the body
	 */
	private boolean nextChunk() throws IOException
	{
		if (isEnd) return false;
		if (myRemaining > 0) return true;
		if (!isFirst)
		{
			readLine(); // CRLF closing the previous chunk's data
		}
		isFirst = false;
		String line = readLine();
		int ext = line.indexOf(';');
		if (ext >= 0) line = line.substring(0, ext);
		try
		{
			myRemaining = Integer.parseInt(line.trim(), 16);
		}
		catch (NumberFormatException e)
		{
			throw new IOException("Bad chunk size: " + line);
		}
		if (myRemaining < 0)
		{
			throw new IOException("Bad chunk size: " + line);
		}
		if (myRemaining == 0)
		{
			// Trailer lines until the empty line
			while (readLine().length() > 0)
			{
			}
			isEnd = true;
			return false;
		}
		return true;
	}

	public int read() throws IOException
	{
		if (!nextChunk()) return -1;
		int c = myIn.read();
		if (c < 0) throw new EOFException("Unexpected end of chunked stream");
		myRemaining--;
		return c;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		if ((off < 0) || (len < 0) || (off + len > b.length))
		{
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) return 0;
		if (!nextChunk()) return -1;
		int n = myIn.read(b, off, Math.min(len, myRemaining));
		if (n < 0) throw new EOFException("Unexpected end of chunked stream");
		myRemaining -= n;
		return n;
	}

	public int available() throws IOException
	{
		if (isEnd) return 0;
		return Math.min(myRemaining, myIn.available());
	}

	public void close() throws IOException
	{
		myIn.close();
	}
}
