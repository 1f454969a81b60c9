/*
 * When a cluster is active, copies the EIDs of the given events in list order into an index
 * management event, tags it with the local realm, topic id and durable id, wraps it in a cluster
 * event whose source is the local realm, and sends it to the cluster; otherwise it does nothing.
 */
package com.zalvavio.nirvana.server.store.durable;

import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.events.nIndexManagementEvent;
import com.zalvavio.nirvana.server.tlr;

import java.util.List;

public class nClusteredDurableEventAllocator {
	public static void allocateEIDs(List<nPublished> indexedEvents,
			long topicId, long durableId) {
		if (nClusterManager.isClusterActive()) {
			nIndexManagementEvent event = new nIndexManagementEvent(
					(byte) 3);
			event.setConsumerId(tlr.getInstance().getLocalRealm());
			event.setTopicId(topicId);
			event.setDurableId(durableId);
			// An empty list gives an empty array, and the event is still sent.
			long[] eids = new long[indexedEvents.size()];
			for(int i=0;i<indexedEvents.size();i++) {
				eids[i] = indexedEvents.get(i).getEID();
			}
			event.setEvents(eids);
			
			final nClusterEvent nEv = new nClusterEvent(
					5, event);
			nEv.setSource(tlr.getInstance().getLocalRealm());
			nClusterManager.getInstance().sendToCluster(nEv);
		
		}
	}
}
