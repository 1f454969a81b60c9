/*
 * Shared delivery rule: canContinueSending returns true for every context and manager, so sending
 * is never held back by unacknowledged depth.
 */
package com.zalvavio.nirvana.server.store.durable.indexed.shared;

import com.zalvavio.foundation.store.fEventIndexManager;
import com.zalvavio.nirvana.server.store.durable.indexed.nBaseContext;
import com.zalvavio.nirvana.server.store.durable.indexed.nBlockedEventDelivery;
import com.zalvavio.nirvana.server.store.durable.indexed.nIndexedDurableImpl;

public class nSharedBlockedEventDelivery extends nBlockedEventDelivery {

    public nSharedBlockedEventDelivery(nIndexedDurableImpl impl) {
        super(impl);
    }

    @Override
    protected boolean canContinueSending(nBaseContext ctx, fEventIndexManager manager) {
        return true;
    }

}
