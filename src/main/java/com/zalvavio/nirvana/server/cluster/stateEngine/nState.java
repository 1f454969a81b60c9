/*
 * Acts as the abstract base for the cluster state machine states, each built with an engine, a
 * display name and one of the int state codes declared here. Cluster events from other realms
 * enter through clusterRequest, or are held by queueClusterRequest and replayed later by
 * processQueuedEvents. doClusterRequest handles store-status recovery and transaction-commit
 * notices itself and sends every other event to the per-id handler in a static table. Publish
 * requests go through publishRequest to publishProcessor, which stores or fans out events on the
 * local channel, assigns keys and broadcasts them, and sends cluster queue events to
 * processClusterQueue under the channel's write lock. All instances share static state: the
 * handler table, the deferred-request queue and one scheduled task that closes client sessions on
 * cluster-wide channels.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nPublishedJoin;
import com.zalvavio.nirvana.base.events.nStreamStatusUpdate;
import com.zalvavio.nirvana.base.events.nTXIsCommitted;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.cUserRequestManager;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.cluster.stateEngine.handler.nBaseEventHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.handler.nClusterAddChannelHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.handler.nClusterAddChannelsHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.handler.nClusterChannelIteratorHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.handler.nClusterDataGroupPublisherHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.handler.nClusterDataGroupRecoveryHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.handler.nClusterDataGroupUpdateHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.handler.nClusterDeleteChannelHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.handler.nClusterDeleteChannelsHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.handler.nClusterNamedAckEventHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.handler.nClusterNamedObjHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.handler.nClusterPublishRequestHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.handler.nClusterPublishedHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.handler.nClusterPurgeHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.handler.nClusterQueueEventHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.handler.nClusterQueuePopHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.handler.nClusterQueueTXHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.handler.nClusterRemoteInterestHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.handler.nClusterRemoteJoinPublishHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.handler.nClusterServerEventHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.handler.nClusterStoreRecoveryHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.handler.nClusterStoreStateHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.handler.nClusterTXEventHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.handler.nClusterTempChannelsEventHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.handler.nClusterUserSubscribeHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.handler.nClusterUserUnsubscribeHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.handler.nDataGroupHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.handler.nEventStateHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.handler.nSecurityGroupUpdateHandler;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.events.nClusterQueueEvent;
import com.zalvavio.nirvana.server.events.nStoreStatus;
import com.zalvavio.nirvana.server.fanout.nAsyncTransactionQueueDelivery;
import com.zalvavio.nirvana.server.fanout.nConnectionDelivery;
import com.zalvavio.nirvana.server.fanout.nNormalQueueDelivery;
import com.zalvavio.nirvana.server.fanout.nQueueEngine;
import com.zalvavio.nirvana.server.fanout.nSubjectFiltering;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.transaction.nQueueCommitManager;
import com.zalvavio.nirvana.server.tlr;
import com.zalvavio.nirvana.server.transactions.cTXHandler;
import com.zalvavio.nirvana.server.transactions.cTXManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Queue;

public abstract class nState {
    /**
     * Built once at class load and indexed by event id; doClusterRequest reads evt.getId()
     * straight into this array, so an id of 114 or more throws, and that exception is caught and
     * logged by its catch-all handler.
     */
    protected static final nEventStateHandler[] myEventStateHandlers = setupHandlers();
    /**
     * One scheduled task shared by every state; it is also the monitor that guards isQueued in
     * scanStoresForUsage and cancelScan.
     */
    private static final ConnectionCloser sMyCloser = new ConnectionCloser();

    public static boolean sEnableAsyncPublishing = true;

    /**
     * Are we queued currently
     */
    private static boolean isQueued = false;

    /**
     * How often do we scan for old client connection
     */
    private static long sTimeout = 60000;

    /**
     * Events we've have to queue whilst cluster recovery happens
     */
    protected static Queue eventQueue = new LinkedList();


    /**
     * State codes returned by getState; clientClosed and clientConnected compare against
     * sMasterState to choose between broadcasting and forwarding to the master.
     */
    public static final int sInitState = 0;

    public static final int sMasterState = 1;

    public static final int sSlaveState = 2;

    public static final int sOffLineState = 3;

    public static final int sOnlineState = 4;

    public static final int sRecoveryState = 5;

    /**
     * Count of the state codes above, which run from 0 to 5.
     */
    static final int sMaxStates = 6;

    /**
     * Returned by both toString and getName.
     */
    final String myName;

    final int state;

    /**
     * Engine used for every outbound message here: broadcast, sendToMaster and reply in sendAck
     * and sendNak.
     */
    final nEngine myEngine;

    /**
     * Set lazily by publishProcessor to the local member name plus ':'; processClusterQueue runs
     * only from there and uses it as the prefix that marks connection ids belonging to this realm.
     */
    private String myLookupString;

    /**
     * @return the scanTimeout
     */
    public static long getScanTimeout() {
        return sTimeout;
    }

    /**
     * @param scanTimeout the scanTimeout to set
     */
    public static void setScanTimeout(long scanTimeout) {
        // Read only when scanStoresForUsage next queues the closer, so a task already queued keeps
        // the delay it was given.
        nState.sTimeout = scanTimeout;
    }
    
    /**
     * Fills every slot of a 114-entry table with one shared default handler, then replaces
     * selected ids with specific handlers; an id with no override still gets the shared default,
     * never null.
     */
    protected static nEventStateHandler[] setupHandlers() {
        // create an object that will stream it down the floor
        final nBaseEventHandler myHandler = new nBaseEventHandler();
    
        // fill it up with the default value
        final nEventStateHandler mEsh[] = new nEventStateHandler[114];
        // Default fill first, so the overrides below only need to name the ids that differ.
        for (int loop = 0; loop < mEsh.length; loop++)
            mEsh[loop] = myHandler;
    
        // override as required
        mEsh[nEventFactory.CL_STORE_RECOVERY] = new nClusterStoreRecoveryHandler();
        mEsh[nEventFactory.CLUSTER_STORE_STATE] = new nClusterStoreStateHandler();
        mEsh[nEventFactory.ADD_CHANNEL] = new nClusterAddChannelHandler();
        mEsh[nEventFactory.ADD_CHANNELS] = new nClusterAddChannelsHandler();
        mEsh[nEventFactory.DEL_CHANNEL] = new nClusterDeleteChannelHandler();
        mEsh[nEventFactory.DEL_CHANNELS] = new nClusterDeleteChannelsHandler();
        mEsh[nEventFactory.USER_SUBSCRIBE] = new nClusterUserSubscribeHandler();
        mEsh[nEventFactory.USER_UNSUBSCRIBE] = new nClusterUserUnsubscribeHandler();
        mEsh[nEventFactory.QUEUE_POP] = new nClusterQueuePopHandler();
        mEsh[nEventFactory.PUBLISHED] = new nClusterPublishedHandler();
        mEsh[nEventFactory.PUBLISH_REQUEST] = new nClusterPublishRequestHandler();
        mEsh[nEventFactory.PUBLISHED_JOIN] = new nClusterRemoteJoinPublishHandler();
        mEsh[nEventFactory.PURGE] = new nClusterPurgeHandler();
        // PURGE and PURGE_REQUEST get two separate instances of the same handler type.
        mEsh[nEventFactory.PURGE_REQUEST] = new nClusterPurgeHandler();
        mEsh[nEventFactory.USER_TX_PUBLISH_COMMIT] = new nClusterTXEventHandler();
        // The three transaction ids share one handler instance rather than three.
        mEsh[nEventFactory.USER_TX_PUBLISH_REQUEST] = mEsh[nEventFactory.USER_TX_PUBLISH_COMMIT];
        mEsh[nEventFactory.USER_TX_COMMIT] = mEsh[nEventFactory.USER_TX_PUBLISH_COMMIT];
        mEsh[nEventFactory.MGR_NAMEDSUB] = new nClusterNamedObjHandler();
        mEsh[nEventFactory.ACK_NAMEDSUB] = new nClusterNamedAckEventHandler();
        mEsh[nEventFactory.QUEUE_TRANSACTION] = new nClusterQueueTXHandler();
        mEsh[nEventFactory.CLUSTER_QUEUE] = new nClusterQueueEventHandler();
        // ADD_JOIN and DEL_JOIN each get their own instance of the same handler type.
        mEsh[nEventFactory.ADD_JOIN] = new nClusterServerEventHandler();
        mEsh[nEventFactory.DEL_JOIN] = new nClusterServerEventHandler();

        mEsh[nEventFactory.DATA_GROUP_ADMIN] = new nDataGroupHandler();
        mEsh[nEventFactory.DATA_GROUP_UPDATE] = new nClusterDataGroupUpdateHandler();
        mEsh[nEventFactory.SECURITY_GROUP_UPDATE] = new nSecurityGroupUpdateHandler();
        mEsh[nEventFactory.DATA_STREAM_PUBLISH] = new nClusterDataGroupPublisherHandler();
        mEsh[nEventFactory.DATA_GROUP_CLUSTER_RECOVERY] = new nClusterDataGroupRecoveryHandler();
        mEsh[nEventFactory.MANAGE_REMOTE_INTEREST] = new nClusterRemoteInterestHandler();
        // These two slots are set by raw index instead of a factory constant; 113 is the last slot
        // of the table.
        mEsh[89] = new nClusterChannelIteratorHandler(); 
        mEsh[113] = new nClusterTempChannelsEventHandler(); 
        return mEsh;
    }

    public abstract boolean validateStateChange(nState aState);

    public abstract void initialiseState();

    public abstract boolean userRequest(final nRequestHandler aRH, final nEvent anEvent, final long anID, final nHandler aHandler);

    /**
     * Package-private, so concrete states must be in this package.
     */
    nState(nEngine anEngine, String aName, int aState) {
        myEngine = anEngine;
        myName = aName;
        state = aState;
    }

    public int getState() {
        return state;
    }

    /**
     * This class is used to hold Cluster request details whilst waiting for Cluster Recovery to begin
     */
    private static class ClusterRequestHolder {
        /**
         * Keeps the event together with the realm it came from, so that processQueuedEvents can
         * pass both back to doClusterRequest.
         */
        nClusterEvent event;
        String remoteRealmName;
        
        public ClusterRequestHolder(String remoteRealmName, nClusterEvent e) {
            event = e;
            this.remoteRealmName = remoteRealmName;
        }
    }
    
    /**
     * Processes a Cluster Event straight away by passing it to doClusterRequest.
     * @param e the Cluster Event to be processed
     * @param remoteRealm the remote system the event originated from
     */
    public void clusterRequest(final String remoteRealm, final nClusterEvent e) {
        // Runs at once in the caller's thread; the deferred path is queueClusterRequest followed
        // by processQueuedEvents.
        doClusterRequest(remoteRealm,e);
        
    } // public void clusterRequest(final String remoteRealm, final nClusterEvent e) {
    
    /**
     * This method will process a Cluster Event based on the current State the Cluster is in.
     * @param e the Cluster Event to be processed
     * @param remoteRealm the remote system the event originated from
     */
    public void doClusterRequest(final String remoteRealm, final nClusterEvent e) {
        // Everything runs inside a catch-all, so a failure in any handler is logged and swallowed
        // and the caller never sees it. Store-status events are restored and acked here, a null
        // event is dropped, commit notices go to the cluster transaction manager, and any other id
        // is sent to handleSlaveClusterRequest on the table entry for evt.getId().
        try {
            // get the event we've been passed in by the cluster connection
            final nEvent evt = e.getEvent();
            
            // A null event fails this instanceof test and falls through to the null check below.
            if (evt instanceof nStoreStatus) 
            {
                // get the status event so that we restore
                final nStoreStatus status = (nStoreStatus) evt;

                // set the time stamp
                nRecoveryContext.getInstance().setLastUpdate();

                // restore and ack the store recovery
                try
                {
                    // First attempt at restoring. If it throws, the store is restored again with
                    // the extra true flag, and only when that also fails are all cluster
                    // connections reset.
                    nRecoveryContext.getInstance().restore(status);
                }
                catch(Throwable t)
                {
                    nClusterLogger.println(fLogger.sFatal,"An issue was encountered whilst recovering store "+status.getAttributes().getName()+" attempting to retry");
                    nClusterLogger.println(fLogger.sFatal,t);
                    try
                    {
                        nRecoveryContext.getInstance().restore(status,true);
                    }
                    catch(Throwable t2)
                    {
                        nClusterLogger.println(fLogger.sFatal,"An issue was encountered whilst recovering store "+status.getAttributes().getName()+" disconnecting from cluster");
                        nClusterLogger.println(fLogger.sFatal,t2);
                        // Last resort after both restore attempts fail: every cluster connection
                        // is reset instead of leaving the store half recovered.
                        nClusterManager.getInstance().getConnectionManager().resetAll();
                    }
                }
                // The ack is sent whatever the restore outcome, including after a reset.
                sendAck(remoteRealm,e,myEngine);
                return;
            }
            else if (evt == null) {
                // A cluster event with no inner event gets neither a handler call nor an ack.
                return;
            }
            else if (evt instanceof nTXIsCommitted) {
                nTXIsCommitted event = (nTXIsCommitted) evt;
                // The commit goes to the transaction manager registered as "cluster"; if there is
                // none, the notice is dropped and no ack is sent.
                cTXHandler handler = cTXManager.getInstance().getManager("cluster");
                if(handler != null)    
                    handler.updateStore(event);
                return;
            }
            else {
                // use the state handler for the given event
                // to push this data into the local realm
                myEventStateHandlers[evt.getId()].handleSlaveClusterRequest(remoteRealm, e, myEngine);
            }
        }
        catch (Throwable th) {
            // Logged through fLogger, while the restore failures above go through nClusterLogger.
            fLogger.println(th);
        }
        return;
    }
    
    /**
     * Drains the deferred queue in arrival order while holding its monitor, so queueClusterRequest
     * and clearQueuedEvents block until draining ends. If an exception escapes, draining stops and
     * the remaining entries wait for the next call.
     */
    protected void processQueuedEvents() {
        synchronized(eventQueue) {
            try {
                if (eventQueue.size() > 0 && cConstants.sNamedPriorityDebug) {
                    fLogger.println(fLogger.sLog,"NMDSUB> Processing queue events. size = "+eventQueue.size());
                }
                while (eventQueue.size() > 0) {
                    // remove takes the head of the LinkedList, giving first-in first-out replay.
                    ClusterRequestHolder e = (ClusterRequestHolder) eventQueue.remove();
                    if (cConstants.sNamedPriorityDebug) {
                        fLogger.println(fLogger.sLog,"NMDSUB> process queued event : "+e.event.getEvent());
                    }
                    doClusterRequest(e.remoteRealmName, e.event);
                }
            }
            catch (Exception ex) {
                fLogger.println(ex);
            }            
        }
    }
    
    /**
     * Defers the event but acks it straight away, so the sender carries on before the event is
     * applied. A store-status event queued here is acked again when doClusterRequest replays it.
     */
    protected void queueClusterRequest(final String remoteRealm, final nClusterEvent e) {
        synchronized(eventQueue) {
            try {
                if (cConstants.sNamedPriorityDebug) {
                    fLogger.println(fLogger.sLog,"NMDSUB> Adding to event queue. "+e.getEvent());
                }
                eventQueue.add(new ClusterRequestHolder(remoteRealm,e));
                if (cConstants.sNamedPriorityDebug) {
                    fLogger.println(fLogger.sLog,"NMDSUB> Queue size now  = "+eventQueue.size());
                }
                // The ack goes out while the queue monitor is still held, after the add has
                // succeeded.
                sendAck(remoteRealm,e,myEngine);
            }
            catch (Exception ex) {
                fLogger.println(ex);
            }            
        }
    }

    /**
     * Drops deferred requests without running them, even though queueClusterRequest has already
     * acked each one.
     */
    protected void clearQueuedEvents() {
        synchronized(eventQueue) {
            if (eventQueue.size() > 0 && cConstants.sNamedPriorityDebug) {
                fLogger.println(fLogger.sLog,"NMDSUB> Clearing event queue with "+eventQueue.size()+" events");
            }
            eventQueue.clear();
        }        
    }

    /**
     * Under the channel read lock, enables or disables every cluster-wide channel, clears its
     * cluster override and resets its transactional cluster queue; channels that are not
     * cluster-wide are left alone. The read lock is released in the finally block even if the loop
     * throws.
     */
    static final void setChannelsState(boolean aBool) {
        final tlr mLrp = tlr.getInstance();
        try {
            mLrp.getChannelLock().allocateReadAccess();
            for (Iterator mIterator = mLrp.getChannels(); mIterator.hasNext();) {
                cChannelList mList = (cChannelList) mIterator.next();
                if (mList.getAttributes().isClusterWide()) {
                    mList.setEnabled(aBool);
                    mList.setClusterOverride(false, true);
                    mList.getTXClusterQueue().reset();
                }
            }
        } finally {
            mLrp.getChannelLock().deallocateReadAccess();
        }
    }

    /**
     * Same as the three-argument form with no channel supplied, so the channel is looked up from
     * the event's channel attributes id.
     */
    public static nPublished createPublishEvent(final nPublished aEvent,final fSubject aSuBj)
    {
        return createPublishEvent(aEvent, aSuBj, null);
    }

    /**
     * As above, for a caller that already holds the event's channel (null looks it up).
     */
    public static nPublished createPublishEvent(final nPublished aEvent,final fSubject aSuBj, final cChannelList aList)
    {
        // Join events are cloned as they are, with no stamping. Any other event is copied and then
        // stamped according to its channel's settings.
        nPublished mEvent = null;
        
        if( aEvent instanceof nPublishedJoin )
        {
            mEvent = (nPublishedJoin)aEvent.getClone();
        }
        else
        {
            mEvent = new nPublished(aEvent);
            // We need to stamp with source and time.
            final long mChIdAttr = aEvent.getChannelAttributesId();
            // Uses the channel the caller passed in when there is one, which avoids a second
            // lookup.
            final cChannelList mList = aList != null ? aList : tlr.getInstance().get_nChannel(mChIdAttr);
            nHeader mHeader = aEvent.getHeader();
            
            // Stamping happens only for channels that stamp a dictionary; within that, host, user
            // and time are each set only when their config flag is on.
            if (mList.getStampDictionary())
            {
                if ( mHeader == null )
                {
                    // The new header is attached to the source event too, so the caller's event
                    // also gains the stamped fields.
                    mHeader = new nHeader();
                    aEvent.setHeader(mHeader);
                }
                if(cConstants.sStampHost)
                {
                    // Host and user come from the publishing subject as raw bytes.
                    mHeader.setPubHost(aSuBj.getHostByte());
                }
                if(cConstants.sStampUser)
                {
                    mHeader.setPubName(aSuBj.getUserByte());
                }
                if(cConstants.sStampTime)
                {
                    if(cConstants.sHighPrecisionTimer==true)
                    {
                    	// nanoTime has an arbitrary origin and is not wall-clock time; it is
                    	// divided down by the configured scale, so a scale of 1000 turns
                    	// 5,000,000,000 ns into 5,000,000.
                    	mHeader.setTimestamp(java.lang.System.nanoTime()/cConstants.sHPTScale);
                    }else
                    {
                    	// Wall-clock milliseconds from the foundation timer when high-precision
                    	// timing is off.
                    	mHeader.setTimestamp(fTimer.currentTimeMillis());
                    }
                }                        
            }
            // The header is set on the copy explicitly after stamping, so the fields just set
            // reach the event that gets published.
            if (mHeader != null)
            {
                mEvent.setHeader(mHeader);    
            }        
        }
        return mEvent;
    }
    /**
     * Unwraps the inner event and passes it on with the wrapper and the publishing subject from
     * the cluster event.
     */
    public void publishRequest(final String remoteRealm, final nClusterEvent e) {
        nEvent evt = e.getEvent();
        publishProcessor(evt,e,remoteRealm,e.getSubject());
    }

    /**
     * Applies one cluster queue event to a channel while holding the channel's monitor;
     * publishProcessor also holds its write lock. A sequence that is neither a transactional pop
     * nor a commit sequence moves events into a commit manager for startup sync. Otherwise a
     * subscriber id other than -2 means a pop, and -2 means a commit or rollback.
     */
    private void processClusterQueue(final nClusterQueueEvent qEvt, final String remoteRealm, cChannelList list) {
        synchronized (list) {
            // True when the connection id starts with this realm's prefix, meaning the originating
            // session is local.
            boolean isFromMe = qEvt.getConnectionId().startsWith(myLookupString);
            
            long[] seq = qEvt.getEIDSequence();
            // A non signal request for a transactional read is marked with the following eid.
            boolean txPop = (seq != null && qEvt.getEID()*-1 == seq[0]);
            // Startup sync: each listed event is taken out of the channel store and held in a
            // commit manager until that session commits or rolls back.
            if ((!txPop) && (seq != null) && (!qEvt.commitEIDSeq())) {
                // Startup sync purposes.
                nQueueCommitManager commitMgr = null;
                if(isFromMe)
                {
                    // Strips the local prefix and keeps the text after the next colon: with prefix
                    // "realmA:" and connection id "realmA:s1:42", updated is "s1:42" and id is
                    // "42". With no further colon, indexOf gives -1 and the whole remainder is
                    // kept.
                    String updated = qEvt.getConnectionId().substring(myLookupString.length()); 
                    // We are the cluster master.  Does the local realm have any local sessions?           
                    String id = updated.substring(updated.indexOf(":")+1);  
                    // Reuses the commit manager of a local async transactional reader with that
                    // connection id; if none matches, a new manager is created and registered on
                    // the channel.
                    for (int loop = 0; loop < list.getQueueRequestsSize(); loop++) {
                        nConnectionDelivery cd = list.getQueueDelivery(loop);
                        if (cd.getConnection().getID().equals(id) && cd instanceof nAsyncTransactionQueueDelivery) {
                            commitMgr = ((nAsyncTransactionQueueDelivery) cd).getCommitManager();
                            break;
                        }
                    }
                    if (commitMgr == null)
                    {
                        commitMgr = new nQueueCommitManager(list, id);
                        list.addCommitManager(commitMgr);            
                    }
                }
                else
                {
                    // Store all events under this session key.  and then release them or otherwise.  
                    String id = remoteRealm +":"+ qEvt.getConnectionId();
                    // Remote sessions are keyed "remoteRealm:connectionId"; the manager is reused
                    // if one is registered, otherwise created.
                    commitMgr = list.getCommitManager(id);
                    if (commitMgr == null) {
                        commitMgr = new nQueueCommitManager(list, id);
                        list.addCommitManager(commitMgr);            
                    }                                    
                }
                
                // Entries of -1 and events no longer in the store are skipped. Every event found
                // is added to the commit manager and then purged from the channel.
                for (int i =0;i<seq.length; i++) {
                    if (seq[i] != -1)
                    {
                        final nPublished evt = (nPublished)(list.getEventManager().getEvent(seq[i]));
                        if (evt != null) {                                        
                            commitMgr.addEvent(evt);                            
                            // Once we have added the event we have to purge it.
                            list.purgeEvents(seq[i], seq[i], null);
                        }
                    }                    
                }                
            }
            else {
                // -2 marks a commit or rollback request instead of a pop.
                if (qEvt.getSubscriberId() != -2) {
                    nEvent mEvt = null;
                    if(isFromMe){
                        // An EID of -1 means there is no event to fetch; mEvt stays null and the
                        // matching reader receives a null write.
                        if (qEvt.getEID() != -1) {
                            mEvt = list.getEvent(qEvt.getEID());
                            if (mEvt == null) {
                                // This is serious and should never occur.  The cluster has gotten in a mess were ever the sync has gone wrong
                                if (cConstants.clusterDebug) 
                                {
                                    fLogger.println(fLogger.sAudit,"DEBUG>> Master request pop for event we do not have.. VERY BAD!!!"+qEvt.getEID()+" "+list.getName());
                                    System.err.println("DEBUG>> Master request pop for event we do not have.. VERY BAD!!!"+qEvt.getEID()+" "+list.getName());
                                }
                                // Waits up to 100 ms on the channel monitor, which wait releases,
                                // so another thread can store the event; then looks once more. An
                                // interrupt is ignored.
                                try {list.wait(100); } catch (InterruptedException ite){}
                                mEvt = list.getEvent(qEvt.getEID());
                            }
                        }
                        // Becomes true as soon as a reader with the target id is found, even when
                        // its write throws or returns 0.
                        boolean wasWritten =false;
                        // Once the event has been retrieved.  Send it to the local reader.
                        for (int loop = 0; loop < list.getQueueRequestsSize(); loop++) {
                            nConnectionDelivery del = list.getQueueDelivery(loop);
                            // A non-zero write result counts as delivered, so the event is purged
                            // and counted. On 0 only normal queue deliveries purge; other delivery
                            // types leave the event in the store.
                            if (del.getId() == qEvt.getSubscriberId()) {
                                wasWritten = true;
                                // Slave realm found our connection.
                                try {
                                    if (mEvt != null) {
                                        nSubjectFiltering subject = new nSubjectFiltering((nPublished) mEvt);
                                        if (del.write((nPublished)mEvt, subject, loop) != 0) {
                                            // Event has been written to the client, its been 
                                            // successfully handled so lets purge it.
                                            list.purgeEvents(qEvt.getEID(), qEvt.getEID(), null);
                                            list.incrementSubscribedCount();
                                        }
                                        else
                                        {
                                            // Normal queue sessions still have the event removed
                                            if ((del instanceof nNormalQueueDelivery))
                                            {
                                                list.purgeEvents(qEvt.getEID(), qEvt.getEID(), null);
                                                list.incrementSubscribedCount();
                                            }
                                        }
                                    }
                                    else {
                                        // Passes the null through to the reader when the event
                                        // could not be found.
                                        del.write(null, null, loop);
                                    }
                                    // Stops at the first matching reader whose write did not
                                    // throw.
                                    break;
                                } catch (Exception ex) {
                                    // a failed delivery moves on to the next matching reader
                                    fLogger.log.report(fLogger.sFatal, ex);
                                }
                            }
                        }
                        // With no local reader the event is still purged and counted, so a popped
                        // event never stays in this realm's store.
                        if (wasWritten == false) {
                            list.purgeEvents(qEvt.getEID(), qEvt.getEID(), null);
                            list.incrementSubscribedCount();
                            if (cConstants.clusterDebug) {
                                // Put out some debug and remove the event.
                                fLogger.println("Cluster unable to locate local queue reader for event " + qEvt.getEID() + " to be delivered to " + qEvt.getSubscriberId());
                            }
                        }
                    }
                    else {
                        // And process
                        if (!txPop) {
                            // A plain pop is treated as a one-element sequence holding its EID; a
                            // transactional pop uses the full sequence from the event.
                            seq = new long[1];
                            seq[0] = qEvt.getEID();
                        }
                        // Resolved again for each entry, so an entry of -1 leaves mEvt null and
                        // goes to the not-found branch.
                        for (int i =0; i < seq.length; i++) {
                            if (seq[i] != -1)
                            {
                               mEvt = list.getEvent(seq[i]);
                            }
                            else
                            {
                               // a gap has no event; the previous entry's is not reused
                               mEvt = null;
                            }
                            if (mEvt != null) {
                                // If redelivered leave event only marked as delivered and ensure
                                // the commit managers know the event id, in case of failover on a session
                                // Will allow us to auto.rollback and not lose messages.
                                
                                // Is this going to be a confirm rollback
                                if (qEvt.waitForConfirm()) {
                                    // A confirm pop also records the event in the session's commit
                                    // manager, keyed "remoteRealm:connectionId" and created when
                                    // missing, so a failover can roll it back.
                                    String id = remoteRealm + ":" + qEvt.getConnectionId();
                                    nQueueCommitManager commitMgr = list.getCommitManager(id);
                                    if (commitMgr == null) {
                                        commitMgr = new nQueueCommitManager(list, id);
                                        list.addCommitManager(commitMgr);
                                    }
                                    
                                    boolean locked = false;
                                    try {
                                        // The event is added only once the commit store has
                                        // started recovery, and only under that store's write
                                        // lock; otherwise the manager does not record it.
                                        if (commitMgr.getCommitStore().getRecoveryStarted()) {
                                            commitMgr.getCommitStore().requestWriteLock();
                                            locked = true;
                                            commitMgr.addEvent((nPublished)mEvt);                        
                                        }
                                    } finally {
                                        if (locked) commitMgr.getCommitStore().releaseWriteLock();
                                    }
                                }
                                
                                // Event has been written to the client, its been 
                                // successfully handled so lets purge it.
                                long origSize = list.getNumberOfEvents();
                                // Each found event is purged and counted. The size before and
                                // after is compared to spot a purge that removed nothing.
                                list.purgeEvents(seq[i], seq[i], null);
                                list.incrementSubscribedCount();
                                if (origSize == list.getNumberOfEvents())
                                {
                                    if (cConstants.clusterDebug) {
                                        fLogger.println("Cluster: Failed to purge event from store "+seq[i]);
                                    }
                                }
                            }
                            else {
                                // Missing events are always logged; the audit line is added only
                                // with cluster debug on.
                                if(cConstants.clusterDebug){
                                    // This is serious and should never occur.  The cluster has gotten in a mess were ever the sync has gone wrong
                                    fLogger.println(fLogger.sAudit,"DEBUG Master request for pop on remote node, yet we can not find event "+seq[i]+" "+list.getName());
                                }
                                fLogger.println("Cluster: Unable to find event "+seq[i]+" in local channel "+list.getName());                        
                            }
                        }
                    }
                } else {
                    // It's a TX Queue request so lets find the manager and see what we have and whether the interested parties
                    // have all connected.
                    nQueueCommitManager commitManager = findQueueCommitManager(isFromMe,qEvt,remoteRealm,list);
                    // waitForConfirm chooses commit over rollback; commitEIDSeq chooses the whole
                    // sequence, with its per-event ack flag, over the single EID.
                    if (commitManager != null) {
                        if (qEvt.waitForConfirm()) {
                            if (qEvt.commitEIDSeq()) {
                                commitManager.commit(qEvt.getEIDSequence(),qEvt.isAckIndividual());
                            }
                            else {
                                commitManager.commit(qEvt.getEID());
                            }
                        }
                        else {
                            if (qEvt.commitEIDSeq()) {
                                commitManager.rollback(qEvt.getEIDSequence(),qEvt.isAckIndividual());
                            }
                            else {
                                commitManager.rollback(qEvt.getEID());
                            }                            
                        }
                        // The manager is unregistered from the channel only when the event asks
                        // for it.
                        if (qEvt.removeFromList()) {
                            list.delCommitManager(commitManager);
                        }
                    }
                    else {
                        // The logged key is "remoteRealm:channelName", not any of the ids actually
                        // searched.
                        String key = remoteRealm + ":" + list.getName();
                        if(qEvt.waitForConfirm())
                            fLogger.println(fLogger.sInformative,"Cluster: Unable to find Commit Manager for key:"+key+" EID= "+qEvt.getEID());
                        else
                            fLogger.println(fLogger.sInformative,"Cluster: Unable to find Rollback Manager for key:"+key);
                        
                    }
                }
            }
        }
    }
    
    /**
     * Looks up, without creating, the commit manager for a queue event. For a local session it
     * tries a matching async transactional reader, then the channel registry under the local id.
     * For a remote session it tries "remoteRealm:connectionId". Finally it tries the raw
     * connection id. Returns null when every lookup misses.
     */
    private nQueueCommitManager  findQueueCommitManager(boolean isFromMe, nClusterQueueEvent qEvt, String remoteRealm, cChannelList list)
    {
        String id = null;
        nQueueCommitManager commitMgr = null;
        if(isFromMe)
        {
            // Same id extraction as in processClusterQueue: "realmA:s1:42" with prefix "realmA:"
            // gives "42".
            String updated = qEvt.getConnectionId().substring(myLookupString.length()); 
            // We are the cluster master.  Does the local realm have any local sessions?           
            id = updated.substring(updated.indexOf(":")+1);  
            for (int loop = 0; loop < list.getQueueRequestsSize(); loop++) {
                nConnectionDelivery cd = list.getQueueDelivery(loop);
                if (cd.getConnection().getID().equals(id) && cd instanceof nAsyncTransactionQueueDelivery) {
                    commitMgr = ((nAsyncTransactionQueueDelivery) cd).getCommitManager();
                    break;
                }
            }            
            if(commitMgr == null)
            {
                commitMgr = list.getCommitManager(id);    
            }
        }
        else
        {
            // Store all events under this session key.  and then release them or otherwise.  
            id = remoteRealm +":"+ qEvt.getConnectionId();
            commitMgr = list.getCommitManager(id);
        }        
        if(commitMgr == null)
        {
            // Last fallback: the connection id exactly as received; the debug dump below then
            // reports this id.
            id = qEvt.getConnectionId();
            commitMgr = list.getCommitManager(id);
        }
        if(commitMgr == null && cConstants.debug)
        {
            // In debug mode, lists the connection id of every queue delivery on the channel next
            // to the id searched for.
            StringBuilder b = new StringBuilder();
            b.append("***************************************************************************************************************************************************************************\n");
            b.append("Looking for ").append(id).append("\n");
            for (int loop = 0; loop < list.getQueueRequestsSize(); loop++) 
            {
                nConnectionDelivery cd = list.getQueueDelivery(loop);
                b.append("Delivery:").append(cd.getConnection().getID()).append("\n");
            }
            fLogger.println(fLogger.sLog,b.toString());
            
            
        }
        return commitMgr;
    }
    /**
     * This is the main function responsible for handling publish events from cluster slaves on the master.
     * @param event The event to handle.
     * @param remoteRealm the slave realm name.
     * @param subject fSubject from the slave.
     * @param e nClusterEvent
     */
    private void publishProcessor(final nEvent event, final nClusterEvent e, final String remoteRealm, fSubject subject) {
        // Initialised on the first call; processClusterQueue relies on it being set before the
        // CLUSTER_QUEUE case runs.
        if(myLookupString == null)
            myLookupString = myEngine.getLocalMember().getName() + ":";
            
        final cChannelList mList;
        
        nPublished  dupPub = null;
        
        final tlr mLrp = tlr.getInstance();
            
        // Only PUBLISHED, PUBLISH_REQUEST, PUBLISHED_JOIN and CLUSTER_QUEUE are acted on; any
        // other id is ignored.
        switch (event.getId()) {
        case nEventFactory.PUBLISHED:
            {
            // Get hold of the channel as we need to start the ball rolling.
            final nPublished mEvent = (nPublished) event;
            // The event arrives already keyed. A channel that does not exist locally is skipped
            // silently.
            mList = mLrp.get_nChannel(mEvent.getChannelAttributesId());
            if(mList != null)
            {
                synchronized(mList){
                    // Queue channels store the event after recording its EID as the last one in
                    // the event manager; other channels hand it to the fanout engine.
                    if (mList.getAttributes().getChannelMode() == nConstants.CHAN_MODE_QUEUE) {
                        try {
                            mList.getEventManager().setLastEID(mEvent.getEID());
                        } catch (IOException anException) {
                            fLogger.log.report(fLogger.sFatal, anException);
                        }
                        mList.storeEvent(mEvent);
                    }
                    else
                    {
                        // Writing to engine and ensuring correct sparks occur.
                        mList.getFanoutEngine().write(mEvent,false);
                    }
                }
            }
            } break;
        case nEventFactory.PUBLISH_REQUEST:
        case nEventFactory.PUBLISHED_JOIN:
        {
            // Get hold of the channel as we need to start the ball rolling.
            final nPublished mEvent = (nPublished) event;
            // The request carries no key yet; this realm assigns it below.
            mList = mLrp.get_nChannel(mEvent.getChannelAttributesId());
            if (mList == null) {
                // The channel no longer exists locally, so there is nothing to publish to.
                return;
            }

            // The stamped copy is what gets keyed, stored and broadcast.
            dupPub = createPublishEvent(mEvent,subject);

            // Queue channels store the copy and broadcast it with a notify event for the
            // requester; other channels put the new EID into the requester's own cluster event.
            if (mList.getAttributes().getChannelMode() == nConstants.CHAN_MODE_QUEUE) {
                synchronized(mList){
                    // generate an event key for this message and store it
                    final long mNextEID = mList.getEventManager().getNextKey();
                    // The key is taken and set while holding the channel monitor, so stores on
                    // this channel follow key order.
                    dupPub.setKey(mNextEID);
                    mList.storeEvent(dupPub);
                    
                    nClusterEvent notifyRocketEvent = null;
                    // A null realm means the request is local, so no notify event goes with the
                    // broadcast.
                    if (remoteRealm != null) {
                        boolean pause=false;
                        if (nQueueEngine.sSyncPublisher) {
                        	// Pause is true only when sync publishing is on, the channel has no
                        	// queue readers and it has recovery connections.
                        	pause = (mList.getQueueRequestsSize()==0)  && (mList.getRecoveryConnectionSize()!=0);
                        }
                        notifyRocketEvent = new nClusterEvent(nClusterEvent.sData,e);
                        // The notify event carries the channel id, subscriber -1, the new key and
                        // the pause flag; it wraps the requester's cluster event.
                        notifyRocketEvent.setEvent(new nClusterQueueEvent(mEvent.getChannelAttributesId(),-1,mNextEID,pause,""));
                    }
                    // Now lets tell everyone about the event.                
                    final nClusterEvent mCEvent = new nClusterEvent(nClusterEvent.sData,dupPub);
                    // The broadcast data event is given request id 1.
                    mCEvent.setRequestId(1);
                    // Broadcast the publish event to all connected cluster slaves. Once they're processed
                    // this routine will broadcast that this request has been completed so that the publishing
                    // realm can continue.
                    myEngine.broadcast(mCEvent,remoteRealm,notifyRocketEvent);                        

                    // Local fanout happens after the broadcast has been issued.
                    mList.getFanoutEngine().write(dupPub,false);
                }
            }
            else {
                // Non-queue channels reuse the requester's cluster event as the completion notice,
                // rewritten to carry the new EID.
                synchronized(mList){
                    // generate a key for this client publish request
                    final long mNextEID = mList.getEventManager().getNextKey();
                    // Keyed under the channel monitor, as in the queue branch.
                    dupPub.setKey(mNextEID);
                    
                        // Updating the key with the event id we generated in the requesting realm.
                        if(remoteRealm != null)
                            e.setEvent(new nClusterQueueEvent(mEvent.getChannelAttributesId(),-1,dupPub.getEID(),false,""));        
                    // Once we have set up the broadcast information we can deliver the event to the local subscribers.
                    nPublished toBroadCast = (nPublished)dupPub.getClone();
                    // A clone is broadcast, so the event handed to local fanout is a separate
                    // object.
                    final nClusterEvent mCEvent = new nClusterEvent(nClusterEvent.sData,toBroadCast);
                    
                    myEngine.broadcast(mCEvent,remoteRealm,e);
                    mList.getFanoutEngine().write(dupPub,false);
                }
            }
                    
            }break;
        case nEventFactory.CLUSTER_QUEUE:
            {
                // Queue events name their channel by channel id rather than channel attributes id.
                mList = mLrp.get_nChannel( ( (nClusterQueueEvent) event).getChannelId());
                if (mList != null)
                {
                    boolean locked = false;
                    try
                    {
                        // Handled only after the channel has started recovery, and then under its
                        // write lock; before that the request is dropped, with a log line only in
                        // cluster debug mode.
                        if( mList.getRecoveryStarted())
                        {
                            mList.requestWriteLock();
                            locked = true;
                            processClusterQueue((nClusterQueueEvent) event, remoteRealm, mList);
                        }
                        else if(cConstants.clusterDebug)
                        {
                            nClusterQueueEvent cEvent = ((nClusterQueueEvent) event);
                            fLogger.println("Cluster: Ignoring request since store "+mList.getName()+" has not started recovery ConId:"+cEvent.getConnectionId()+" EID:"+cEvent.getEID());                            
                        }
                    }
                    finally
                    {
                        // The lock is released only if it was taken, so a skipped request never
                        // releases a lock it does not hold.
                        if (locked) mList.releaseWriteLock();
                    }                    
                }
                else {
                    if (cConstants.clusterDebug) {
                        System.out.println("DEBUG UNABLE TO LOCATE STORE FOR CLUSTER QUEUE REQUEST");
                    }                    
                    // A missing channel is always logged as fatal; the console line is added only
                    // in debug mode.
                    fLogger.println(fLogger.sFatal,"Cluster, Queue unable to locate queue on local realm");
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Does nothing, and being final no state can give it behaviour.
     */
    public final void finished(final String pubRealm, final nClusterEvent startEvent, final nClusterEvent finishedEvent) {
        
    }
    
    /**
     * No-op in the base class; subclasses may override it.
     */
    public synchronized void disconnected(String aClusterMember) {

    }

    public synchronized void connected(final String aClusterMember) {
       
    }

    /**
     * No-op in the base class; subclasses may override it.
     */
    public void handleLocalEvent(cChannelList list, nPublished event, String remoteRealm) {

    }

    /**
     * Deal with a local stream update
     * 
     * @param anUpdate the update
     */
    public void handleLocalEvent(final nStreamStatusUpdate anUpdate) {
    }
    
    /**
     * Deal with a closed streamhandler
     * 
     * @param aRH
     *                the handler
     */
    public void clientClosed(nRequestHandler aRH) {
        // Passes on the handler's stream id and the string form of its connection's subject.
        clientClosed(aRH.getStreamId(), aRH.getConnection().getSubject().toString());
    }

    /**
     * Called when a new connection is created to the Nirvana server
     */
    public void clientConnected(nRequestHandler aRH,boolean connected,boolean isSync) {
        // Passes on the same stream id and subject as clientClosed, plus the two flags.
        clientConnected(aRH.getStreamId(), aRH.getConnection().getSubject().toString(),connected,isSync);
    }

    /**
     * Deal with a closed stream
     * 
     * @param streamId The stream Id
     */
    protected void clientClosed(String streamId, String subject) {
        // Connections without a stream id send no notification.
        if (streamId == null)
            return;

        // Status code 2 here against 1 in clientConnected is what tells the two notices apart; the
        // long argument is 0 in both.
        final nStreamStatusUpdate su = new nStreamStatusUpdate(2, 0L, streamId,subject);
        final nClusterEvent toSend = new nClusterEvent(nClusterEvent.sData, su);
        // Sent asynchronously, so the caller does not wait for other members.
        toSend.setSynchronous(false);
        try 
        {
            // The master tells every member; any other state forwards to the master. A send
            // failure is ignored.
            if (state == sMasterState) 
            {
                myEngine.broadcast(toSend);
            }
            else
            {
                myEngine.sendToMaster(toSend);
            }
        } 
        catch (Exception e) 
        {
        }
    }

    /**
     * Called when a new connection is created to the Nirvana server
     */
    protected void clientConnected(String streamId, String subject,boolean connected,boolean isSync) {
        if (streamId == null)
            return;

        final nStreamStatusUpdate su = new nStreamStatusUpdate(1, 0L, streamId,subject);
        // The admin flag carries isSync; the connected argument is not used in building the
        // notice.
        su.setAdmin(isSync);
        final nClusterEvent toSend = new nClusterEvent(nClusterEvent.sData, su);
        toSend.setSynchronous(false);
        
        try 
        {
            if (state == sMasterState) 
            {
                myEngine.broadcast(toSend);
            }
            else
            {
                myEngine.sendToMaster(toSend);
            }
        } 
        catch (Exception e) 
        {
        }
    }

    public void reset() {

    }

    /**
     * Queues the shared closer once, to run after sTimeout ms. isQueued stays true afterwards
     * because execute does not clear it, so later calls do nothing until cancelScan runs.
     */
    protected void scanStoresForUsage() {
        synchronized (sMyCloser) {
            if (!isQueued) {
                fThreadScheduler.getInstance().addTask(sMyCloser, sTimeout);
                isQueued = true;
            }
        }
    }

    /**
     * Removes the closer from the scheduler only if this class queued it, then allows
     * scanStoresForUsage to queue it again.
     */
    protected void cancelScan() {
        synchronized (sMyCloser) {
            if (isQueued) {
                fThreadScheduler.getInstance().delTask(sMyCloser); 
                isQueued = false;
            }
        }
    }

    /**
     * Replies to the sending realm with an ack that carries the original request id. The inner
     * event is set explicitly only for ADD_CHANNEL, PURGE_REQUEST and EXCEPTION. A failed reply is
     * logged, not thrown.
     */
    public static void sendAck(String remote, nClusterEvent canonical, nEngine myEngine) {
        if (true) {
            nClusterEvent mEvent = new nClusterEvent(nClusterEvent.sAck, canonical);
            mEvent.setRequestId(canonical.getRequestId());
            if (canonical.getEvent() != null) {
                if (canonical.getEvent().getId() == nEventFactory.ADD_CHANNEL) {
                    mEvent.setEvent(canonical.getEvent());
                }
                else if (canonical.getEvent().getId() == nEventFactory.PURGE_REQUEST) {
                    mEvent.setEvent(canonical.getEvent());
                }
                else if (canonical.getEvent().getId() == nEventFactory.EXCEPTION) {
                    mEvent.setEvent(canonical.getEvent());
                }
            }
            try {
                myEngine.reply(remote, mEvent);
            }
            catch (Exception ne) {
                nClusterLogger.println(fLogger.sFatal, ne);
            }
        }
    }

    /**
     * Like sendAck but with the reset type, and it sets the inner event explicitly only for
     * ADD_CHANNEL and EXCEPTION.
     */
    public static void sendNak(String remote, nClusterEvent canonical, nEngine myEngine) {
        if (true) {
            nClusterEvent mEvent = new nClusterEvent(nClusterEvent.sReset, canonical);
            mEvent.setRequestId(canonical.getRequestId());
            if (canonical.getEvent() != null) {
                if (canonical.getEvent().getId() == nEventFactory.ADD_CHANNEL) {
                    mEvent.setEvent(canonical.getEvent());
                }
                else if (canonical.getEvent().getId() == nEventFactory.EXCEPTION) {
                    mEvent.setEvent(canonical.getEvent());
                }
            }
            try {
                myEngine.reply(remote, mEvent);

            }
            catch (Exception ne) {
                nClusterLogger.println(fLogger.sFatal, ne);
            }
        }

    }

    /**
     * Final, so every state prints as its name.
     */
    @Override
    public final String toString() {
        return myName;
    }

    public String getName() {
        return myName;
    }

    /**
     * Scheduled task that closes client sessions: it gathers each connection attached to any
     * cluster-wide channel and closes each session once.
     */
    public static class ConnectionCloser extends fScheduledTask {
        @Override
        public String getName() {
            return "Cluster Connection state closer manager";
        }

        @Override
        public long reSchedule() {
            return -1;
        }

        // routine to clean up
        public void execute() {
            // Keyed by connection id, so a connection on several cluster-wide channels is
            // collected once; insertion order fixes the closing order.
            LinkedHashMap entries = new LinkedHashMap();  
            for(Iterator it = tlr.getInstance().getChannelsIterator(); it.hasNext();)
            {
                cChannelList channnel = (cChannelList) it.next();
                
                if (channnel.getAttributes().isClusterWide()) 
                {
                    // For each cluster-wide channel, every current user connection is checked for
                    // membership.
                    Iterator i = cUserRequestManager.getCurrentConnections();
                    while (i.hasNext()) 
                    {
                        cUserRequestManager manager = (cUserRequestManager) i.next();
                        fBaseConnection tmpCon = manager.getHandler().getConnection();
                        if (channnel.containsConnection(tmpCon) && entries.get(tmpCon.getID()) == null) 
                        {
                            entries.put(tmpCon.getID(), manager); 
                        }
                    }
                }
            }
            
            // Sessions are closed only after all channels have been scanned, not during that scan.
            for(Iterator it = entries.values().iterator();it.hasNext();)
            {
                cUserRequestManager manager = (cUserRequestManager)it.next();
                // Closes the session on the manager handler's connection, passing true.
                cUserRequestHandler.closeSession(manager.getHandler().getConnection(), true);
            }
        }
    } 
}
