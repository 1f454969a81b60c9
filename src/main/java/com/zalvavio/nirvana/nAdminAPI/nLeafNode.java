package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.nirvana.base.nChannelStatus;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelConnectionListener;
import com.zalvavio.nirvana.client.nJoinInformation;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.nAdmin.nSecureChannel;

import java.util.BitSet;
import java.util.Enumeration;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class represents a channel or queue node in an Enterprise Nirvana Network.
 * 
 */
public abstract class nLeafNode extends nNode implements nRemovable, nCopyable, nJoinable, nPkgCloseListener
{

    protected nChannelListener myListener;
    private nACL myACLs = null;
    protected final nSecureChannel myChannel;

    protected nRealmNode myRealm;
    protected volatile boolean isClosed = false;

    private float myCacheHitRatio;
    private long myTotalNoOfConnections;
    private long myCurrentNoOfConnections;
    protected long myCurrentNumberOfEvents;
    private long myLastEID;
    private long myTotalConsumed;
    private long myTotalPublished;
    private long myFanoutLatency;
    private long myMemoryUsage;

    private float myPublishRate;
    private float myConsumedRate;
    private float myConnectionRate;

    private long myLastUpdate;
    private long myLastNullUpdate;
    private long myUsedSpace;
    private int myPercentageFreeInStore;
    protected boolean gotJoins = false;
    protected ConcurrentHashMap<String, nConnectionDetails> myConnections = new ConcurrentHashMap<String, nConnectionDetails>();
    protected ConcurrentHashMap<String, nJoinDetails> myInbound = new ConcurrentHashMap<String, nJoinDetails>();
    protected ConcurrentHashMap<String, nJoinDetails> myOutbound = new ConcurrentHashMap<String, nJoinDetails>();

    private long myLastPub = 0;
    private long myLastCon = 0;
    private long myLastConnection = 0;
    private volatile boolean statusInitialized;

    /**
     * Marks this node as closed when its realm is closed.
     */
    public synchronized void closed(nRealmNode aNode)
    {

        // Only the close of this node's own realm marks it closed. After that, getRealm returns
        // null and the cached ACLs are dropped.
        if (aNode.isMatch(myRealm))
        {
            isClosed = true;
            myRealm = null;
            myACLs = null;
        }
    }

    /**
     * Returns this channel / queues root realm
     * 
     * @return realm node
     */
    public nRealmNode getRealm()
    {
        return myRealm;
    }

    /**
     * Returns the absolute path for this channel / queue
     * 
     * @return full path
     */
    @Override
    public String getAbsolutePath()
    {
        // The path is built once and cached, so a later change of parent is not reflected. Only
        // ancestors that have a parent are included, so the root realm is left out, and clustered
        // realms are skipped. For example, root realm > a > b > this node "ch" gives "/a/b/ch". A
        // node with no parent gives "/".
        if (myAbsolutePath == null)
        {
            nNode n = myParent;
            Stack<nNode> mystack = new Stack<nNode>();
            while (n != null)
            {
                if ((n instanceof nRealmNode) == true)
                {
                    if ((n.myParent != null) && (((nRealmNode) n).isClustered() == false)) mystack.push(n);
                }
                else if (n.myParent != null)
                    mystack.push(n);
                n = n.myParent;
            }

            myAbsolutePath = "";

            while (!mystack.isEmpty())
            {
                StringBuilder sb = new StringBuilder(myAbsolutePath);
                nNode temp = mystack.pop();
                sb.append("/");
                sb.append(temp.getName());
                myAbsolutePath = sb.toString();
            }

            if (myParent != null)
            {
                StringBuilder sb = new StringBuilder(myAbsolutePath);
                sb.append("/");
                sb.append(myName);
                myAbsolutePath = sb.toString();
            }
            else
                myAbsolutePath = "/";

        }
        return myAbsolutePath;
    }

    /**
     * Returns the cache hit ratio as a percentage.
     * 
     * @return the cache hit ratio
     */
    public float getCacheHitRatio()
    {
        return myCacheHitRatio;
    }

    /**
     * Returns the current number of connections on this channel
     * 
     * @return Total number of currently connected nodes
     */
    public long getCurrentNoOfConnections()
    {
        return myCurrentNoOfConnections;
    }

    /**
     * Returns the current number of events on this channel
     * 
     * @return Current number of events on this channel
     */
    public long getCurrentNumberOfEvents()
    {
        return myCurrentNumberOfEvents;
    }

    /**
     * Returns the last event ID that was published to this channel
     * 
     * @return The last event ID
     */
    public long getLastEID()
    {
        return myLastEID;
    }

    /**
     * @return The percentage of free space available in the file backing store for this channel
     */
    public int getPercentageFreeInStore()
    {
        return myPercentageFreeInStore;
    }

    /**
     * Returns the total number of consumed events
     * 
     * @return the total number of consumed events
     */
    public long getTotalConsumed()
    {
        return myTotalConsumed;
    }

    /**
     * Returns the total number of connections on this channel
     * 
     * @return total number of connections
     */
    public long getTotalNoOfConnections()
    {
        return myTotalNoOfConnections;
    }

    /**
     * Returns the total number of published events
     * 
     * @return total number of published events
     */
    public long getTotalPublished()
    {
        return myTotalPublished;
    }

    /**
     * Returns the total amount of heap memory used by the channel including cache component
     * 
     * @return total amount of heap memory used by the channel including cache component
     */
    public long getMemoryUsage()
    {
        return myMemoryUsage;
    }

