package com.zalvavio.foundation.metric;

/**
 * Receives the readings of the metric types it was added for.
 */
public interface fMetricListener
{
	/**
	 * @param aData a new reading
	 */
	void update(fMetricData aData);
}
