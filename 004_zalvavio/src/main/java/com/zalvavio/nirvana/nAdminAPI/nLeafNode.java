package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.nirvana.base.nChannelStatus;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelConnectionListener;
import com.zalvavio.nirvana.client.nJoinInformation;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.nAdmin.nSecureChannel;

import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The nLeafNode class provides a method of viewing a server object that can be read and/or written 
 * to over nirvana.  e.g. channels and queues.
 */
public class nLeafNode extends nNode implements nRemovable, nCopyable, nJoinable, nPkgCloseListener
{
	protected nChannel myClientChannel = null;
	protected nQueue myClientQueue = null;
	protected nChannelListener myListener;
    
	private nACL myACLs = null;
	private nSecureChannel myChannel;
	private nRealmNode myRealm;
	protected boolean isClosed = false;

	private float myCacheHitRatio;
	private long myTotalNoOfConnections;
	private long myCurrentNoOfConnections;
	protected long myCurrentNumberOfEvents;
	private long myLastEID;
	private long myTotalConsumed;
	private long myTotalPublished;
	private long myFanoutLatency;
	private float myPublishRate;
	private float myConsumedRate;
	private float myConnectionRate;
	private long myLastUpdate;
	private long myLastNullUpdate;
	private long myUsedSpace;
	private int myPercentageFreeInStore;
	private boolean isChannel;
	protected boolean gotJoins = false;
	
	protected Hashtable <String, nConnectionDetails>myConnections = new Hashtable<String, nConnectionDetails>();
	/**
	 * Inbound joins are keyed by the source node, and outbound ones by the string built in
	 * constructJoinInfo.
	 */
	protected Hashtable <nLeafNode, nJoinDetails>myInbound = new Hashtable<nLeafNode, nJoinDetails>();
	protected Hashtable <String, nJoinDetails>myOutbound = new Hashtable<String, nJoinDetails>();
	
	private long myLastPub = 0;
	private long myLastCon = 0;
	private long myLastConnection = 0;
	
	/**
	 * @see com.zalvavio.nirvana.nAdminAPI.nPkgCloseListener#closed(nRealmNode)
	 */
	@Override
	public void closed(nRealmNode r)
    {		
		// Only the realm this node belongs to detaches it. Afterwards myRealm and myChannel are
		// null, so realm-backed calls on this node fail.
		if (r.isMatch(myRealm))
		{
			myRealm = null;
			myChannel = null;
			myACLs = null;
			isClosed = true;
		}
    }
	
	/**
     * Gets the realm that the leaf node is in
     * 
     * @return nRealmNode - Returns the realm the leaf node is in  
     */
    public nRealmNode getRealm()
    {
        return myRealm;
    }
	
	
	/**
	 * This method returns the absolute path of the leaf node 
	 * for example /Realm1/Directory1/Channel1
	 * @return String - Returns the absolute path of the leaf node
	 */
	@Override
	public String getAbsolutePath()
	{
	    //We do this as absolute path is used a lot and therefore requires caching
	    if (myAbsolutePath == null)
	    {
    		// Walks up to the root collecting ancestors. The root itself and clustered realm nodes
    		// add no segment. For example, root, realm R1, directory D and then this node C give
    		// "/R1/D/C". The result is cached and this method never clears it.
    		nNode c = myParent;
    		
    		//Is a stack as we will create them in the wrong order
    		Stack s = new Stack();
    		
    		while(c != null)
    		{
				if (c instanceof nRealmNode)
				{
					if (c.myParent != null && (!(((nRealmNode)c).isClustered())) )
						s.push(c);
				}
				else
				{
					if (c.myParent != null)	s.push(c);
				}
				c = c.myParent;
			}
			
			this.myAbsolutePath = "";
			
			while (!s.isEmpty())
			{
				nNode n = (nNode)s.pop();
				myAbsolutePath += "/" + n.getName();
			}
			
			// A node without a parent gets "/" alone.
			if (myParent != null)
				myAbsolutePath += "/" + myName;
			else
				myAbsolutePath = "/";
	    }
		return myAbsolutePath;
	}
	
	/**
     * Gets the cache hit ratio just as it is presented in the Nirvana diagnostic
     * 
     * @return float - Returns the current cache hit ratio for the channel
     */
    public float getCacheHitRatio() {
        return myCacheHitRatio;
    }

    /**
     * Gets the currently connected clients just as it is presented in the Nirvana diagnostic
     * 
     * @return long - Returns the current connected clients
     */
    public long getCurrentNoOfConnections() {
        return myCurrentNoOfConnections;
    }
    
    /**
     * Gets the current number of events just as it is presented in the Nirvana diagnostic
     * 
     * @return long - Returns the number of events currently on the channel
     */
    public long getCurrentNumberOfEvents() {
        return myCurrentNumberOfEvents;
    }

    /**
     * Gets the last event published to the channel
     * 
     * @return long -Returns the EID of the last event
     */
    public long getLastEID() {
        return myLastEID;
    }
    
    /**
     * Gets the percentage of free space just as it is presented in the Nirvana diagnostic
     * 
     * @return int - Returns the present percentage of free space
     */
    public int getPercentageFreeInStore() {
        return myPercentageFreeInStore;
    }
    
    /**
     * Gets the total number of events consumed just as it is presented in the Nirvana diagnostic
     * 
     * @return long - Returns the present total number of events consumed on the channel
     */
    public long getTotalConsumed() {
        return myTotalConsumed;
    }

    /**
     * Gets the total number of connections just as it is presented in the Nirvana diagnostic
     * 
     * @return long - Returns the total number of connections so far
     */
    public long getTotalNoOfConnections() {
        return myTotalNoOfConnections;
    }
    
    /**
     * Gets the total number of events published just as it is presented in the Nirvana diagnostic
     * 
     * @return long - Returns the total number of events published so far
     */
    public long getTotalPublished() {
        return myTotalPublished;
    }