    /**
     * Returns the publication rate for the channel
     * 
     * @return the publication rate for the channel
     */
    public float getPublishRate()
    {
        // Report a rate of zero if no status update was received within the
        // realm update interval, slightly padded.
        nRealmNode realm = getRealm();
        // Once nothing has been received for the realm's update interval plus two seconds, the
        // stored rate is overwritten with 0. It stays 0 until the next status arrives. For
        // example, an interval of 5000 ms makes the rate stale after 7000 ms. After the realm has
        // closed, the rate is always 0.
        if (realm == null || myLastUpdate + realm.updateInterval + 2000 < System.currentTimeMillis()) myPublishRate = 0f;
        return myPublishRate;
    }

    /**
     * Returns the time taken to fanout an event to all subscribers
     * 
     * @return the latency measured in fanout the currently in flight event
     */
    public float getFanoutTime()
    {
        return myFanoutLatency / 10f;
    }

    /**
     * Returns the consumption rate for the channel
     * 
     * @return the consumption rate for the channel
     */
    public float getConsumedRate()
    {
        // Report a rate of zero if no status update was received within the
        // realm update interval, slightly padded.
        nRealmNode realm = getRealm();
        // The grace period here is one second beyond the update interval. After the realm has
        // closed, the rate is always 0.
        if (realm == null || myLastUpdate + realm.updateInterval + 1000 < System.currentTimeMillis()) myConsumedRate = 0f;
        return myConsumedRate;
    }

    /**
     * Returns the connection rate for the channel
     * 
     * @return the connection rate for the channel
     */
    public float getConnectionRate()
    {
        // Report a rate of zero if no status update was received within the
        // realm update interval, slightly padded.
        nRealmNode realm = getRealm();
        // The grace period here is one second beyond the update interval. After the realm has
        // closed, the rate is always 0.
        if (realm == null || myLastUpdate + realm.updateInterval + 1000 < System.currentTimeMillis()) myConnectionRate = 0f;
        return myConnectionRate;
    }

    /**
     * Returns the amount of the backing store currently being used to store events in bytes
     * 
     * @return the amount of the backing store currently being used to store events in bytes
     */
    public long getUsedSpace()
    {
        return myUsedSpace;
    }

    /**
     * Defragments the backing store of this channel.
     * 
     * @throws nBaseClientException
     */
    public void freeUnusedSpace() throws nBaseClientException
    {
        this.myRealm.mySession.defragStorage(this.myChannel.getName());
    }

    /**
     * Returns a new nChannelAttributes instance containing the channel attributes. The attributes may be modified in this object, but
     * changing this object does not effect the channel until it is passed to a setAttributes method.
     * 
     * @return Returns a new nChannelAttributes
     */
    public nChannelAttributes getAttributes()
    {
        return new nChannelAttributes(this.myChannel.getAttributes());
    }

    /**
     * This is a helper method for the client to locate the configured dead event store for this instance. The dead event store is
     * looked up on the same realm
     * 
     * @return the dead event store node for this realm, null if one is not configured
     */
    public nLeafNode findDeadEventStore()
    {
        long eid = this.myChannel.getAttributes().getDeadEventHandler();
        // An ID of 0 means no dead event store is configured.
        if (eid != 0)
        {
            return myRealm.findNodeById(eid);
        }
        return null;
    }

    /**
     * Returns all inbound joins
     * 
     * @return Enumeration of nJoinDetails
     */
    public Enumeration<nJoinDetails> getInboundJoins()
    {
        return myInbound.elements();
    }

    /**
     * Returns all outbound joins
     * 
     * @return Enumeration of nJoinDetails
     */
    public Enumeration<nJoinDetails> getOutboundJoins()
    {
        return myOutbound.elements();
    }

    /**
     * Returns the number of outbound joins
     * 
     * @return size of outbound joins
     */
    public int getOutboundJoinCount()
    {
        return myOutbound.size();
    }

    /**
     * Returns the number of inbound joins
     * 
     * @return size of inbound joins
     */
    public int getInboundJoinCount()
    {
        return myInbound.size();
    }

    /**
     * Returns true if this node is a channel
     */
    public abstract boolean isChannel();

    /**
     * Returns true if this node is a queue
     */
    public abstract boolean isQueue();

    /**
     * Returns true if the channel or queue is cluster wide (cluster wide joins and publish
     * restrictions)
     */
    public boolean isClusterWide()
    {
        return getAttributes().isClusterWide();
    }

    /**
     * Adds an ACL entry to this node.
     * 
     * @param entry
     *           - nACLEntry object
     * @throws nInsufficientPrivilegesException
     * @throws nNodeException
     *            if the node is invalid
     * @throws nBaseAdminException
     *            if one occured
     */
    public void addACLEntry(nACLEntry entry) throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException
    {
        nACL list = new nACL();
        list.add(entry);
        addACLEntries(list);
    }

    /**
     * Adds a list of ACLs to this node. Accepts a List of entries to add to the node.
     * 
     * @param acl
     *           - nACL object to add to the node
     * @throws nBaseAdminException
     *            if one occured
     */
    public void addACLEntries(nACL acl) throws nBaseAdminException
    {
        try
        {
            // obtain a lock as we are wait/notify on the namespace below
            synchronized (myRealm.myNamespaceLock)
            {

                fAclEntry[] acls = new fAclEntry[acl.size()];
                for (int i = 0; i < acls.length; i++)
                {
                    acls[i] = convertTofAclList(acl.get(i));
                }
                this.myRealm.mySession.addACLs(acls, new String[]
                { getAbsolutePath() });

                // wait for (potentially up to 10 seconds) for the acl list to be sent down from the server
                getRealm().myNamespaceLock.wait(10000);

            }
        }
        catch (Throwable e)
        {
            // Every failure is wrapped here. That includes a null realm after close and an
            // interrupted wait.
            throw new nBaseAdminException("Failed to add ACLs", e);
        }
    }

