package com.zalvavio.foundation.metric;

/**
 * What a metric measures.
 */
public enum fMetricType
{
	/** Memory held by the events of the stores, against the memory available */
	EVENT_USAGE
}
