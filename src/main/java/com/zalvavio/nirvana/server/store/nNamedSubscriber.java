package com.zalvavio.nirvana.server.store;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.foundation.security.fSecurityManager;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nAddJoin;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nIllegalArgumentException;
import com.zalvavio.nirvana.base.nRealm;
import com.zalvavio.nirvana.nAdmin.nCommitManager;
import com.zalvavio.nirvana.server.cluster.io.nProxyConnection;
import com.zalvavio.nirvana.server.cluster.nClusterEventHandler;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.fanout.nQueueDelivery;
import com.zalvavio.nirvana.server.handler.nChannelMgntEventHandler;
import com.zalvavio.nirvana.server.handler.nServerEventHandler;
import com.zalvavio.nirvana.server.join.nJoinHandler;
import com.zalvavio.nirvana.server.store.helper.nNamedQueueEntry;
import com.zalvavio.nirvana.server.tlr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a named subscriber on a channel
 */
public class nNamedSubscriber implements SortedObject, fExternalable{
    private String myName;
    private long myUniqueId;
    private long myFilePos;
    private long myLastACK;
    private volatile long myCurrentEID;
    private boolean isPersistent;
    private boolean isClusterWide;
    private boolean isPriorityEnabled;
    private List<nNamedQueueEntry> myPriorityQueue;
    private List<nNamedQueueEntry> myPriorityQueueRemoved;
    /**
     * This flag is class-wide and shared by all subscribers. It is read and written through static
     * synchronized methods.
     */
    private static boolean isPriorityQueueBlocked=false;
    private boolean isShared=false;
    /**
     * A value of -1 means the shared queue id is not yet known.
     */
    private long sharedQueueID=-1;
    private String mySharedQueueName;
    private cChannelList mySharedQueue;
    private boolean hasSetupQueueACL=false;

    public static final String sharedQueueFolder = "namedsubqueues";

    private nCommitManager myManager = null;
    private fFilter myFilter = null;
    private String mySelector;
    private fBaseConnection myConnection;
    private long mySessionId;
    private long myWindowEID;
    private boolean filterHasBeenSet = false;

    /**
     * Constructs an empty nNamedSubscriber
     */
    public nNamedSubscriber()
    {}

    /**
     * Constructs a nNamedSubscriber using the specified parameters
     * 
     * @param aName
     *            name of the subscriber
     * @param aFilePos
     *            file position of where this subscriber is store (if
     *            persistent)
     * @param aUniqueId
     *            internal unique id for this subscriber
     * @param aManager
     *            commit manager for this subscriber (if persistent)
     * @param aIsPersistent
     *            persistent
     * @param aLastACK
     *            last ack
     * @param aClusterWide
     *            cluster wide
     * @param aIsPriorityEnabled
     *            is set up for priority queuing
     * @param aIsShared
     *            if this is a shared named subscriber
     */
    public nNamedSubscriber(String aName, long aFilePos, long aUniqueId, nCommitManager aManager, boolean aIsPersistent, long aLastACK, boolean aClusterWide, boolean aIsPriorityEnabled, boolean aIsShared)
    {
        myName = aName;
        myFilePos = aFilePos;
        myManager = aManager;
        myUniqueId = aUniqueId;
        mySessionId = 0;
        isPersistent = aIsPersistent;
        myLastACK = aLastACK;
        // The current EID starts at the last ack.
        myCurrentEID = aLastACK;
        isClusterWide = aClusterWide;
        isPriorityEnabled = aIsPriorityEnabled;
        isShared = aIsShared;

        // The priority lists exist only when priority is enabled. Otherwise they stay null, so the
        // queue accessors and the dump method rely on priority being enabled.
        if (isPriorityEnabled == true)
        {
            myPriorityQueue = new ArrayList<nNamedQueueEntry>();
            myPriorityQueueRemoved = new ArrayList<nNamedQueueEntry>();
        }
        else
        {
            myPriorityQueue = null;
        }
    }

    /**
     * Closes this subscriber, removes all shared resources from the server if any are used.
     */
    public void close() {
        // For a shared subscriber, the backing queue channel is deleted. If it cannot be resolved,
        // the call only logs. Non-shared subscribers have nothing to release.
        if (isShared && (getSharedQueue() == null)) {
            fLogger.println("Shared queue ID not found");
            return;
        } else if (isShared) {
            nChannelMgntEventHandler.deleteServerChannel(getSharedQueue());
        }
    }

