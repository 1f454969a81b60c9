package com.zalvavio.nirvana.server.store.dataGroups;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.collections.fast.String2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.base.events.nStreamStatusUpdate;
import com.zalvavio.nirvana.base.nDataGroup;
import com.zalvavio.nirvana.base.nDataGroupStatus;
import com.zalvavio.nirvana.base.nDataStream;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.config.cDataStreamConfig;
import com.zalvavio.nirvana.server.conflation.nConflationEngine;
import com.zalvavio.nirvana.server.handler.dataGroups.nDataGroupConflationFanout;
import com.zalvavio.nirvana.server.handler.dataGroups.nDataGroupPublisher;
import com.zalvavio.nirvana.server.handler.dataGroups.nDataGroupSnapshotImpl;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.storage.nStorage;
import com.zalvavio.nirvana.server.tlr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class cDataGroupManager extends nStorage 
{
	private static final String sFile = "datagroup.nst";
	private static final String sRevision = "Version:7";
	private final nDataGroup myDefaultGroup;
	private final Long2ObjectOpenAddressingHashMap<nDataGroup> myLongIndexDataGroups;
	private final String2ObjectOpenAddressingHashMap<nDataGroup> myStringIndexDataGroups;
	private final List<nRequestHandler> listenersToAll;
	private final Collection<nDataGroupStatus> dataGroupStatuses;
	private long[] myIds;
	private String[] myNames;
	private int numHiddenGroups = 0;
	private long myLastID = 0;
	private volatile boolean shapeChanged = false;
	
	public static final cDataGroupManager getInstance()
	{
		return tlr.getInstance().getDataGroupManager();
	}
	
	/**
	 * Returns the named data group.
	 * 
	 * @param aName The name of the data group
	 * @return The group requested or null if no such group exists.
	 */
	public static final nDataGroup getGroup(String aName) { return tlr.getInstance().getDataGroupManager().myStringIndexDataGroups.get(aName); }
	
	/**
	 * Returns the data group with the given ID.
	 * 
	 * @param aID The ID of the data group.
	 * @return The group requested or null if no such group exists.
	 */
	public static final nDataGroup getGroup(long aID) 
	{
		// ID 0 always maps to the default group, which is kept outside both indexes.
		if (aID == 0) return tlr.getInstance().getDataGroupManager().myDefaultGroup;
		return tlr.getInstance().getDataGroupManager().myLongIndexDataGroups.get(aID); 
	}

	/**
	 * Returns a collection of groups that match the passed in filter.
	 * 
	 * @param aFilter The filter to use when returning a list of groups.
	 * @return A collection of data groups matching the filter.
	 */
	public synchronized Collection<nDataGroup> getDataGroups(String aFilter) 
	{ 
		return getDataGroups(aFilter, null);
	}

	/**
	 * Returns a collection of groups that match the passed and who the user has permissions on
	 * 
	 * @param aFilter The filter to use when returning a list of groups.
	 * @param subject The subject to match authorisation agaisnt
	 * 			If it is null no authorisation checking will be done
	 * @return A collection of data groups matching the filter.
	 */
	public synchronized Collection<nDataGroup> getDataGroups(String aFilter, fSubject subject) 
	{ 
		Vector<nDataGroup> filteredList = new Vector<nDataGroup>();

		Collection<nDataGroup> allGroups = myStringIndexDataGroups.values();
		for (nDataGroup group : allGroups)
		{
			// Access is granted when there is no subject, when the subject is an owner, or when it
			// is a publisher.
			boolean isAuthed = !(subject != null && !group.containsOwner(subject)) || group.containsPublisher(subject);
			boolean show = (isAuthed && !group.isHidden());
			if(show)
			{
				boolean filter = (aFilter==null || group.getName().startsWith(aFilter));   
				if(filter)
				{
					filteredList.add(group.getClone());
				}   
			}   
		}
		return filteredList;
	}
	
	/**
	 * Returns the statuses of the visible data groups that have changed, or of all of them.
	 * 
	 * @param anAllData if true, statuses are returned whether or not they have changed
	 * @return A collection of data group statuses.
	 */
	public synchronized Collection<nDataGroupStatus> getDataGroupStatuses(boolean anAllData) 
	{
		// The same collection instance is filled on every call and is cleared first. The caller
		// receives a copy of it.
		dataGroupStatuses.clear();
		Collection<nDataGroup> allGroups = myStringIndexDataGroups.values();
		for (nDataGroup group : allGroups)
		{
			boolean show = (!group.isHidden());
			
			if( show )
			{
				nDataGroupStatus status = group.getStatus(anAllData);
				if (status != null && (status.hasChanged() || anAllData))
				{
					dataGroupStatuses.add(status);
					// The changed flag is reset once the status is collected, so each change is
					// reported once unless anAllData is set.
					status.setChanged(false);
				}
			}
		}
		return new ArrayList<nDataGroupStatus>(dataGroupStatuses);
	}

	/**
	 * Returns a list of all groups that contain the named name.
	 * @param list
	 * @param aName
	 */
	public synchronized void getGroupsContaining(ArrayList<nDataGroup> list, nDataGroup aName) 
	{
		Collection<nDataGroup> allGroups = myStringIndexDataGroups.values();
		for (nDataGroup group : allGroups)
		{
			nDataStream s = group.get(aName.getName());
			if (s != null) list.add(group);
		}
	}

	/**
	 * Returns the number of data groups that the server is aware of.
	 * @return the number of data groups that the server is aware of.
	 */
	public int getNumberOfDataGroups() 
	{ 
		return getNumberOfDataGroups(true);
	}
	
	/**
	 * Returns the number of data groups that the server is aware of.
	 * @return the number of data groups that the server is aware of.
	 */
	public int getNumberOfDataGroups(boolean includeHidden) 
	{
		if(includeHidden)
			return myLongIndexDataGroups.size(); 
		// The visible count is the total minus numHiddenGroups, which is kept in step by
		// addGroup, removeGroup and loadState.
		return myLongIndexDataGroups.size()-numHiddenGroups; 
	}
	
	/**
	 * Returns the default data group
	 * @return nDataGroup
	 */
	public nDataGroup getDefaultGroup() 
	{
		return myDefaultGroup;
	}
	
	/**
	 * Handles a client connecting to the server.
	 * @param aRH The request handler for the connecting client
	 * @param admin if an admin connected
	 * @throws Exception if an error occurred
	 */
	public void clientConnected(nRequestHandler aRH, boolean admin) throws Exception 
	{
		// An existing stream is looked up by stream ID. Admins are also looked up among the snoop
		// streams.
		nDataStream ds = myDefaultGroup.get(aRH.getStreamId());
		if (admin && ds == null)
		{
			ds = myDefaultGroup.getSnoop(aRH.getStreamId());
		}
		if (ds == null) 
		{
			ds = new nDataStream(aRH.getStreamId(), aRH.getConnection().getSubject().toString());
			ds.setUserObject(aRH);
			ds.setAdmin(admin);
			if (fLogger.canLog(fLogger.sSuccess)) fLogger.println(fLogger.sSuccess,"DataGroup> Registered " + aRH.getStreamId());
			// Non-admin streams join the default group and are announced with update type 1. Admin
			// streams become snoop streams and are not announced.
			if ( ! ds.isAdmin() )
			{
				this.myDefaultGroup.addStream(ds);
				nStreamStatusUpdate ssu = new nStreamStatusUpdate(1, 0, aRH.getStreamId(), ds.getSubject());
				synchronized(myDefaultGroup)
				{
					sendUpdate(ssu , myDefaultGroup.getListeners());
				}
			}
			else
			{
				this.myDefaultGroup.addSnoopStream(ds);
			}
			myDefaultGroup.incrementStreamCount();
		}
		else
		{
			// On reconnect the previous handler is closed before the stream is handed to the new
			// one, so a stream has one handler at a time.
			nRequestHandler rh = (nRequestHandler)ds.getUserObject();
			if(rh != null)
			{
				if (fLogger.canLog(fLogger.sSuccess)) fLogger.println(fLogger.sSuccess,"DataGroup> Found previous stream, closing this stream " + aRH.getStreamId());
				rh.close();
			}
			
			ds.setReconnectTime(fTimer.getTicks());
			ds.setUserObject(aRH);
			if (fLogger.canLog(fLogger.sSuccess)) fLogger.println(fLogger.sSuccess,"DataGroup> Replacing previous stream in groups " + aRH.getStreamId());
			synchronized(this)
			{
				this.replaceStreamInGroup(ds);
			}
		}
		
		// When enabled, the connecting client gets the full ID-to-name mapping. The arrays are
		// rebuilt first only if the shape changed.
		if (cDataStreamConfig.sSendInitialMappingToAllClients == true)
		{
			nStreamStatusUpdate ssu;
			synchronized(this)
			{
				updateArrays();
				ssu = new nStreamStatusUpdate(myIds, myNames);
			}
			aRH.getConnection().write(ssu);
		}
	}
	
	/**
	 * Handles a client disconnecting from the node
	 * @param aRH the client's request handler
	 */
	public synchronized void clientDisconnected(nRequestHandler aRH) 
	{
		if (aRH.getStreamId() != null)
		{
			if (fLogger.canLog(fLogger.sSuccess)) fLogger.println(fLogger.sSuccess,"DataGroup> Unregistered " + aRH.getStreamId());
			// Both the normal and the snoop entry are removed. Admin status is taken from the
			// snoop entry only.
			nDataStream ds = this.myDefaultGroup.delStream(aRH.getStreamId());
			nDataStream snoop = this.myDefaultGroup.delSnoopStream(aRH.getStreamId());
			boolean admin = false;
			if(snoop != null && snoop.isAdmin())
			{
				admin = true;
			}
			deregisterListener(aRH);
			
			// Admin disconnects are not announced. For others, a type 2 update goes to
			// default-group listeners, and each group also receives it as a stream-deleted notice.
			if( ! admin )
			{
				nStreamStatusUpdate ssu = new nStreamStatusUpdate(2, 0, aRH.getStreamId(), aRH.getConnection().getSubject().toString());
				synchronized(myDefaultGroup)
				{
					sendUpdate(ssu , myDefaultGroup.getListeners());
				}
				removeStreamFromGroup(aRH.getStreamId(), ssu);
			}
			else
			{
				removeStreamFromGroup(aRH.getStreamId());
			}
			if (ds == null) ds = snoop;
			if (ds != null)
			{
				myDefaultGroup.decrementStreamCount();
				ds.close();
			}
		}
		
		// Listener cleanup runs even when the handler has no stream ID.
		try
		{
			this.removeListenerFromGroups(aRH.getConnection());
			listenersToAll.remove(aRH);
		}
		catch(Exception e)
		{
			fLogger.println(e);
		}
		
	}
	
	/**
	 * Handles a client connecting to another node.
	 * @param baseName the base name of the realm
	 * @param fromId the network node id where it originated from
	 * @param rhId the request handler id
	 * @param admin if an admin connected
	 */
	public synchronized void clusterClientConnected(String baseName, String fromId, String rhId, boolean admin) throws Exception
	{
		nDataStream ds = new nDataStream(rhId, fromId, baseName);
		ds.setAdmin(admin);
		ds.setUserObject(null);
		if (fLogger.canLog(fLogger.sSuccess)) fLogger.println(fLogger.sSuccess,"DataGroup> Registered " + rhId+"@"+baseName);
		if ( ! ds.isAdmin() )
		{
			if (this.myDefaultGroup.get(rhId) != null)
			{
				this.myDefaultGroup.get(rhId);
			}
			this.myDefaultGroup.addStream(ds);
			nStreamStatusUpdate ssu = new nStreamStatusUpdate(1, 0, rhId, fromId);
			synchronized(myDefaultGroup)
			{
				sendUpdate(ssu , myDefaultGroup.getListeners());
			}
		}
		else
		{
			this.myDefaultGroup.addSnoopStream(ds);
		}
		updateArrays();
	}
	
	/**
	 * Handles a client disconnecting from the node.
	 * @param baseName the base name of the realm
	 * @param fromId the network node id where it originated from
	 * @param rhId the request handler id
	 */
	public synchronized void clusterClientDisconnected(String baseName, String fromId, String rhId)
	{
		if (fLogger.canLog(fLogger.sSuccess)) fLogger.println(fLogger.sSuccess,"DataGroup> Unregistered " + rhId+"@"+baseName);
		nDataStream ds = this.myDefaultGroup.delStream(rhId);
		nDataStream snoop = this.myDefaultGroup.delSnoopStream(rhId);
		// The snoop entry is used so that an admin stream is still closed. A type 2 update is sent
		// whether or not the client was an admin.
		if (ds == null) ds = snoop;
		nStreamStatusUpdate ssu = new nStreamStatusUpdate(2, 0, rhId, fromId);
		synchronized(myDefaultGroup)
		{
			sendUpdate(ssu , myDefaultGroup.getListeners());
		}
		removeStreamFromGroup(rhId, ssu);
		if (ds != null) ds.close(); 
	}

	/**
	 * Remove the named data group
	 * 
	 * @param aName The name of the data group
	 */
	public synchronized void removeGroup(String aName, String user) 
	{
		nDataGroup ndg = myStringIndexDataGroups.get(aName);
		if (ndg != null)
		{
			// The default group can never be removed. This early return also skips setHasChanged.
			if (myDefaultGroup != null && ndg.getID() == myDefaultGroup.getID()) 
			{
				return;
			}
			else
			{
				// The removal notice (type 12) carries a new group holding only the name.
				nDataGroup nrdg = new nDataGroup(ndg.getName(), null);
				nStreamStatusUpdate ssu = new nStreamStatusUpdate(12, nrdg, null);
				synchronized(myDefaultGroup)
				{
					sendUpdate(ssu , myDefaultGroup.getListeners());
				}
				// Under the group's own lock, the group leaves the indexes before its streams are
				// detached and it is closed.
				synchronized(ndg)
				{
					deleteFromIndexes(ndg);
					if (ndg.isHidden()) numHiddenGroups--;
					removeStreamFromGroup(aName);
					ndg.close();
				}
				if (fLogger.canLog(fLogger.sSuccess)) fLogger.println(fLogger.sSuccess,"DataGroup> Removed data group " + aName);
				fAudit.log.audit(user,aName,22,1);
			}
		}
		setHasChanged();
	}
	
	/**
	 * Add the named data group
	 * 
	 * @param aName The name of the data group
	 */
	public synchronized nDataGroup addGroup(String aName, String user) throws Exception 
	{
		return addGroup(aName, user, true);
	}

	/**
	 * Add the named data group
	 * 
	 * @param aName The name of the data group
	 * @param notifyAdmins if an update should be sent to admins
	 */
	public synchronized nDataGroup addGroup(String aName, String user, boolean notifyAdmins) throws Exception 
	{
		return addGroup(aName, user, notifyAdmins, false);
	}
	
	/**
	 * Add the named hidden data group
	 * 
	 * @param aName The name of the data group
	 * @param notify if an update should be sent to admins
	 * @param isHidden if this data group is hidden
	 */
	public synchronized nDataGroup addGroup(String aName, String user, boolean notify, boolean isHidden) throws Exception 
	{
		return addGroup(aName, user, notify, isHidden, 4);
	}

	/**
	 * Add the named data group
	 * 
	 * @param aName The name of the data group
	 * @param notify if an update should be sent to admins
	 * @param isHidden if this data group is hidden
	 * @param priority the priority of the data group
	 */
	public synchronized nDataGroup addGroup(String aName, String user, boolean notify, boolean isHidden, int priority) throws Exception 
	{
		// An existing group with this name is returned unchanged: the hidden flag, priority, audit
		// and notices are not applied again. The listeners-to-all and setHasChanged still run.
		nDataGroup ndg = myStringIndexDataGroups.get(aName);
		if (ndg == null)
		{
			ndg = getGroupInstance(aName, user);
			ndg.setHidden(isHidden);
			if (isHidden)
			{
				numHiddenGroups++;				
			}
			ndg.setPriority(priority);
			if (fLogger.canLog(fLogger.sSuccess)) fLogger.println(fLogger.sSuccess,"DataGroup> Created data group " + aName);
			fAudit.log.audit(user,aName,22,0);
			if(!isHidden)
			{
				// Hidden groups are never announced. Visible ones produce a type 11 creation
				// notice, sent only when notify is true.
				nStreamStatusUpdate ssu = new nStreamStatusUpdate(11, ndg, null);
				if (notify)
				{
					synchronized(myDefaultGroup)
					{
						sendUpdate(ssu , myDefaultGroup.getListeners());
					}
				}
				// Each connected stream with a handler gets a one-entry mapping for the new group.
				// A failed write is logged and the remaining streams are still sent.
				if (cDataStreamConfig.sSendInitialMappingToAllClients == true)
				{
					long[] ids = new long[1];
					String[] names = new String[1];
					ids[0] = ndg.getID();
					names[0] = ndg.getName();
					nStreamStatusUpdate ssUpdate = new nStreamStatusUpdate(ids, names);
					nDataStream[] streams = myDefaultGroup.getStreams();
					if(streams != null)
					{
						for (nDataStream stream : streams) 
						{
							try
							{
								if(stream.getUserObject() != null)
									((cUserRequestHandler)stream.getUserObject()).getConnection().write(ssUpdate);	
							}
							catch(Exception e)
							{
								fLogger.println(e);
							}
						}
					}
				}
			}
		}
		// This applies to existing groups too, so connections registered for all groups reach
		// every group returned.
		for (nRequestHandler rh : listenersToAll) {
			ndg.addListener(rh.getConnection());
		}
		setHasChanged();
		return ndg;
	}

	@Override
	public void saveState(fEventOutputStream t) throws IOException 
	{
		// The stream layout is the revision bytes, then the default group structure, then an int
		// count, then that many group structures. loadState reads back in this same order.
		t.write(sRevision.getBytes());
		synchronized(myDefaultGroup)
		{
			myDefaultGroup.writeStructureExternal(t);
		}
		// Groups are copied out under the manager lock, and each one is then written under only
		// its own lock. The manager lock is therefore not held during group I/O.
		ArrayList<nDataGroup> tmpGroups = new ArrayList<nDataGroup>(myLongIndexDataGroups.size());
		synchronized(this)
		{
			Collection<nDataGroup> alldices = myLongIndexDataGroups.values();
			for (nDataGroup group : alldices)
			{
				tmpGroups.add(group);
			}
		}
		t.writeInt(tmpGroups.size());
		for (nDataGroup nrdg : tmpGroups) 
		{
			synchronized(nrdg)
			{
				nrdg.writeStructureExternal(t);
			}
		}
	}

	/**
	 * This schedules the reconnect timeout every sMonitorTime. It also stamps every member of the
	 * default group that is not itself a group as disconnected now. It is only called on the
	 * legacy load path.
	 */
	private void setupDisconnectedTask()
	{
		nDataGroupReconnectTimeout task = new nDataGroupReconnectTimeout(myDefaultGroup);
		fThreadScheduler.getInstance().addTask(task, cDataStreamConfig.sMonitorTime);
		Iterator communities = myDefaultGroup.values();
		while(communities.hasNext())
		{
			nDataStream stream = (nDataStream)communities.next();
			if( ! (stream instanceof nDataGroup) )
			{
				stream.setDisconnectTime(fTimer.getTicks());
			}
		}
	}
	
	@Override
	public void loadState(fEventInputStream t) throws IOException, ClassNotFoundException 
	{
		boolean legacy = true;
		// The revision header is read as exactly sRevision.length() bytes, which is 9 for
		// "Version:7". The data counts as the current format only if the first byte is 'V' and all
		// 9 bytes equal sRevision. Any other header, including another "Version:" number, is
		// treated as legacy.
		byte[] rev = new byte[sRevision.length()];
		t.read(rev);
		if (rev[0] == 'V')
		{
			String check = new String(rev);
			legacy = ! check.equals(sRevision);
		}
		
		// The header bytes are pushed back so that the legacy reader sees the stream from its
		// first byte.
		if (legacy) t.rollback(rev);
		
		if (legacy) 
		{
			// If legacy read in default group then update other groups
			myDefaultGroup.readExternal(t);
			this.setupDisconnectedTask();
			int numGrps = t.readInt();
			for (int i=0;i < numGrps;i++)
			{
				nDataGroup nrdg = new nDataGroup();
				nrdg.readExternal(t);
				
				
				// A conflation engine is rebuilt only for groups with a non-zero interval. A
				// snapshot is attached only when events are merged.
				if (nrdg.getConflationInterval() != 0)
				{
					//Create conflation engine 
					nDataGroupConflationFanout fanOut = new nDataGroupConflationFanout(nrdg, nDataGroupPublisher.myInstance.getEngine());
					nDataGroupSnapshotImpl iss = null;
					if (nrdg.isMergeEvents())
					{
				          iss = new nDataGroupSnapshotImpl(nrdg);
					}
			        nrdg.setConflationEngine(new nConflationEngine(nrdg.getConflationInterval(),nrdg.isMergeEvents(), fanOut, iss,nrdg.isDeleteExpiredEvents()));				}
				
				myLongIndexDataGroups.put(nrdg.getID(), nrdg);
				myStringIndexDataGroups.put(nrdg.getName(), nrdg);
			}
		}
		else
		{
			// Read in all data
			myDefaultGroup.readStructureExternal(t);
			int numGrps = t.readInt();
			for (int i=0;i < numGrps;i++)
			{
				nDataGroup nrdg = new nDataGroup();
				nrdg.readStructureExternal(t);
				
				if (nrdg.getConflationInterval() != 0)
				{
					//Create conflation engine 
					nDataGroupConflationFanout fanOut = new nDataGroupConflationFanout(nrdg, nDataGroupPublisher.myInstance.getEngine());
					nDataGroupSnapshotImpl iss = null;
					if (nrdg.isMergeEvents())
					{
				          iss = new nDataGroupSnapshotImpl(nrdg);
					}
			        nrdg.setConflationEngine(new nConflationEngine(nrdg.getConflationInterval(),nrdg.isMergeEvents(), fanOut, iss,nrdg.isDeleteExpiredEvents()));				}

				// Multicast registration happens only on the current-format path.
				if (nrdg.isEnableMulticast())
				{
					nDataGroupPublisher.myInstance.getEngine().registerDataGroupForMulticast(nrdg);
				}
				
				// Loaded groups bypass addToIndexes, so shapeChanged is set after the loop to
				// force updateArrays to rebuild.
				myLongIndexDataGroups.put(nrdg.getID(), nrdg);
				myStringIndexDataGroups.put(nrdg.getName(), nrdg);
			}
		}
		numHiddenGroups = 0;
		for (nDataGroup group : myLongIndexDataGroups.values())
		{
			if (group.isHidden()) numHiddenGroups++;
		}
		shapeChanged = true;
		updateArrays();
	}
	
	/**
	 * Add this listener to the default data group
	 * @param aListener
	 */
	public synchronized void registerListener(nRequestHandler aListener)
	{
		// Stream-deleted registrations are dropped from every group, and the connection leaves the
		// default group's listeners before being added back.
		this.removeDelStreamListenerFromGroups(aListener.getConnection());
		myDefaultGroup.addListener(aListener.getConnection());
	}

	/**
	 * Add this listener to all data groups, including those created later
	 * @param aListener
	 */
	public synchronized void registerListenerToAllGroups(nRequestHandler aListener)
	{
		listenersToAll.add(aListener);
		Collection<nDataGroup> alldices = myLongIndexDataGroups.values();
		for (nDataGroup nrdg : alldices) {
			nrdg.addListener(aListener.getConnection());
		}
	}

	/**
	 * Register the RH with all the groups specified in the list
	 * @param aListener
	 * @param dataGroupList
	 */
	public synchronized void registerListenerToGroups(nRequestHandler aListener,Collection<nDataGroup> dataGroupList)
	{
		// exists is true when the connection is not yet a default-group listener. Only then is it
		// also registered for stream-deleted notices.
		boolean exists = false;
		if(!getInstance().getDefaultGroup().containsListener(aListener.getConnection().getID()))
			exists = true;
		for (nDataGroup nDataGroup : dataGroupList) 
		{
			nDataGroup ndg = nDataGroup;
			ndg.addListener(aListener.getConnection());
			if(exists)
				ndg.addStreamDeletedListener(aListener.getConnection());
		}
	}

	public void deregisterListener(nRequestHandler aListener) 
	{
		myDefaultGroup.delListener(aListener.getConnection());
	}
	
	/**
	 * A null array sends nothing. Write failures are ignored so that one failing connection does
	 * not stop delivery to the rest.
	 */
	public void sendUpdate(nStreamStatusUpdate aUpdate , fBaseConnection[] aConnections)
	{
		if (aConnections == null) 
		{
			return;
		}
		for (int i=0;i < aConnections.length;i++)
		{
			try
			{
				aConnections[i].write(aUpdate);
			}
			catch(Exception e)
			{
			}
		}
	}

	public void removeStreamFromGroup(String aStreamId) 
	{
		removeStreamFromGroup(aStreamId, null);
	}
	
	public void removeStreamFromGroup(String aStreamId, nStreamStatusUpdate aStatusUpdate) 
	{
		try
		{
			Collection<nDataGroup> dgs = myLongIndexDataGroups.values();
			for (nDataGroup nDataGroup : dgs) 
			{
				nDataStream stream = nDataGroup.get(aStreamId);
				if (stream != null)
				{
					// The stream count drops, and the stream is marked out of sync, only when
					// delStream actually removed an entry. Snoop entries are removed from every
					// group regardless.
					boolean sync = (nDataGroup.delStream(aStreamId) != null);
					if(sync)
					{
						nDataGroup.decrementStreamCount();
						stream.setInSync(false);
						if (aStatusUpdate != null) nDataGroup.streamDeleted(aStatusUpdate);
					}
				}
				nDataGroup.delSnoopStream(aStreamId);
			}
		}
		catch(Exception e)
		{
			fLogger.println(e);
		}
	}
	
	public void removeStreamFromGroup(String aStreamId, nDataGroup aDataGroup , nStreamStatusUpdate aStatusUpdate) 
	{
		try
		{
			if (aDataGroup.get(aStreamId) != null)
			{
				aDataGroup.delStream(aStreamId);
				if (aStatusUpdate != null) sendUpdate(aStatusUpdate, aDataGroup.getListeners());
			}
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Put the stream back into each group that it belonged to already
	 * @param aDs
	 */
	public void replaceStreamInGroup(nDataStream aDs)
	{
		try
		{
			Collection<nDataGroup> dgs = myLongIndexDataGroups.values();
			for (nDataGroup dg : dgs) 
			{
				if (dg.get(aDs.getName()) != null)
				{
					dg.replaceDataGroupStructure(dg);
				}
			}
		}
		catch(Exception e)
		{
			fLogger.println(e);
		}
	}
	
	public void removeListenerFromGroups(fBaseConnection aConnection) 
	{
		try
		{
			Collection<nDataGroup> dgs = myLongIndexDataGroups.values();
			for (nDataGroup nrdg : dgs) 
			{
				nrdg.delListener(aConnection);
			}
		}
		catch(Exception e)
		{
			fLogger.println(e);
		}
		myDefaultGroup.delListener(aConnection);
	}
	
	public void removeDelStreamListenerFromGroups(fBaseConnection aConnection) 
	{
		try
		{
			Collection<nDataGroup> dgs = myLongIndexDataGroups.values();
			for (nDataGroup nrdg : dgs) 
			{
				nrdg.removeStreamDeletedListener(aConnection);
			}
		}
		catch(Exception e)
		{
			fLogger.println(e);
		}
		myDefaultGroup.delListener(aConnection);
	}
	
	/**
	 * The arrays are rebuilt only when the shape changed or they were never built. IDs and names
	 * are paired by index in map iteration order.
	 */
	private synchronized void updateArrays()
	{
		if(!shapeChanged && myIds != null)
		{
			return;
		}
		else
		{
			shapeChanged = false;
			myIds = new long[myLongIndexDataGroups.size()];
			myNames = new String[myLongIndexDataGroups.size()];
			Long2ObjectOpenAddressingHashMap.MapEntryIterator icit = myLongIndexDataGroups.mapEntrySet().mapEntryIterator();
			int pos = 0;
			while(icit.hasNext())
			{
				Long2ObjectOpenAddressingHashMap.Long2ObjectEntry e = icit.next();
				myIds[pos] = e.getLongKey();
				myNames[pos] = ((nDataGroup) e.getValue()).getName();
				pos++;
			}
		}
	}
	
	private void deleteFromIndexes(nDataGroup aGroup)
	{
		// shapeChanged is set before the maps change so that the next updateArrays rebuilds.
		shapeChanged = true;
		myLongIndexDataGroups.remove(aGroup.getID());
		myStringIndexDataGroups.remove(aGroup.getName());
	}
	
	private void addToIndexes(nDataGroup aGroup)
	{
		shapeChanged = true;
		myLongIndexDataGroups.put(aGroup.getID(), aGroup);
		myStringIndexDataGroups.put(aGroup.getName(), aGroup);
	}

	/**
	 * The storage path is aTopDir directly followed by "datagroup.nst", so aTopDir must end with a
	 * separator.
	 */
	public cDataGroupManager(String aTopDir) 
	{
		super(aTopDir+sFile);
		myDefaultGroup = new nDataGroup(true);
		myLongIndexDataGroups = new Long2ObjectOpenAddressingHashMap<nDataGroup>();
		myStringIndexDataGroups = new String2ObjectOpenAddressingHashMap<nDataGroup>();
		dataGroupStatuses = new ArrayList<nDataGroupStatus>();
		this.listenersToAll = new ArrayList<nRequestHandler>();
	}

	@Override
	public void close() {
		
	}

	/**
	 * Only the indexes, the listeners-to-all and the status buffer are cleared. The default group,
	 * numHiddenGroups and the cached arrays are left as they are.
	 */
	@Override
	public void reset() 
	{
		myLongIndexDataGroups.clear();
		myStringIndexDataGroups.clear();
		this.listenersToAll.clear();
		dataGroupStatuses.clear();
	}

	@Override
	public void clear() {
		
	}

	/**
	 * This returns the existing group for the name, or creates and indexes a new one.
	 */
	public nDataGroup getGroupInstance(String aName, String user) throws Exception 
	{
		nDataGroup ndg = myStringIndexDataGroups.get(aName);
		if (ndg == null)
		{
			ndg = new nDataGroup(aName, user);
			// Each new group takes the next id not held by a loaded group; 0 stays the default group
			do
			{
				myLastID++;
			}
			while (myLongIndexDataGroups.get(myLastID) != null);
			ndg.setID(myLastID);
			addToIndexes(ndg);
		}
		return ndg;
	}
}
