package com.zalvavio.foundation.concurrent.fanout;

/**
 * Makes the tasks that fill a FanOutExecutor's ring.
 */
public interface FanOutTaskFactory<T extends FanOutTask>
{
	T newInstance();
}
