/*
 * Callback a store invokes before clearing an expired event's slot.
 */
package com.zalvavio.foundation.persist;

public interface fMultiFileStoreDeleteListener {
	public void purgingEvent(fMultiFileStore store, long key);
}
