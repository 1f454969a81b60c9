package com.zalvavio.foundation.store.index;

/**
 * Allowed operations when clearing consumer state.
 *
 */
public enum ClearConsumerOperation {
    /**
     * Acknowledge consumer's event state
     */
	ACK,
    /**
     * Rollback consumer's event state
     */
	ROLLBACK
}