    /**
     * Removes an ACL entry from this node.
     * 
     * @param entry
     *           - the acl to remove
     * @throws nInsufficientPrivilegesException
     * @throws nNodeException
     *            if the node is invalid
     * @throws nBaseAdminException
     *            if one occured
     */
    public void removeACLEntry(nACLEntry entry) throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException
    {
        nACL list = new nACL();
        list.add(entry);
        removeACLEntries(list);
    }

    /**
     * Removes a List of specified ACL entries from this node.
     * 
     * @param acl
     *           - List of nACLEntry to remove
     * @throws nBaseAdminException
     *            if one occured
     */
    public void removeACLEntries(nACL acl) throws nBaseAdminException
    {
        try
        {
            synchronized (myRealm.myNamespaceLock)
            {
                fAclEntry[] acls = new fAclEntry[acl.size()];
                for (int i = 0; i < acls.length; i++)
                {
                    acls[i] = convertTofAclList(acl.get(i));
                }
                this.myRealm.mySession.delACLs(acls, new String[]
                { getAbsolutePath() });
                // wait for (potentially up to 10 seconds) for the acl list to be sent down from the server
                getRealm().myNamespaceLock.wait(10000);
            }

        }
        catch (Throwable e)
        {
            throw new nBaseAdminException("Failed to remove ACLs", e);
        }
    }

    /**
     * Modifies the ACL Entry on this instance.
     * 
     * @param entry
     *           - ACL entry to modify
     * @throws nInsufficientPrivilegesException
     * @throws nNodeException
     *            if the node is invalid
     * @throws nBaseAdminException
     *            if one occurred
     */
    public void modACLEntry(nACLEntry entry) throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException
    {
        nACL list = new nACL();
        list.add(entry);
        modACLEntries(list);
    }

    /**
     * Modifies a list of ACL Entries on this instance.
     * 
     * @param acl
     *           - List of nACLEntry
     * @throws nInsufficientPrivilegesException
     * @throws nNodeException
     *            if the node is invalid
     * @throws nBaseAdminException
     *            if one occurred
     */
    public void modACLEntries(nACL acl) throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException
    {
        // A modification is sent as an add of the same entries.
        addACLEntries(acl);
    }

    /**
     * Sets the ACL list on this node. Any existing ACL list is replaced.
     * 
     * @param acl
     *           - nACL object to set onto this node
     * @throws nInsufficientPrivilegesException
     * @throws nBaseAdminException
     *            if one occurred
     */
    public void setACLs(nACL acl) throws nInsufficientPrivilegesException, nBaseAdminException
    {
        try
        {
            boolean waitForSet = false;
            // we just want to block untill we get a reply about the status of this acl set
            // action
            synchronized (this)
            {
                // The first call creates the cached list and does not wait for a reply. Later
                // calls wait up to 10 seconds on the list's monitor.
                if (myACLs == null)
                {
                    myACLs = new nACL();
                    // no acl's setting this channel, so lets send the acls anyway and not wait for a reply
                }
                else
                    waitForSet = true;
            }

            synchronized (myACLs)
            {

                // make sure they are not the same list, by checking the reference
                if (myACLs != acl) myACLs.copy(acl);// make a copy of the array

                // copy the array into a compatible list
                myChannel.getACL().clear();
                convertTofAclList(myACLs, myChannel.getACL());
                // set the new acls on the server
                if (this.myRealm.getCluster() != null && this.myRealm.getCluster().getMaster() != null)
                {
                    // Set ACL on remote cluster
                    this.myRealm.getCluster().getMaster().mySession.setChannelACL(this.myChannel);
                }
                else
                {
                    this.myRealm.mySession.setChannelACL(this.myChannel);
                }
                myACLs.resetChange();
                if (waitForSet)
                    myACLs.wait(10000);
            }
        }
        catch (Throwable e)
        {

            // A failure whose message contains "SECURITY" is reported as a privilege error. Every
            // other failure is reported as a general admin failure.
            if (e.getMessage() != null && e.getMessage().contains("SECURITY")) throw new nInsufficientPrivilegesException("Realm  :" + this.getName() + " failed to set ACLs - " + e);
            throw new nBaseAdminException("Realm:" + this.getName() + " failed to set ACLs", e);
        }
    }

    /**
     * Returns the ACL Entries for this instance.
     * 
     * @return List of nACLEntry objects
     * @throws nBaseAdminException
     */
    public nACL getACLs() throws nBaseAdminException
    {
        synchronized (this)
        {
            // The ACLs are converted from the channel once. The same cached instance is returned,
            // so changes made to it by the caller change the cache.
            if (myACLs == null) myACLs = convertToAdminAPI(this.myChannel.getACL());
        }
        return myACLs;
    }

    /**
     * Adds a nConnectionListener to this nLeafNode
     * 
     * @param listener
     *           - nConnectionListener to add
     * @throws nBaseAdminException
     */
    public void addListener(nConnectionListener listener) throws nBaseAdminException
    {}

