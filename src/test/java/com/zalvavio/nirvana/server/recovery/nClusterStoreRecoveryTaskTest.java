package com.zalvavio.nirvana.server.recovery;

import static org.junit.Assert.assertEquals;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.configuration.fConfigManager;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.server.RealmTestSupport;
import com.zalvavio.nirvana.server.Server;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Recovery of a cluster store to a peer on an in-process realm, driven as the recovery daemon
 * drives it.
 */
public class nClusterStoreRecoveryTaskTest
{
	/**
	 * The store is sent two events a block. After eleven runs that each moved on, one run finds the
	 * peer's connection would block (it has drained again when the task is requeued): the rest of
	 * the store is still sent, before the store-complete status.
	 */
	@Test(timeout = 120000)
	public void everyEventIsSentAfterOneRunThatFoundThePeerBlocked() throws Exception
	{
		File root = Files.createTempDirectory("recoveryc").toFile();
		int port = RealmTestSupport.freePort();
		Server server = RealmTestSupport.startRealm(RealmTestSupport.dataFolder(root, "recoveryc"), "recoveryc", port);
		nSession session = null;
		try
		{
			session = RealmTestSupport.connect(port, 60000);
			nChannel channel = session.createChannel(new nChannelAttributes("/recovery/cluster", 0, 0, nChannelAttributes.SIMPLE_TYPE));
			for (int i = 0; i < 30; i++)
				channel.publish(new nConsumeEvent("e", new byte[] {(byte) i}));
			cChannelList store = tlr.getInstance().get_nChannel("/recovery/cluster");
			while (store.getNumberOfEvents() < 30)
				Thread.sleep(50);

			final boolean[] blocked = {false};
			final List<Object> written = new ArrayList<Object>();
			fBaseConnection peer = (fBaseConnection) Proxy.newProxyInstance(fBaseConnection.class.getClassLoader(), new Class<?>[] {fBaseConnection.class},
					(p, m, a) -> m.getName().equals("write") ? written.add(a[0]) : m.getName().equals("wouldBlock") ? blocked[0] : m.getName().equals("getID") ? "peer" : null);
			fConfigManager.updateGroupConfig(cRecoveryDaemon.sName, "EventsPerBlock", "2", true);
			nRecoveryData data = new nRecoveryData(peer, store, store.getEventManager().getFirstStoredKey());
			nClusterStoreRecoveryTask task = new nClusterStoreRecoveryTask(data, new Vector<Object>());
			for (int run = 1; !data.isFinished && run < 100; run++)
			{
				blocked[0] = run == 12;
				task.execute();
				blocked[0] = false;
				task.reQueue();
			}

			int events = 0;
			for (Object event : written)
				events += event instanceof nPublished ? 1 : 0;
			assertEquals(30, events);
		}
		finally
		{
			RealmTestSupport.stopRealm(session, server, root);
		}
	}
}
