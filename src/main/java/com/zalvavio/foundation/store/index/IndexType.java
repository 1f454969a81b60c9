package com.zalvavio.foundation.store.index;

/**
 * Defines types of index
 */
public enum IndexType {
	/**
	 * Tracks all events sent to the consumer
	 */
	outstanding, 
	/**
	 * Tracks transactional ack/roll/nak events sent to the consumer
	 */
	transactional
}