    /**
     * Deletes any nConnectionListener from this nLeafNode.
     * 
     * @throws nBaseAdminException
     */
    public void delListener() throws nBaseAdminException
    {}

    /**
     * Returns if the status for this node has been initialised. I.e. the node has sent a Status synchronously so the client now knows its
     * status
     * 
     * @return true if the status has been initialised
     */
    public boolean isStatusInitialised()
    {
        return statusInitialized;
    }

    /***
     * 
     * disconnected clear all the connections.
     */
    protected void disconnected()
    {
        // The listener is told about each connection before the map is cleared. delConnection also
        // removes entries from this map, which is allowed while iterating a ConcurrentHashMap.
        for (Map.Entry<String, nConnectionDetails> entry : myConnections.entrySet())
        {
            nConnectionDetails details = entry.getValue();
            if (myListener != null) myListener.delConnection(details.getId());
        }
        myConnections.clear();
    }

    protected void reconnected()
    {}

    /**
     * Protected constructors for an nLeafNode.
     * 
     * @param aName
     *           the name of this node.
     * @param aChannel
     *           channel.
     * @param aParent
     *           parent node.
     */
    protected nLeafNode(String aName, nSecureChannel aChannel, nNode aParent)
    {
        super(aName, aParent);
        myChannel = aChannel;


        // Only the nearest realm ancestor becomes this node's realm and gets this node as a close
        // listener. If there is no realm ancestor, myRealm stays null.
        nNode n = aParent;
        while (n != null && myRealm == null)
        {
            if ((n instanceof nRealmNode) == true)
            {
                myRealm = (nRealmNode) n;
                myRealm.addCloseListener(this);
            }
            n = n.myParent;
        }

    }

    protected abstract nAbstractChannel getBase();

    protected abstract void setBase(nAbstractChannel aChannel);

    /**
     * Creates an nACLEntry for the principal with the given permissions.
     * 
     * @param aPrincipal
     *           the principal.
     * @param aPermissions
     *           the permissions.
     * @exception nAdminIllegalArgumentException
     *               if the permissions are not valid.
     */
    protected nACLEntry createACLEntry(String aPrincipal, BitSet aPermissions) throws nAdminIllegalArgumentException
    {
        return new nChannelACLEntry(aPrincipal, aPermissions);
    }

    protected nACLEntry createACLEntry(nSecurityGroup aGroup, BitSet aPermissions) throws nAdminIllegalArgumentException
    {
        return new nChannelACLEntry(aGroup, aPermissions);
    }

    protected nACLEntry createACLEntry(fAclGroup aGroup, BitSet aPermissions) throws nAdminIllegalArgumentException
    {
        return new nChannelACLEntry(aGroup, aPermissions);
    }

    /**
     * Creates an nACL
     * 
     * @return nACL New empty nACL
     */
    public static nACL createACL()
    {
        return new nACL();
    }

