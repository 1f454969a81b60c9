package com.zalvavio.foundation.metric;

import java.util.concurrent.Callable;

/**
 * A measurement polled by fMetricManager: call() takes a reading, reSchedule() says how many
 * milliseconds until the next one, or -1 to stop.
 */
public interface fMetric extends Callable<fMetricData>
{
	void init();

	/**
	 * @return the last reading taken
	 */
	fMetricData getData();

	/**
	 * @return a new reading
	 */
	fMetricData call();

	/**
	 * @return milliseconds until the next reading, or -1 to stop polling
	 */
	long reSchedule();

	boolean isActive();

	void setActive(boolean isActive);

	fMetricType getType();

	void close();
}
