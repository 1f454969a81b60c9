/*
 * Keeps a client-side cache of one realm's namespace tree in step with admin events pushed from
 * the server. The realm node is given at construction, and the listener registers for that node's
 * close so that a closed realm stops all further processing. start() opens a latch that adminEvent
 * waits on for up to ten seconds before it handles anything. adminEvent is synchronized and
 * dispatches by event id to handlers that add, delete or rebuild leaf nodes, update ACLs on the
 * realm, containers and leaves, and keep join links between leaf nodes in every connected realm
 * node. It also forwards cluster, zone, interface, remote interest, durable and group updates to
 * the realm's managers. Handler exceptions are logged or printed rather than passed back to the
 * caller.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.base.events.nAddJoin;
import com.zalvavio.nirvana.base.events.nChangeAttributes;
import com.zalvavio.nirvana.base.events.nDelJoin;
import com.zalvavio.nirvana.base.events.nDeleteChannel;
import com.zalvavio.nirvana.base.events.nDeleteChannels;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nMakeChannel;
import com.zalvavio.nirvana.base.events.nMakeChannels;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.base.nBaseNamedObject;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nRealm;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.nAdmin.events.nACLEntryRequests;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.nAdmin.events.nClusterRequest;
import com.zalvavio.nirvana.nAdmin.events.nControlAdapters;
import com.zalvavio.nirvana.nAdmin.events.nGroupEvent;
import com.zalvavio.nirvana.nAdmin.events.nManageAdapters;
import com.zalvavio.nirvana.nAdmin.events.nRemoteInterestEvent;
import com.zalvavio.nirvana.nAdmin.events.nSecurityEvent;
import com.zalvavio.nirvana.nAdmin.events.nZoneEvent;
import com.zalvavio.nirvana.nAdmin.nAdminEventListener;
import com.zalvavio.nirvana.nAdmin.nAdminSession;
import com.zalvavio.nirvana.nAdmin.nSecureChannel;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * nAdminEventListener for the tree cache. Handles adding/removing nodes
 * to/from the realm tree as event are created on the server.
 */
class nPkgAdminListener implements nAdminEventListener, nPkgCloseListener {

	/**
	 * Read once when the class loads, from the environment's debug setting for "AdminAPI".
	 */
	private static final boolean Debug = fEnvironment.isDebugEnabled("AdminAPI");

	/**
	 * Millisecond timeout. If the realm node failed to initialise before this then
	 * ignore events.
	 */
	private static final long READY_TIMEOUT = 10000;

	/**
	 * Timeout warning
	 */
	private static final String TIMEOUT_WARNING = "Realm node not set up before timeout, ignoring event: ";

	/**
	 * Realm node
	 */
	private nRealmNode myRealm;

	/**
	 * Flag to be set when the realm finish initialising
	 */
	private CountDownLatch ready = new CountDownLatch(1);

	/**
	 * Constructor, takes in a realm node to listen to
	 * 
	 * @param myRealm
	 */
	public nPkgAdminListener(nRealmNode myRealm) {
		// Registering here makes closed() run when this realm closes. From construction until
		// start() is called, every event blocks in adminEvent on the latch.
		this.myRealm = myRealm;
		myRealm.addCloseListener(this);
	}

	/**
	 * Handles realm close
	 */
	@Override
	public synchronized void closed(final nRealmNode node) {
		// Only the realm this listener was built for clears the reference. Once myRealm is null,
		// adminEvent returns without acting. closed and adminEvent both synchronize on this
		// listener, so a close cannot land in the middle of a handler.
		if (node.equals(myRealm))
		{
			myRealm.delCloseListener(this);
			myRealm = null;
		}
	}
	
	/**
	 * Opens the latch, releasing any event that is waiting in adminEvent. A second call has no
	 * effect because a CountDownLatch that has reached zero stays there.
	 */
	void start()
	{
		ready.countDown();
	}

