/*
 * Serial delivery rule: sending to a context may continue only while its unacknowledged depth
 * equals the manager's. For example, 4 and 4 gives true, while 3 and 4 gives false and sending
 * stops.
 */
package com.zalvavio.nirvana.server.store.durable.indexed.serial;

import com.zalvavio.foundation.store.fEventIndexManager;
import com.zalvavio.nirvana.server.store.durable.indexed.nBaseContext;
import com.zalvavio.nirvana.server.store.durable.indexed.nBlockedEventDelivery;
import com.zalvavio.nirvana.server.store.durable.indexed.nIndexedDurableImpl;

public class nSerialBlockedEventDelivery extends nBlockedEventDelivery {

    public nSerialBlockedEventDelivery(nIndexedDurableImpl impl) {
        super(impl);
    }

    @Override
    protected boolean canContinueSending(nBaseContext ctx, fEventIndexManager manager) {
        return ctx.getUnacknowledgedDepth(manager) == manager.getUnAcknowledgeDepth();
    }

}