    /**
     * @return the name of the shared queue if applicable, otherwise will return null
     */
    public String getSharedQueueName() {
        // The name is filled in lazily from the resolved queue channel and is cached after the
        // first lookup.
        if (mySharedQueueName == null && getSharedQueue() != null) {
            mySharedQueueName = getSharedQueue().getName();
        }
        return mySharedQueueName;
    }

    /**
     * Used by the serializable interface to set the name at that point
     * @param aSharedQueueUniqueId name of the shared queue if different to standard
     */
    public void setSharedQueueName(String aSharedQueueUniqueId) {
        mySharedQueueName = aSharedQueueUniqueId;
    }


    /**
     * @return the shared queue id
     */
    public long getSharedQueueID() {
        return sharedQueueID;
    }


    void setSharedQueueID(long aSharedQueueID) {
        sharedQueueID = aSharedQueueID;
    }

    /**
     * If the shared queue already exists, this only applies the everyone-group ACL, and only once
     * per instance. If it does not exist and the subscriber is shared, the queue channel and a
     * join feeding it are created. Non-shared subscribers are left untouched.
     */
    public void initJoin(nChannelAttributes aNamedSubscriberQueueAttributes) throws nIllegalArgumentException
    {
        if (getSharedQueue() != null) {
            if (hasSetupQueueACL == false) {
                fAclList ac = new fAclList();
                ac.add(new fAclEntry(fSecurityManager.getInstance().getEveryoneGroup(), 8L));
                getSharedQueue().setACLReference(ac);
                hasSetupQueueACL = true;
            }
            return;
        } else if (isShared) {
            int t = aNamedSubscriberQueueAttributes.getType();
            try {
                // we need to create a shared queue for this and add in a join
                // from the named subscriber's channel
                String n = aNamedSubscriberQueueAttributes.getName();
                // For example, a channel named "orders" with unique id 42 gives
                // "/namedsubqueues/orders/NamedSubscriber42". A leading slash on the channel name
                // is kept rather than doubled.
                n = "/" + sharedQueueFolder + (n.startsWith("/") ? n : "/" + n) + "/NamedSubscriber" + getUniqueId();
                nChannelAttributes a = new nChannelAttributes(n, 0, 0, t);

                a.setChannelMode(101);
                a.setClusterWide(isClusterWide);
                // The queue takes the source channel's descriptors, TTL, event limit and metadata,
                // so it holds the same kind of events.
                a.setProtobufDescriptors(aNamedSubscriberQueueAttributes.getProtobufDescriptors());
                a.setTTL(aNamedSubscriberQueueAttributes.getTTL());
                a.setMaxEvents(aNamedSubscriberQueueAttributes.getMaxEvents());
                a.setMetaData(aNamedSubscriberQueueAttributes.getMetaData());
                cChannelList rc = null;

                mySharedQueue = rc = nChannelMgntEventHandler.createServerChannel(
                        a, cConstants.sMyMaintThreshold);
                rc.setNamedSubscriber(true);
                fAclList ac = new fAclList();
                ac.add(new fAclEntry(fSecurityManager.getInstance().getEveryoneGroup(), 8L));
                rc.setACLReference(ac);
                hasSetupQueueACL = true;
                sharedQueueID = rc.getAttributes().getUniqueId();
                mySharedQueueName = n;
                if(nConstants.sNamedPriorityDebug){
                    fLogger.println(fLogger.sLog,"created shared object queue attid="+sharedQueueID);
                }
                // lets now create a join powered by the cluster routing to map
                // the joinedChannel to this
                nRealm r = new nRealm(tlr.getInstance().getLocalRealm(), tlr.getInstance().getLocalRealmNode().getConnections());
                // The join goes from the subscriber's channel to the new queue, addressed through
                // the local realm and its connections.
                nChannelAttributes joined = new nChannelAttributes(rc.getAttributes());
                joined.setRealm(r);
                nServerEventHandler.addJoin(null, new nAddJoin(aNamedSubscriberQueueAttributes, joined, 1, false, "", false, false));
            }catch(Exception e){
                // Any failure while creating the queue or join is logged and rethrown with only
                // its message. Fields assigned before the failure keep their values.
                fLogger.println(fLogger.sFailure,e);
                throw new nIllegalArgumentException(e.getMessage());
            }
        }
    }

    /**
     * Sets the last known file position of the persisted object.
     * @param aFilePos
     *            the position in the file
     */
    public void setFilePosition(long aFilePos)
    {
        myFilePos = aFilePos;
    }


