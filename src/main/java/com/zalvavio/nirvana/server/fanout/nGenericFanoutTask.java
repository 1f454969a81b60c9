/*
 * Reusable executor slot that holds both a channel task and a data-group task and runs whichever
 * one was fetched last through its getter. getTargetListSize and run hand off to that selected
 * task, and run records the time it finished, which age returns. reset sets age to -1.
 */
package com.zalvavio.nirvana.server.fanout;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.concurrent.fanout.FanOutTask;
import com.zalvavio.nirvana.server.fanout.Datagroup.nDataGroupTask;

final public class nGenericFanoutTask implements FanOutTask
{
	private final nChannelTask myChannelTask = new nChannelTask();
	private final nDataGroupTask myGroupTask = new nDataGroupTask();
	
	private long age;
	
	private FanOutTask myRunnable = null;
	
	public nDataGroupTask getGroupTask()
	{
		myRunnable = myGroupTask;
		return myGroupTask;
	}
	public nChannelTask getChannelTask()
	{
		myRunnable = myChannelTask;
		return myChannelTask;
	}
	@Override
	public int getTargetListSize()
	{
		return myRunnable.getTargetListSize();
	}

	@Override
	public void run(int index)
	{
		if (myRunnable!=null)
		{
			myRunnable.run(index);
			age = fTimer.currentTimeMillis();
		}
	}
	
	@Override
	public long age()
	{
		return age;
	}
	
	public void reset()
	{
		age = -1;
	}
}
