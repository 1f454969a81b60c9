package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.io.fByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;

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
		System.arraycopy(builder.toByteArrayNoCopy(), 0, b, off, len);
		// Clearing the buffer and the complete flag lets the next available() call start
		// collecting a new message.
		builder.reset();
		complete=false;
		return len;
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
		int read= 0;
		if (myInputStream.available() > 0)
		{
			read = myInputStream.read();

			if (builder.size() > 0 && complete == false)
			{
				if (read == -1)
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
			if (read == 0 || (builder.size() > 0 && complete == false))
			{

				while (myInputStream.available() > 0)
				{
					read = myInputStream.read();
					// End of the parent stream marks the buffered message as complete.
					if (read == -1)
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