    /**
     * Gets the rate (events/sec) at which events have been published since the last diagnostic
     * 
     * @return float - Returns the rate at which events have been published
     */
    public float getPublishRate() {
    	nRealmNode rn = getRealm();
    	
    	// Reports 0 when the realm is closed, or when no status arrived within the realm's update
    	// interval plus 2 seconds. For example, with a 5000 ms interval and the last update at
    	// time t, this returns 0 once the clock passes t+7000. The stored rate is zeroed as well.
    	if (rn == null) {
    		myPublishRate = 0;
    	} else if (myLastUpdate + rn.updateInterval + 2000 < System.currentTimeMillis()) {
    		myPublishRate = 0;
    	}
    	
        return myPublishRate;
    }
    
    /**
     * Gets the fan out time (ms) just as it is presented in the Nirvana diagnostic
     * 
     * @return float - Returns the time for events to be propagated to all clients
     */
    public float getFanoutTime() {
    	// The stored latency is divided by 10, so a stored value of 25 returns 2.5.
    	return (float)myFanoutLatency/(float)10;
    }

    /**
     * Gets the rate (events/sec) at which events have been consumed since the last diagnostic
     * 
     * @return float - Returns the rate at which events were consumed
     */
    public float getConsumedRate() {
    	nRealmNode rn = getRealm();
    	
    	// Same staleness rule as the publish rate, but with 1 second of slack instead of 2.
    	if (rn == null) {
    		myConsumedRate = 0;
    	} else if (myLastUpdate + rn.updateInterval + 1000 < System.currentTimeMillis()) {
    		myConsumedRate = 0;
    	}
    	
        return myConsumedRate;
    }
    
    /**
     * Gets the rate (events/sec) at which connections have been made since the last diagnostic.
     * 
     * @return float - Returns the rate at which connections where made
     */
    public float getConnectionRate() {
    	nRealmNode rn = getRealm();
    	
    	// Zeroed under the same rule as the consumed rate.
    	if (rn == null) {
    		myConnectionRate = 0;
    	} else if (myLastUpdate + rn.updateInterval + 1000 < System.currentTimeMillis()) {
    		myConnectionRate = 0;
    	}

        return myConnectionRate;
    }

    /**
     * Gets the amount of disk space just as it is presented in the Nirvana diagnostic
     * 
     * @return long - Returns the amount of disk space being used by the channel
     */
    public long getUsedSpace() {
        return myUsedSpace;
    }

    /**
     * Invokes the server to free unused space
     * @throws nBaseClientException
     */
    public void freeUnusedSpace() throws nBaseClientException
    {
    	// Requires an open realm, since closed() nulls both myRealm and myChannel.
    	myRealm.mySession.defragStorage(myChannel.getName());
    }
    
    /**
     * Returns the channel attributes of the underlying nChannel / nQueue
     * @return nChannelAttributes - Returns the channel attributes of the underlying nChannel / nQueue
     */
    public nChannelAttributes getAttributes()
    {
    	return new nChannelAttributes(myChannel.getAttributes());
    }

    /**
     * This method finds the channel configured as the depository for dead events for that channel
     * @return the dead event channel if one is configured else null;
     */
    public nLeafNode findDeadEventStore() {
    	// A handler id of 0 means none is configured, and null is returned.
    	long id = myChannel.getAttributes().getDeadEventHandler();
    	if (id != 0) {
    		return myRealm.findNodeById(id);
    	}
    	return null;
    }
    
    /**
     * Returns an enumeration of current inbound joins.  This method will probably have to be called
     * on every diag to ensure that the list is current
     * 
     * @see nJoinDetails
     * @return Enumeration of nJoinDetails objects for all inbound connections
     */
    public Enumeration<nJoinDetails> getInboundJoins() { return myInbound.elements();}
    
    /**
     * Returns an enumeration of current outbound joins.  This method will probably have to be called
     * on every diag to ensure that the list is current
     * 
     * @see nJoinDetails
     * @return Enumeration of nJoinDetails objects for all outbound connections
     */
    public Enumeration<nJoinDetails> getOutboundJoins() { return myOutbound.elements();}
    
    /**
     * Gets the number of outbound joins this channel has
     * @return The number of outbound joins this channel has
     */
    public int getOutboundJoinCount() {return myOutbound.size();}
    
    /**
     * Gets the number of inbound joins this channel has
     * @return The number of inbound joins this channel has
     */
    public int getInboundJoinCount() {return myInbound.size();}
    
    /**
     * Returns true if this is a channel, false if it is a queue
     * @return whether this is a channel 
     */
    public boolean isChannel() { return isChannel;}
    
    /**
     * Returns true if this is a queue, false if it is a channel
     * @return whether this is a queue 
     */
    public boolean isQueue() { return !isChannel;}
	
	/**
	 * This method indicates if a channel is cluster wide
	 * @return true if the channel is cluster wide i.e. have cluster wide joins & publish restrictions
	 */
	public boolean isClusterWide()
	{
		if (isChannel())
			return getAttributes().isClusterWide();
		else
			return getAttributes().isClusterWide();
	}	

	
	/**
     * Adds an ACL entry
     * 
     * @param cte nChannelACLEntry to add
     * @throws nBaseAdminException
     * @see nChannelACLEntry
     */
    public void addACLEntry(nACLEntry cte) throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException 
    {
    	nACL alist = new nACL();
    	alist.add(cte);
    	addACLEntries(alist);
    }