	/**
	 * Receives an event, performs the required action for add channel, delete
	 * channel and connection etc
	 * 
	 * @param event
	 */
	@Override
	public synchronized void adminEvent(final nEvent event) {
		try {
			// The wait holds this listener's monitor, so while one event waits, closed() and other
			// event threads block. If the latch is still closed after 10000 ms, the event is
			// logged and dropped. If the wait is interrupted, the warning is logged and processing
			// goes on as if the listener were ready.
			if (!ready.await(READY_TIMEOUT, TimeUnit.MILLISECONDS)) {
				nConstants.logger.warn(TIMEOUT_WARNING + event);
				return;
			}
		} catch (InterruptedException e) {
			nConstants.logger.warn(e);
		}

		try {
			// Also catches events that arrive after closed() has cleared the realm.
			if (event == null || myRealm == null)
				return;

			fExternalable[] results;
			// Each case casts the event to the class its handler expects. An id that arrives with
			// a different event class throws ClassCastException, which the outer catch prints.
			switch (event.getId()) {
			case 1:
				addChannel((nMakeChannel) event);
				return;

			case 2:
				delChannel((nDeleteChannel) event);
				return;

			case 6:
				modChannel((nChangeAttributes) event);
				return;

			case 25:
				handleNewJoin((nAddJoin) event);
				return;

			case 26:
				handleDelJoin((nDelJoin)event);
				return;

			case 30:
			case 31:
				// Ids 30 and 31 both just make the realm node refresh its realm list.
				myRealm.updateRealms();
				return;

			case 37:
				nMakeChannels createBatch = (nMakeChannels) event;

				// A batch create is applied as if each nMakeChannel result had arrived on its own.
				// A null results array and results of other types are skipped, so results [make,
				// other, make] lead to two addChannel calls.
				results = createBatch.getResults();
				for (int index = 0; (results != null) && (index < results.length); index++) {
					if (results[index] instanceof nMakeChannel) {
						addChannel((nMakeChannel) results[index]);
					}
				}

				return;
			case 38:
				nDeleteChannels deleteBatch = (nDeleteChannels) event;

				// Same pattern as the batch create: each nDeleteChannel result goes through
				// delChannel, and null arrays or other types are skipped.
				results = deleteBatch.getResults();
				for (int index = 0; (results != null) && (index < results.length); index++) {
					if (results[index] instanceof nDeleteChannel) {
						delChannel((nDeleteChannel) results[index]);
					}
				}

				return;

			case 49:
				securityRequest((nACLEntryRequests) event);
				return;

			case 51:
				final nSecurityEvent event1 = (nSecurityEvent) event;
				// The event's name is overwritten with this realm's name before the call, so the
				// name check at the top of modRealmAcl always matches for id 51.
				event1.setName(myRealm.getName());
				modRealmAcl(event1);
				return;

			case 80:
				manageAdapter((nManageAdapters) event);
				return;

			case 81:
				controlAdapter((nControlAdapters) event);
				return;
			case 101:
				nClusterUpdate((nClusterEvent)event);
				return;
			case 102:
				handleClusterEvent((nClusterRequest)event);
				return;
				
			case 50:
				modChannelAcl((nSecurityEvent)event);
				return;

				
			case 63:
				modContainerAcl((nSecurityEvent)event);
				return;

				
			case 62:
				modInterfaceVia((nSecurityEvent)event);
				return;

			case 85:
				manageDurableUpdate((nManageNamedSub)event);			
				return;
			case 111:
				handleRemoteInterestEvent((nRemoteInterestEvent)event);
				return;
			case 112:
				handleZoneEvent((nZoneEvent)event);
				return;

			case 64:
				final nGroupEvent gEvent = (nGroupEvent)event;
				// Group events are handed unchanged to the realm's security group manager.
				myRealm.getSecurityGroupManager().process(gEvent);
				return;
			}

			// Ids that no case matches end up here. Only developer builds report them; otherwise
			// they are silently ignored.
			if (nRuntime.sDevelopersBuild) {
				System.err.println("Received event we may not need to be processing here..." + event.getClass().toString());
				nConstants.logger.info("Received event we may not need to be processing here..." + event.getClass().toString());
			}
		} catch (Throwable e) {
			// Throwable is caught so that nothing a handler throws escapes to the code delivering
			// admin events.
			e.printStackTrace();
		}

	}

	/**
	 * Looks up the leaf by the event's channel attributes id and acts only when that leaf is a
	 * channel, which is then cast to nTopicNode. Commands 0 and 4 apply every subscription in the
	 * list and skip a null list. Command 1 removes a durable by its name id. Command 5 applies
	 * only the first list entry. Other commands, and ids with no index entry, are ignored.
	 */
	private void manageDurableUpdate(nManageNamedSub event) {
		long channelAttributesId = event.getChannelAttributesId();
		nPkgLeafNodeIndex nodeIndex = myRealm.myLeafNodeIndex.get(channelAttributesId);
		if (nodeIndex != null && nodeIndex.myNode != null && nodeIndex.myNode.isChannel())
		{
			nTopicNode channel = (nTopicNode) nodeIndex.myNode;
			switch (event.getCommand())
			{
			case 0:
			case 4:
				nBaseNamedObject[] list = event.getList();
				if (list !=null)
				{
					for (int i = 0; i < list.length; i++)
					{
						nBaseNamedObject subscription = list[i];
						channel.updateDurable(subscription);
					}
				}
				break;
			case 1:
				channel.removeDurable(event.getNameId());
				break;
			case 5:
				nBaseNamedObject subscription = event.getList()[0];
				channel.updateDurable(subscription);
				break;
			}
		}
	}