    /**
     * Updates the status for this node with the supplied data. A null argument indicates the status is currently unknown.
     * 
     * @param aStatus
     *           nChannelStatus containing the related details for this node.
     */
    protected synchronized void statusUpdate(nChannelStatus aStatus)
    {
        // Once the realm has closed this node, status updates are ignored and the last values stay
        // in place.
        if (this.isClosed) return;
        if (aStatus != null)
        {
            myCacheHitRatio = aStatus.getCacheHitRatio();
            myCurrentNoOfConnections = aStatus.getCurrentNoOfConnections();
            myCurrentNumberOfEvents = aStatus.getCurrentNumberOfEvents();
            myLastEID = aStatus.getLastEID();
            myPercentageFreeInStore = aStatus.getPercentageFreeInStore();
            myUsedSpace = aStatus.getUsedSpace();
            myFanoutLatency = aStatus.getFanoutLatency();
            myMemoryUsage = aStatus.getMemoryUsage();
            // Each rate is worked out from this status's totals and the previous ones, divided by
            // the time since the previous update. For example, if the published totals arrive as
            // 100, then 250, five seconds apart, the second update gives (250 - 100) / 5 = 30 per
            // second. The first update gives 0.
            myTotalNoOfConnections = aStatus.getTotalNoOfConnections();
            myTotalPublished = aStatus.getTotalPublished();
            myTotalConsumed = aStatus.getTotalConsumed();
            float secondsSinceLastUpdate = (System.currentTimeMillis() - myLastUpdate) / 1000.0f;
            if (myTotalNoOfConnections != 0)
            {
                if (myLastConnection == 0)
                {
                    myConnectionRate = 0.0f;
                }
                else
                {
                    myConnectionRate = ((float) (myTotalNoOfConnections - myLastConnection)) / secondsSinceLastUpdate;
                }
                myLastConnection = myTotalNoOfConnections;
                // If a total drops between updates, the difference is negative and the rate is
                // clamped to zero.
                if (myConnectionRate < 0) myConnectionRate = 0;
            }
            if (myTotalPublished != 0)
            {
                if (myLastPub == 0)
                {
                    myPublishRate = 0.0f;
                }
                else
                {
                    myPublishRate = ((float) (myTotalPublished - myLastPub)) / secondsSinceLastUpdate;
                }
                myLastPub = myTotalPublished;
                if (myPublishRate < 0) myPublishRate = 0;
            }

            if (myTotalConsumed != 0)
            {
                if (myLastCon == 0)
                {
                    myConsumedRate = 0.0f;
                }
                else
                {
                    myConsumedRate = ((float) (myTotalConsumed - myLastCon)) / secondsSinceLastUpdate;
                }
                myLastCon = myTotalConsumed;
                if (myConsumedRate < 0) myConsumedRate = 0;
            }

            myLastUpdate = System.currentTimeMillis();
            statusInitialized = true;

            Vector joinsDetailsToUpdate = aStatus.getJoins();
            for (int i = 0; i < joinsDetailsToUpdate.size(); i++)
            {
                // Each join entry has the form "<from>:<channel>@<realm>><count>". For example,
                // "a/ch:b/x@r2>42" gives the join name "a/ch:b/x@r2", the count "42", the channel
                // "b/x" and the realm "r2".
                String fullJoinName = (String) joinsDetailsToUpdate.elementAt(i);
                fullJoinName = fullJoinName.substring(0, fullJoinName.indexOf('>'));
                String update = (String) joinsDetailsToUpdate.elementAt(i);
                update = update.substring(update.indexOf('>') + 1);
                String joinTarget = fullJoinName.substring(fullJoinName.indexOf(":") + 1);// we only need the part after the <path>:
                String channelName = joinTarget.substring(0, joinTarget.indexOf('@'));
                String realmName = joinTarget.substring(joinTarget.indexOf('@') + 1);

                // The leading slash is stripped only after the channel name has been taken, so the
                // channel name keeps it.
                if (joinTarget.startsWith("/")) joinTarget = joinTarget.substring(1);

                // For a target on another realm, the key is rebuilt in the same "<this
                // path>:<remote path>@<realm>" form that constructJoinInfo stores outbound joins
                // under. If the lookup fails, the received name is used as it is.
                if (!getRealm().getName().equals(realmName))
                {// it is a remote channel

                    try
                    {
                        nRealmNode relatedRealm = getRealm().findRealm(realmName);
                        nLeafNode leafNode = (nLeafNode) relatedRealm.findNode(channelName);// findNode() will find
                                                                                           // channel and queues
                        String remoteFullPath = leafNode.getRelativePath(leafNode.getRealm()) + "@" + relatedRealm.getName();
                        if (remoteFullPath != null && remoteFullPath.startsWith("/")) remoteFullPath = remoteFullPath.substring(1);
                        fullJoinName = getRelativePath(getRealm()) + ":" + remoteFullPath;
                        if (fullJoinName != null && fullJoinName.startsWith("/")) fullJoinName = fullJoinName.substring(1);
                    }
                    catch (Exception e)
                    {
                        // ignored, the join name is left as received
                    }
                }
                else
                {
                    fullJoinName = getAbsolutePath() + ":" + joinTarget;
                    if (fullJoinName != null && fullJoinName.startsWith("/")) fullJoinName = fullJoinName.substring(1);
                }
                nJoinDetails joinInfo = myOutbound.get(fullJoinName);

                // As a fallback, the realm name and one following character are dropped from the
                // front of the key. For example, with realm "r1", "r1/a:b@r2" becomes "a:b@r2".
                // This is only tried when something is left after the prefix.
                if (joinInfo == null)
                {
                    // We may have a node under a different name than the join is saved under
                    int start = getRealm().getName().length() + 1;
                    if (start < fullJoinName.length())
                    {
                        String noRealmName = fullJoinName.substring(start);
                        joinInfo = myOutbound.get(noRealmName);
                    }

                }

                if (joinInfo != null)
                {
                    // The count after '>' must parse as a long.
                    joinInfo.update(Long.parseLong(update));
                }
            }
            // The join vector of the status is emptied once it has been applied. Passing the same
            // status object again therefore updates no joins.
            joinsDetailsToUpdate.removeAllElements();
            setChanged();
            try
            {
                notifyObservers();
            }
            catch (Throwable t)
            {
                nConstants.logger.error(t);// catch for any error as we shouldn't let this interfere the flow
            }
            myLastNullUpdate = System.currentTimeMillis();
        }
        else
        {
            // Without a status, notify the observers at most once a second.
            if ((System.currentTimeMillis() - myLastNullUpdate) > 1000)
            {
                setChanged();
                try
                {
                    notifyObservers();
                }
                catch (Throwable t)
                {
                    nConstants.logger.error(t);// catch for any error as we shouldn't let this interfere the flow
                }
                myLastNullUpdate = System.currentTimeMillis();
            }
        }
    }

    public abstract void remove(boolean forced) throws nUnsupportedRemoveException, nNodeException;

    /***
     * This class is used to add connection listeners to a channel or queue. It receives the channel's connection callbacks and passes
     * the connection details on to the wrapped nConnectionListener.
     * 
     */
    class nChannelListener implements nChannelConnectionListener, nConnectionListener
    {
        private nConnectionListener myListener;

        public nChannelListener(nConnectionListener listener)
        {
            myListener = listener;
        }

        public synchronized void newConnection(String connID, String[] groups, String username, String certificate, String address, String javaVersion, String OSVersion, String OSName, String buildName, String buildDate, boolean multicastEnabled, boolean requirePriorityConnection)
        {
            if (nLeafNode.this.isClosed) return;

            // Connections the realm does not already know about are ignored. The realm's details
            // object is shared, and this node's username is recorded in its user map.
            nConnectionDetails details = nLeafNode.this.myRealm.myConnections.get(connID);

            if (details != null)
            {
                details.myData.myUsers.put(nLeafNode.this, username);
                details.myData.myJavaVersion = javaVersion;
                details.myData.myOSVersion = OSVersion;
                details.myData.myOSName = OSName;
                details.myData.myBuildName = buildName;
                details.myData.myBuildDate = buildDate;
                details.myData.isMulticastEnabled = multicastEnabled;
                details.myData.requirePriorityConnection = requirePriorityConnection;
                nChannelConnectionDetails channelConnection = new nChannelConnectionDetails(details.myData, username, address, getAbsolutePath());
                nLeafNode.this.myConnections.put(connID, details);
                myListener.add(channelConnection);
            }
        }