    /**
     * Adds ACL entries 
     * @param alist nACL of entries to add
     * @throws nBaseAdminException
     */
    public void addACLEntries(nACL alist) throws nBaseAdminException 
    {
    	try
    	{
	    	// The namespace lock is held while the request is sent. wait() then releases it while
	    	// blocking for up to 10 seconds or until notified, and a timeout returns normally.
	    	// Every failure, including a closed realm, surfaces as nBaseAdminException.
	    	synchronized (myRealm.myNamespaceLock)
	    	{
    	    	fAclEntry [] acls = new fAclEntry[alist.size()];
    	    	for (int i=0;i<acls.length;i++)
    	    	{
    				acls[i] = convertTofAclList(alist.get(i));
    	    	}
    	    	myRealm.mySession.addACLs(acls,new String []{this.getAbsolutePath()});
    	    	getRealm().myNamespaceLock.wait(10000);
	    	}
		}
		catch(Throwable e)
		{
			throw new nBaseAdminException("Failed to add ACLs",e);
		}
    }

    /**
     * Removes an ACL entry
     * @param cte nChannelACLEntry to remove
     * @throws nBaseAdminException
     * @see nChannelACLEntry
     */
    public void removeACLEntry(nACLEntry cte) throws nInsufficientPrivilegesException,nNodeException,nBaseAdminException
    {
    	nACL alist = new nACL();
    	alist.add(cte);
    	removeACLEntries(alist);
    }
    
    /**
     * removes ACL entries
     * @param alist nACL of entries to remove
     * @throws nBaseAdminException
     */
    public void removeACLEntries(nACL alist) throws nBaseAdminException 
    {
    	try
    	{    
    		// Same locking and 10-second wait as addACLEntries.
    		synchronized (myRealm.myNamespaceLock)
			{
    			fAclEntry [] acls = new fAclEntry[alist.size()];
    			for (int i=0;i<acls.length;i++)
    			{
    				acls[i] = convertTofAclList(alist.get(i));
    			}
    			myRealm.mySession.delACLs(acls,new String []{this.getAbsolutePath()});
    			getRealm().myNamespaceLock.wait(10000);
            }
		}
		catch(Throwable e)
		{
			throw new nBaseAdminException("Failed to remove ACLs",e);
		}
    }

    /**
     * Modifies an ACL Entry for Nirvana Channel (Not groups)
     * @param cte nChannelACLEntry to modify
     * @throws nBaseAdminException
     * @see nChannelACLEntry
     */
    public void modACLEntry(nACLEntry cte) throws nInsufficientPrivilegesException,nNodeException,nBaseAdminException 
    {
    	nACL alist = new nACL();
    	alist.add(cte);
    	modACLEntries(alist);
    }
    
    /**
     * modifies ACL entries 
     * @param alist nACL of entries to modify
     * @throws nBaseAdminException
     * @see nChannelACLEntry
     */    
    public void modACLEntries(nACL alist) throws nInsufficientPrivilegesException,nNodeException,nBaseAdminException 
    {
    	// A modification is sent as an add of the same entries.
    	addACLEntries(alist);
    }
    
    /**
     * Sets the ACL list for the underlying Nirvana Channel DON'T use for Groups
     * @throws nBaseAdminException
     * @see nChannelACLEntry
     */
    public void setACLs(nACL acls) throws nInsufficientPrivilegesException, nBaseAdminException 
	{		
		try
		{
		    // When no list had been loaded yet, a fresh one is created and the final wait is
		    // skipped.
		    boolean wait = true;
			//Wait for load
			synchronized (this)
			{
			    if (this.myACLs == null)
			    {
			        wait = false;
			        myACLs = new nACL();
			    }
			}
			
			synchronized (this.myACLs)
			{
				//If it's not the same list then empty it and add its content
				if (myACLs != acls)
				     this.myACLs.copy(acls);
				
				//Clear the old attribute set for the new ACL list
				myChannel.getACL().clear();
				
				convertTofAclList(this.myACLs,myChannel.getACL());
		
				// Cluster-wide channels are set through the cluster master's session when a
				// cluster with a master exists. Otherwise, and for all other channels, this
				// realm's session is used.
				if (myChannel.getAttributes().isClusterWide() == true)
				{
					boolean clusterHandled = false;
					
					if ((myRealm.getCluster() != null) && (myRealm.getCluster().getMaster() != null))
					{
						clusterHandled = true;
						myRealm.getCluster().getMaster().mySession.setChannelACL(myChannel);
					}
					if (clusterHandled == false)
					{
						myRealm.mySession.setChannelACL(myChannel);	
					}
				}
				else
				{
					myRealm.mySession.setChannelACL(myChannel);
				}
					
				// The change flag is reset before waiting up to 10 seconds on the list, which
				// releases its monitor meanwhile.
				this.myACLs.resetChange();
				if (wait == true)
					this.myACLs.wait(10000);
			}
		}
		catch(Throwable e)
		{
		  // An error whose message contains "SECURITY" becomes nInsufficientPrivilegesException,
		  // and everything else becomes nBaseAdminException.
		  if (e.getMessage() != null && e.getMessage().contains("SECURITY"))
		    throw new nInsufficientPrivilegesException("Realm  :"+getName()+" failed to set ACLs - "+e);
		  else
		    throw new nBaseAdminException("Realm:"+getName()+" failed to set ACLs",e);
		}
	}

    /**
     * Gets the ACLs for the underlying Channel 
     * DON'T use for Groups
     * @return nACL with all the ACLs getup
     * @throws nBaseAdminException
     */
    public nACL getACLs() throws nBaseAdminException  
	{ 
    	synchronized (this) 
    	{
    		// Converted from the channel once; every later call returns the same instance, so
    		// callers share it.
    		if (myACLs == null)
    			myACLs = convertToAdminAPI(myChannel.getACL());
		}
		return myACLs;
	}
    
