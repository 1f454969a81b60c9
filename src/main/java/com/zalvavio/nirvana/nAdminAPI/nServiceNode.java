package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.nirvana.base.nChannelStatus;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelConnectionListener;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.p2p.nServiceFactory;
import com.zalvavio.nirvana.client.p2p.nServiceInfo;
import com.zalvavio.nirvana.nAdmin.nSecureChannel;

import java.util.BitSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Node wrapper for a P2P Service.
 */
public class nServiceNode extends nNode implements nPkgCloseListener
{
	/**
	 * The totals below hold the values from the latest status. statusUpdate stores them first and
	 * compares them with the myLast fields to work out the rates.
	 */
	private long myTotalNoOfConnections;
	private long myCurrentNumberOfEvents;
	private long myTotalConsumed;
	private long myTotalPublished;
	private nRealmNode myRealm;
	private final nServiceInfo myInfo;
	private final nServiceFactory myFactory;
	private final nSecureChannel myPhysicalChannel;
	private nQueue myClientQueue;
	private Hashtable<String, nConnectionDetails> myConnections = new Hashtable<String, nConnectionDetails>();

	protected nConnectionListener myListener = null;
	private final Listener myActualListener = new Listener();
	/**
	 * -1 means no ACL update count has been seen yet, so the first status only records a baseline.
	 */
	private int myACLUpdCount = -1;
	private long myLastNullUpdate;
	private nACL myACLs = null;
	private long myLastUpdate = 0;
	private float myPublishRate;
	private float myConsumedRate;
	private float myConnectionRate;
	private long myUsedSpace;
	/**
	 * A zero in these three means there is no earlier sample, so the next rate is reported as 0
	 * instead of being computed.
	 */
	private long myLastPub = 0;
	private long myLastCon = 0;
	private long myLastConnection = 0;
	
	@Override
	public void closed(nRealmNode target)
	{
		// Drops the realm reference once that realm closes. Close notices from any other realm are
		// ignored.
		if (target.equals(myRealm))
        {
			myRealm = null;
		}
	}

	/**
	 * Get the service name
	 * 
	 * @return the service name
	 */
	public String getName()
	{
		return myInfo.getName();
	}

	/**
	 * Get the local name of the service. Local node names must be unique within an admin client, so the node is
	 * named with a "p2p" prefix in front of the service name.
	 * 
	 * @return the local name used to reference the node
	 */
	public String getLocalName()
	{
		return myName;
	}

	/**
	 * Get the realm that the service is currently deployed on
	 * 
	 * @return the realm node that is the parent of the service
	 */
	public nRealmNode getRealm()
	{
		return myRealm;
	}

	/**
	 * Get the current number of connections on the service
	 * 
	 * @return int - the current number of connections on the service
	 */
	public int getCurrentNoOfConnections()
	{
		return myConnections.size();
	}

	/** {@inheritDoc} */
	public void addACLEntry(nACLEntry toAdd) throws nInsufficientPrivilegesException, nNodeException,
			nBaseAdminException
	{
		nACL acls = new nACL();
		acls.add(toAdd);
		addACLEntries(acls);
	}

	/** {@inheritDoc} */
	public void addACLEntries(nACL toAdd) throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException
	{
		try
		{
			synchronized (myRealm.myNamespaceLock)
			{
				fAclEntry[] fList = new fAclEntry[toAdd.size()];
				for (int x = 0; x < fList.length; x++)
				{
					fList[x] = convertTofAclList(toAdd.get(x));
				}
				String path[] = {  myPhysicalChannel.getName() };
				myRealm.mySession.addACLs(fList, path);
				// wait releases the namespace lock while waiting. It returns on a notify of that
				// lock or after 10 seconds, and a timeout is not reported as a failure.
				getRealm().myNamespaceLock.wait(10000);
			}
		}
		catch (Throwable e)
		{
			// Any failure, including an interrupted wait, is rethrown as nBaseAdminException with
			// the original as its cause.
			nBaseAdminException ex = new nBaseAdminException("Failed to perform the " + "ACL request:" + e.getMessage());
			ex.initCause(e);
			throw ex;
		}
	}

	/** {@inheritDoc} */
	public void removeACLEntry(nACLEntry toRemove) throws nInsufficientPrivilegesException, nNodeException,
			nBaseAdminException
	{
		nACL arr = new nACL();
		arr.add(toRemove);
		removeACLEntries(arr);
	}