    /**
     * @return true if configured for cluster wide support. false otherwise
     */
    public boolean isClusterWide(){
        return isClusterWide;
    }


    /**
     * Adds a nNamedQueueEntry to the priority queue (if it is configured) for
     * this Named Subscriber
     * 
     * @param aHandler
     *            the request
     */
    synchronized public void addPriority(nNamedQueueEntry aHandler)
    {
        // The block flag is static, so blocking stops additions for every subscriber in the
        // server, not just this one.
        if (isPriorityEnabled == true && isPriorityQueueBlocked == false)
        {
            // Annoying bug where the same subscriber reconnect would put the
            // old exclusive subscribe back
            // into the priority queue. When this occurs we should ignore the
            // request and keep the old one.
            if (myPriorityQueue.contains(aHandler) == true)
            {
                if(nConstants.sNamedPriorityDebug){
                    fLogger.println("NMDSUB> ("+getName()+") Priority queue already contains "+aHandler+" ignoring request");
                }
                return;
            }
            if(nConstants.sNamedPriorityDebug){
                fLogger.println(fLogger.sLog,"NMDSUB> ("+getName()+") Adding "+aHandler+" at position "+myPriorityQueue.size());
            }
            myPriorityQueue.add(aHandler);
        }
    }
    
    synchronized public void setPriorityQueue(List aPriorityQueue){
        if(nConstants.sNamedPriorityDebug){
            fLogger.println("NMDSUB> ("+getName()+") Overriding priority queue from: ");
            dumpPriorityQueue();
        }
        // The caller's list becomes the queue itself, so later changes to that list show up here.
        myPriorityQueue = aPriorityQueue;
        if(nConstants.sNamedPriorityDebug){
            fLogger.println("NMDSUB> ("+getName()+") Overridden priority queue to :");
            dumpPriorityQueue();
        }
    }
    
    /**
     * Removes a nNamedQueueEntry from the priority queue (if it is configured)
     * for this Named Subscriber
     * 
     * @param aHandler
     *            the request
     */
    synchronized public void delPriority(nNamedQueueEntry aHandler)
    {
        if (isPriorityEnabled == true)
        {

            int pos = myPriorityQueue.indexOf(aHandler);
            if(nConstants.sNamedPriorityDebug){
                fLogger.println(fLogger.sLog,"NMDSUB> ("+getName()+") Removing "+aHandler+" at position "+pos);
            }
            //Make sure we remove ALL references to this 
            //request not just the first we find. Also, track exclusive request
            //connections to allow them to be readded into the nNamedSubscriber
            //on saving to cache and reloading from cache.
            int foundCount = 0;
            // Entries are matched by their toString text, and every match is removed, not just the
            // first. After a removal, i is decremented so the element that shifts into slot i is
            // checked too. For example, removing A from [A, A, B] takes both copies and leaves
            // [B].
            for(int i = 0; i < myPriorityQueue.size();i++){
            	if (myPriorityQueue.get(i).toString().equals(aHandler.toString())) {
            		// Non-proxy entries are kept in the removed list so they can be added back as
            		// exclusive subscribers when reloaded.
            		if (!(aHandler.getRequestHandler().getConnection() instanceof nProxyConnection)) {
            			// add the non proxy connections to removed list
            			// we need this to re-add the proper connections as exclusive
            			// subscribers on reload from cache.
            			myPriorityQueueRemoved.add(myPriorityQueue.get(i));
            		}
            		myPriorityQueue.remove(i--);
            		foundCount++;
            	}
            }
            if(foundCount > 0){
            	if(nConstants.sNamedPriorityDebug){
            		fLogger.println(fLogger.sLog,"Found the connection "+foundCount+" times.");
            	}
            	return;
            }
            if (nConstants.sNamedPriorityDebug)
            {

                fLogger.println(fLogger.sLog, "NMDSUB> ("+getName()+") Request removal of " + aHandler + " but not in list.");
                fLogger.println(fLogger.sLog, "NMDSUB> ("+getName()+") dumping priority queue:");
                dumpPriorityQueue();
            }
        }
    }

    /**
	 * Dumps out the priority queue elements
	 */
    synchronized public void dumpPriorityQueue()
    {
        Object[] arr = myPriorityQueue.toArray();
        for (int i = 0; i < arr.length; i++)
        {
            fLogger.println(fLogger.sLog, "NMDSUB> ("+getName()+") " + arr[i].toString());
        }
    }