        public synchronized void delConnection(String aID)
        {
            nConnectionDetails details = nLeafNode.this.myConnections.get(aID);
            if (details != null)
            {
                // This node's user entry is dropped from the shared details. The ID is removed
                // from this node's map even when it was never stored.
                if (details.myData != null && details.myData.myUsers != null) details.myData.myUsers.remove(nLeafNode.this);
                myListener.del(details);
            }
            nLeafNode.this.myConnections.remove(aID);
        }

        @Override
        public void add(nConnectionDetails cd)
        {
        }

        @Override
        public void del(nConnectionDetails cd)
        {
        }
    }

    /**
     * The destination must be a realm node, or the cast fails. A node that is neither a channel
     * nor a queue is not copied.
     */
    public void copy(nNode destination, boolean forceCopy, nChannelAttributes attributes, nACL acls, nCommandStatus status) throws nUnsupportedCopyException
    {
        if (this.isChannel())
        {
            new nPkgLeafCopy((nRealmNode) destination, this, attributes.getName(), attributes, forceCopy, acls, status);
        }
        else if (this.isQueue())
        {
            new nPkgQLeafCopy((nRealmNode) destination, this, attributes.getName(), attributes, forceCopy, acls, status);
        }
    }

    public void copy(nNode destination, boolean forceCopy, nChannelAttributes attributes, nCommandStatus status) throws nUnsupportedCopyException
    {
        if (this.isChannel())
        {
            new nPkgLeafCopy((nRealmNode) destination, this, attributes.getName(), attributes, forceCopy, null, status);
        }
        else if (this.isQueue())
        {
            new nPkgQLeafCopy((nRealmNode) destination, this, attributes.getName(), attributes, forceCopy, null, status);
        }

    }

    public void copy(boolean forceCopy, nChannelAttributes attributes, nACL acls, nCommandStatus status) throws nUnsupportedCopyException
    {
        // With no destination given, the copy goes to the nearest realm above this node. A realm
        // ancestor must exist.
        nNode n = getParent();
        while (!(n instanceof nRealmNode))
        {
            n = n.getParent();
        }
        nRealmNode destination = (nRealmNode) n;

        if (this.isChannel())
        {
            new nPkgLeafCopy(destination, this, attributes.getName(), attributes, forceCopy, acls, status);
        }
        else if (this.isQueue())
        {
            new nPkgQLeafCopy(destination, this, attributes.getName(), attributes, forceCopy, acls, status);
        }
    }

    public void deleteJoin(nNode target) throws nUnsupportedJoinException, nBaseAdminException
    {
        if (!isChannel()) throw new nUnsupportedJoinException(this.getAttributes().getName() + " is a not a channel");

        nQueue queue = null;
        nChannel channel = null;
        nNode n = this.getParent();
        // The realm above each node is found by walking up the parents. Both this node and the
        // target must have a realm ancestor, and the target must be an nLeafNode.
        while (!(n instanceof nRealmNode))
        {
            n = n.getParent();
        }
        nRealmNode source = (nRealmNode) n;
        try
        {
            nChannel jsc = source.getSession().findChannel(this.getAttributes());
            nLeafNode tar = (nLeafNode) target;
            n = tar.getParent();
            while (!(n instanceof nRealmNode))
            {
                n = n.getParent();
            }
            nRealmNode targetRealm = (nRealmNode) n;
            if (tar.isQueue())
                queue = targetRealm.getSession().findQueue(tar.getAttributes());
            else
                channel = targetRealm.getSession().findChannel(tar.getAttributes());
            if (tar.isQueue())
                jsc.deleteJoin(queue);
            else
                jsc.deleteJoin(channel);
        }
        catch (nBaseClientException e)
        {
            throw new nBaseAdminException(e);
        }
    }

    public void join(nNode n, boolean copy, int hops, String selector) throws nUnsupportedJoinException, nBaseAdminException
    {
        join(n, copy, hops, selector, true);
    }

    public void join(nNode n, boolean copy, int hops, String selector, boolean forwardSelector) throws nUnsupportedJoinException, nBaseAdminException
    {
        if (!isChannel()) throw new nUnsupportedJoinException(this.getAttributes().getName() + " is a not a channel");
        // A hop count of zero is accepted. Only negative counts are rejected.
        if (hops < 0) throw new nUnsupportedJoinException(hops + " is an invalid hop count.  Please enter a hop count >= 0");
        nQueue queue = null;
        nChannel channel = null;
        nNode parent = this.getParent();
        while (!(parent instanceof nRealmNode))
        {
            parent = parent.getParent();
        }
        nRealmNode source = (nRealmNode) parent;
        try
        {
            nChannel jsc = source.getSession().findChannel(this.getAttributes());
            nLeafNode tar = (nLeafNode) n;
            parent = tar.getParent();
            while (!(parent instanceof nRealmNode))
            {
                parent = parent.getParent();
            }
            nRealmNode targetRealm = (nRealmNode) parent;
            if (tar.isQueue())
                queue = targetRealm.getSession().findQueue(tar.getAttributes());
            else
                channel = targetRealm.getSession().findChannel(tar.getAttributes());

            if (tar.isQueue() == false)
            {
                jsc.joinChannel(channel, copy, hops, selector, forwardSelector);
            }
            else
            {
                // For a queue target, forwardSelector is not passed on.
                jsc.joinChannel(queue, copy, hops, selector);
            }
        }
        catch (nBaseClientException e)
        {
            throw new nBaseAdminException(e);
        }
    }

