package com.zalvavio.foundation.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Serves the header bytes first, then the base stream. myBuffer becomes null once the header is
 * used up, and a null header reads straight from strm.
 */
public class fByteArrayCombinerInputStream extends InputStream
{
	private byte[] myBuffer;
	private int pos;
	
	private InputStream myBaseInputStream;
	
	public fByteArrayCombinerInputStream(byte[] headerData, InputStream strm)
	{
		myBuffer = headerData;
		myBaseInputStream = strm;
		pos=0;
	}
	
	// Methods from InputStream
	/**
	 * read() - returns the next byte as an int
	 */
	public int read() throws java.io.IOException
	{
		if(myBuffer==null || pos>=myBuffer.length)	return myBaseInputStream.read();
		byte ret = myBuffer[pos];
		// After the last header byte, drop the buffer so later reads go to the base stream.
		if(pos==(myBuffer.length-1)) myBuffer = null;
		else pos++;
		return (ret & 0xFF);
		
	}
	
	/**
	 * read(byte[]) - fill the byte array with the buffered content, then from the base stream
	 */
	public int read(byte[] b, final int off, final int len) throws java.io.IOException
	{
		if ( b == null)
		{
			throw new NullPointerException();
		}
		else if ( off < 0 || len < 0 || off+len < 0)
		{
			throw new IndexOutOfBoundsException();
		}
		if(myBuffer==null) return myBaseInputStream.read(b, off, len);
		
		int l = len;
		// A single call never mixes header and base-stream bytes. It returns at most the rest of
		// the header, so callers must loop.
		if(l > available()) l = available();
		System.arraycopy(myBuffer,pos,b,off,l);
		pos += l;
		if(pos==myBuffer.length) myBuffer = null;
		return (l);
	}
	
	/**
	 * skip(long) - not supported, always returns -1
	 */
	public synchronized long skip(final long n)
	{
		return (-1);
	}
	
	/**
	 * available() - estimate the number of bytes before a read would block
	 */
	public int available() throws java.io.IOException
	{
		if(myBuffer==null) return myBaseInputStream.available();
		return myBuffer.length-pos;
	}
	
	
	/**
	 * markSupported() - tests if this InputStream supports mark/reset
	 */
	public boolean markSupported()
	{
		return (false);
	}
	
	/**
	 * mark(int) - not supported
	 */
	public void mark(final int readlimit)
	{
		throw new Error("Function not supported");
	}
	
	/**
	 * reset() - not supported
	 **/
	public synchronized void reset()
	{
		throw new Error("Function not supported");
	}
	
}