    /**
     * @param isBlocked
     *            the isBlocked to set
     */
    public static synchronized void blockPriorityQueue(boolean isBlocked)
    {
        isPriorityQueueBlocked = isBlocked;
    }

    public static synchronized boolean isBlockPriorityQueue()
    {
        return isPriorityQueueBlocked;
    }

    /**
     * Checks that there are no exact duplicates of this object being added into
     * the priority list.
     * 
     * @param aHandler
     *            supposed duplicate
     * @return is it a duplicate
     */
    private boolean contains(Object aHandler)
    {
        for (int i = 0; i < myPriorityQueue.size(); i++)
        {
            if (myPriorityQueue.get(i).toString().equals(aHandler.toString()))
            {
                return true;
            }
        }

        return false;
    }
    
    
    /**
     * Retrieves the next request at the head of the priority queue (if there
     * is one configured)
     * 
     * @return the next nNamedQueueEntry or null if no entry is found
     */
    public Object getPriority()
    {
        if (isPriorityEnabled == true)
        {
            // The head is index 0, so the list must be non-empty when priority is enabled.
            return myPriorityQueue.get(0);
        }

        return null;
    }

    /**
     * Updates the last ack for this Named Subscriber.
     * 
     * @param aLastACK
     * @throws IOException
     */
    public void setLastAck(long aLastACK) throws IOException
    {
        // A shared subscriber's ack only moves forward. A non-shared subscriber takes whatever
        // value it is given, even a lower one.
        if(isShared) {
            if (aLastACK > myLastACK) {
                myLastACK = aLastACK;
            }
        } else {
            myLastACK = aLastACK;
        }
        // The current EID is never left behind the ack that was just given.
        if (myCurrentEID < aLastACK)
        {
            // lets make sure we keep the current eid ahead of the last ack
            myCurrentEID = aLastACK;
        }
        
        if (isPersistent == true)
        {
            // The persisted value is the current last ack, written at this subscriber's file
            // position.
            myManager.commitSubscriber(myFilePos, myLastACK);
        }
    }

    /**
     * @return the last ACK for this Named Subscriber
     */
    public long getLastAck()
    {
        return myLastACK;
    }

    /**
     * @return the current eid for this Named Subscriber
     */
    public long getCurrentEID()
    {
        return myCurrentEID;
    }

    /**
     * Updates this subscribers current eid. This is the point at which a BIND
     * is asked for.
     * 
     * @param aCurrentEID
     */
    public void setCurrentEID(long aCurrentEID)
    {
        myCurrentEID = aCurrentEID;
    }
    

    /**
     * @return are these subscribers configured to be persisted or are they
     *         in-memory
     */
    public boolean isPersistent()
    {
        return isPersistent;
    }

    /**
     * @return the window eid. This is the eid at which this Named Subscriber delivery was started from
     */
    public long getWindowEID()
    {
        return myWindowEID;
    }

    /**
     * Sets the eid for which this Named Subscribers delivery was started from
     * @param aWindowEID 
     */
    public void setWindowEID(long aWindowEID)
    {
        myWindowEID = aWindowEID;
    }    
        
    /**
     * @return the name of this subscriber
     */
    public String getName()
    {
        return myName;
    }

    /**
     * @return a unique id for this Named Subscriber
     */
    public long getUniqueId()
    {
        return myUniqueId;
    }

    /**
     * Returns the id of the session currently bound to this subscriber
     * 
     * @return session id
     */
    public long getBound()
    {
        return mySessionId;
    }

    /**
     * @return is this nNamedSubscriber currently bound to another client thread
     */
    public boolean isBound()
    {
        // A dead connection is unbound here as a side effect. That releases one manager usage and
        // clears the session before false is returned.
        if (myConnection != null) 
        {
            if (myConnection.isAlive() == true) 
            {
                return true;
            }
            else 
            {
                // lets make sure we clean down the binding before telling the client that we are unbound
                unBind();
            }
        }
        return false;
    }

    /**
     * @return is this nNamedSubscriber configured to handle priority requests
     */
    public boolean isPriorityEnabled()
    {
        return isPriorityEnabled;
    }
    
    /**
     * @return is this named subscriber configured for a shared named subscriber queue (durable)
     */
    public boolean isShared(){
        return isShared;
    }

    public void setClusterWide(boolean localClusterWide) {
        this.isClusterWide = localClusterWide;
    }
    
    public fBaseConnection getConnection()
    {
        return myConnection;
    }
    