    public void join(nNode n, String selector) throws nUnsupportedJoinException, nBaseAdminException
    {
        if (!isChannel()) throw new nUnsupportedJoinException(this.getAttributes().getName() + " is a not a channel");
        nQueue queue = null;
        nChannel channel = null;
        nNode parent;
        try
        {
            parent = this.getParent();
            while (!(parent instanceof nRealmNode))
            {
                parent = parent.getParent();
            }
            nRealmNode source = (nRealmNode) parent;
            nChannel jsc = source.getSession().findChannel(this.getAttributes());
            nLeafNode tar = (nLeafNode) n;
            parent = tar.getParent();
            while (!(parent instanceof nRealmNode))
            {
                parent = parent.getParent();
            }
            nRealmNode targetRealm = (nRealmNode) parent;
            if (tar.isQueue())
                queue = targetRealm.getSession().findQueue(tar.getAttributes());
            else
                channel = targetRealm.getSession().findChannel(tar.getAttributes());

            if (tar.isQueue() == false)
            {
                jsc.joinChannel(channel, selector);
            }
            else
            {
                jsc.joinChannel(queue, selector);
            }
        }
        catch (nBaseClientException e)
        {
            throw new nBaseAdminException(e);
        }
    }

    public void archiveJoin(nNode n, String selector) throws nUnsupportedJoinException, nBaseAdminException
    {
        if (!isChannel()) throw new nUnsupportedJoinException(this.getAttributes().getName() + " is a not a channel");
        nNode parent;
        try
        {
            parent = this.getParent();
            while (!(parent instanceof nRealmNode))
            {
                parent = parent.getParent();
            }
            nRealmNode source = (nRealmNode) parent;
            nChannel jsc = source.getSession().findChannel(this.getAttributes());
            nLeafNode tar = (nLeafNode) n;
            parent = tar.getParent();
            while (!(parent instanceof nRealmNode))
            {
                parent = parent.getParent();
            }
            nRealmNode targetRealm = (nRealmNode) parent;
            if (tar.isQueue() == false)
            {
                // Archive joins accept only queues as the destination.
                throw new nUnsupportedJoinException("Archive destination only supports queues");
            }
            else
            {
                jsc.joinChannelToArchive(targetRealm.getSession().findQueue(tar.getAttributes()), selector);
            }
        }
        catch (nBaseClientException e)
        {
            throw new nBaseAdminException(e);
        }
    }

    protected abstract void getJoinDetailsFromServer() throws nBaseAdminException;

