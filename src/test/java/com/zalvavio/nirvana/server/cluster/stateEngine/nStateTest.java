/*
 * Drives nState, nStateManager and nClusterQueuePopHandler directly against stores of a realm that
 * runs in this JVM for the whole class. A client session is used to create queues. state builds a
 * minimal nState and sets its private lookup string by reflection. queue makes a persistent queue
 * and waits until its one event is stored, and popFromPeer wraps that event's key in a queue event
 * as a peer sends it. takenByAnotherThread probes whether a store's write lock is still held. The
 * master-vote test wires a four-member configuration and lattice into an nStateManager through its
 * private fields.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.persist.fEventIterator;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.nAdmin.nClusterMember;
import com.zalvavio.nirvana.server.RealmTestSupport;
import com.zalvavio.nirvana.server.Server;
import com.zalvavio.nirvana.server.cluster.configuration.nClusterConfiguration;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.cluster.stateEngine.global.nLattice;
import com.zalvavio.nirvana.server.cluster.stateEngine.handler.nClusterQueuePopHandler;
import com.zalvavio.nirvana.server.events.nClusterQueueEvent;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.transaction.cUnCommittedEventManager;
import com.zalvavio.nirvana.server.tlr;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A queue event from a peer of the cluster handled by the state of this member, on the stores of an
 * in-process realm. A store that has not started recovery ignores the event and leaves its write
 * lock, held here by the test thread, as it was. A member's own client popping from a queue that
 * is gone is told so. A member of four holding two master votes (its own and one peer's) has no
 * majority and does not claim mastership.
 */
public class nStateTest
{
	private static File sRoot;
	private static Server sServer;
	private static nSession sSession;

	@BeforeClass
	public static void startRealm() throws Exception
	{
		sRoot = Files.createTempDirectory("h5state").toFile();
		int port = RealmTestSupport.freePort();
		sServer = RealmTestSupport.startRealm(RealmTestSupport.dataFolder(sRoot, "h5state"), "h5state", port);
		sSession = RealmTestSupport.connect(port, 60000);
	}

	@AfterClass
	public static void stopRealm() throws Exception
	{
		RealmTestSupport.stopRealm(sSession, sServer, sRoot);
	}

	/**
	 * The state of this member (named "local") as the engine builds it
	 */
	private static nState state() throws Exception
	{
		nState state = new nState(null, "test", nState.sSlaveState)
		{
			// The three abstract methods are stubbed, so only the request handling nState itself
			// provides is exercised.
			public boolean validateStateChange(nState aState) { return true; }
			public void initialiseState() { }
			public boolean userRequest(nRequestHandler aRH, nEvent anEvent, long anID, nHandler aHandler) { return false; }
		};
		Field lookup = nState.class.getDeclaredField("myLookupString");
		lookup.setAccessible(true);
		// Written by reflection because the field is private. The peer event handling runs as the
		// member whose lookup string is local:.
		lookup.set(state, "local:");
		return state;
	}

	/**
	 * A queue holding one event; returns its store
	 */
	private static cChannelList queue(String aName) throws Exception
	{
		nQueue queue = sSession.createQueue(new nChannelAttributes(aName, 0, 0, nChannelAttributes.PERSISTENT_TYPE));
		queue.push(new nConsumeEvent("q", new byte[] {1}));
		cChannelList store = tlr.getInstance().get_nChannel(aName);
		// Polls every 50 ms because the store is read directly and the pushed event may not be
		// stored yet. The test timeout bounds the wait.
		while (store.getNumberOfEvents() < 1)
			Thread.sleep(50);
		return store;
	}

	private static nClusterEvent popFromPeer(cChannelList aStore, boolean aWaitForConfirm)
	{
		// Key of the first stored event, so the pop names an event that exists.
		long eid = new fEventIterator(aStore.getEventManager()).keyAt(0);
		// Names the store by its unique id. aWaitForConfirm is true only in the test on the commit
		// store.
		return new nClusterEvent(nClusterEvent.sData, new nClusterQueueEvent(aStore.getAttributes().getUniqueId(), 5, eid, aWaitForConfirm, "x:1"));
	}

	/**
	 * Whether another thread gets the store's write lock within a second and a half
	 */
	private static boolean takenByAnotherThread(final cChannelList aStore) throws Exception
	{
		Thread other = new Thread()
		{
			public void run()
			{
				// Blocks for as long as the test thread holds the lock.
				aStore.requestWriteLock();
				aStore.releaseWriteLock();
			}
		};
		// A daemon thread, so one still blocked after the join does not keep the JVM alive.
		other.setDaemon(true);
		other.start();
		// Waits at most 1.5 seconds. If the thread is still alive then, the lock was never
		// released.
		other.join(1500);
		return !other.isAlive();
	}

