/*
 * Frames output in the version 0 WebSocket style: the first message after a flush opens a frame
 * with a 0x00 byte and an inherited array start. Later messages add only a separator, and flush
 * closes the array and the frame with 0xFF. Every byte written, framing included, is added to
 * bytesSent, and every method throws once isClosed is set.
 */
package com.zalvavio.foundation.io.javascript;

import java.io.IOException;
import java.io.OutputStream;

public class fWebSocketVersion0 extends fStreamWrapperInterface
{
	private static final byte START_FRAME 	= (byte) 0x00;
	private static final byte END_FRAME	= (byte) 0xFF;
	
	public fWebSocketVersion0(OutputStream anOutputStream) throws IOException
	{
		super(anOutputStream);
	}

	@Override
	public void markStartOfMessage() throws IOException
	{
		if(isClosed) throw new IOException("Stream Closed, Unable to write");
		// While a frame is open, further messages share it, so only a separator goes between them.
		if(isQueued)
		{
			writeArraySeparator();
		}
		else
		{
			isQueued=true;
			myOutputStream.write(START_FRAME);
			bytesSent++;
			writeArrayStart();
		}
	}

	@Override
	public void write(int aByte) throws IOException
	{
		if(isClosed) throw new IOException("Stream Closed, Unable to write");
		myOutputStream.write(aByte);
		bytesSent++;
	}

	@Override
	public void write(byte[] aByteArray) throws IOException
	{
		if(isClosed) throw new IOException("Stream Closed, Unable to write");
		myOutputStream.write(aByteArray);
		bytesSent+=aByteArray.length;
	}

	@Override
	public void write(byte[] aByteArray, int aStartPos, int aLength) throws IOException
	{
		if(isClosed) throw new IOException("Stream Closed, Unable to write");
		myOutputStream.write(aByteArray, aStartPos, aLength);
		bytesSent+=aLength;
	}

	@Override
	public void flush() throws IOException
	{
		if(isClosed) throw new IOException("Stream Closed, Unable to flush");
		// Only an open frame is closed, so a flush with nothing queued sends no empty frame.
		if(isQueued)
		{
			writeArrayEnd();
			myOutputStream.write(END_FRAME);
			bytesSent++;
			isQueued=false;
		}
		myOutputStream.flush();
	}
}
