package com.zalvavio.nirvana.server.cluster.recovery;

import static org.junit.Assert.assertEquals;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.persist.fEventIterator;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.server.RealmTestSupport;
import com.zalvavio.nirvana.server.Server;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The purge pass of cluster store recovery, run on a store of an in-process realm with the key map
 * a peer sends for its own copy of the store.
 */
public class nStoreRecoveryHelperTest
{
	/**
	 * The store holds 1..10 and the peer 1..3 and 6..10 (two windows with a gap): only 4 and 5
	 * go, 3 stays
	 */
	@Test(timeout = 120000)
	public void purgeBetweenTwoWindowsKeepsTheLastKeyOfTheFirst() throws Exception
	{
		File root = Files.createTempDirectory("h8recovery").toFile();
		int port = RealmTestSupport.freePort();
		Server server = RealmTestSupport.startRealm(RealmTestSupport.dataFolder(root, "h8recovery"), "h8recovery", port);
		nSession session = null;
		try
		{
			session = RealmTestSupport.connect(port, 60000);
			nChannel channel = session.createChannel(new nChannelAttributes("/h8/recovery", 0, 0, nChannelAttributes.PERSISTENT_TYPE));
			for (int i = 0; i < 10; i++)
				channel.publish(new nConsumeEvent("r", new byte[] {(byte) i}));
			cChannelList store = tlr.getInstance().get_nChannel("/h8/recovery");
			while (store.getNumberOfEvents() < 10)
				Thread.sleep(50);
			// Start EID 1, window 1..3, window 6..10
			Vector<Object> peer = new Vector<Object>();
			for (Object entry : new Object[] {2, 1L, 1, 1L, 3L, 1, 6L, 10L})
				peer.add(entry);

			nStoreRecoveryHelper.validateChannel(peer, null, store);

			List<Long> kept = new ArrayList<Long>();
			fEventIterator iter = new fEventIterator(store.getEventManager());
			for (int i = 0; i < iter.size(); i++)
				kept.add(iter.keyAt(i));
			assertEquals(List.of(1L, 2L, 3L, 6L, 7L, 8L, 9L, 10L), kept);
		}
		finally
		{
			RealmTestSupport.stopRealm(session, server, root);
		}
	}
}