	/** {@inheritDoc} */
	public void removeACLEntries(nACL toRemove) throws nInsufficientPrivilegesException, nNodeException,
			nBaseAdminException
	{
		try
		{
			synchronized (myRealm.myNamespaceLock)
			{
				fAclEntry[] fList = new fAclEntry[toRemove.size()];
				for (int x = 0; x < fList.length; x++)
				{
					fList[x] = convertTofAclList(toRemove.get(x));
				}
				String path[] = {  myPhysicalChannel.getName() };
				myRealm.mySession.delACLs(fList, path);
				getRealm().myNamespaceLock.wait(10000);
			}
		}
		catch (Throwable e)
		{
			nBaseAdminException ex = new nBaseAdminException("Failed to perform the " + "ACL request:" + e.getMessage());
			ex.initCause(e);
			throw ex;
		}
	}

	/** {@inheritDoc} */
	public void modACLEntry(nACLEntry toModify) throws nInsufficientPrivilegesException, nNodeException,
			nBaseAdminException
	{
		nACL arr = new nACL();
		arr.add(toModify);
		modACLEntries(arr);

	}

	/** {@inheritDoc} */
	public void modACLEntries(nACL toModify) throws nInsufficientPrivilegesException, nNodeException,
			nBaseAdminException
	{
		// A modification sends the same add request as addACLEntries.
		addACLEntries(toModify);
	}