	/**
	 * If no cluster node is attached yet, the realm is first asked to process cluster state; when
	 * that throws, the event is logged and dropped. Then command 10 sets the master name, 9
	 * applies the status update and 12 sets the state for the event's source and name. Each of
	 * these runs only if a cluster is now present; any other command is ignored.
	 */
	private void nClusterUpdate(nClusterEvent event) {
		if (myRealm.getCluster() == null) {
			try {
				if(myRealm.processCluster()){
					nConstants.logger.debug(
							"Updated cluster status due to cluster request received: " + event);
				}
			} catch (Exception e) {
				nConstants.logger.error(
						"Failed to process cluster request: " + event, e);
				return;
			}
		}
		switch (event.getCommand()) {
		case 10:
			if (myRealm.getCluster() != null) {
				myRealm.getCluster().setMaster(event.getName());
			}
			break;
		case 9:
			if (myRealm.getCluster() != null) {
				myRealm.getCluster().statusUpdate(event.getUpdate());
			}
			break;
		case 12:
			if (myRealm.getCluster() != null) {
				myRealm.getCluster().setState(event.getSource(), event.getName());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Uses the same lazy cluster setup as nClusterUpdate, but here a failure is logged without the
	 * exception. The command then chooses the action, and commands with no case are only logged at
	 * info.
	 */
	private void handleClusterEvent(nClusterRequest request) {
		if (myRealm.getCluster() == null) {
			try {
			if (myRealm.processCluster()) {
				nConstants.logger.debug(
						"Updated cluster status due to cluster request received: " + request);
			}
			} catch (Exception e) {
				nConstants.logger.error("Failed to process cluster request: " + request);
				return;
			}
		}
		switch (request.getCommand()) {
		case 1:{
			// Registers a cluster node from the request's details.
			nClusterNode.registerCluster(request);
			break;
		}

		// Commands 10 and 15 do the same thing: they look up the named cluster and attach the
		// named remote realm node when both are found. A lookup failure is logged at fatal and the
		// event ends.
		case 10:{
			final nClusterNode node = nClusterNode.find(request.getClusterName());
			if (node != null) {
				try {
					final nRealmNode remoteRealm = myRealm.findRealm(request.getRemoteRealmName());
					if (remoteRealm != null) {
						node.addNode(remoteRealm);
					}
				} catch (nBaseAdminException e) {
					nConstants.logger.fatal(e);
				}
			}
			break;
		}

		case 15:{
			final nClusterNode node = nClusterNode.find(request.getClusterName());
			if (node != null) {
				try {
					final nRealmNode remoteRealm = myRealm.findRealm(request.getRemoteRealmName());
					if (remoteRealm != null) {
						node.addNode(remoteRealm);
					}
				} catch (nBaseAdminException e) {
					nConstants.logger.fatal(e);
				}
			}
			break;
		}

		case 40: {
			nConstants.logger.warn(
					"Realm " + myRealm.getName() + " Got destroy cluster event for cluster "
							+ request.getClusterName());
			if (request.getClusterName() != null) {
				final nClusterNode node = nClusterNode.find(request.getClusterName());
				if (node != null) {
					// Acts only when the registered node's name equals the request's cluster name
					// exactly.
					if (node.getName().equals(request.getClusterName())) {
						try {
							nConstants.logger.warn(
									"Realm " + myRealm.getName()
											+ " Destroying local reference to cluster "
											+ request.getClusterName());
							// The local reference is cleared only after delNode succeeds. If
							// delNode throws, myClusterNode keeps its value and the error is
							// logged.
							node.delNode(myRealm);
							myRealm.myClusterNode = null;
						} catch (Exception e) {
							nConstants.logger.error(e);
						}
					}
				} else if (myRealm.getCluster() != null
						&& myRealm.getCluster().getName().equals(request.getClusterName())) {
					// No cluster node is registered under that name, but this realm's own cluster
					// carries it, so only the local reference is dropped and no delNode call is
					// made.
					myRealm.myClusterNode = null;
				}
			}
			break;
		}

		case 50: {
			nClusterNode node = nClusterNode.find(request.getClusterName());
			if (node != null){
				node.configUpdate(request);
			}
			break;
		}

		default:
			nConstants.logger.info(
					"Cluster Event received " + request.getCommand());
		}
	}

	/**
	 * Under the namespace lock, finds the interface named in the event and merges the event's
	 * converted ACL into that interface's via list. An unknown interface is ignored, and any
	 * exception is logged at debug level.
	 */
	private void modInterfaceVia(nSecurityEvent event)
	{
		try {
			synchronized (myRealm.myNamespaceLock) {
				nInterfaceStatus stat = myRealm.myInterfaceManager.findInterface(event.getName());

				if (stat!=null)
				{
					final fAclList acl = event.getAcl();
					stat.getInterface().getViaList().merge(stat.getInterface().convertToAdminAPI(acl));
				}
			}
		} catch (Exception e) {
			nConstants.logger.debug("Mod interface Via failed: " , e);
		}
	}
	
	/**
	 * Records a new join. The source leaf is found in this realm by the event's channel attributes
	 * id. The destination realm node is this realm when the destination realm is null or has the
	 * same name. Otherwise it is taken from the shared map of user-connected realm nodes for that
	 * realm name. Each missing piece is logged at info and ends the method before any join details
	 * are stored.
	 */
	private void handleNewJoin(final nAddJoin event) {
		try{
			nLeafNode src = null;
			nLeafNode dest = null;
			
			if (myRealm == null){
				nConstants.logger.info("Missing realm node while processing new join");
				return;
			}
			
			nPkgLeafNodeIndex lni = myRealm.myLeafNodeIndex.get(event.getChannelAttributesId());
			if (lni != null){
				src = lni.myNode;
			}
			
			if (src == null){
				nConstants.logger.info("Missing source node while processing new join");
				return;
			}
			
			nChannelAttributes destAttStore = event.getDestination();
			if (destAttStore == null){
				nConstants.logger.info("Missing destination attributes while processing new join");
				return;
			}
			
			nRealmNode destRlm = null;
			nRealm destRealmStore = destAttStore.getRealm();
			if (destRealmStore != null && !myRealm.getRealm().getName().equals(destRealmStore.getName())){
				synchronized (nRealmNode.myUserConnectedRealmNodes) {
					HashSet<nRealmNode> rlms = nRealmNode.myUserConnectedRealmNodes
							.get(destRealmStore.getName());
					if (rlms != null){
						Iterator<nRealmNode> iterator = rlms.iterator();
						// Stops at the first open node. If every node is closed, the loop ends
						// with destRlm set to the last node it visited.
						while (iterator.hasNext()) {
							destRlm = iterator.next();
							if (destRlm !=null && !destRlm.isClosed){
								break;
							}
						}
					}
				}
				
			} else {
				destRlm = myRealm;
			}
			
			if (destRlm != null) {
				long uniqueId = destAttStore.getUniqueId();
				// A unique id of -1 means the id is not known. The channel is then fetched through
				// the destination realm's session, with findChannel for mode 100 and findQueue for
				// any other mode. If nothing is found, uniqueId stays -1 and the index is queried
				// with that value.
				if (uniqueId == -1){
					// unique id not known, look the channel up to get it
					nAbstractChannel ch = null;
					com.zalvavio.nirvana.client.nChannelAttributes att = new com.zalvavio.nirvana.client.nChannelAttributes(
							destAttStore.getName());
					try {
						if (destAttStore.getChannelMode() == 100){
							ch = destRlm.mySession.findChannel(att);
						} else{
							ch = destRlm.mySession.findQueue(att);
						}
					} catch (nChannelNotFoundException e) {
					} catch (Exception e) {
						nConstants.logger.info("Exception while fetching unique id for join: "+e.getMessage());
					}finally{
						if (ch != null) {
							uniqueId = ch.getStoreAttributes().getUniqueId();
						}
					}
				}
				
				lni = destRlm.myLeafNodeIndex.get(uniqueId);
				if (lni != null){
					dest = lni.myNode;
				}
			}
			
			if (dest == null){
				nConstants.logger.info("Missing destination node while processing new join");
				return;
			}
			
			// Paths are relative to the realm each leaf was resolved in: the source against this
			// realm, the destination against destRlm.
			final String sourceName = src.getRelativePath(myRealm);
			final String destinationName = dest.getRelativePath(destRlm);
			
			final String destRealm = destRlm.getName();
			final String selector = event.getSelector();
			final int hops = event.getHopCount();
			boolean allowPurge = event.allowPurge();
			
			// One leading slash is stripped. For source "/a/b", destination "/c" and realm "r2",
			// joinName is "a/b:c@r2>-1" and name2 is "a/b:c@r2", cut at the first '>'.
			String name = sourceName.startsWith("/") ? sourceName.substring(1) : sourceName;
			String destName = destinationName.startsWith("/") ? destinationName.substring(1) : destinationName;
			String joinName = name + ":" + destName + "@"
					+ destRealm + ">" + -1L;
			String name2 = joinName.substring(0,joinName.indexOf('>'));
			// The shared map is locked so the sets of connected realm nodes cannot change while
			// both broadcasts run.
			synchronized(nRealmNode.myUserConnectedRealmNodes){
				HashSet<nRealmNode> myHashSet = nRealmNode.myUserConnectedRealmNodes
						.get(src.getRealm().getName());
				if (myHashSet == null || myHashSet.isEmpty()){
					nConstants.logger.info("Missing source hash set to broadcast join details");
					return;
				}

				// When the destination leaf's channel mode is 101, purging is turned off for both
				// the outbound and the inbound details.
				if (dest.getAttributes().getChannelMode() == 101){
					allowPurge = false;
				}
				
				// The outbound details point at the destination and carry true. The inbound copy
				// below points back at the source, carries false and has one hop fewer.
				final nJoinDetails details = new nJoinDetails(dest,
						selector, true, hops,
						allowPurge, event.isArchival());
				
				// Every open realm node connected to the source's realm gets the outbound entry
				// under name2. putIfAbsent keeps an existing join that has the same key. The
				// lookup at the next line assumes each of these nodes has the source leaf indexed.
				for (nRealmNode nRealm:myHashSet){
					if (nRealm.isClosed){
						continue;
					}
					src = nRealm.myLeafNodeIndex.get(event.getChannelAttributesId()).myNode;
					src.myOutbound.putIfAbsent(name2, details);
					src.setHasChanged(true);
					src.notifyObservers(details);
				}

				//add same join to inbound of destination node
				myHashSet = nRealmNode.myUserConnectedRealmNodes
						.get(destAttStore.getRealm().getName());
				if (myHashSet == null || myHashSet.isEmpty()){
					nConstants.logger.info("Missing destination hash set to broadcast join details");
					return;
				}

				
				// src here is the source leaf taken from the last open realm node visited in the
				// loop above.
				nJoinDetails copyDets = new nJoinDetails(src, selector,
						false, hops - 1, allowPurge, event.isArchival());
				
				// The inbound join is added only on realm nodes that have the destination leaf
				// indexed; observers of each updated leaf are told.
				for (nRealmNode nRealm:myHashSet){
					if (nRealm.isClosed){
						continue;
					}
					lni = nRealm.myLeafNodeIndex.get(dest.getAttributes().getUniqueId());
					if (lni != null){
						dest = lni.myNode;
						dest.addJoinToInboundJoins(copyDets);
						dest.setHasChanged(true);
						dest.notifyObservers(copyDets);
					}
				}

			}
		}catch (Exception e){
			// Any failure while building or broadcasting the join is printed, and the remaining
			// realm nodes are not updated.
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes a join, resolving the source leaf, destination realm node and unique id the same way
	 * handleNewJoin does. A destination that findChannel or findQueue reports as not found is
	 * treated as a remote join: its attributes name is used as the destination name, and only the
	 * outbound side is cleared.
	 */
	private void handleDelJoin(final nDelJoin event) {
		try{
			boolean isRemoteJoin = false;
			nLeafNode dest = null;
			nLeafNode src = null;
			
			if (myRealm == null){
				nConstants.logger.info("Missing realm node while processing new join");
				return;
			}
			
			nPkgLeafNodeIndex lni = myRealm.myLeafNodeIndex.get(event.getChannelAttributesId());
			if (lni != null){
				src = lni.myNode;
			}
			
			if (src == null){
				nConstants.logger.info("Missing source node while processing new join");
				return;
			}
			
			nChannelAttributes destAttStore = event.getDestinationAttributes();
			if (destAttStore == null){
				nConstants.logger.info("Missing destination attributes while processing new join");
				return;
			}
			
			nRealmNode destRlm = null;
			nRealm destRealmStore = destAttStore.getRealm();
			if (destRealmStore != null && !myRealm.getRealm().getName().equals(destRealmStore.getName())){
				synchronized (nRealmNode.myUserConnectedRealmNodes) {
					HashSet<nRealmNode> rlms = nRealmNode.myUserConnectedRealmNodes
							.get(destRealmStore.getName());
					if (rlms !=null){
						Iterator<nRealmNode> iterator = rlms.iterator();
						while (iterator.hasNext()) {
							destRlm = iterator.next();
							if (destRlm !=null && !destRlm.isClosed){
								break;
							}
						}
					}
				}
			} else {
				destRlm = myRealm;
			}
			
			if (destRlm != null) {
				long uniqueId = destAttStore.getUniqueId();
				if (uniqueId == -1){
					// unique id not known, look the channel up to get it
					nAbstractChannel ch = null;
					com.zalvavio.nirvana.client.nChannelAttributes att = new com.zalvavio.nirvana.client.nChannelAttributes(
							destAttStore.getName());
					try {
						if (destAttStore.getChannelMode() == 100){
							ch = destRlm.mySession.findChannel(att);
						} else{
							ch = destRlm.mySession.findQueue(att);
						}
					} catch (nChannelNotFoundException e) {
						isRemoteJoin = true;
					} catch (Exception e) {
						nConstants.logger.info("Exception while fetching unique id for join: "+e.getMessage());
					}finally{
						if (ch != null) {
							uniqueId = ch.getStoreAttributes().getUniqueId();
						}
					}
				}
				
				lni = destRlm.myLeafNodeIndex.get(uniqueId);
				if (lni != null){
					dest = lni.myNode;
				}
			}
			
			// If the destination leaf cannot be resolved and the channel was not reported missing,
			// there is nothing to remove.
			if (dest == null && !isRemoteJoin){
				return;
			}
			
			final String sourceName = src.getRelativePath(myRealm);
			final String destinationName = isRemoteJoin ? destAttStore.getName() : dest.getRelativePath(destRlm); 
			final String destRealm = destRlm.getName();
			
			String name = sourceName.startsWith("/") ? sourceName.substring(1) : sourceName;
			String destName = destinationName.startsWith("/") ? destinationName.substring(1) : destinationName;
			String joinName = name + ":" + destName + "@"
					+ destRealm + ">" + -1L;
			String joinKey = joinName.substring(0,joinName.indexOf('>'));
			// The key is first built with the realm node's name, in the same format handleNewJoin
			// stores. If that is absent, it is rebuilt from the realm's own name, for example
			// "a/b:c@r2".
			nJoinDetails det = src.myOutbound.get(joinKey);
			if (det == null){
				joinKey = name + ":" + destName + "@" + destRlm.getRealm().getName();
				det = src.myOutbound.get(joinKey);
			}
			
			// If no outbound entry matches either key, no join is recorded and nothing is
			// broadcast.
			if (det == null){
				return;
			}
			
			synchronized(nRealmNode.myUserConnectedRealmNodes){
				HashSet<nRealmNode> myHashSet = nRealmNode.myUserConnectedRealmNodes
						.get(src.getRealm().getName());
				if (myHashSet == null || myHashSet.isEmpty()){
					nConstants.logger.info("Missing source hash set to broadcast join details");
					return;
				}
				// Every open realm node for the source's realm drops the outbound entry. The same
				// details object is marked removed and sent to observers once per node.
				for (nRealmNode nRealm:myHashSet){
					if (nRealm.isClosed){
						continue;
					}
					lni = nRealm.myLeafNodeIndex.get(event.getChannelAttributesId());
					src = lni.myNode;
					src.myOutbound.remove(joinKey);
					det.setRemoved(true);
					src.setHasChanged(true);
					src.notifyObservers(det);
				}
				
				if (isRemoteJoin){
					return;
				}
				
				// Inbound keys use absolute paths, for example "/a/b@r1:/c". src is the leaf from
				// the last open realm node visited above.
				joinName = src.getAbsolutePath() + "@"+ src.getRealm().getName() + ":"
						+ dest.getAbsolutePath();
				
				// The inbound details are read from the remote node recorded in the outbound
				// details, before any removal.
				nJoinDetails det2 = det.getRemoteNode().myInbound.get(joinName);
				myHashSet = nRealmNode.myUserConnectedRealmNodes
						.get(destAttStore.getRealm().getName());
				if (myHashSet == null || myHashSet.isEmpty()){
					nConstants.logger.info("Missing destination hash set to broadcast join details");
					return;
				}
				for (nRealmNode nRealm:myHashSet){
					if (nRealm.isClosed){
						continue;
					}
					lni = nRealm.myLeafNodeIndex.get(dest.getAttributes().getUniqueId());
					if (lni == null)
						continue;
					dest = lni.myNode;
					dest.myInbound.remove(joinName);
					// The inbound entry is removed on every node that indexes the destination, but
					// observers are told only when matching inbound details were found.
					if (det2 != null){
						det2.setRemoved(true);
						dest.setHasChanged(true);
						dest.notifyObservers(det2);
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Commands 0, 1 and 3 set the current zone, or set it to null when the event has no unique
	 * identifier. Command 2 removes the zone built from the event's name and identifier. Any other
	 * command logs a warning when warnings are enabled.
	 */
	private void handleZoneEvent(nZoneEvent event) {
		int id = event.getCommand();
		switch (id) {
		case 0:
		case 1:
		case 3:
			if(event.getUniqueIdentifier() != null){
				myRealm.getZoneManager().setZone(new nZone(event.getZoneName(), event.getUniqueIdentifier()));
			}
			else {
				myRealm.getZoneManager().setZone(null);
			}
			break;
		case 2:
			
			myRealm.getZoneManager().removeZone(new nZone(event.getZoneName(), event.getUniqueIdentifier()));
			break;
		default: if(nConstants.logger.isWarningEnabled()){
			nConstants.logger.warn("Received an unknown ID for zone event: " + id);
		}
		}
		
	}

	/**
	 * Commands 0, 2 and 3 pass the event's entries to the remote interest manager as updates, and
	 * command 1 passes them as deletions. Unknown commands log a warning.
	 */
	private void handleRemoteInterestEvent(nRemoteInterestEvent event) {
		int id = event.getCommand();
		switch (id) {
		case 0:
		case 2:
			myRealm.getRemoteInterestManager().update(event.iterator());
			break;
		case 1:
			myRealm.getRemoteInterestManager().del(event.iterator());

			break;
		case 3:
			myRealm.getRemoteInterestManager().update(event.iterator());
			break;
		default: if(nConstants.logger.isWarningEnabled()){
			nConstants.logger.warn("Received an unknown ID for remote interest event: " + id);
		}
		}

	}

	/**
	 * Handles interface manage events
	 * 
	 * @param event
	 */
	private void manageAdapter(nManageAdapters event) {
		int command = event.getCommand();
		fDriverConfig cfg = event.getConfig();

		// Command 0 adds an interface with the event's status, 1 deletes it and 2 modifies it. Any
		// other command is ignored.
		switch (command) {
		case 0:
			myRealm.getInterfaceManager().addInterface(cfg, event.getStatus());
			break;

		case 1:
			myRealm.getInterfaceManager().delInterface(cfg);
			break;

		case 2:
			myRealm.getInterfaceManager().modInterface(cfg, event.getStatus());
			break;
		}
	}

	/**
	 * Handles interface control events
	 * 
	 * @param event
	 */
	private void controlAdapter(nControlAdapters event) {
		int command = event.getCommand();
		String name = event.getName();
		nInterfaceStatus intStatus = null;
		// An illegal interface name is logged and the event is abandoned.
		try {
			intStatus = myRealm.getInterfaceManager().findInterface(name);
		} catch (nAdminIllegalArgumentException e) {
			nConstants.logger.warn(e);
			return;
		}
		if (intStatus != null) {
			// Commands 0 to 3 set the status to the command's own value. Command 4 sets status 3
			// and then reloads the interface by name.
			switch (command) {
			case 0:
				intStatus.setStatus(0);
				break;
			case 1:
				intStatus.setStatus(1);
				break;
			case 2:
				intStatus.setStatus(2);
				break;
			case 3:
				intStatus.setStatus(3);
				break;
			case 4:
				intStatus.setStatus(3);
				this.myRealm.getInterfaceManager().reloadInterface(name);
				break;
			}
			// Observers are told for any command, including ones no case handles, as long as the
			// interface was found.
			intStatus.notifyObservers();
		}
	}

	/**
	 * When a channel ACL is updated, it handles the process of updating the
	 * details in the cache
	 * 
	 * @param event
	 *            the security event
	 */
	private void modChannelAcl(nSecurityEvent event) {
		try {
			synchronized (myRealm.myNamespaceLock) {
				boolean exists = false;
				// A channel that is not in the leaf index is ignored.
				nPkgLeafNodeIndex nodeIndex = myRealm.myLeafNodeIndex.get(event.getChannelId());
				if (nodeIndex != null)
					exists = true;

				nLeafNode c = null;
				if (exists) {
					c = nodeIndex.myNode;
					fAclList acl = event.getAcl();

					// A null full ACL means the event carries one entry. Presence is tested by the
					// entry's subject, while removal is passed the converted entry. An add first
					// removes any entry for the same subject so the new one replaces it.
					if (acl == null) {
						final nACLEntry entry = c.convertToAdminAPI(event.getAclEntry());
						if (event.removeAcl()) {
							if (c.getACLs().contains(entry.getSubject())) {
								c.getACLs().remove(entry);
								c.getACLs().notifyObservers(entry);
							}
						} else {
							if (c.getACLs().contains(entry.getSubject())) {
								c.getACLs().remove(entry);

							}
							c.getACLs().add(entry);
							c.getACLs().notifyObservers(entry);
						}
						return;
					} else {
						final nACL eyedee = c.getACLs();
						// A full ACL is merged while holding the list's monitor, and notifyAll
						// wakes any threads waiting on that list.
						synchronized (eyedee) {
							eyedee.merge(c.convertToAdminAPI(acl));
							eyedee.notifyAll();
						}

					}
				}
			}
		} catch (Throwable e) {
			nConstants.logger.debug("Mod channel ACL failed.", e);
		}
	}

	/**
	 * Handles the ACL update for containers
	 * 
	 * @param event
	 *            the security event
	 */
	private void modContainerAcl(nSecurityEvent event) {
		// The named node is cast to nContainer, so a leaf name throws ClassCastException, which is
		// logged at debug. A null result is ignored.
		nContainer container = null;
		try {
			synchronized (myRealm.myNamespaceLock) {
				final String name = event.getName();
				container = (nContainer) myRealm.findNode(name);
				if (container != null) {
					searchNodes(container.getNodes(), event);
				}
			}
		} catch (Exception e) {
			nConstants.logger.debug("Mod container ACL failed.", e);
		}
	}

	/**
	 * Handles search and ACL updates to channels under containers/realms
	 * 
	 * @param list
	 *            list of nodes to be searched
	 * @param event
	 *            the security event
	 */
	private void searchNodes(final Enumeration list, nSecurityEvent event) {
		// Walks the tree depth first: realm nodes and containers are descended into, and leaves
		// are updated. A single entry is removed or replaced, and a lookup failure in find counts
		// as no existing entry. A full ACL is merged only into channels when isSetChannels is set
		// and into queues when isSetQueues is set. An exception ends the whole walk silently,
		// including any remaining siblings.
		try {
			while (list.hasMoreElements()) {
				final nNode node = (nNode) list.nextElement();
				if (node instanceof nRealmNode) {
					final nRealmNode realm = (nRealmNode) node;
					searchNodes(realm.getNodes(), event);
				} else if (node instanceof nContainer) {
					final nContainer cont = (nContainer) node;
					searchNodes(cont.getNodes(), event);
				} else if (node instanceof nLeafNode) {
					final nLeafNode ln = (nLeafNode) node;
					if (!event.isAcl()) {
						final nACLEntry givenACL = ln.convertToAdminAPI(event.getAclEntry());
						if (event.removeAcl()) {
							ln.getACLs().remove(givenACL);
							ln.getACLs().sendToObservers(givenACL);
						} else {

							nACLEntry existing = null;
							try {
								existing = ln.getACLs().find(givenACL);
							} catch (Exception e) {
								// noop
							}
							if (existing != null) {
								ln.getACLs().remove(givenACL);
							}
							ln.getACLs().add(givenACL);
							ln.getACLs().sendToObservers(givenACL);
						}
					} else {
						if (ln.isChannel() && event.isSetChannels() || ln.isQueue() && event.isSetQueues()) {
							final fAclList ll = event.getAcl();
							ln.getACLs().merge(ln.convertToAdminAPI(ll));
						}
					}
				}
			}
		} catch (Exception e) {
			// noop
		}
	}

	/**
	 * Called when an ACL entry request is submitted from a client.
	 * 
	 * @param event
	 *            the ACL entry request
	 * @throws Exception
	 */
	private void securityRequest(nACLEntryRequests event) throws Exception {
		if (myRealm == null)
			return;

		// When setRealm is true, the entries apply to the realm's own ACL list; otherwise they
		// apply to leaves under the listed node paths.
		if (event.setRealm()) {
			// getACLs is called first so that myACLs is set before the locks below use it.
			if (myRealm.myACLs == null)
				myRealm.getACLs();

			int command = event.getCommand();
			final fAclEntry[] entries = event.getEntries();

			// Command 2 removes each entry whose subject is present. Every other command adds each
			// entry, replacing any entry with the same subject. notify wakes a single thread
			// waiting on the list.
			if (command == 2) {
				synchronized (myRealm.myACLs) {
					for (final fAclEntry entrie : entries) {
						final nACLEntry entry = myRealm.convertToAdminAPI(entrie);
						if (myRealm.myACLs.contains(entry.getSubject())) {
							myRealm.myACLs.remove(entry);
							myRealm.myACLs.notify();
							myRealm.myACLs.notifyObservers(entry);
						}
					}
				}
			} else {
				synchronized (myRealm.myACLs) {
					for (final fAclEntry entrie : entries) {
						final nACLEntry entry = myRealm.convertToAdminAPI(entrie);
						if (myRealm.myACLs.contains(entry.getSubject())) {
							myRealm.myACLs.remove(entry);
						}
						myRealm.myACLs.add(entry);
						myRealm.myACLs.notify();
						myRealm.myACLs.notifyObservers(entry);
					}
				}
			}
			// Wakes every thread waiting on the namespace lock once the whole batch is applied.
			synchronized (myRealm.myNamespaceLock) {
				myRealm.myNamespaceLock.notifyAll();
			}
		} else {
			String[] nodes = event.getNodes();
			for (final String node : nodes) {
				nNode target = null;
				// "/" targets the realm itself. A trailing slash is stripped before the lookup, so
				// "/a/b/" becomes "/a/b". Paths that are not found are skipped.
				if (node.equals("/")) {
					target = myRealm;
				} else {
					if (node.endsWith("/")) {
						target = myRealm.findNode(node.substring(0, node.length() - 1));
					} else {
						target = myRealm.findNode(node);
					}

				}

				if (target != null) {
					this.searchNodes(target, event);
				}
			}
			synchronized (myRealm.myNamespaceLock) {
				myRealm.myNamespaceLock.notifyAll();
			}
		}

	}

	/**
	 * Same purpose as the other searchNodes only for ACL entry requests
	 * 
	 * @param start
	 *            the containing node to be searched
	 * @param event
	 *            the ACLEntryRequest
	 */
	private void searchNodes(nNode start, nACLEntryRequests event) {
		// Each recursive call has its own try, so a failure on one leaf is logged and the parent's
		// loop carries on with the next sibling. Leaves are touched only when they are channels
		// with setChannels set or queues with setQueues set.
		try {
			if (start instanceof nContainer) {
				final nContainer container = (nContainer) start;
				final Enumeration<nNode> list = container.getNodes();
				while (list.hasMoreElements()) {
					final nNode node = list.nextElement();
					searchNodes(node, event);
				}
			} else if (start instanceof nLeafNode) {
				final nLeafNode leaf = (nLeafNode) start;

				if (leaf.isChannel() && event.setChannels() || leaf.isQueue() && event.setQueues()) {

					// Command 1 collects all the entries into one list and merges them under the
					// ACL's monitor. Command 2 removes each entry. Any other command replaces each
					// entry, and a failing find counts as not found.
					if (event.getCommand() == 1) {
						final nACL acl = leaf.getACLs();
						final fAclList list = new fAclList();
						for (int p = 0; p < event.getEntries().length; p++) {
							list.add(event.getEntries()[p]);
						}
						synchronized (acl) {
							acl.merge(leaf.convertToAdminAPI(list));
							acl.notifyAll();
						}
					} else {
						final fAclEntry[] entries = event.getEntries();
						for (final fAclEntry e : entries) {
							final nACLEntry entry = leaf.convertToAdminAPI(e);
							if (event.getCommand() == 2) {
								leaf.getACLs().remove(entry);
								leaf.getACLs().sendToObservers(entry);
							} else {
								nACLEntry existing = null;
								try {
									existing = leaf.getACLs().find(entry);
								} catch (Exception ee) {
									// noop
								}

								if (existing != null) {
									leaf.getACLs().remove(entry);
								}
								leaf.getACLs().add(entry);
								leaf.getACLs().sendToObservers(entry);
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			nConstants.logger.error("ACL entry request update failed.", e);
		}

	}

	/**
	 * Modifies a named ACL when one is passed from a client.
	 * 
	 * @param event
	 *            the security event
	 */
	private void modRealmAcl(nSecurityEvent event) {
		// Runs under the namespace lock and acts only when the event names this realm, which is
		// always so for id 51. A full ACL becomes the cached list when none is cached and is
		// merged into it otherwise.
		try {
			synchronized (myRealm.myNamespaceLock) {
				final String name = event.getName();
				if (myRealm.myACLs == null)
					myRealm.getACLs();
				if (name.equals(myRealm.getName())) {

					fAclList acl = event.getAcl();
					if (event.getAcl() != null) {
						if (myRealm.myACLs == null) {
							myRealm.myACLs = myRealm.convertToAdminAPI(acl);
						} else {
							myRealm.myACLs.merge(myRealm.convertToAdminAPI(acl));
						}
					} else {

						// For a single-entry change with no cached list, the list is built from
						// the base realm's ACL first, so the entry is applied on top of server
						// state.
						if (myRealm.myACLs == null) {
							myRealm.myACLs = myRealm.convertToAdminAPI(myRealm.myBaseRealm.getACL());
						}

						// A removal happens only if the entry's subject is present. An add removes
						// any entry for the same subject before adding.
						if (event.removeAcl()) {
							synchronized (myRealm.myACLs) {
								final nACLEntry entry = myRealm.convertToAdminAPI(event.getAclEntry());
								if (myRealm.myACLs.contains(entry.getSubject())) {
									myRealm.myACLs.remove(entry);
									myRealm.myACLs.notify();
									myRealm.myACLs.notifyObservers(entry);
								}
							}
						} else {
							synchronized (myRealm.myACLs) {
								final nACLEntry entry = myRealm.convertToAdminAPI(event.getAclEntry());
								if (myRealm.myACLs.contains(entry.getSubject())) {
									myRealm.myACLs.remove(entry);
								}
								myRealm.myACLs.add(entry);
								myRealm.myACLs.notify();
								myRealm.myACLs.notifyObservers(entry);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the deletion of a channel from the cache.
	 * 
	 * @param dc
	 *            an admin event that is a delete channel
	 */
	private void delChannel(nDeleteChannel dc) {
		// Looks the leaf up by the deleted channel's unique id. If found, it removes the index
		// entry, detaches the leaf from its parent, drops its close listener and removes the
		// channel from the session cache, in that order. A failing step is logged at trace and the
		// steps after it are skipped.
		try {
			// should not try and delete multiple channels/interfaces at the same
			// time...
			synchronized (myRealm.myNamespaceLock) {
				boolean exists = false;
				nPkgLeafNodeIndex index = myRealm.myLeafNodeIndex.get(dc.getChannelAttributes().getUniqueId());
				if (index != null)
					exists = true;

				nLeafNode c = null;
				if (exists) {
					c = index.myNode;
					final nContainer parent = (nContainer) c.getParent();
					try {
						myRealm.myLeafNodeIndex.remove(index);
						parent.delNode(c);
						myRealm.delCloseListener(c);
						((nAdminSession) myRealm.getSession()).removeCachedChannel(c.myChannel.getAttributes());
					} catch (Exception e) {
						nConstants.logger.trace(e);
					}
				}
				// Waiters are woken whether or not the channel was in the cache.
				myRealm.myNamespaceLock.notifyAll();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a channel to the cache
	 * 
	 * @param mc
	 *            an admin event that is a add channel
	 */
	private void addChannel(nMakeChannel mc) {
		try {
			synchronized (myRealm.myNamespaceLock) {
				nLeafNode channel = null;

				// A node already at this name whose attributes do not match the event is treated
				// as stale. It is removed from the index, its parent and the session cache so it
				// can be rebuilt below.
				channel = (nLeafNode) myRealm.findNode(mc.getChannelAttributes().getName(), false);
				if (channel != null) {
					if (!channel.getAttributes().isMatch(mc.getChannelAttributes())) {

						nPkgLeafNodeIndex lni = myRealm.myLeafNodeIndex.get(channel.getAttributes()
								.getUniqueId());
						final nLeafNode c = lni.myNode;
						final nContainer parent = (nContainer) c.getParent();
						try {
							myRealm.myLeafNodeIndex.remove(lni);
							parent.delNode(c);
							((nAdminSession) myRealm.getSession()).removeCachedChannel(c.myChannel.getAttributes());
							// If any removal step throws, channel stays non-null and no new node
							// is built.
							channel = null;
						} catch (Exception e) {
							nConstants.logger.trace(e);
						}
					}
				}
				// Rebuilds from the session's channel statistics. Each statistic with exactly this
				// name is parsed into the tree and indexed under its own unique id. The index
				// check stops further inserts once the event's unique id is indexed.
				if (channel == null) {
					Vector channelStats = myRealm.mySession.getChannelStats(mc.getChannelAttributes().getName());
					for (int i = 0; i < channelStats.size(); i++) {
						nSecureChannel ch = (nSecureChannel) channelStats.elementAt(i);
						if ((ch.getName().equals(mc.getChannelAttributes().getName()))
								&& (myRealm.myLeafNodeIndex.get(mc.getChannelAttributes().getUniqueId()) == null)) {
							nLeafNode tmpChannel = (nLeafNode) myRealm.parseName(ch.getName(), ch);
							myRealm.myLeafNodeIndex.add(new nPkgLeafNodeIndex(ch.getAttributes().getUniqueId(),
									tmpChannel));
						}
					}
				}
				myRealm.myNamespaceLock.notifyAll();
			}
		} catch (Exception e) {
			nConstants.logger.error("Add channel failed.", e);
		}
	}

	/**
	 * Modifies a channel that has had its attributes changed by adding the
	 * channel with the new attributes and removing the old.
	 * 
	 * @param cc
	 *            an admin event that is a modify channel
	 */
	private void modChannel(nChangeAttributes cc) {
		// Acts only when a node already exists under the new name. For each statistic with exactly
		// that name, the leaf indexed under the event's channel attributes id is removed, ignoring
		// any failure. A fresh leaf is then parsed from the statistic and indexed by its unique
		// id. Nothing is rebuilt when the old id has no index entry.
		try {
			synchronized (myRealm.myNamespaceLock) {
				if (myRealm.findNode(cc.getNewAttributes().getName(), false) != null) {
					final Vector channelStats = myRealm.mySession.getChannelStats(cc.getNewAttributes().getName());

					for (int i = 0; i < channelStats.size(); i++) {
						nSecureChannel ch = (nSecureChannel) channelStats.elementAt(i);
						if (ch.getName().equals(cc.getNewAttributes().getName())) {
							boolean exists = false;

							nPkgLeafNodeIndex nodeIndex = myRealm.myLeafNodeIndex.get(cc.getChannelAttributesId());
							if (nodeIndex != null)
								exists = true;

							nLeafNode c = null;
							if (exists) {
								c = nodeIndex.myNode;
								final nContainer parent = (nContainer) c.getParent();
								try {
									myRealm.myLeafNodeIndex.remove(nodeIndex);
									parent.delNode(c);
								} catch (Exception e) {

								}
								nLeafNode tmpChannel = (nLeafNode) myRealm.parseName(ch.getName(), ch);
								myRealm.myLeafNodeIndex.add(new nPkgLeafNodeIndex(ch.getAttributes()
										.getUniqueId(), tmpChannel));
							}
						}
					}
				}
			}
		} catch (Exception e) {
			nConstants.logger.error("Modify channel failed.", e);
		}
	}
}
