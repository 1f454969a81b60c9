package com.zalvavio.foundation.concurrent.threadedQueueExecutor;

/**
 * How an executor thread waits for work.
 */
public enum ThreadStrategy
{
	/** Spins without giving up the processor: lowest latency, one core kept busy */
	SPIN,
	/** Parks for the configured park time between checks */
	MICRO_SLEEP,
	/** Blocks until work is queued */
	BLOCK
}