    public void addListener(nConnectionListener l) throws nBaseAdminException 
    {
    	// Only the first listener is kept, and later calls do nothing until delListener clears it.
    	// For a queue the wrapper is created but not registered with anything.
    	if (myListener == null)
    	{
    		myListener = new nChannelListener(l);
    		if (isChannel())
	    		try 
		    	{
					myClientChannel.addConnectionListener(myListener);
				} 
		    	catch (nBaseClientException e) 
				{
		    		throw new nBaseAdminException("Failed adding connection listener to channel " + this.getAttributes().getName(),e);
				}
    	}
    }
    
    public void delListener() throws nBaseAdminException 
    {
    	// myListener is cleared only after removal succeeds.
    	if (myClientChannel != null)
	    {
	    	try 
	    	{
				myClientChannel.removeConnectionListener();
				myListener = null;
			} 
	    	catch (nBaseClientException e) 
			{
	    		throw new nBaseAdminException("Unknown exception : removing connection listener from channel " + this.getAttributes().getName(),e);
			}
	    }
    }
    	
    protected void disconnected()
	{
		// Each known connection is reported as removed before the map is replaced with an empty
		// one.
		Enumeration<nConnectionDetails> e = this.myConnections.elements();
		
		while(e.hasMoreElements())
		{
			nConnectionDetails d = e.nextElement();
			if (myListener != null)
				myListener.delConnection(d.getId());
		}
		this.myConnections = new Hashtable<String, nConnectionDetails>();
	}
	

    protected void reconnected() { }

	/**
     * Constructor
     * 
     * @param name - String - The name given to the channel node i.e. the channel name minus the realm name
     * @param channel - nSecureChannel - The channel object used to talk to the Nirvana server
     * @param parent - nNode - The parent of this object
     */
    protected nLeafNode (String name,nSecureChannel channel, nNode parent) 
    {
       	super(name, parent);
       	this.myChannel = channel;
       	
       	nNode p = parent;
       	// Channel mode 101 makes this node a queue; any other mode makes it a channel.
       	isChannel = (myChannel.getAttributes().getChannelMode()!=101);
       	
       	// Stops at the nearest realm ancestor and registers for its close, so closed() can detach
       	// this node.
       	while (p != null && myRealm == null)
       	{
       		if (p instanceof nRealmNode)
       		{
       			myRealm = (nRealmNode)p;
       			myRealm.addCloseListener(this);
       		}
       		
       		p = p.myParent;
       	}
       	
       	if (isChannel())
       	{
       		// Failures here are swallowed, which can leave myClientChannel or myClientQueue null.
       		// Join loading is queued only when updates are enabled.
       		try
			{
				myClientChannel = myRealm.mySession.getChannel(myChannel.getAttributes());
				if (nRealmNode.enabledUpdates()) {
					myRealm.addGetJoin(this);
				}
			}
			catch(Exception e)
			{	
			}
       	}
       	else
       	{
       		try
			{
				myClientQueue = myRealm.mySession.getQueue(myChannel.getAttributes());
			}
			catch(Exception e)
			{	
			}
       		
       	}
    }

    
    @Override
    protected nACLEntry createACLEntry(String username, BitSet perms) throws nAdminIllegalArgumentException 
    {
     return new nChannelACLEntry(username,perms);
    }

    @Override
    protected nACLEntry createACLEntry(nSecurityGroup username, BitSet perms) throws nAdminIllegalArgumentException 
    {
     return new nChannelACLEntry(username,perms);
    }
    
    @Override
    protected nACLEntry createACLEntry(fAclGroup cle, BitSet bs) throws nAdminIllegalArgumentException 
    {
      return new nChannelACLEntry(cle,bs);
    }
    
    /**
     * Create a new (empty) ACL list
     * @return nACL that has been allocated
     */
    public static nACL createACL()
	{
    	return new nACL();
	}
    