    /**
     * This handles three cases. A destination containing '@' is an outbound join that may be
     * remote. A null destination is an inbound join. Any other destination is an outbound join on
     * this node's own realm. The method returns false when the other end cannot be resolved yet.
     * In that case the join is handed to the realm with addJoin, except where the inbound source
     * cannot be found. It returns true otherwise, including after an exception has been logged.
     */
    protected boolean constructJoinInfo(nJoinInformation joinInfo)
    {
        try
        {
            if (isClosed) return false;
            String fullpath = joinInfo.getDestination();
            String joinKey = null;
            nLeafNode targetNode;
            String selector = null;
            int hopCount = 0;
            if (fullpath != null && fullpath.contains("@"))
            {
                StringTokenizer tokenizer = new StringTokenizer(fullpath, "@");
                String mynodeNamePath = tokenizer.nextElement().toString();
                String targetRealmName = tokenizer.nextElement().toString();

                nRealmNode target = getRealm().findRealm(targetRealmName);
                if (target == null)
                {
                    target = nNodeUtilities.findUserRealmNode(targetRealmName);
                    Vector knownClusters = nClusterNode.getKnownClusters();
                    if (knownClusters != null)
                    {
                        for (int i = 0; i < knownClusters.size(); i++)
                        {
                            nClusterNode cluster = (nClusterNode) knownClusters.elementAt(i);
                            // Any known cluster with the target realm's name replaces the earlier
                            // lookup with its master. The last matching cluster wins.
                            if (cluster.getName().equals(targetRealmName)) target = cluster.getMaster();
                        }
                    }
                }
                if (target == null)
                {
                    getRealm().addJoin(joinInfo, this);
                    return false;
                }

                targetNode = (nLeafNode) target.findNode(mynodeNamePath);
                if (targetNode == null || targetNode.isClosed)
                {
                    getRealm().addJoin(joinInfo, this);
                    return false;
                }

                // The key takes the form "<this path>:<remote path>@<realm>", with leading slashes
                // removed. For example, "a/ch:b/x@r2". statusUpdate builds its lookup keys the
                // same way.
                String remotePath = targetNode.getRelativePath(targetNode.getRealm()) + "@" + target.getRealm().getName();
                if (remotePath != null && remotePath.startsWith("/")) remotePath = remotePath.substring(1);
                joinKey = getRelativePath(getRealm()) + ":" + remotePath;
                if (joinKey != null && joinKey.startsWith("/")) joinKey = joinKey.substring(1);
                selector = joinInfo.getSelector();
                hopCount = joinInfo.getHopCount();
            }
            else
            {

                if (fullpath == null)
                {
                    // it is an inbound join,
                    boolean forwardRequests = joinInfo.allowPurgeRequests();
                    boolean archival = joinInfo.isArchival();
                    String sourceNode = joinInfo.getSource();

                    String sourceRealms = null;
                    // A source without '@' leaves the realm name null for the lookup below.
                    if (sourceNode.contains("@"))
                    {
                        StringTokenizer tokenizer = new StringTokenizer(joinInfo.getSource(), "@");
                        sourceNode = tokenizer.nextElement().toString();
                        sourceRealms = tokenizer.nextElement().toString();
                    }
                    nRealmNode realm = nNodeUtilities.findUserRealmNode(sourceRealms);
                    if (realm == null) return false;

                    nLeafNode soruceNode = (nLeafNode) realm.findNode(sourceNode);
                    if (soruceNode == null) return false;

                    // purge requests are not forwarded for this channel mode
                    if (soruceNode.getAttributes().getChannelMode() == nChannelAttributes.QUEUE_MODE) forwardRequests = false;
                    boolean foundOutbound = false;
                    Enumeration<nJoinDetails> nodes = soruceNode.getOutboundJoins();
                    while (nodes.hasMoreElements())
                    {
                        nJoinDetails jif = nodes.nextElement();
                        // The hop count comes from the source's outbound join that names this node
                        // and this realm. If there is no such join, no inbound join is recorded,
                        // but the method still returns true.
                        if (jif.getRemoteNode().getName().equals(getName()))
                        {
                            // now check this one is to this node
                            if (jif.getRealmName().equals(getRealm().getName()))
                            {
                                foundOutbound = true;
                                hopCount = jif.getHopCount();
                                break;
                            }

                        }
                    }
                    if (foundOutbound)
                    {
                        nJoinDetails jif;
                        // The inbound side gets one hop fewer than the outbound side, never going
                        // below zero. For example, 3 hops outbound gives 2 inbound, and 0 stays 0.
                        jif = new nJoinDetails(soruceNode, joinInfo.getSelector(), false, hopCount == 0 ? 0 : hopCount - 1, forwardRequests, archival);
                        addJoinToInboundJoins(jif);
                        setChanged();
                        // send to console
                        notifyObservers(jif);
                    }
                    return true;

                }
                nNode n = getParent();
                while (!((n instanceof nRealmNode)))
                {
                    n = n.getParent();
                }
                nRealmNode source2 = (nRealmNode) n;
                String fromPath = getRelativePath(source2);
                targetNode = (nLeafNode) source2.findNode(fullpath);

                if (fullpath != null && fullpath.startsWith("/")) fullpath = fullpath.substring(1);
                if (fromPath != null && fromPath.startsWith("/")) fromPath = fromPath.substring(1);

                // Local joins are keyed as "<from>:<destination>@<realm>". For example,
                // "a/ch:b/x@r1".
                joinKey = fromPath + ":" + fullpath + "@" + source2.getName();
                if (targetNode == null)
                {
                    if (getRealm() != null) getRealm().addJoin(joinInfo, this);
                    return false;
                }

                String channelPath1 = targetNode.getRelativePath(source2);
                String channelPath2 = joinInfo.getDestination();
                if (!channelPath2.startsWith("/")) channelPath2 = "/" + channelPath2;

                if (!channelPath1.startsWith("/")) channelPath1 = "/" + channelPath1;
                // The selector and hop count are taken only if the resolved node's path matches
                // the destination, ignoring case and a leading slash. Otherwise the join is
                // recorded with a null selector and 0 hops.
                if (channelPath2.equalsIgnoreCase(channelPath1))
                {
                    selector = joinInfo.getSelector();
                    hopCount = joinInfo.getHopCount();
                }

            }

            boolean forwardRequests = joinInfo.allowPurgeRequests();
            boolean archival = joinInfo.isArchival();
            // purge requests are not forwarded for this channel mode
            if (targetNode.getAttributes().getChannelMode() == nChannelAttributes.QUEUE_MODE) forwardRequests = false;

            nJoinDetails detailsToSend = new nJoinDetails(targetNode, selector, true, hopCount, forwardRequests, archival);
            // add the outbound join
            myOutbound.putIfAbsent(joinKey, detailsToSend);
            // add the inbound join on the destination
            nJoinDetails inbound;
            inbound = new nJoinDetails(this, selector, false, hopCount == 0 ? 0 : hopCount - 1, forwardRequests, archival);
            targetNode.addJoinToInboundJoins(inbound);
            setChanged();
            targetNode.setChanged();
            notifyObservers(detailsToSend);// this is for the console to update
            targetNode.notifyObservers(inbound);

        }
        catch (Exception t)
        {
            nConstants.logger.error(t);// catch for any error as we shouldn't let this interfere the flow
        }
        return true;
    }

    protected void addJoinToInboundJoins(nJoinDetails inbound) throws nAdminIllegalArgumentException
    {
        // The key takes the form "<source channel>@<source realm>:<this node's absolute path>".
        // The first inbound join stored under a key is kept.
        String addBackKey = inbound.getFullChannelName() + "@" + inbound.getRealmName() + ":" + this.getAbsolutePath();
        myInbound.putIfAbsent(addBackKey, inbound);
    }

}
