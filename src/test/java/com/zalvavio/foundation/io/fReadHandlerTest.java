/*
 * Checks that both asynchronous read handlers leave the shared
 * fConnectionAsyncSpinLockReadHandler.InstanceCount where it started when a read fails. A handler
 * is built on a connection whose read throws; it is executed, then closed as the driver would
 * close it. The count must then equal its value from before the handler was built.
 * failingConnection supplies that connection to both tests.
 */
package com.zalvavio.foundation.io;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class fReadHandlerTest
{
	/**
	 * A connection with one byte waiting whose read fails; its close is left to the driver
	 */
	private static fConnection failingConnection() throws IOException
	{
		return new fConnection()
		{
			{
				// The instance initialiser fills fields of fConnection directly: an input stream
				// with one byte in it and a handler that answers true to requestPriorityRead.
				eventIn = new fEventInputStream(new ByteArrayInputStream(new byte[] {1}));
				myHandler = new fConnectionHandler()
				{
					public void closeHandler()
					{
					}

					public void readEventHandler(fBaseEvent anEvent)
					{
					}

					public String getName()
					{
						return "test";
					}

					public boolean requestPriorityRead()
					{
						return true;
					}
				};
			}

			public fBaseEvent read() throws Exception
			{
				throw new IOException("peer gone");
			}

			// Closing the connection does nothing, so only the handler's own close can change the
			// count.
			public void close(boolean waitForWriteToFinish)
			{
			}
		};
	}

	@Test
	public void spinLockHandlerCountsDownOnceWhenAReadFails() throws Exception
	{
		// Taken before construction, so the constructor may raise the count as long as execute and
		// close together bring it back exactly once.
		int before = fConnectionAsyncSpinLockReadHandler.InstanceCount.get();
		fConnectionAsyncSpinLockReadHandler handler = new fConnectionAsyncSpinLockReadHandler(failingConnection());
		handler.execute();
		handler.close(); // as the driver does when it closes
		assertEquals(before, fConnectionAsyncSpinLockReadHandler.InstanceCount.get());
	}

	@Test
	public void selectHandlerCountsDownOnceWhenAReadFails() throws Exception
	{
		int before = fConnectionAsyncSpinLockReadHandler.InstanceCount.get();
		fConnectionAsyncSelectReadHandler handler = new fConnectionAsyncSelectReadHandler(failingConnection());
		// execute meets the IOException from read; the close that follows must not count down a
		// second time.
		handler.execute();
		handler.close(); // as the driver does when it closes
		assertEquals(before, fConnectionAsyncSpinLockReadHandler.InstanceCount.get());
	}
}