    protected void statusUpdate(nChannelStatus stat)
    {
    	if (stat != null)
    	{
	    	myCacheHitRatio = stat.getCacheHitRatio();
	    	myCurrentNoOfConnections = stat.getCurrentNoOfConnections();
	    	myCurrentNumberOfEvents = stat.getCurrentNumberOfEvents();
	    	
	    	myLastEID = stat.getLastEID();
	    	myPercentageFreeInStore = stat.getPercentageFreeInStore();
	    	myUsedSpace = stat.getUsedSpace();
	    	
	    	myFanoutLatency = stat.getFanoutLatency();
	
	    	// Elapsed time since the previous status arrived. The totals compared below are still
	    	// the ones stored by the earlier call, because they are replaced only after all three
	    	// rates are worked out. Each rate is therefore the gap between the two previously
	    	// stored totals divided by this interval. For example, totals of 1000 then 1500 with 5
	    	// seconds elapsed give 100 events/sec.
	    	float seconds = (float)(System.currentTimeMillis()-myLastUpdate) / 1000;

	    	// A zero total leaves the connection rate untouched. The first non-zero total only
	    	// seeds the baseline and reports 0. A drop in the counter is clamped to 0 rather than
	    	// reported as a negative rate.
	    	if (myTotalNoOfConnections != 0) {
	    		if (myLastConnection == 0) {
	    			myConnectionRate = 0;
	    		} else {
	    			myConnectionRate = (float)(myTotalNoOfConnections - myLastConnection)/seconds;
	    		}
	    		myLastConnection = myTotalNoOfConnections;
	    		
	    		if (myConnectionRate<0) {
	    			myConnectionRate = 0;
	    		}
	    	}
	    	
	    	// Same rule as for connections: untouched while the total is zero, 0 on the first
	    	// sample, and never negative.
	    	if (myTotalPublished != 0) {
	    	if (myLastPub == 0)
	    	{
	    		myPublishRate = 0;
	    	}
	    	else
	    	{
	    		myPublishRate = (float)(myTotalPublished - myLastPub)/seconds;
	    	}
	    	
	    	myLastPub = myTotalPublished;
	    	
	    	if (myPublishRate<0) {
    			myPublishRate = 0;
    		}
	    	}
	    	
	    	// Same rule again, for consumed events.
	    	if (myTotalConsumed != 0) {
	    		if (myLastCon == 0) {
	    			myConsumedRate = 0;
		    	} else {
		    		myConsumedRate = (float)(myTotalConsumed - myLastCon)/seconds;
		    	}
		    	myLastCon = myTotalConsumed;
	    		
	    		if (myConsumedRate<0) {
	    			myConsumedRate = 0;
	    		}
	    	}
	    	
	    	myTotalNoOfConnections = stat.getTotalNoOfConnections();
	    	myTotalPublished = stat.getTotalPublished();
	    	myTotalConsumed = stat.getTotalConsumed();
	    	
	    	// Taken after the rates, so the staleness checks in the rate getters measure from this
	    	// update.
	    	myLastUpdate = System.currentTimeMillis();
	    	
	    	Vector joins = stat.getJoins();
	    	
	    	// Each join title is split on ':', '@' and '>' into at most four tokens, and any extra
	    	// tokens are dropped. For "a:b@c>7" the tokens are {a, b, c, 7}. The second token
	    	// names the destination node, the third its realm, and the fourth is parsed as a long
	    	// and passed to the join's update.
	    	for (int k = 0; k < joins.size(); k++) {
	    		String [] ss = new String[4];
	    		String title = (String) joins.elementAt(k);
	    		// jName is the title up to the first '>'. nameOfJoinDef is whatever follows its
	    		// first ':', with one leading '/' removed.
	    		String jName = title.substring(0,title.indexOf('>'));
	    		String nameOfJoinDef = jName.substring(jName.indexOf(":")+1); 
	    		if (nameOfJoinDef.startsWith("/")) nameOfJoinDef = nameOfJoinDef.substring(1);
	    		StringTokenizer st = new StringTokenizer(title,":@>");
	    		int i = 0;
	    		while (st.hasMoreElements()) {
	    			String token = st.nextElement().toString();
	    			if (i<ss.length)
	    				ss[i++] = token;
	    		}

	    		// A destination in another realm is keyed by this node's realm-relative path plus
	    		// the destination's relative path and realm name. If that lookup throws, jName
	    		// keeps the raw title prefix.
	    		if (!getRealm().getName().equals(ss[2])) {
	    			
	    			try {
	    				nRealmNode r = getRealm().findRealm(ss[2]);
	    				nLeafNode n = (nLeafNode) r.findNode(ss[1]);
	    				String relativeRealmPath = n.getRelativePath(getRealm()) + "@" + r.getName();
	    				if (relativeRealmPath.startsWith("/")) relativeRealmPath = relativeRealmPath.substring(1);
	    				jName = getRelativePath(getRealm()) + ":" + relativeRealmPath;
	    				if (jName.startsWith("/")) jName = jName.substring(1);
	    			} catch (Exception e) {
	    				
	    				// Cant handle
	    				
	    			}
	    			
	    		} else {
	    			
	    			// Local destinations are keyed from the absolute path, which starts with the
	    			// realm name.
	    			jName = getAbsolutePath() + ":" + nameOfJoinDef;
	    			if (jName.startsWith("/")) jName = jName.substring(1);
	    			
    			}		
	    		
	    		// Keys built in constructJoinInfo are relative to the realm, so a miss is retried
	    		// with the leading realm name and its separator cut off. For example,
	    		// "R1/Dir/Chan:x" becomes "Dir/Chan:x".
	    		nJoinDetails d = myOutbound.get(jName);
	    		if (d == null) {
	    			jName = jName.substring(getRealm().getName().length()+1);
	    			
	    			d = myOutbound.get(jName);
		    	}
		    	
	    		if (d != null) {
	    			d.update(Long.parseLong(ss[3]));
	    		}
	    	}
	    	
	    	// The joins vector is emptied once applied, so the same entries are not counted again.
	    	joins.removeAllElements();
	
	    	setChanged();
	    	// An observer failure is logged and does not abort the update.
	    	try
	    	{
	    		notifyObservers();
	    	}
	    	catch(Throwable e)
	    	{
	    		fLogger.log.report(3, e);
	    	}
	    	
	    	myLastNullUpdate = System.currentTimeMillis();
    	}
    	else
    	{
    		// With no status, observers are told only when more than one second has passed since
    		// the previous call. The timestamp is reset on every call, so null updates arriving
    		// less than a second apart notify nobody.
    		if (System.currentTimeMillis()-myLastNullUpdate>1000)
    		{
		    	setChanged();
		    	try
		    	{
		    		notifyObservers();
		    	}
		    	catch(Throwable e)
		    	{
		    		fLogger.log.report(3, e);
		    	}
    		}
		
    		myLastNullUpdate = System.currentTimeMillis();
    	}
    }
   
    class nChannelListener implements nChannelConnectionListener
    {
    	private nConnectionListener myListener;
    	
    	public nChannelListener(nConnectionListener l)
    	{
    		myListener = l;
    	}
    	
		public synchronized void newConnection(String ConnectionID,
				String[] principalname, String username,
				String SessionName, String sessionID, String myJavaVersion,
				String myOSVersion, String myOSName, String myBuildName,
				String myBuildDate, boolean isMulticastEnabled,
				boolean requirePriorityConnection)
		{
			// Connections the realm does not know are ignored. For a known one, the shared
			// connection data records this node's username and the client details, and the realm's
			// entry is stored here under the same id.
			nConnectionDetails parent = myRealm.myConnections.get(ConnectionID);

			if (parent != null)
			{
				parent.myData.myUsers.put(nLeafNode.this, username);
				parent.myData.myJavaVersion = myJavaVersion;
				parent.myData.myOSVersion = myOSVersion;
				parent.myData.myOSName = myOSName;
				parent.myData.myBuildName = myBuildName;
				parent.myData.myBuildDate = myBuildDate;
				parent.myData.isMulticastEnabled = isMulticastEnabled;
				parent.myData.requirePriorityConnection = requirePriorityConnection;
				nChannelConnectionDetails d = new nChannelConnectionDetails(
						parent.myData, username, sessionID, nLeafNode.this
								.getAbsolutePath());
				myConnections.put(ConnectionID, parent);
				myListener.add(d);
			}
		}