    /**
     * Binds this subscriber to the session
     * 
     * @param aSessionId
     * @param aFilter
     * @param aConnection
     */
    public void bind(long aSessionId, fFilter aFilter, fBaseConnection aConnection)
    {
        // Usage is counted on every call, including a repeat bind of the same connection and
        // session. Each unBind releases one count.
        if (myManager != null)
        {
            myManager.incrementUsage();
        }
        if (myConnection == null || !myConnection.equals(aConnection) || aSessionId != mySessionId) 
        {
            mySessionId = aSessionId;
            // When shared durable filters are bound, the filter is owned by setFilter and a bind
            // does not replace it.
            if(!cConstants.isSharedDurableFilterBound)
                myFilter = aFilter;
            myConnection = aConnection;

            if(nConstants.sNamedPriorityDebug){
                fLogger.println(fLogger.sLog,"NMDSUB> ("+getName()+") Binding "+myConnection.getID());
            }
        }
    }

    /**
     * Rebinds this subscriber to the new connection
     * @param aConnection
     */
    public void rebind(fBaseConnection aConnection)
    {
        if(nConstants.sNamedPriorityDebug){
            fLogger.println(fLogger.sLog,"NMDSUB> ("+getName()+") Rebinding "+this.myConnection.getID()+" with "+aConnection.getID());
        }

        // Only the connection changes. The session id and the manager usage count stay as they
        // were.
        myConnection = aConnection;
    }

    /**
     * Unbinds this subscriber from the session
     */
    public void unBind()
    {
        if (myManager != null)
        {
            myManager.decrementUsage();
        }
        mySessionId = 0;

        myConnection = null;
    }

    /**
     * Returns the filter currently associated with this subscriber if one
     * exists.
     * 
     * @return the filter
     */
    public fFilter getFilter()
    {
        return myFilter;
    }

    private void updateFilterOnJoin(String channelName){
        try {
            // A value of -1 means the queue id has not been resolved yet. In that case no join is
            // updated, and getSharedQueue is not called to resolve it.
            if (sharedQueueID != -1) {
                Vector v = tlr.getInstance().get_nChannel(channelName).getJoins();
                // The join list is locked while it is searched and changed. Only the first join
                // whose destination is the shared queue is updated.
                synchronized (v){
                    for (Iterator i = v.iterator(); i.hasNext(); ) {
                        nJoinHandler jh = (nJoinHandler) i.next();
                        if (jh.getDestination().getUniqueId() == sharedQueueID) {
                            jh.setSelector(mySelector);
                            jh.setFilter(myFilter);

                            tlr.getInstance().getJoinConfiguration().setHasChanged();

                            purgeRedundantEvents();
                            break;
                        }
                    }
                }
            }
        } catch(Exception ex) {
            // Failures are only logged. The new filter and selector stay stored on this subscriber
            // even if the join was not updated.
            fLogger.log.report(fLogger.sFailure,"SharedNamedSubscriber ["+myName+"] - (Exception) Could not set filter on join to '"+mySelector+"' - "+ex.getMessage());
        }
    }

    private void purgeRedundantEvents() {
        // This filter matches the events the new filter would reject. Purging with it across the
        // whole queue, from EID 0 to the last EID, leaves only events the new filter accepts.
        fFilter filterToPurge = new fFilter() {
            @Override
            public boolean isMatch(Object obj) {
                return !super.isMatch(obj);
            }
        };

        filterToPurge.addRule(myFilter);

        cChannelList queue = getSharedQueue();
        queue.purgeEvents(0, queue.getLastEID(), filterToPurge);
    }