	/**
	 * Set the ACL's on the service to be the following. This will replace any existing ACLs that are currently present
	 * on the service.
	 * 
	 * @param myACLs the list of ACLs to be set
	 * @throws nBaseAdminException if the ACLs cannot be set
	 * @throws nInsufficientPrivilegesException if the user has insufficient privileges to set the ACLs
	 */
	public void setACLs(nACL myACLs) throws nBaseAdminException, nInsufficientPrivilegesException
	{
		synchronized (this)
		{
			if (this.myACLs != myACLs)
			{
				this.myACLs = myACLs;
			}
			// Nothing is sent to the server unless the ACL changed shape since the last reset.
			if (this.myACLs.changedShape())
			{
				// The channel ACL is rebuilt from scratch, so entries dropped from myACLs do not
				// survive.
				myPhysicalChannel.getACL().clear();
				convertTofAclList(this.myACLs, myPhysicalChannel.getACL());
				try
				{
					nNode myOwner = myParent;
					// Walks up the parents to the realm node, whose session sends the ACL.
					while (!(myOwner instanceof nRealmNode))
					{
						myOwner = myOwner.myParent;
					}
					((nRealmNode) myOwner).mySession.setChannelACL(myPhysicalChannel);
					// The change flag is cleared only after the server accepted the ACL, so a
					// failed send leaves it marked as changed.
					this.myACLs.resetChange();
				}
				catch (nBaseClientException e)
				{
					// A server message containing "SECURITY" becomes
					// nInsufficientPrivilegesException. Any other client error becomes
					// nBaseAdminException.
					if (e.getMessage().contains("SECURITY"))
					{
						throw new nInsufficientPrivilegesException("Realm:" + getName()
								+ " Service : " + getName() + " Exception : " + e.getMessage());
					}
					else
					{
						throw new nBaseAdminException("Realm:" + getName() + " Exception : " + e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Get the current number of events in the channel on the service
	 * 
	 * @return the number of events queued in the service
	 */
	public long getCurrentNumberOfEvents()
	{
		return myCurrentNumberOfEvents;
	}

	/**
	 * Get the total number of consumed messages on the service
	 * 
	 * @return the total number of events consumed from the service
	 */
	public long getTotalConsumed()
	{
		return myTotalConsumed;
	}

	/**
	 * Get the total number of connections made to the service
	 * 
	 * @return the total connections added to the service
	 */
	public long getTotalNoOfConnections()
	{
		return myTotalNoOfConnections;
	}

	/**
	 * Get the total number of events published to the service
	 * 
	 * @return the total events published to the service
	 */
	public long getTotalPublished()
	{
		return myTotalPublished;
	}

	/**
	 * Get the current used space in the channel by the service
	 * 
	 * @return the current amount of used space
	 */
	public long getUsedSpace()
	{
		return myUsedSpace;
	}

	/**
	 * Get the rate per second at which events are being published to the service
	 * 
	 * @return the publish rate of the service
	 */
	public float getPublishRate()
	{
		// A rate older than the update interval plus 2000 ms reads as 0. For example, with an
		// interval of 5000, no update for over 7000 ms zeroes it.
		if ((myLastUpdate + myRealm.updateInterval + 2000) < System.currentTimeMillis())
		{
			myPublishRate = 0;
		}
		return myPublishRate;
	}

	/**
	 * Get the rate per second at which events are being delivered to the clients from the service
	 * 
	 * @return the consumed rate of the service
	 */
	public float getConsumedRate()
	{
		// Same staleness rule as getPublishRate.
		if ((myLastUpdate + myRealm.updateInterval + 2000) < System.currentTimeMillis())
		{
			myConsumedRate = 0;
		}
		return myConsumedRate;
	}	

    /**
     * Returns the rate per second at which new client connections are being made to the service
     * 
     * @return the connection rate of the service
     */
    public float getConnectionRate() {
        // Same staleness rule as getPublishRate.
        if ((myLastUpdate + myRealm.updateInterval + 2000) < System.currentTimeMillis()) {
            myConnectionRate = 0;
        }
        return myConnectionRate;
    }
	
	/**
	 * Get the list of ACLs for this service
	 * 
	 * @return the list of ACL entries
	 * @throws nBaseAdminException if the ACLs cannot be retrieved
	 */
	public nACL getACLs() throws nBaseAdminException
	{
		synchronized (this)
		{
			// The ACLs are read from the channel on the first call and cached after that.
			if (myACLs == null)
			{
				myACLs = convertToAdminAPI(myPhysicalChannel.getACL());
			}
		}
		return myACLs;
	}

	/** {@inheritDoc} */
	public void addListener(nConnectionListener listener)
	{
		// Only one listener is held. A new one replaces the old and is first given every current
		// connection.
		myListener = listener;
		for (nConnectionDetails d : myConnections.values()) {
			myListener.add(d);
		}
	}

	/** {@inheritDoc} */
	public void delListener()
	{
		myListener = null;
	}

	/**
	 * Check if the ServiceNode is currently available
	 * 
	 * @return true if active
	 */
	public boolean isActive()
	{
		try
		{
			// A failed lookup is logged at level 3 and reported as inactive.
			return myFactory.findService(getName()) != null;
		}
		catch (nIllegalArgumentException e)
		{

			fLogger.log.report(fLogger.sFailure, e);
			return false;
		}
	}

	/**
	 * Get service information
	 * 
	 * @return nServiceInfo object
	 */
	public nServiceInfo getInformation()
	{
		return myInfo;
	}

	protected void disconnected()
	{
		// The listener is told of every connection removal before the map is cleared.
		if (myListener != null)
		{
			for (nConnectionDetails d : myConnections.values())
			{
				myListener.del(d);
			}
		}
		myConnections.clear();

	}

	protected void reconnected()
	{

	}

	/**
	 * Constructs a new instance
	 * 
	 * @param info the service information
	 * @param parent the parent the service is for (realm/interface)
	 * @param factory the factory
	 * @param physicalChannel the physical channel
	 * @throws nBaseAdminException if no client queue is retrieved
	 */
	protected nServiceNode(nServiceInfo info, nRealmNode parent, nServiceFactory factory,
			nSecureChannel physicalChannel) throws nBaseAdminException
	{
		// The container constructor takes its realm branch for a realm parent.
		this(info, (nContainer) parent, factory, physicalChannel);
	}

	/**
	 * Constructs a new instance using the supplied node parent
	 * 
	 * @param info the service information
	 * @param parent the parent for the service node wrapper
	 * @param factory the factory
	 * @param physicalChannel the physical channel
	 * @throws nBaseAdminException if no client queue is retrieved
	 */
	protected nServiceNode(nServiceInfo info, nContainer parent, nServiceFactory factory,
			nSecureChannel physicalChannel) throws nBaseAdminException
	{
		super("p2p" + info.getName(), parent);
		myPhysicalChannel = physicalChannel;
		myFactory = factory;
		myInfo = info;

		if (parent instanceof nRealmNode)
		{
			myRealm = (nRealmNode) parent;
			myRealm.addCloseListener(this);
		}
		else
		{
			nNode temp = parent.getParent();
			while ((temp != null) && (myRealm == null))
			{
				if (temp instanceof nRealmNode)
				{
					myRealm = (nRealmNode) temp;
				}
				temp = temp.getParent();
			}
		}

		try
		{
			if (myRealm != null)
			{
				myClientQueue = myRealm.mySession.findQueue(new nChannelAttributes(myPhysicalChannel.getAttributes()));
				myClientQueue.addConnectionListener(myActualListener);
			}
		}
		catch (nBaseClientException e)
		{
			throw new nBaseAdminException("Exception occurred trying to add listener to channel "
					+ (myClientQueue != null ? myClientQueue.getName() : myPhysicalChannel.getName()));
		}
	}

	/**
	 * Looks for a connection.
	 * 
	 * @param toLookup  the connection information to look for
	 */
	protected void lookupConnection(nConnectionDetails toLookup)
	{
		// When the same id maps to a different object, the stored details are replaced with
		// toLookup. Unknown ids are ignored.
		nConnectionDetails toDel = myConnections.get((toLookup.getId()));
		if ((toDel != null) && (toDel != toLookup))
		{
			myConnections.remove(toLookup.getId());
			myConnections.put(toLookup.getId(), toLookup);
			if (myListener != null)
			{
				myListener.del(toDel);
				myListener.add(toLookup);
			}
		}
	}

	/**
	 * Updates the status using the information supplied in the specified object
	 * 
	 * @param status the information to update the status with, if null only observers are notified
	 */
	protected void statusUpdate(nChannelStatus status)
	{
		if (status != null)
		{
			myCurrentNumberOfEvents = status.getCurrentNumberOfEvents();
			myUsedSpace = status.getUsedSpace();
			// Seconds since the previous status. myLastUpdate still holds the old time at this
			// point.
			float timeSinceUpdate = ((System.currentTimeMillis() - myLastUpdate) / 1000.0f);

			// Rates compare this status's totals with the previous ones. For example,
			// myTotalPublished 500, myLastPub 300 and 2.0 s elapsed give 100 per second.
			myTotalNoOfConnections = status.getTotalNoOfConnections();
			myTotalPublished = status.getTotalPublished();
			myTotalConsumed = status.getTotalConsumed();
			if (myTotalNoOfConnections != 0)
			{
				if (myLastConnection == 0)
				{
					myConnectionRate = 0;
				}
				else
				{
					myConnectionRate = (myTotalNoOfConnections - myLastConnection) / timeSinceUpdate;
				}
				myLastConnection = myTotalNoOfConnections;
				// A drop in the total would give a negative rate, which is clamped to 0.
				if (myConnectionRate < 0)
				{
					myConnectionRate = 0;
				}
			}

			if (myTotalPublished != 0)
			{
				if (myLastPub == 0)
				{
					myPublishRate = 0;
				}
				else
				{
					myPublishRate = (myTotalPublished - myLastPub) / timeSinceUpdate;
				}
				myLastPub = myTotalPublished;
				if (myPublishRate < 0)
				{
					myPublishRate = 0;
				}
			}

			if (myTotalConsumed != 0)
			{
				if (myLastCon == 0)
				{
					myConsumedRate = 0;
				}
				else
				{
					myConsumedRate = (myTotalConsumed - myLastCon) / timeSinceUpdate;
				}
				myLastCon = myTotalConsumed;
				if (myConsumedRate < 0)
				{
					myConsumedRate = 0;
				}
			}

			myLastUpdate = System.currentTimeMillis();
			setChanged();
			try
			{
				notifyObservers();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			myLastNullUpdate = System.currentTimeMillis();
		}
		else
		{
			// A null update notifies observers only if more than 1000 ms have passed since the
			// last update of either kind. The timestamp is reset on every call, so null calls less
			// than a second apart never notify.
			if ((System.currentTimeMillis() - myLastNullUpdate) > 1000)
			{
				setChanged();
				try
				{
					notifyObservers();
				}
				catch (Throwable e)
				{
					fLogger.log.report(fLogger.sFailure, e);
				}
			}
			myLastNullUpdate = System.currentTimeMillis();
		}
		if (status != null)
		{
			// The first status records the server's ACL count without refreshing anything.
			if (myACLUpdCount == -1)
			{
				myACLUpdCount = status.getACLUpdateCount();
			}
			// A changed count refreshes the ACLs from the realm's channel list, but only when the
			// parent is a realm node.
			if (myACLUpdCount != status.getACLUpdateCount())
			{
				myACLUpdCount = status.getACLUpdateCount();
				try
				{
					if (myParent instanceof nRealmNode)
					{
						Vector chans = ((nRealmNode) myParent).mySession.getChannelStats();
						for (int x = 0; x < chans.size(); x++)
						{
							nSecureChannel tempChan = (nSecureChannel) chans.elementAt(x);
							// Channel names are matched ignoring case.
							if (tempChan.getName().equalsIgnoreCase(myPhysicalChannel.getName()))
							{
								nACL convertedACLs = convertToAdminAPI(tempChan.getACL());

								// Server entries are merged into the cached ACLs rather than
								// replacing them.
								getACLs().merge(convertedACLs);

								this.setChanged();
								try
								{
									notifyObservers(getACLs());
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					fLogger.log.report(fLogger.sFailure, e);
				}
			}
		}
	}

	@Override
	protected nACLEntry createACLEntry(String principal, BitSet permissions) throws nAdminIllegalArgumentException
	{
		return new nServiceACLEntry(principal, permissions);
	}

	@Override
	protected nACLEntry createACLEntry(nSecurityGroup group, BitSet permissions) throws nAdminIllegalArgumentException
	{
		return new nServiceACLEntry(group, permissions);
	}

	@Override
	protected nACLEntry createACLEntry(fAclGroup aclGroup, BitSet perms) throws nAdminIllegalArgumentException
	{
		return new nServiceACLEntry(aclGroup, perms);
	}

	/**
	 * Marks this node as changed
	 */
	protected void setHasChanged()
	{
		setChanged();
	}

	/**
     * Handle a new connection to the service
     * 
     * @param id
     *            the connection ID of the newly connected client
     * @param names
     *            the names of the newly connected client
     * @param hostName
     *            the host name of the newly connected client
     * @param version
     *            the client JVM version on the newly connected client
     * @param opVersion
     *            the client OS version on the newly connected client
     * @param opName
     *            the client OS name on the newly connected client
     * @param build
     *            the client build name of the newly connected client
     * @param buildDate
     *            the client build date of the newly connected client
     * @param isMulticastEnabled
     *            if the client supports Multicast
     * @param requirePriorityConnection 
     *            if the client requires priority connections
	 */
	protected void handleNewConnection(String id, String[] names, String hostName, String version, String opVersion,
			String opName, String build, String buildDate, boolean isMulticastEnabled, boolean requirePriorityConnection)
	{
		nConnectionDetails details = null;
		// Connection details known at realm level are shared, so one object lists every node the
		// connection uses.
		if (myParent instanceof nRealmNode)
		{
			details = ((nRealmNode) myParent).myConnections.get(id);
		}
		else
		{
			// Expects the root node to be an nRealmNode.
			details = ((nRealmNode) getRootNode()).myConnections.get(id);
		}
		if (details != null)
		{
			// Registers this node as a user of the shared connection and refreshes the client
			// details from this notice.
			details.myData.myUsers.put(this, "");
            details.myData.myJavaVersion = version;
            details.myData.myOSVersion = opVersion;
            details.myData.myOSName = opName;
            details.myData.myBuildName = build;
            details.myData.myBuildDate = buildDate;
            details.myData.isMulticastEnabled = isMulticastEnabled;
            details.myData.requirePriorityConnection = requirePriorityConnection;
			myConnections.put(id, details);
			if (myListener != null)
			{
				myListener.add(details);
			}
		}
		else
		{
			// Unknown ids get new details built with this node's realm.
			nConnectionDataContainer d = new nConnectionDataContainer(id, names, hostName, myRealm, version, opVersion, opName,
					build, buildDate, isMulticastEnabled, requirePriorityConnection);
			details = new nConnectionDetails(d);
			myConnections.put(id, details);
			if (myListener != null)
			{
				myListener.add(details);
			}
		}
	}

	/**
	 * Handle the removal of a connection
	 * 
	 * @param connectionId the ID of the disconnecting user
	 */
	protected void handleDelConnection(String connectionId)
	{
		nConnectionDetails details = myConnections.get(connectionId);
		// The id is removed from this node even when no details are stored for it.
		if ((details != null) && (details.myData.myUsers != null))
		{
			details.myData.myUsers.remove(this);
			if (myListener != null)
			{
				myListener.del(details);
			}
		}
		myConnections.remove(connectionId);
	}

	/**
	 * Adapts the channel connection callbacks. The ip address and bucket id are not passed on.
	 */
	private class Listener implements nChannelConnectionListener
	{

		@SuppressWarnings("synthetic-access")
		public void newConnection(String id, String[] names, String ipaddress, String bucket_id, String hostName,
				String version, String opVersion, String opName, String build, String buildDate, boolean isMulticastEnabled, boolean requirePriorityConnection)
		{
			handleNewConnection(id, names, hostName, version, opVersion, opName, build, buildDate, isMulticastEnabled, requirePriorityConnection);
		}

		@SuppressWarnings("synthetic-access")
		public void delConnection(String id)
		{
			handleDelConnection(id);
		}
	}
}
