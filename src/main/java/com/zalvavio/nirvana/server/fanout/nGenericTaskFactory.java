package com.zalvavio.nirvana.server.fanout;

import com.zalvavio.foundation.concurrent.fanout.FanOutTaskFactory;

/** nGenericTaskFactory
 * Creates generic fanout tasks for the fanout executor
 */
public final class nGenericTaskFactory implements FanOutTaskFactory<nGenericFanoutTask>
{
	public nGenericTaskFactory()
	{
	}
	/**
	 * Each call builds a new task with its own channel and data group sub-tasks.
	 */
	@Override
	public nGenericFanoutTask newInstance()
	{
		return new nGenericFanoutTask();
	}
}