		public synchronized void delConnection(String connectionID)
		{
			// Removes this node's username from the shared connection data before the local entry
			// is dropped.
			nConnectionDetails parent = myConnections.get(connectionID);
			if (parent != null)
			{
				if (parent.myData != null)
				{
					if (parent.myData.myUsers != null)
					{
						parent.myData.myUsers.remove(nLeafNode.this);
					}
				}
			}
			myConnections.remove(connectionID);
			myListener.del(parent);
		}
    	
    }
    
    public void remove(boolean remChannel) throws nUnsupportedRemoveException, nNodeException
    {
    	// This node must sit under an nRealmNode, whose session performs the delete.
    	nNode p = getParent();
		
		while( !(p instanceof nRealmNode) )
			p = p.getParent();
		
		nRealmNode r = (nRealmNode) p;
		
    	if (isChannel())
		{
			try 
			{
				r.getSession().deleteChannel(getAttributes());
			}
			catch (nBaseClientException e) 
			{
				throw new nNodeException(e.getMessage());
			}
		} 
		else 
		{
			try
			{
				r.getSession().deleteQueue(getAttributes());
			}
			catch(nBaseClientException e)
			{
				throw new nNodeException(e.toString());
			}
		}
    }
    
	public void copy(nNode r, String channelName, boolean backingStore, nACL acl, nCommandStatus cb) throws nUnsupportedCopyException 
	{
		// r must be an nRealmNode or the cast fails. The copy objects are not kept; only their
		// construction is relied on.
		if (isChannel())
			new nPkgLeafCopy((nRealmNode)r,this,channelName,backingStore,acl, cb);
		else if (isQueue())
			new nPkgQLeafCopy(this, channelName, backingStore, acl, cb);
	}
	
    public void copy(String channelName, boolean backingStore, nACL acl, nCommandStatus cb) throws nUnsupportedCopyException 
    {
    	// The nearest realm ancestor serves as the target realm.
    	nNode p = getParent();
		
		while( !(p instanceof nRealmNode) )
			p = p.getParent();
		
		nRealmNode r = (nRealmNode) p;
		
    	if (isChannel())
			new nPkgLeafCopy(r,this,channelName,backingStore,acl, cb);
    	else if (isQueue())
			new nPkgQLeafCopy(this, channelName, backingStore, acl, cb);
    }
    
	public void copy(nNode r, boolean backingStore, nChannelAttributes ca, nACL acls, nCommandStatus cb) throws nUnsupportedCopyException 
	{
		if (isChannel())
			new nPkgLeafCopy((nRealmNode)r,this,ca.getName(),ca,backingStore,acls, cb);
		else if (isQueue())
			new nPkgQLeafCopy((nRealmNode)r,this,ca.getName(),ca,backingStore,acls, cb);
	}
	
	public void copy(nNode r, boolean backingStore, nChannelAttributes ca, nCommandStatus cb) throws nUnsupportedCopyException 
	{
		if (isChannel())
			new nPkgLeafCopy((nRealmNode)r,this,ca.getName(),ca,backingStore,null, cb);
		else if (isQueue())
			new nPkgQLeafCopy((nRealmNode)r,this,ca.getName(),ca,backingStore,null, cb);
	}
	
    public void copy(boolean backingStore, nChannelAttributes ca, nACL acls, nCommandStatus cb) throws nUnsupportedCopyException 
    {
    	nNode p = getParent();
		
		while( !(p instanceof nRealmNode) )
			p = p.getParent();
		
		nRealmNode r = (nRealmNode) p;
		
    	if (isChannel())
			new nPkgLeafCopy(r,this,ca.getName(),ca,backingStore,acls, cb);
    	else if (isQueue())
			new nPkgQLeafCopy(r,this,ca.getName(),ca,backingStore,acls, cb);
    }
    
    /**
     * Deletes a join to this channel
     * @param leaf The node to join to
     * @throws nUnsupportedJoinException if this channel does not support joins
     * @throws nBaseAdminException
     */
    public void deleteJoin(nNode leaf) throws nUnsupportedJoinException, nBaseAdminException
    {
       	if (!isChannel()) throw new nUnsupportedJoinException(getAttributes().getName()+" is a not a channel");
       	
    	nLeafNode destLeaf = null;
       	nChannel myDestinationChannel = null; 
       	nQueue myDestinationQueue = null;
    	
    	nNode p = getParent();
		while( !(p instanceof nRealmNode) )
			p = p.getParent();
		
		nRealmNode r = (nRealmNode) p;
		try
		{
			// The source channel is found through this node's realm session and the destination
			// through its own realm's session, so the two may be in different realms. leaf must be
			// an nLeafNode.
			nChannel myChannel = r.getSession().findChannel(getAttributes());
			
			destLeaf = (nLeafNode)leaf;
			p = destLeaf.getParent();
			while( !(p instanceof nRealmNode) )
				p = p.getParent();
			
			r = (nRealmNode) p;
			
			if (destLeaf.isQueue())
			{
				myDestinationQueue = r.getSession().findQueue(destLeaf.getAttributes());
			}
			else
			{
				myDestinationChannel = r.getSession().findChannel(destLeaf.getAttributes());
			}
			
			if (destLeaf.isQueue())
				myChannel.deleteJoin(myDestinationQueue);
			else
				myChannel.deleteJoin(myDestinationChannel);
		}
		catch (nBaseClientException e)
		{
			throw new nBaseAdminException(e);
		}
    }
    