    public void setFilter(fFilter aFilter, String aSelector, String channelName, fBaseConnection connection)
    {
        //Only applies when a non empty selector is given and shared durable filters are bound
        if(aFilter != null && (aSelector != null && !aSelector.trim().isEmpty()) && cConstants.isSharedDurableFilterBound) {
            // The filter is replaced when none is set yet, or on the first call, or when both the
            // filter and the selector differ. A change to only one of them is ignored.
            if((myFilter == null) || !filterHasBeenSet || (!myFilter.compareTo(aFilter) && !mySelector.equals(aSelector))) {
                myFilter = aFilter;
                mySelector = aSelector;

                fLogger.log.report(fLogger.sLog,"SharedNamedSubscriber ["+myName+"] - Setting filter on join to be '"+mySelector+"'");

                updateFilterOnJoin(channelName);

                filterHasBeenSet = true;

                cChannelList queue = getSharedQueue();

                String str = "SharedNamedSubscriber ["+myName+"] - Filter has been changed, please reset your subscription as you may stop receiving events.";
                if(System.getProperty("SharedDurableFilterBound_ExtendedAsyncException")!=null && System.getProperty("SharedDurableFilterBound_ExtendedAsyncException").equals("true")) {
                    str += " New filter is '"+mySelector+"'";
                }

                // Every other consumer of the queue is told the filter changed. That covers live,
                // open queue deliveries and channel iterator connections. The caller's own
                // connection, matched by unique id, is skipped. With a null caller connection, all
                // of them are notified.
                for (int i = 0; i < queue.getQueueRequestsSize(); i++) {
                    nQueueDelivery d = (nQueueDelivery) queue.getQueueDelivery(i);
                    fBaseConnection con = d.getConnection();

                    //if nNamedBind connection is NOT null and this is a different object send an exception otherwise don't
                    if ((connection == null) || (con.getUniqueId() != connection.getUniqueId())) {
                        if (con.isAlive() && !d.isClosed()) {
                            try {
                                // A failed write to one connection is logged and the loop moves on
                                // to the rest.
                                con.write(new nExceptionEvent(13, str, 0));
                            } catch (Exception e) {
                                fLogger.log.report(fLogger.sFailure, "SharedNamedSubscriber ["+myName+"] - (Exception) Could not send Async nNamedBound exception to connection " + con.getUniqueId() + " - " + e.getMessage());
                            }
                        }
                    }
                }

                for (fBaseConnection con : queue.getChannelIterators().getArray()) {
                    //if nNamedBind connection is NOT null and this is a different object send an exception otherwise don't
                    if ((connection == null) || (con.getUniqueId() != connection.getUniqueId())) {
                        try {
                            con.write(new nExceptionEvent(13, str, 0));
                        } catch (Exception e) {
                            fLogger.log.report(fLogger.sFailure, "SharedNamedSubscriber ["+myName+"] - (Exception) Could not send Async nNamedBound exception to connection " + con.getUniqueId() + " - " + e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the priority queue associated with this subscriber if one exists.
     * 
     * @return the priority queue
     */
    synchronized public List<nNamedQueueEntry> getPriorityQueue()
    {
        return myPriorityQueue;
    }
    
    public List<nNamedQueueEntry> getPriorityQueueRemoved(){
        return myPriorityQueueRemoved;
    }

    /**
     * Returns an iterator over a copy of this subscribers priority queue
     * 
     * @return iterator
     */
    synchronized public Iterator<nNamedQueueEntry> getPriorityQueueIterator()
    {
        // This returns a snapshot, so the caller can iterate while the queue is being changed.
        List<nNamedQueueEntry> backingCopy = new ArrayList<nNamedQueueEntry>();
        backingCopy.addAll(myPriorityQueue);
        return backingCopy.iterator();
    }

    public Iterator<nNamedQueueEntry> getPriorityQueueRemovedIterator()
    {
        List<nNamedQueueEntry> backingCopy = new ArrayList<nNamedQueueEntry>();
        backingCopy.addAll(myPriorityQueueRemoved);
        return backingCopy.iterator();
    }
    
    /**
     * @return whether this object is 'less than' an id
     * @see com.zalvavio.foundation.collections.SortedObject#lessThan(long)
     */
    public boolean lessThan(long aUniqueId)
    {
        // Subscribers are ordered only by unique id.
        return myUniqueId < aUniqueId;
    }

    /**
     * @see com.zalvavio.foundation.collections.SortedObject#equals(long)
     */
    public boolean equals(long aUniqueId)
    {
        return myUniqueId == aUniqueId;
    }

    /**
     * @see com.zalvavio.foundation.collections.SortedObject#lessThan(Object)
     */
    public boolean lessThan(Object aMObj)
    {
        if (aMObj instanceof nNamedSubscriber)
        {
            return lessThan(((nNamedSubscriber)aMObj).myUniqueId);
        }
        // Objects that are not subscribers never sort before this one.
        return false;
    }

    /**
     * @see com.zalvavio.foundation.collections.SortedObject#equals(Object)
     */
    public boolean equals(Object aMObj)
    {
        if (aMObj instanceof nNamedSubscriber)
        {
            nNamedSubscriber other = (nNamedSubscriber)aMObj;
            // The canEqual check keeps equality symmetric if a subclass narrows it.
            if (other.canEqual((Object)this) == false) {
                return false;
            }
            return equals(other.myUniqueId);
        }
        return false;
    }
    
    /**
     * Checks whether the given object may be compared for equality with this one
     */
    public boolean canEqual(Object other) {
        return (other instanceof nNamedSubscriber);
    }

    public int hashCode()
    {
        // The long id is truncated to an int. Equal ids still give equal hashes, but distinct ids
        // may collide; for example, 1 and 4294967297 both hash to 1.
        return (int)myUniqueId;
    }
    
    /**
     * Determines if the object passed in contains different configuration
     * properties for shared/priority/cluster wide/persistence
     * @param anotherSubscriber
     * @return true if a difference found false otherwise
     */
    public boolean containsDifferentAttributes(nNamedSubscriber anotherSubscriber){
        // Only the four configuration flags are compared. Name, id and ack positions are ignored.
        if( anotherSubscriber.isShared != isShared ||
            anotherSubscriber.isPersistent != isPersistent ||
            anotherSubscriber.isPriorityEnabled != isPriorityEnabled ||
            anotherSubscriber.isClusterWide != isClusterWide
         ){
            return true;
        }
        return false;
        
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.base.fExternalable#writeExternal(com.zalvavio.foundation.io.fEventOutputStream)
     */
    public void writeExternal(fEventOutputStream output) throws IOException
    {
        // The field order written here is the stored and wire format; readExternal reads the same
        // fields in the same order, so any change must be made in both. Name, id, last ack and the
        // persistent flag come first, then the flag byte, then the optional exclusive-subscriber
        // list, then the optional shared queue name.
        output.writeString(myName);
        output.writeLong(myUniqueId);
        output.writeLong(myLastACK);
        output.writeBoolean(isPersistent);
        // Bit 1 is cluster wide, bit 2 is priority and bit 4 is shared. For example, a cluster
        // wide shared subscriber without priority writes 1 + 4 = 5.
        byte flags = 0;
        if(isClusterWide){
            flags += 1;
        }
        if(isPriorityEnabled){
            flags += 2;
        }
        if(isShared){
            flags += 4;
        }
        output.writeByte(flags);
        // The exclusive-subscriber list is written only when both priority and cluster wide are
        // set; readExternal uses the same test to decide whether to read it.
        if (isPriorityEnabled && isClusterWide) {
            //Output exclusive subs here
            output.writeInt(myPriorityQueue.size());
            Iterator<nNamedQueueEntry> it = myPriorityQueue.iterator();
            while (it.hasNext()) {
                nNamedQueueEntry entry = it.next();
                
                boolean isProxy = entry.getRequestHandler().getConnection() instanceof nProxyConnection;
                if(nConstants.sNamedPriorityDebug){
                    if(isProxy){
                        fLogger.println(fLogger.sLog,"NMDSUB> ("+getName()+") Sending proxy connection "+entry.getRequestHandler().getConnection().getID());
                    }else{
                        fLogger.println(fLogger.sLog,"NMDSUB> ("+getName()+") Sending non proxy connection "+entry.getRequestHandler().getConnection().getID());
                    }
                }
                entry.getEvent().writeExternal(output);
                output.writeBoolean(isProxy);
                // Only non-proxy entries carry this realm's name, so the reader can rebuild a
                // proxy that points back to this realm. Proxy entries go straight from the subject
                // to the connection id.
                if(!isProxy){
                	output.writeString(tlr.getInstance().getLocalRealm());
                }
                entry.getRequestHandler().getConnection().getSubject().writeExternal(output);
                output.writeString(entry.getRequestHandler().getConnection().getID());
                // A presence flag comes before the filter text, so a null filter is written as
                // false with no string after it.
                output.writeBoolean(entry.getFilter() !=null);
                if (entry.getFilter() != null) {
                	output.writeString(entry.getFilter().toString());
                }
            }
        }
        //the shared queue name follows when the shared flag is set
        if (isShared) {
            output.writeString(mySharedQueueName);
        }
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.base.fExternalable#readExternal(com.zalvavio.foundation.io.fEventInputStream)
     */
    public void readExternal(fEventInputStream input) throws IOException, ClassNotFoundException
    {
        myName = input.readString();
        myUniqueId = input.readLong();
        myLastACK = input.readLong();
        isPersistent = input.readBoolean();
        // Each flag is decoded with the same bit that writeExternal used.
        byte flags = input.readByte();
        isClusterWide = (flags & 1) !=0;
        isPriorityEnabled = (flags & 2) !=0;
        isShared = (flags & 4) !=0;
        // The priority lists are allocated whenever priority is enabled. Entries are read only
        // when the list section is present.
        if (isPriorityEnabled) {
            myPriorityQueueRemoved = new ArrayList<nNamedQueueEntry>();
            myPriorityQueue = new ArrayList<nNamedQueueEntry>();
        }
        if (isPriorityEnabled && isClusterWide) {
            //Read in exclusive request info here
            int listSize = input.readInt();
            for (int i = 0; i < listSize; i++) {
                nUserSubscribe userSubscribe = new nUserSubscribe();
                userSubscribe.readExternal(input);
                fSubject subject;
                nClusterEventHandler eventHandler;
                
                // The flag records whether the requester was a proxy connection;
                // non proxy entries carry the originating realm name.
                boolean isProxy = input.readBoolean();
                String sessConId=null;
                if(!isProxy){
                    String realm = input.readString();
                    subject = new fSubject();
                    subject.readExternal(input);
                    sessConId = input.readString();
                    
                    nProxyConnection p = new nProxyConnection(realm, subject, sessConId, userSubscribe);
                    eventHandler = new nClusterEventHandler(realm, p.getRequest());
                }else{
                	subject = new fSubject();
                	subject.readExternal(input);
                	// need to extract realm from the conId
                	// format is /host:port:id:id
                	String conIdElements[] = input.readString().split(":");
                	
                	String ipAddr = conIdElements[0];
                	sessConId = conIdElements[2]+":"+conIdElements[3];
                	
                	nProxyConnection p = new nProxyConnection(ipAddr, subject, sessConId, userSubscribe);
                    eventHandler = new nClusterEventHandler(ipAddr, p.getRequest());
                }
                nNamedQueueEntry namedQueueEntryObject;
                // An entry stored without a filter is restored with an empty fFilter rather than
                // null.
                if (input.readBoolean()) { //check if filter is not null
                    namedQueueEntryObject = new nNamedQueueEntry(eventHandler, userSubscribe, new fFilter(input.readString())); //read in filter
                }
                else {
                	namedQueueEntryObject = new nNamedQueueEntry(eventHandler, userSubscribe, new fFilter());
                }
                // if filter isn't null then use the one with the filter, else create a new filter...
                if(nConstants.sNamedPriorityDebug){
                    fLogger.println(fLogger.sLog,"NMDSUB> ("+getName()+") Read: Adding to priority queue "+namedQueueEntryObject.getRequestHandler().getConnection().getID());
                }
                myPriorityQueue.add(namedQueueEntryObject);
                
            }
            // Binding to the head entry makes the restored first exclusive subscriber the bound
            // one as soon as loading finishes.
            if(myPriorityQueue.size()>0){
                //Call bind so we can activate exclusive send on load
                nNamedQueueEntry front = myPriorityQueue.get(0);
                bind(front.getEvent().getSessionId(), front.getFilter(), front.getRequestHandler().getConnection());
            }
        }
        if(isShared) {
            mySharedQueueName = input.readString();
        }
    }
    
    
    /**
     * @return the number of events in the local shared queue. Return -1 if this not shared, or non-existent due
     * to timewindow expiration and cache file deletion
     */
    public long getLength(){
        // The result is -1 both for non-shared subscribers and for shared ones whose queue cannot
        // be resolved.
        if(!isShared) {
            return -1;
        }else {
            if(getSharedQueue() != null) {
                return getSharedQueue().getEventManager().getNoEvents();
            }
        }
        return -1;
    }

    cChannelList getSharedQueue() {
        // The queue is resolved lazily, with a second check inside the lock. The id is tried
        // before the name, and whichever lookup succeeds also fills in the other field.
        if (isShared && mySharedQueue == null) {
            synchronized (this) {
                if (sharedQueueID != -1) {
                  mySharedQueue = tlr.getInstance().get_nChannel(sharedQueueID);
                  if (mySharedQueue != null) {
                      mySharedQueueName = mySharedQueue.getAttributes().getName();
                  }
                }
                if (mySharedQueue == null && mySharedQueueName != null) {
                    mySharedQueue = tlr.getInstance().get_nChannel(mySharedQueueName);
                    if (mySharedQueue != null) {
                        sharedQueueID = mySharedQueue.getAttributes().getUniqueId();
                    }
                }
            }
        }
        return mySharedQueue;
    }
}
