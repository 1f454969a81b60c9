package com.zalvavio.nirvana.server.store.durable.indexed;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nEvent;

/**
 * <p>nIndexedContextFactory class</p>
 *
 *
 */
public class nIndexedContextFactory {

	/**
	 * <p>createIteratorContext.</p>
	 *
	 * @param con a {@link com.zalvavio.foundation.io.fBaseConnection} object.
	 * @param event a {@link com.zalvavio.nirvana.base.events.nChannelIterate} object.
	 * @param expiryTime a long.
	 * @param isAutoAck a boolean.
	 * @param isCluster a boolean.
	 * @return a {@link com.zalvavio.nirvana.server.store.durable.indexed.nIndexedIteratorContext} object.
	 */
	nIndexedIteratorContext createIteratorContext(fBaseConnection con,	nChannelIterate event, long expiryTime, boolean isAutoAck, boolean isCluster) {
		// registerConnection passes isClusterWide() as isCluster. The realm name is always null
		// here.
		return new nIndexedIteratorContext(con, event, expiryTime, null, isAutoAck, isCluster);
	}

	/**
	 * <p>createSubscribeContext.</p>
	 *
	 * @param connection a {@link com.zalvavio.foundation.io.fBaseConnection} object.
	 * @param request a {@link com.zalvavio.nirvana.base.events.nEvent} object.
	 * @param expiry a long.
	 * @param isAsync a boolean.
	 * @return a {@link com.zalvavio.nirvana.server.store.durable.indexed.nIndexedSubscribeContext} object.
	 */
	nIndexedSubscribeContext createSubscribeContext(fBaseConnection connection,	nEvent request, long expiry, boolean isAsync) {
		// registerConnection passes isClusterWide() as isAsync, so cluster-wide subscriptions
		// become async contexts. The realm name is null.
		return new nIndexedSubscribeContext(connection, request, expiry, null, false, isAsync);

	}
}
