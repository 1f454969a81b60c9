package com.zalvavio.nirvana.server.recovery;

import static org.junit.Assert.assertEquals;

import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nQueueReaderContext;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.server.RealmTestSupport;
import com.zalvavio.nirvana.server.Server;
import com.zalvavio.nirvana.server.fanout.nConnectionDelivery;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Queue recovery of a reader on an in-process realm, driven as the recovery daemon drives it.
 */
public class nQueueRecoveryTaskTest
{
	private static nConsumeEvent addressedTo(int aReader)
	{
		nEventProperties props = new nEventProperties();
		props.put("to", aReader);
		return new nConsumeEvent(props, new byte[] {(byte) aReader});
	}

	/**
	 * The reader's recovery has just passed over a stored event meant for another reader when an
	 * event for it is published and stored: recovery goes on and hands it over before the reader
	 * joins the queue's live readers (a peer-to-peer connect acknowledge was lost this way).
	 */
	@Test(timeout = 120000)
	public void eventStoredAfterARejectedOneIsStillRecovered() throws Exception
	{
		File root = Files.createTempDirectory("recoveryq").toFile();
		int port = RealmTestSupport.freePort();
		Server server = RealmTestSupport.startRealm(RealmTestSupport.dataFolder(root, "recoveryq"), "recoveryq", port);
		nSession session = null;
		try
		{
			session = RealmTestSupport.connect(port, 60000);
			nQueue queue = session.createQueue(new nChannelAttributes("/recovery/queue", 0, 0, nChannelAttributes.SIMPLE_TYPE));
			queue.push(addressedTo(1));
			cChannelList store = tlr.getInstance().get_nChannel("/recovery/queue");
			while (store.getNumberOfEvents() < 1)
				Thread.sleep(50);
			long rejected = store.getEventManager().getLastKey();

			final LinkedBlockingQueue<nConsumeEvent> received = new LinkedBlockingQueue<nConsumeEvent>();
			queue.createAsyncReader(new nQueueReaderContext(received::add, "to = 2"));
			while (store.getQueueRequestsSize() < 1)
				Thread.sleep(50);
			// Back to the moment the recovery had passed over the first event: the reader is not
			// yet among the live readers, so the event published now is stored.
			nConnectionDelivery reader = store.getQueueDelivery(0);
			store.delQueueDelivery(reader);
			queue.push(addressedTo(2));
			while (store.getNumberOfEvents() < 2)
				Thread.sleep(50);

			nQueueRecoveryTask task = new nQueueRecoveryTask(new nRecoveryData(reader, store, rejected + 1));
			while (task.reQueue())
				task.execute();

			nConsumeEvent event = received.poll(10, TimeUnit.SECONDS);
			assertEquals(2, event == null ? -1 : event.getProperties().getInt("to"));
			assertEquals(1, store.getQueueRequestsSize());
		}
		finally
		{
			RealmTestSupport.stopRealm(session, server, root);
		}
	}
}
