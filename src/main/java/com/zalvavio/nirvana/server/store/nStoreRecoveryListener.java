/*
 * Callback that receives published events as a store reloads them.
 */
package com.zalvavio.nirvana.server.store;

import com.zalvavio.nirvana.base.events.nPublished;

public interface nStoreRecoveryListener
{
	public void reloaded(nPublished e);
}