    /**
     * Creates a join to this channel
     * @param leaf The node to join to
     * @throws nUnsupportedJoinException if this channel does not support joins
     * @throws nBaseAdminException
     */
    public void join(nNode leaf, boolean durable, int hopcount, String selector) throws nUnsupportedJoinException, nBaseAdminException
    {
    	// Collapsed joins are used by default.
    	this.join(leaf, durable, hopcount, selector, true);
    }
    
    /**
     * Creates a join to this channel 
     * @param leaf The node to join to
     * @param durable Whether this is a durable join
     * @param hopcount how many hops this join goes through (0 is one server)
     * @param selector The selector to use on this join - null value signifies no selection. Otherwise should be single valued XPATH expression
     * @param collapse Whether to use collapsed joins
     * @throws nUnsupportedJoinException if this channel does not support joins
     * @throws nBaseAdminException
     */
    public void join(nNode leaf, boolean durable, int hopcount, String selector, boolean collapse) throws nUnsupportedJoinException, nBaseAdminException
    {
    	if (!isChannel()) throw new nUnsupportedJoinException(getAttributes().getName()+" is a not a channel");
    	// Negative hop counts are rejected before any lookup.
    	if (hopcount < 0) throw new nUnsupportedJoinException (hopcount + " is an invalid hop count.  Please enter a hop count >= 0");
    	nLeafNode destLeaf = null;
       	nChannel myDestinationChannel = null; 
       	nQueue myDestinationQueue = null;
    	
    	nNode p = getParent();
		while( !(p instanceof nRealmNode) )
			p = p.getParent();
		
		nRealmNode r = (nRealmNode) p;
		try
		{
			nChannel myChannel = r.getSession().findChannel(getAttributes());
			
			destLeaf = (nLeafNode)leaf;
			p = destLeaf.getParent();
			while( !(p instanceof nRealmNode) )
				p = p.getParent();
			
			r = (nRealmNode) p;
			
			if (destLeaf.isQueue())
			{
				myDestinationQueue = r.getSession().findQueue(destLeaf.getAttributes());
			}
			else
			{
				myDestinationChannel = r.getSession().findChannel(destLeaf.getAttributes());
			}
			
			if (destLeaf.isQueue())
				myChannel.joinChannel(myDestinationQueue, durable, hopcount, selector);
			else
				myChannel.joinChannel(myDestinationChannel, durable, hopcount, selector, collapse);
		}
		catch (nBaseClientException e)
		{
			throw new nBaseAdminException(e);
		}
    }
    
    /**
     * Creates a join to this channel 
     * @param leaf The node to join to
     * @param selector The selector to use on this join - null value signifies no selection. Otherwise should be single valued XPATH expression
     * @throws nUnsupportedJoinException if this channel does not support joins
     * @throws nBaseAdminException
     */
    public void join(nNode leaf, String selector) throws nUnsupportedJoinException, nBaseAdminException
    {
    	if (!isChannel()) throw new nUnsupportedJoinException(getAttributes().getName()+" is a not a channel");
    	nLeafNode destLeaf = null;
       	nChannel myDestinationChannel = null; 
       	nQueue myDestinationQueue = null;
       	
    	try
    	{
    		nNode p = getParent();
    		while( !(p instanceof nRealmNode) )
    			p = p.getParent();
    		
    		nRealmNode r = (nRealmNode) p;
    		nChannel myChannel = r.getSession().findChannel(getAttributes());
    		
    		destLeaf = (nLeafNode)leaf;
    		p = destLeaf.getParent();
    		while( !(p instanceof nRealmNode) )
    			p = p.getParent();
    		
    		r = (nRealmNode) p;
    		
    		// Without a hop count, the two-argument joinChannel overloads are used.
    		if (destLeaf.isQueue())
    		{
    			myDestinationQueue = r.getSession().findQueue(destLeaf.getAttributes());
    			myChannel.joinChannel(myDestinationQueue,selector);
    		}
    		else
    		{
    			myDestinationChannel = r.getSession().findChannel(destLeaf.getAttributes());
    			myChannel.joinChannel(myDestinationChannel,selector);
    		}
    	}
		catch (nBaseClientException e)
		{
			throw new nBaseAdminException(e);
		}
    }
    
    /**
     * Creates an archive join to this channel 
     * @param leaf The node to join to
     * @param selector The selector to use on this join
     * @throws nUnsupportedJoinException if this channel does not support joins, or the destination does not support archive joins
     * @throws nBaseAdminException
     */
    public void archiveJoin(nNode leaf, String selector) throws nUnsupportedJoinException, nBaseAdminException
    {
    	if (!isChannel()) throw new nUnsupportedJoinException(getAttributes().getName()+" is a not a channel");
    	nLeafNode destLeaf = null;
       	nQueue myDestinationQueue = null;
       	
    	try
    	{
    		nNode p = getParent();
    		while( !(p instanceof nRealmNode) )
    			p = p.getParent();
    		
    		nRealmNode r = (nRealmNode) p;
    		nChannel myChannel = r.getSession().findChannel(getAttributes());
    		
    		destLeaf = (nLeafNode)leaf;
    		p = destLeaf.getParent();
    		while( !(p instanceof nRealmNode) )
    			p = p.getParent();
    		
    		r = (nRealmNode) p;
    		
    		// Only queue destinations are accepted for archive joins.
    		if (destLeaf.isQueue())
    		{
    			myDestinationQueue = r.getSession().findQueue(destLeaf.getAttributes());
    			myChannel.joinChannelToArchive(myDestinationQueue, selector);
    		} 
    		else
    		{
    			throw new nUnsupportedJoinException("Archive destination only supports queues");
    		}
    	}
		catch (nBaseClientException e)
		{
			throw new nBaseAdminException(e);
		}
    }
    
