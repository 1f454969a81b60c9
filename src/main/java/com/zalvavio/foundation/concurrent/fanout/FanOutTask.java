package com.zalvavio.foundation.concurrent.fanout;

/**
 * A unit of work of FanOutExecutor made of getTargetListSize() elements, which the worker
 * threads run in parallel through run(index).
 */
public interface FanOutTask
{
	/**
	 * @return how many elements the task has
	 */
	int getTargetListSize();

	/**
	 * @param anIndex the element to run, 0 to getTargetListSize()-1
	 */
	void run(int anIndex);

	/**
	 * @return when the task was set, or -1 when it holds no work
	 */
	long age();

	/**
	 * Drops the work, called once every element has run
	 */
	void reset();
}
