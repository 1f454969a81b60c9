package com.zalvavio.foundation.drivers;

import java.io.IOException;

/**
 * Registered on a driver that supports asynchronous reading: the driver calls dataReady when
 * bytes can be read from its input stream, and close when the driver goes away.
 */
public interface fAsyncReadListener
{
	public void dataReady() throws IOException;

	public void close();

	/**
	 * Listeners that sit on top of a driver report that driver's security; others are not secure.
	 */
	public default boolean isSecure()
	{
		return false;
	}
}
