/*
 * Keeps its pool thread polling the input for a while after recent traffic, and counts live
 * instances in InstanceCount.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.threads.fLongLivedTask;

import java.util.concurrent.atomic.AtomicInteger;

public class fConnectionAsyncSpinLockReadHandler extends fConnectionAsyncReadHandler implements fLongLivedTask
{
	public static long spinTime = 500L;
	public static  AtomicInteger InstanceCount = new AtomicInteger();
	protected long myLastRead;

	public fConnectionAsyncSpinLockReadHandler(fConnection conn)
	{
		super(conn);
		InstanceCount.incrementAndGet();
	}

	public void close()
	{
		if (isClosed)
		{
			return;
		}
		isClosed = true;
		super.close();
		InstanceCount.decrementAndGet();
	}

	public void execute()
	{
		if (isClosed)
		{
			myConnection.close(false);
			return;
		}
		try
		{
			long spinUntil = 0;
			boolean spin = false;
			// Spinning applies only if the previous run ended within spinTime. With spinTime 500
			// and the last run 200 ticks ago, readStream is polled until 500 ticks pass with no
			// event read, and each read pushes the deadline out again. The first run never spins.
			if (myLastRead != 0 && myLastRead > (fTimer.getTicks() - spinTime))
			{
				spin = true;
				spinUntil = fTimer.getTicks() + spinTime;
			}
			do
			{
				if (readStream())
				{
					spinUntil = fTimer.getTicks() + spinTime;
				}
			}
			while (spin && spinUntil > fTimer.getTicks());
			myLastRead = fTimer.getTicks();
		}
		catch (Throwable e)
		{
			myConnection.close(false);
			myConnection.myHandler.closeHandler();
			if (!isClosed)
			{
				isClosed=true;
				InstanceCount.decrementAndGet();
			}
		}
	}
}