    /**
     * Loads the join information of this channel from the server, once
     * @throws nBaseAdminException 
     */
    protected void getJoinDetailsFromServer() throws nBaseAdminException
    {
    	// Does nothing when joins are unsupported or already loaded. gotJoins is set only after
    	// every entry is processed, so a failure leaves it false and the next call tries again.
    	if (!nRuntime.sSupportJoins) return;
    	if (gotJoins) return;
    	
        try
        {
            nJoinInformation [] inJoins = this.myClientChannel.getJoinInformation();
            for (nJoinInformation d:inJoins)
            {
                constructJoinInfo(d);
            }
            gotJoins = true;
            
        }
        catch(nBaseClientException e)
        {
            throw new nBaseAdminException("Unknown exception : Obtaining join info " + this.getAttributes().getName(),e);
		}
    }
    
    /**
     * Records one outbound join on this node and the matching inbound join on the destination.
     * Returns false when the destination cannot be resolved yet, in which case it is handed to the
     * realm through addJoin, except when there is no destination at all. Returns true otherwise,
     * including when an exception was caught and logged.
     */
    protected boolean constructJoinInfo(nJoinInformation di)
    {
        try
        {
            String destPath = di.getDestination(); 
            
            nRealmNode destRealm = null;
            String destString = null;
            String remoteRealm = null;
            nLeafNode destLeaf = null;
            String destName = null;
            String destinationString = null;
            String selector = null; 
            int hopcount = 0;
            
            // "name@realm" names a destination in another realm. That realm is looked up with
            // findRealm first and then by name in the realm list.
            if (destPath!=null && destPath.contains("@"))
            {
            	StringTokenizer st = new StringTokenizer(destPath,"@");
            	destLeaf = null;
            	
            	destName = st.nextElement().toString();
            	remoteRealm = st.nextElement().toString();
            	
            	destRealm = getRealm().findRealm(remoteRealm);
            	
            	if (destRealm == null)
            	{
                    Vector<nRealmNode> realms = getRealm().getRealmList();
                    for (int i = 0; i < realms.size(); i++){
                        if (realms.elementAt(i).getName().equals(remoteRealm)){
                            destRealm = realms.elementAt(i);
                            break;
                        }
                    }
            	}
            	
            	if (destRealm == null)
            	{
                    getRealm().addJoin(di,this);
                    return false;
            	}
            	
            	destLeaf = (nLeafNode)destRealm.findNode(destName);
            	if (destLeaf == null)
            	{
                    getRealm().addJoin(di,this);
                    return false;
            	}
            	
            	// The key has the form "<this path>:<destination path>@<realm>", each path
            	// relative to its realm with any leading '/' removed.
            	String relativeRealmPath = destLeaf.getRelativePath(destLeaf.getRealm()) + "@" + destRealm.getRealm().getName();
            	
    			if (relativeRealmPath.startsWith("/")) relativeRealmPath = relativeRealmPath.substring(1);
    			destinationString = getRelativePath(getRealm()) + ":" + relativeRealmPath;
    			if (destinationString.startsWith("/")) destinationString = destinationString.substring(1);				
            	
                selector = di.getSelector();
                hopcount = di.getHopCount();
            }
            else
            {
                if (destPath == null)
                {
                    fLogger.log.report(2, "Channel Join info for "+getRelativePath(getRealm())+" contains no destination");
                    return false;
                }

            	nNode p = getParent();
        		while( !(p instanceof nRealmNode) )
        			p = p.getParent();
        		
        		nRealmNode r = (nRealmNode) p;
        		
        		destString = getRelativePath(r);
            	destLeaf = (nLeafNode)r.findNode(destPath);
            	
            	if (destPath.startsWith("/")) destPath = destPath.substring(1);
        		if (destString.startsWith("/")) destString = destString.substring(1);
        		
            	// For example, this node at "/Dir1/Chan1" and a destination "/Dir2/Chan2" in realm
            	// R1 give the key "Dir1/Chan1:Dir2/Chan2@R1".
            	destinationString = destString + ":" + destPath + "@" + r.getName();
            	
            	if (destLeaf == null)
            	{
            	    if (getRealm() != null)
            	    {
                        getRealm().addJoin(di,this);
            	    }
            	    return false;
            	}
            	
            	String myRelative = destLeaf.getRelativePath(r);
            	
            	String tPath = di.getDestination();
            	if (!tPath.startsWith("/"))
            	{
            		tPath = "/" + tPath;
            	}
            	if (!myRelative.startsWith("/"))
            	{
            		myRelative = "/" + myRelative;
            	}
            	// Selector and hop count are taken only when the reported destination matches the
            	// resolved node's path, ignoring case and a leading '/'. Otherwise they stay null
            	// and 0.
            	if (tPath.equalsIgnoreCase(myRelative))
            	{
                    selector = di.getSelector();				
                    hopcount = di.getHopCount();
            	}
            }
			
			boolean supportsPurge = di.allowPurgeRequests();
			boolean isArchive = di.isArchival();
			
			// Joins whose destination has channel mode 101 never allow purge requests.
			if (destLeaf.getAttributes().getChannelMode() == 101)
			{
				supportsPurge = false;
			}
			
			nJoinDetails d = new nJoinDetails(destLeaf,selector, true, hopcount, supportsPurge, isArchive);
			this.myOutbound.put(destinationString, d);
			
			// The inbound side records one hop fewer, so a hop count of 0 becomes -1 there.
			nJoinDetails inbound = new nJoinDetails(this,selector, false, hopcount-1,supportsPurge, isArchive);
			destLeaf.myInbound.put(this, inbound);
			
			this.setChanged();
			destLeaf.setChanged();
			
			// Both nodes' observers are notified, each with its own side of the join.
			notifyObservers(d);
			destLeaf.notifyObservers(inbound);
        }
        catch (Exception e)
        {
            fLogger.log.report(3, e);
        }

        return true;
    }
}
