/*
 * Starts an in-process realm, publishes one event to a persistent channel, and creates a shared
 * indexed durable on its store. It registers a proxy connection whose write always throws
 * IOException. The test waits until a write was tried, then polls until the durable's
 * unacknowledged depth is back to 0, meaning the batch that could not be sent was released. The
 * finally block stops the realm whether or not the test passes.
 */
package com.zalvavio.nirvana.server.store.durable.indexed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.server.RealmTestSupport;
import com.zalvavio.nirvana.server.Server;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/**
 * A channel iterator on a shared durable of an in-process realm, whose connection fails to take
 * the batch.
 */
public class nIndexedIteratorContextTest
{
	@Test(timeout = 60000)
	public void batchThatCannotBeWrittenIsRolledBack() throws Exception
	{
		File root = Files.createTempDirectory("h38iter").toFile();
		int port = RealmTestSupport.freePort();
		Server server = RealmTestSupport.startRealm(RealmTestSupport.dataFolder(root, "h38iter"), "h38iter", port);
		nSession session = RealmTestSupport.connect(port, 60000);
		try
		{
			nChannel channel = session.createChannel(new nChannelAttributes("/h38/iter", 0, 0, nChannelAttributes.PERSISTENT_TYPE));
			channel.publish(new nConsumeEvent("e", new byte[] {1}));
			cChannelList store = tlr.getInstance().get_nChannel("/h38/iter");
			// Publishing does not wait for storage, so the test polls until the store counts the
			// event before building the durable.
			while (store.getNumberOfEvents() < 1)
				Thread.sleep(50);
			// The durable starts one below the store's first event id, placing the published event
			// after its start position.
			nIndexedDurableImpl durable = (nIndexedDurableImpl) store.getDurableManager().create("shared", false, store.getFirstEID() - 1,
					false, 0, false, true, false, false, null);
			durable.init(store);

			final AtomicBoolean alive = new AtomicBoolean(true);
			final CountDownLatch written = new CountDownLatch(1);
			// Only getID, isAlive, close and write are handled; any other method returns null.
			fBaseConnection broken = (fBaseConnection) Proxy.newProxyInstance(fBaseConnection.class.getClassLoader(),
					new Class<?>[] {fBaseConnection.class}, (p, m, a) ->
					{
						switch (m.getName())
						{
							case "getID": return "broken";
							case "isAlive": return alive.get();
							// Once closed, the connection reports itself dead through isAlive.
							case "close": alive.set(false); return null;
							// The latch is released before throwing, so the test knows a batch
							// reached the connection.
							case "write": written.countDown(); throw new IOException("connection lost");
							default: return null;
						}
					});
			// Registering the failing connection as an iterator on the durable triggers the
			// attempted batch write.
			durable.registerConnection(broken, new nChannelIterate(store.getAttributes(), 0, 0, 2, null, durable.getUniqueId(), 7, false));
			assertTrue(written.await(20, TimeUnit.SECONDS));
			// The rollback may finish after the failed write, so the test polls for up to 50 × 100
			// ms = 5 s.
			for (int i = 0; i < 50 && durable.getUnAcknowledgeDepth() != 0; i++)
				Thread.sleep(100);
			assertEquals("events still held by the iterator whose batch was never sent", 0, durable.getUnAcknowledgeDepth());
		}
		finally
		{
			RealmTestSupport.stopRealm(session, server, root);
		}
	}
}
