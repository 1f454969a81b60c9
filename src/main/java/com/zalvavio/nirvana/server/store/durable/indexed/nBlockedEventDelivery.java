package com.zalvavio.nirvana.server.store.durable.indexed;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.store.fEventIndexManager;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.nBaseDelivery;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * nBlockedEventDelivery class
 * </p>
 *
 *
 */
public abstract class nBlockedEventDelivery implements nBaseDelivery {
	protected final nIndexedDurableImpl myDurable;

	/**
	 * Constructor for nBlockedEventDelivery.
	 * @param durable nIndexedDurableImpl
	 */
	public nBlockedEventDelivery(nIndexedDurableImpl durable) {
		super();
		this.myDurable = durable;
	}

	/**
	 * Method sendEvent.
	 * @param event nPublished
	 * @param pendingRequests List<nBaseContext>
	 * @param indexManager fEventIndexManager
	 * @param channel cChannelList
	 * @return int
	 * @throws Exception
	 * @see com.zalvavio.nirvana.server.store.durable.nBaseDelivery#sendEvent(nPublished, List<nBaseContext>, fEventIndexManager, cChannelList)
	 */
	public int sendEvent(nPublished event, List<nBaseContext> pendingRequests,
			fEventIndexManager indexManager, cChannelList channel)
			throws Exception {
		int totalSent = 0;
		// A cluster-wide durable delivers only on the master; every other node sends nothing and
		// returns 0.
		if ((myDurable.isClusterWide() && (!nClusterManager
				.getInstance().isMaster()))) {
			return totalSent;
		}
		if (!indexManager.hasEvent(event.getKey()))  {
		  return totalSent;
		}
		if (pendingRequests.isEmpty()) {
			return totalSent;
		}
		nPublished currentEvent = event;
			List toRemove = new ArrayList();
			List<nBaseContext> toAddToEnd = new ArrayList<nBaseContext>();
			// Each context that accepts an event is handed the next available one, so one call can
			// serve several contexts in turn. The loop ends when the index runs dry (null) or a
			// context cannot take more.
			for (int i = 0; i < pendingRequests.size() && currentEvent!=null; i++) {
				nBaseContext contextforsubscriber = pendingRequests.get(i);
				if (canContinueSending(contextforsubscriber, indexManager)) {
					fBaseConnection connection = contextforsubscriber
							.getConnection();
					if ((connection != null) && connection.isAlive()) {
						int sent = contextforsubscriber.writeEvents(channel, myDurable, indexManager, currentEvent);
						if (sent > 0) {
							totalSent += sent;
							//write event to client now get the next event
							currentEvent = myDurable.getNextEvent();
							// The index is recorded here and removed after the loop, so positions
							// stay valid while iterating.
							toRemove.add(i);
							if(contextforsubscriber.isAsync()){
								toAddToEnd.add(contextforsubscriber);								
							}
						}
					} else {
						// A context with a missing or dead connection is dropped, and is not
						// re-added even if it is async.
						toRemove.add(i);
					}
				} else {
					// The first context that cannot continue ends the whole pass, so contexts
					// behind it wait too.
					break;
				} 
			}
			// Remove from the highest index down. For indices 1 and 3 in a four-element list,
			// removing 1 first leaves three elements, and index 3 would then be out of range.
			for (int i = toRemove.size()-1; i >=0; i--) {
				pendingRequests.remove(((Integer)toRemove.get(i)).intValue());
			}
			//Add all async ones to the end so they can be round robined.
			for (nBaseContext c : toAddToEnd) {
				pendingRequests.add(c);
			}
			return totalSent;
	}

	/**
	 * <p>canContinueSending</p>
	 *
	 * @param context a {@link com.zalvavio.nirvana.server.store.durable.indexed.nBaseContext} object.
	 * @param indexManager a {@link com.zalvavio.foundation.store.fEventIndexManager} object.
	 * @return a boolean.
	 */
	protected abstract boolean canContinueSending(nBaseContext context, fEventIndexManager indexManager);


}
