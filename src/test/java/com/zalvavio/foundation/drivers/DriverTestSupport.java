package com.zalvavio.foundation.drivers;

import java.io.IOException;
import java.io.InputStream;

/**
 * What the driver tests share: reading an exact number of bytes from one end of a driver pair.
 */
public final class DriverTestSupport
{
	private DriverTestSupport()
	{
	}

	public static byte[] readFully(InputStream in, int len) throws IOException
	{
		byte[] b = new byte[len];
		int off = 0;
		while (off < len)
		{
			int r = in.read(b, off, len - off);
			if (r == -1)
			{
				throw new IOException("EOF after " + off);
			}
			off += r;
		}
		return b;
	}
}
