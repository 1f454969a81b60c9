package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.drivers.configuration.fSharedMemoryConfig;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.security.fClientLoginContext;
import com.zalvavio.nirvana.server.RealmTestSupport;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static com.zalvavio.foundation.drivers.DriverTestSupport.readFully;

public class fSHMDriverTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A client connects to a shared memory interface through its connect-request file, logs in,
	 * and the two ends exchange more bytes than one ring holds in both directions.
	 */
	@Test(timeout = 60000)
	public void sharedMemoryDriversConnectAndExchangeData() throws Exception
	{
		String dir = tmp.newFolder("shm").getAbsolutePath();
		final ArrayBlockingQueue<fDriver> accepted = new ArrayBlockingQueue<fDriver>(1);
		fSHMServerDriver server = new fSHMServerDriver(new fSharedMemoryConfig("shmtest", dir, 4096, 20000), new fAcceptHandler()
		{
			public void accept(fDriver d, fServerDriver s)
			{
				accepted.add(d);
			}
		});
		try
		{
			fSHMDriver client = new fSHMDriver(dir, fClientLoginContext.getInstance("shm", "tester"));
			client.open();
			fDriver serverSide = accepted.poll(20, TimeUnit.SECONDS);
			assertNotNull(serverSide);

			final byte[] data = new byte[10000];
			for (int i = 0; i < data.length; i++)
			{
				data[i] = (byte) (i * 7);
			}
			Thread writer = new Thread(() ->
			{
				try
				{
					client.getOutputStream().write(data);
					client.getOutputStream().flush();
				}
				catch (IOException e)
				{
				}
			});
			writer.start();
			assertArrayEquals(data, readFully(serverSide.getInputStream(), data.length));
			writer.join();

			serverSide.getOutputStream().write(new byte[] { 1, 2 });
			assertArrayEquals(new byte[] { 1, 2 }, readFully(client.getInputStream(), 2));
			client.close();
		}
		finally
		{
			server.close();
		}
	}

	/**
	 * A connection that has not read anything yet is not reported as timed out, so the time-out
	 * monitor does not close a fresh idle connection.
	 */
	@Test(timeout = 60000)
	public void freshConnectionIsNotTimedOut() throws Exception
	{
		String dir = tmp.newFolder("shmidle").getAbsolutePath();
		fSHMServerDriver server = new fSHMServerDriver(new fSharedMemoryConfig("shmidle", dir, 4096, 20000), new fAcceptHandler()
		{
			public void accept(fDriver d, fServerDriver s)
			{
			}
		});
		try
		{
			fSHMDriver client = new fSHMDriver(dir, fClientLoginContext.getInstance("shm", "tester"));
			assertFalse(client.hasTimedOut());
			assertFalse(client.hasTimedOut());
			client.close();
		}
		finally
		{
			server.close();
		}
	}

	/**
	 * A second shared memory interface on a directory another one still serves is refused.
	 */
	@Test(timeout = 60000)
	public void secondServerOnABusyDirectoryIsRefused() throws Exception
	{
		String dir = tmp.newFolder("shmbusy").getAbsolutePath();
		fAcceptHandler ignore = new fAcceptHandler()
		{
			public void accept(fDriver d, fServerDriver s)
			{
			}
		};
		fSHMServerDriver server = new fSHMServerDriver(new fSharedMemoryConfig("shmbusy", dir, 4096, 20000), ignore);
		try
		{
			try
			{
				fSHMServerDriver second = new fSHMServerDriver(new fSharedMemoryConfig("shmbusy2", dir, 4096, 20000), ignore);
				second.close();
				fail("second server started on a directory in use");
			}
			catch (IOException expected)
			{
			}
			// The refused attempt leaves the first server's lock held: one in another process is refused too.
			String[] other = RealmTestSupport.runMain(tmp.getRoot(), List.of(), OtherProcessServer.class.getName(), dir);
			assertEquals("server in another process on a directory in use", "3", other[0]);
		}
		finally
		{
			server.close();
		}
	}

	/** Run in a second JVM: exits 3 if a server on the directory given is refused, 0 if it starts */
	public static final class OtherProcessServer
	{
		public static void main(String[] args) throws Exception
		{
			try
			{
				new fSHMServerDriver(new fSharedMemoryConfig("shmother", args[0], 4096, 20000), null).close();
			}
			catch (IOException e)
			{
				System.exit(3);
			}
			System.exit(0);
		}
	}
}