	@Test(timeout = 60000)
	public void queueEventForAStoreNotInRecoveryLeavesItsWriteLockHeld() throws Exception
	{
		cChannelList store = queue("/h5/notrecovered");
		// Marks the store as not recovering, which is the case in which the event is ignored.
		store.setRecoveryStarted(false);
		// Taken by the test thread before publishing, so the check afterwards shows the handler
		// did not release a lock it never took.
		store.requestWriteLock();
		try
		{
			state().publishRequest("peer", popFromPeer(store, false));
			assertFalse("the write lock held by the test thread was released", takenByAnotherThread(store));
		}
		finally
		{
			store.releaseWriteLock();
			store.setRecoveryStarted(true);
		}
	}

	@Test(timeout = 60000)
	public void confirmedQueueEventWithACommitStoreNotInRecoveryLeavesItsWriteLockHeld() throws Exception
	{
		cChannelList store = queue("/h5/confirmed");
		cChannelList commitStore = cUnCommittedEventManager.getInstance(false).getStorageChannel();
		// The commit store is shared across the realm, so its recovery flag is saved here and
		// restored in finally.
		boolean started = commitStore.getRecoveryStarted();
		commitStore.setRecoveryStarted(false);
		commitStore.requestWriteLock();
		try
		{
			state().publishRequest("peer", popFromPeer(store, true));
			assertFalse("the commit store's write lock held by the test thread was released", takenByAnotherThread(commitStore));
		}
		finally
		{
			commitStore.releaseWriteLock();
			commitStore.setRecoveryStarted(started);
		}
	}

	@Test(timeout = 60000)
	public void transactionalPopWithAGapHoldsEachPoppedEventOnce() throws Exception
	{
		cChannelList store = queue("/h5/txgap");
		long eid = new fEventIterator(store.getEventManager()).keyAt(0);
		// The negated key together with the sequence {eid, -1} makes the transactional pop with a
		// gap that this test is about.
		nClusterQueueEvent pop = new nClusterQueueEvent(store.getAttributes().getUniqueId(), 5, -eid, true, "x:2");
		pop.setEIDSequence(new long[] {eid, -1});
		state().publishRequest("peer", new nClusterEvent(nClusterEvent.sData, pop));
		// The commit manager is looked up by the sender, peer, and the pop's id, x:2, joined by a
		// colon. It must hold the popped event once, not twice.
		assertEquals(1, store.getCommitManager("peer:x:2").size());
	}

	@Test(timeout = 60000)
	public void memberOfFourWithTwoMasterVotesDoesNotClaimMaster() throws Exception
	{
		nClusterConfiguration config = new nClusterConfiguration(sRoot.getAbsolutePath() + File.separator);
		for (String name : new String[] {"h5state", "b", "c", "d"})
			config.add(new nClusterMember(name, true));
		nLattice lattice = new nLattice("h5state", config, null);
		// This member holds its own vote, and b is set online, so b's vote below makes two votes
		// among four members. Two of four is not more than half.
		lattice.setMaster("h5state");
		lattice.find("b").setOnline();
		nStateManager manager = new nStateManager(null, nClusterManager.getInstance());
		// The configuration and lattice are placed in the manager by reflection, so masterVote
		// counts against these four members.
		managerField("myConfig").set(manager, config);
		managerField("myClusterLattice").set(manager, lattice);
		manager.masterVote("b", "h5state");
		assertFalse("two votes of four claimed mastership", managerField("amMaster").getBoolean(manager));
	}

	private static Field managerField(String aName) throws Exception
	{
		Field field = nStateManager.class.getDeclaredField(aName);
		field.setAccessible(true);
		return field;
	}

	@Test(timeout = 60000)
	public void windowedPopOnAMemberForAQueueThatIsGoneIsAnsweredChannelNotFound() throws Exception
	{
		final List<Object> written = new ArrayList<Object>();
		fBaseConnection client = (fBaseConnection) Proxy.newProxyInstance(fBaseConnection.class.getClassLoader(),
				new Class<?>[] {fBaseConnection.class}, (p, m, a) -> m.getName().equals("write") ? written.add(a[0]) : null);
		// An id with no queue behind it, standing for a queue that is gone.
		nPopQueue pop = new nPopQueue(-4711, null);
		// Setting a window size makes this the windowed pop that the test covers.
		pop.setWindowSize(5);
		new nClusterQueuePopHandler().handleSlaveUserRequest(new nRequestHandler(client), pop, 0, null, null);
		assertEquals(1, written.size());
		assertEquals(nExceptionFactory.nChannelNotFound, ((nExceptionEvent) written.get(0)).getExceptionId());
	}
}
