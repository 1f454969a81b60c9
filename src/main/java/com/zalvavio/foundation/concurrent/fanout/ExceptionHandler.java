package com.zalvavio.foundation.concurrent.fanout;

/**
 * Told of what a FanOutTask element threw.
 */
public interface ExceptionHandler
{
	/**
	 * @param anException what was thrown
	 * @param aTask the task whose element threw
	 */
	void handle(Throwable anException, FanOutTask aTask);
}
