package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.io.fByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Input stream for WebSockets
 *
 */
public class fWebsSocketInputStreamV0 extends InputStream
{
	private final fByteArrayOutputStream builder;
	private final InputStream myInputStream;
	private boolean complete=false;
	
	/**
	 * Constructor
	 * @param anInputStream the parent inputstream
	 */
	public fWebsSocketInputStreamV0(InputStream anInputStream)
	{
		super();
		myInputStream = anInputStream;
		builder = new fByteArrayOutputStream(256);
	}
	
	@Override
	public int read() throws IOException
	{
		return 0;
	}
	
	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException
	{
		byte[] data = builder.toByteArrayNoCopy();
		int count = Math.min(len, builder.size());
		System.arraycopy(data, 0, b, off, count);
		byte[] rest = Arrays.copyOfRange(data, count, builder.size());
		// Once the whole message is taken, clearing the buffer and the complete flag lets the
		// next available() call start collecting a new message.
		builder.reset();
		builder.write(rest, 0, rest.length);
		complete = complete && rest.length > 0;
		return count;
	}
	
	@Override
	public synchronized int available() throws IOException
	{
		// A finished message keeps being reported until read() takes it, and no more bytes are
		// pulled from the parent stream meanwhile.
		if (builder.size()> 0 && complete)
		{
			return builder.size();
		}
		// An empty message (0x00 0xFF) leaves nothing to report, so collecting starts afresh.
		complete = false;
		int read= 0;
		if (myInputStream.available() > 0)
		{
			read = myInputStream.read();

			if (builder.size() > 0 && complete == false)
			{
				if (read == -1 || read == 0xFF)
				{
					complete = true;
				}
				else
				{
					builder.write(read);
				}
			}

			// With an empty buffer, a message must open with a 0 byte, which is not stored; any
			// other first byte raises IOException.
			if (complete || read == 0 || (builder.size() > 0 && complete == false))
			{

				while (!complete && myInputStream.available() > 0)
				{
					read = myInputStream.read();
					// End of the parent stream or the frame end byte marks the buffered message as complete.
					if (read == -1 || read == 0xFF)
					{
						complete = true;
						break;
					}
					else
					{
						builder.write(read);
					}
				}
			}
			else
			{
				throw new IOException("Illegal WebSocket data during read");
			}
		}
		if (complete == false)
		{
			return 0;
		}
		else
		{
			return builder.size();
		}
	}
}
