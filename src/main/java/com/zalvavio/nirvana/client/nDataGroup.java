package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.events.nDataGroupAdmin;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.nExceptionFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Client view of a server data group. Direct streams, snoop streams, sub groups and publishers
 * live in local maps, each guarded by its own lock, while changes go to the server first through
 * the session.
 */
public class nDataGroup extends nDataStream
{
    private final nSession mySession;
    private final nConflationAttributes myConflation;
    private final long myID;
    private final LinkedHashMap<String, nDataStream> myStreams;
    private final LinkedHashMap<String, nDataStream> mySnoopStreams;
    private final LinkedHashMap<String, nDataGroup> myGroups;
    private final LinkedHashMap<String, String> myPublishers;
    private final boolean isMulticastEnabled;
    private final int myPriority;
    
    protected volatile nDataGroupListener myListener; 
    private volatile boolean isNested;
    private boolean closed = false;
    private boolean isReadOnly = false;
    
    
    
    /**
     * Adds a stream to this datagroup. If the stream is also a datagroup it
     * will be added by using the other DataGroup add(DataGroup group) method
     * 
     * @param stream the stream to add to this datagroup
     * @throws nSecurityException
     * @throws nRequestTimedOutException
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nDataGroupDeletedException
     * @throws nDataGroupIsReadOnlyException
     * @throws nUnexpectedResponseException
     */
    public void add(nDataStream stream) throws nSecurityException,
            nRequestTimedOutException, nSessionPausedException,
            nSessionNotConnectedException, nDataGroupDeletedException,
            nDataGroupIsReadOnlyException, nUnexpectedResponseException
    {
        // Groups are routed before the read-only and closed checks, since add(nDataGroup) makes
        // those checks itself.
        if (stream instanceof nDataGroup)
        {
            add((nDataGroup)stream);
            return;
        }
        if (isReadOnly)
            throw new nDataGroupIsReadOnlyException();
        if (this.closed)
            throw new nDataGroupDeletedException();
        // The server request goes first; if it throws, the local map is left unchanged.
        addStream(this.myName, stream, false);
        addToStream(stream);
    }

    
    /**
     * Adds a Snoop stream to this datagroup.
     * 
     * @param stream the Snoop stream to add to this datagroup
     * @throws nSecurityException
     * @throws nRequestTimedOutException
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nDataGroupDeletedException
     * @throws nDataGroupIsReadOnlyException
     * @throws nUnexpectedResponseException
     */
    public void addSnoop(nDataStream stream) throws nSecurityException,
            nRequestTimedOutException, nSessionPausedException,
            nSessionNotConnectedException, nDataGroupDeletedException,
            nDataGroupIsReadOnlyException, nUnexpectedResponseException
    {
        // Snoop entries must be plain streams, never groups.
        if (stream instanceof nDataGroup)
            throw new IllegalArgumentException("DataGroup.addSnoop-" + stream);
        // Read-only raises nSecurityException here, not the nDataGroupIsReadOnlyException that add
        // uses.
        if (this.isReadOnly)
            throw new nSecurityException("Cannot add a snoop stream to a read-only DataGroup");
        if (this.closed)
            throw new nDataGroupDeletedException();
        addStream(this.myName, stream, true);
        addToSnoopStream(stream);
    }
    
    
    
    
    /**
     * Adds an array of streams to this datagroup
     * 
     * @param stream the stream to add
     * @throws nSecurityException
     * @throws nRequestTimedOutException
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nDataGroupDeletedException
     * @throws nDataGroupIsReadOnlyException
     * @throws nUnexpectedResponseException
     */
    public void add(nDataStream[] stream) throws nSecurityException,
            nRequestTimedOutException, nSessionPausedException,
            nSessionNotConnectedException, nDataGroupDeletedException,
            nDataGroupIsReadOnlyException, nUnexpectedResponseException
    {
        if (isReadOnly)
            throw new nDataGroupIsReadOnlyException();
        if (this.closed)
            throw new nDataGroupDeletedException();
        // Any nDataGroup element is rejected before anything is sent. An empty array still sends a
        // request carrying no names.
        addStream(this.myName, stream);
        addToStream(stream);
    }

    /**
     * Adds a new sub group into this group.
     * 
     * @param group the group to add
     * @throws nSecurityException
     * @throws nRequestTimedOutException
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nDataGroupDeletedException
     * @throws nDataGroupIsReadOnlyException
     * @throws nUnexpectedResponseException
     */
    public void add(nDataGroup group)  throws nSecurityException,
    nRequestTimedOutException, nSessionPausedException,
    nSessionNotConnectedException, nDataGroupDeletedException,
    nDataGroupIsReadOnlyException, nUnexpectedResponseException
    {
        if (isReadOnly)
            throw new nDataGroupIsReadOnlyException();
        if (this.closed)
            throw new nDataGroupDeletedException();
        addGroup(this.myName,group);
        addToGroup(group);
    }

    /**
     * Removes a stream from this datagroup
     * 
     * @param stream the stream to remove
     * @throws nSecurityException
     * @throws nRequestTimedOutException
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nDataGroupDeletedException
     * @throws nDataGroupIsReadOnlyException
     * @throws nUnexpectedResponseException
     */
    public void remove(nDataStream stream)  throws nSecurityException,
    nRequestTimedOutException, nSessionPausedException,
    nSessionNotConnectedException, nDataGroupDeletedException,
    nDataGroupIsReadOnlyException, nUnexpectedResponseException
    {
        if (isReadOnly)
            throw new nDataGroupIsReadOnlyException();
        if (this.closed)
            throw new nDataGroupDeletedException();
        // Only the delete request is sent; myStreams is not changed here. A null stream throws
        // NullPointerException.
        delStream(this.myName, stream.getName(), false);
    }
    
/**
     * Removes a Snoop stream from this datagroup
     * 
     * @param stream the Snoop stream to remove
     * @throws nSecurityException
     * @throws nRequestTimedOutException
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nDataGroupDeletedException
     * @throws nDataGroupIsReadOnlyException
     * @throws nUnexpectedResponseException
     */
    public void removeSnoop(nDataStream stream)  throws nSecurityException,
    nRequestTimedOutException, nSessionPausedException,
    nSessionNotConnectedException, nDataGroupDeletedException,
    nDataGroupIsReadOnlyException, nUnexpectedResponseException
    {
        if (isReadOnly)
            throw new nDataGroupIsReadOnlyException();
        if (this.closed)
            throw new nDataGroupDeletedException();
        // Only the delete request is sent; mySnoopStreams is not changed here.
        delStream(this.myName, stream.getName(), true);
    }

    /**
     * Removes a sub group from this group.
     * @param group the sub group to remove
     * @throws nSecurityException
     * @throws nRequestTimedOutException
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nDataGroupDeletedException
     * @throws nDataGroupIsReadOnlyException
     * @throws nUnexpectedResponseException
     */
    public void remove(nDataGroup group)  throws nSecurityException,
    nRequestTimedOutException, nSessionPausedException,
    nSessionNotConnectedException, nDataGroupDeletedException,
    nDataGroupIsReadOnlyException, nUnexpectedResponseException
    {
        if (isReadOnly)
            throw new nDataGroupIsReadOnlyException();
        if (this.closed)
            throw new nDataGroupDeletedException();
        delGroup(this.myName,group.getName());
    }

    /**
     * Returns the total number of streams in this group, including those of its sub groups
     * @return The number of elements in this group
     * @throws nDataGroupDeletedException
     */
    public int size() throws nDataGroupDeletedException
    {
        int size = 0;
        // Counts streams per nesting, so a stream under two sub groups is counted twice, unlike
        // getStreams, which removes duplicates. For example, 2 own streams plus a sub group
        // holding 3 gives 5. Each child's locks are taken while this group's myGroups lock is
        // held. A closed group returns 0 because close() empties the maps.
        synchronized(this.myGroups)
        {
            Iterator iter = this.myGroups.values().iterator();
            while (iter.hasNext())
            {
                size+= ((nDataGroup) iter.next()).size();
            }
        }
        synchronized(this.myStreams)
        {
            return this.myStreams.size() + size;
        }
    }


    /**
     * Checks if this group is a sub group of another group
     * @return true is this is a sub group
     */
    public boolean isNested()
    {
        return this.isNested;
    }

    /**
     * Checks if this datagroup is read only
     * 
     * @return true if the group is read only
     */
    public boolean isReadOnly()
    {
        return this.isReadOnly;
    }

    /**
     * Checks if this group is closed
     * @return true is the group is closed
     */
    public boolean isClosed()
    {
        return this.closed;
    }

    /**
     * Returns the conflation attributes for this group
     * 
     * @return the conflation attributes, or null if none are set
     */
    public nConflationAttributes getConflationAttributes()
    {
        return this.myConflation;
    }

    /**
	 * Returns true if this group is multicast enabled
	 * 
	 * @return true is multicast is enabled on this group
	 */
    public boolean isMulticastEnabled()
    {
		return this.isMulticastEnabled;
	}

	/**
	 * Returns the priority setting of this group
	 *  
	 * @return the set priority of this group
	 */
	public int getPriority()
    {
    	return this.myPriority;
    }

    public void addPublisher(String publisher) throws Exception
    {
        if (this.isReadOnly)
            throw new nDataGroupIsReadOnlyException();
        if (this.closed)
            throw new nDataGroupDeletedException();
        // A null publisher throws NullPointerException, and any string containing '@' passes. The
        // server request goes first, so a rejected publisher is not stored locally.
        if (publisher.indexOf('@') == -1)
            throw new nIllegalArgumentException("The subject must be of form user@host");
        addPublisher(this.myName,publisher);
        synchronized(this.myPublishers)
        {
            // Keyed by the subject itself, so adding the same subject twice keeps one entry.
            this.myPublishers.put(publisher,publisher);
        }
    }

    public void removePublisher(String publisher) throws Exception
    {
    	if (this.isReadOnly)
            throw new nDataGroupIsReadOnlyException();
        if (this.closed)
            throw new nDataGroupDeletedException();
        if (publisher.indexOf('@') == -1)
            throw new nIllegalArgumentException("The subject must be of form user@host");
        delPublisher(this.myName,publisher);
        synchronized(this.myPublishers)
        {
            this.myPublishers.remove(publisher);
        }
    }

    public void addListener(nDataGroupListener myListener)	throws nDataGroupDeletedException
    {
        if (this.isClosed())
            throw new nDataGroupDeletedException();
        // Compared by reference, so passing the current listener again does nothing.
        nDataGroupListener saveListener = this.myListener;
        if (myListener == saveListener)
            return;
        // The field is set before the server request and restored to the previous value when the
        // request below fails.
        this.myListener = myListener;
        // The server is told only when moving between no listener and some listener; replacing one
        // non-null listener with another only swaps the local field.
        if (saveListener == null || myListener == null)
        {
            try
            {
                // Read-only groups send the admin request instead, with a flag saying whether a
                // listener is now set.
                if (this.isReadOnly() == false)
                    this.mySession.sendServerAddDataGroupListener(this,myListener);
                else
                    addDefaultGroupListener(myListener, myListener != null);
            } 
            catch (nDataGroupDeletedException e)
            {
                throw e;
            } 
            catch (Exception e)
            {
                this.myListener = saveListener;
                e.printStackTrace();
            }
        }
    }

    private void addDefaultGroupListener(nDataGroupListener aListener, boolean aRegisterListener) 
    throws nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException, nDataGroupDeletedException
    {
        // admin request type 3: add group listener
        nDataGroupAdmin evt = new nDataGroupAdmin(3,aRegisterListener);
        nEvent resp = this.mySession.writeEvent(evt);
        
        // Any other reply is raised, so addListener restores its previous listener.
        if (!(resp instanceof nDataGroupAdmin))
            throw new IllegalStateException("addGroupListener : " + resp);
        this.setListener(aListener);
        return;
    }
    
    
    protected void setListener(nDataGroupListener myListener) throws nDataGroupDeletedException
    {
        if (this.isClosed())
            throw new nDataGroupDeletedException();
        this.myListener = myListener;
    }

    protected nDataGroupListener getListener()
    {
        return this.myListener;
    }

    public String getName()
    {
        return this.myName;
    }

    /**
     * Create a nRegistered event on this group. The Events attributes will be null - ie 
     * no event attributes or header.
     * @return a nRegisteredEvent for data publishing
     * @throws nIllegalStateException 
     */
    public nRegisteredEvent createRegisteredEvent() throws nIllegalStateException 
    {
        // Action 0 means drop events, as set in the constructor from the base group.
        if(this.myConflation != null && this.myConflation.getAction() == 0)
            throw new nIllegalStateException("Registered events are not valid on data groups with a conflation attribute of dropped events");
        return new nRegisteredEvent(this);
    }
    
    /**
     * Returns the named nDataGroup from this DataGroup
     * @param name That name of the datagroup required
     * @return The fully populated nDataGroup
     * @throws Exception
     */
    public nDataGroup getGroup(String name) throws Exception
    {
        if (this.closed)
            throw new nDataGroupDeletedException();
        synchronized(this.myGroups)
        {
            // Direct children only; null when no sub group has that name.
            return this.myGroups.get(name);
        }
    }

    /**
     * Returns the total number of sub groups under this group
     * 
     * @return the number of sub groups
     * @throws nDataGroupDeletedException
     */
    public int getGroupCount() throws nDataGroupDeletedException
    {
        if (this.closed)
            throw new nDataGroupDeletedException();
        synchronized(this.myGroups)
        {
            // Counts direct sub groups only, unlike size(), which sums streams recursively.
            return this.myGroups.values().size();
        }
    }

    /**
     * Iterates over all groups that are children of this group
     * 
     * @return Iterator of all sub groups, could be 0 size
     * @throws nDataGroupDeletedException
     */
    public Iterator<nDataGroup> getGroups() throws nDataGroupDeletedException
    {
        if (this.closed)
            throw new nDataGroupDeletedException();
        synchronized(this.myGroups)
        {
            // Returns a copy taken under the lock, so callers iterate without holding it and later
            // changes do not affect it.
            return new ArrayList<nDataGroup>(this.myGroups.values()).iterator();
        }
    }

    /**
     * Iterates over all groups that are children of this group
     * 
     * @return Enumeration of all sub groups, could be 0 size
     * @throws nDataGroupDeletedException
     */
    public Enumeration<nDataGroup> getGroupsEnumeration() throws nDataGroupDeletedException
    {
        // The closed check happens once, here. The returned enumeration keeps working on its
        // snapshot after a later close.
        final Iterator<nDataGroup> it = getGroups();
        return new Enumeration<nDataGroup>()
        {
            public boolean hasMoreElements()
            {
                return it.hasNext();
            }

            public nDataGroup nextElement()
            {
                return it.next();
            }
        };
    }

    /**
	 * Internal call to populates the 2 collections with underlying nDataStream objects. 
	 * This is then used via the iterator to get all nested nDataStreams
	 * 
	 * @param streams The collection of all streams in the group
	 * @param groups the collection of all groups in the group
	 */
	void populate(Collection<nDataStream> streams, Collection<nDataGroup> groups)
    {
		// Each map is copied under its own lock, so the two copies are not one atomic view of the
		// group.
		synchronized(this.myStreams)
        {
			streams.addAll(this.myStreams.values());
		}
		synchronized(this.myGroups)
        {
			groups.addAll(this.myGroups.values());
		}
	}

	/**
     * Returns a specified nDataStream declared in this nDataGroup
     * @param name  The name of the nDataStream to retrieve
     * @return  The named nDataStream
     * @throws nDataGroupDeletedException
     */
    public nDataStream getStream(String name) throws nDataGroupDeletedException
    {
        if (this.closed)
            throw new nDataGroupDeletedException();
        synchronized(this.myStreams)
        {
            // Looks only at this group's own streams, not those of sub groups, unlike
            // contains(String).
            return this.myStreams.get(name);
        }
    }
    
	/**
	 * Returns the specified snoop stream declared in this nDataGroup
	 * 
	 * @param name The name of the nDataStream to retrieve
	 * @return The named nDataStream
	 * @throws nDataGroupDeletedException
	 */
	public nDataStream getSnoopStream(String name) throws nDataGroupDeletedException {
		if (this.closed)
			throw new nDataGroupDeletedException();
		synchronized (mySnoopStreams) {
			return mySnoopStreams.get(name);
		}
	}   
    
    
    /**
     * Checks if the specified nDataGroup is contained in this nDataGroup
     * @param group  The nDataGroup to find
     * @return  true if the nDataGroup is a direct sub group of this nDataGroup
     * @throws nDataGroupDeletedException
     */
    public boolean contains(nDataGroup group) throws nDataGroupDeletedException
    {
        if (isClosed())
            throw new nDataGroupDeletedException();
        synchronized(this.myGroups)
        {
            // Direct children only, matched by name.
            return this.myGroups.containsKey(group.getName());
        }
    }

    /**
     * Checks if the specified nDataStream is contained in this nDataGroup
     * @param stream  The nDataStream to locate
     * @return true, if the nDataStream exists in this group
     * @throws nDataGroupDeletedException
     */
    public boolean contains(nDataStream stream) throws nDataGroupDeletedException
    {
        return contains(stream.getName());
    }
    
	/**
	 * Checks if the specified snoop stream is contained in this nDataGroup
	 * 
	 * @param stream the nDataStream to locate
	 * @return true, if the nDataStream exists in this group
	 * @throws nDataGroupDeletedException
	 */
	public boolean containsSnoop(nDataStream stream) throws nDataGroupDeletedException {
		return containsSnoop(stream.getName());
	}    
    

    /**
     * Checks if the named nDataStream is contained in this nDataGroup
     * @param name  The nDataStream to locate
     * @return true, if the nDataStream exists in this group
     * @throws nDataGroupDeletedException
     */
    public boolean contains(String name) throws nDataGroupDeletedException
    {
        if (isClosed())
            throw new nDataGroupDeletedException();
        // Searches sub groups depth first, then this group's own streams. This group's myGroups
        // lock stays held during the recursion.
        synchronized(this.myGroups)
        {
            Iterator iter = this.myGroups.values().iterator();
            nDataGroup group;
            while (iter.hasNext())
            {
                group = (nDataGroup) iter.next();
                if(group.contains(name) == true)
                    return true;
            }
        }
        synchronized(this.myStreams)
        {
            return this.myStreams.containsKey(name);
        }
    }

    /**
	 * Checks if the snoop stream is contained in this nDataGroup
	 * 
	 * @param name The nDataStream to locate
	 * @return true, if the nDataStream exists in this group
	 * @throws nDataGroupDeletedException
	 */
    public boolean containsSnoop(String name) throws nDataGroupDeletedException {
        if (isClosed())
            throw new nDataGroupDeletedException();
        synchronized(this.myGroups) {
            Iterator iter = this.myGroups.values().iterator();
            nDataGroup group;
            while (iter.hasNext()){
                group = (nDataGroup) iter.next();
                if(group.containsSnoop(name) == true)
                    return true;
            }
        }
        synchronized(this.mySnoopStreams) {
            return this.mySnoopStreams.containsKey(name);
        }
    }    
    
    /**
     * Iterates over all streams in the nDataGroup, sub groups are dropped all streams that are members of 
     * those groups or sub groups will all be returned.
     * 
     * @return  The iterator of nDataStreams
     * @throws nDataGroupDeletedException
     */
    public Iterator<nDataStream> getStreams() throws nDataGroupDeletedException
    {
        if (this.closed)
            throw new nDataGroupDeletedException();
        //need to return one which takes into account nDataGroup objects
        return new nDataGroupIterator(this);
    }

    

    /**
     * Iterates over all streams in the nDataGroup, sub groups are dropped all streams that are members of 
     * those groups or sub groups will all be returned.
     * 
     * @return  The enumeration of nDataStream objects
     * @throws nDataGroupDeletedException
     */
    public Enumeration<nDataStream> getStreamsEnumeration() throws nDataGroupDeletedException
    {        
        final Iterator<nDataStream> it = getStreams();
        return new Enumeration<nDataStream>()
        {
            public boolean hasMoreElements()
            {
                return it.hasNext();
            }

            public nDataStream nextElement()
            {
                return it.next();
            }
        };
    }

    public Iterator<String> getPublishers() throws nDataGroupDeletedException
    {
        if (this.closed)
            throw new nDataGroupDeletedException();
        synchronized(this.myPublishers)
        {
            // Copied under the lock, in insertion order.
            return new ArrayList<String>(this.myPublishers.values()).iterator();
        }
    }

    /**
     * Returns all publishers to this nDataGroup
     * @return  The Enumeration of publisher subjects
     * @throws nDataGroupDeletedException
     */
    public Enumeration<String> getPublishersEnumeration() throws nDataGroupDeletedException
    {
        final Iterator<String> it = getPublishers();
        return new Enumeration<String>()
        {
            public boolean hasMoreElements()
            {
                return it.hasNext();
            }

            public String nextElement()
            {
                return it.next();
            }
        };    
    }

    public long getID()
    {
        return this.myID;
    }
    
    /**
     * Returns all the groups that this group belongs to, if a group doesnt
     * belong to any group it will be an array of length 0.
     * 
     * @return an array of datagroups that this belongs to, which could be 0 length
     */
    public nDataGroup [] getGroupsContaining()
    {
    	// A closed group answers with an empty array rather than throwing.
    	if(isClosed())
    	{
    		return new nDataGroup[0];
    	}
    	
    	return this.mySession.getGroupsContaining(this);
    }
    
    // ========================================================================
    // Private internal calls
    // ========================================================================

    protected nDataGroup(com.zalvavio.nirvana.base.nDataGroup group, nSession session, nConflationAttributes conflation, boolean isMulticastEnabled, int rdoPriority)
    {
    	this(group.getName(),group.getID(),session,conflation, isMulticastEnabled, rdoPriority);
    	// Sub groups created here inherit this group's conflation, multicast flag and priority.
    	initStreams(group,session,conflation,isMulticastEnabled, rdoPriority);
    }

    
    private void addStream(String groupName, nDataStream stream, boolean isSnoopStream)
            throws nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
    {    	
        String[] s = new String[1];
        s[0] = stream.getName();            
        // admin request type 10: add stream
        nDataGroupAdmin evt = new nDataGroupAdmin(nDataGroupAdmin.sAddStream, groupName, s);
        // A single-stream add carries the snoop flag; the request holds one name.
        evt.setSnoopStream(isSnoopStream);
        writeDataGroupAdminEvent(evt, "addStream : ");
    }

    private void addStream(String DataGroup, nDataStream[] stream) throws nRequestTimedOutException, nSessionPausedException,
            nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
    {
    	String[] streams = new String[stream.length];
    	for(int x=0;x<streams.length;x++) {
    		if (stream[x] instanceof nDataGroup)
    			throw new IllegalArgumentException("DataGroup.addStream-" + x + "-" + stream[x]);                
			streams[x] = stream[x].getName();
    	}
        // Same type 10 request as the single-stream add, with no snoop flag set.
        writeDataGroupAdminEvent(new nDataGroupAdmin(nDataGroupAdmin.sAddStream, DataGroup, streams), "addStream : ");
    }

    protected void delStream(String DataGroup, String stream, boolean isSnoopStream) throws nRequestTimedOutException, nSessionPausedException,
            nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
    {
        // admin request type 11: delete stream
        nDataGroupAdmin admin = new nDataGroupAdmin(nDataGroupAdmin.sDelStream, DataGroup, stream);
        admin.setSnoopStream(isSnoopStream);
        writeDataGroupAdminEvent(admin, "delStream : ");
    }

    protected void addGroup(String DataGroup, nDataGroup group) throws nRequestTimedOutException, nSessionPausedException,
            nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
    {
        createAndWriteDataGroupAdminEvent(nDataGroupAdmin.sAddGroup, DataGroup, group.getName(), "addGroup : ");
    }

    protected void delGroup(String DataGroup, String group) throws nRequestTimedOutException, nSessionPausedException,
            nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
    {
        createAndWriteDataGroupAdminEvent(nDataGroupAdmin.sDelGroup, DataGroup, group, "delGroup : ");
    }

    protected void addPublisher(String DataGroup, String publisher)
            throws nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
    {
        createAndWriteDataGroupAdminEvent(nDataGroupAdmin.sAddPublishers, DataGroup, publisher, "addPublisher : ");
    }

    protected void delPublisher(String DataGroup, String publisher)
            throws nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
    {
        createAndWriteDataGroupAdminEvent(nDataGroupAdmin.sDelPublishers, DataGroup, publisher, "delPublisher : ");
    }

    private void createAndWriteDataGroupAdminEvent(int type, String group, String groupName, String errormsg) 
    throws nSessionNotConnectedException, nSessionPausedException, nSecurityException, nUnexpectedResponseException, nRequestTimedOutException
    {
        nDataGroupAdmin evt = new nDataGroupAdmin(type, group, groupName);
        writeDataGroupAdminEvent(evt, errormsg);
    }

    private void writeDataGroupAdminEvent(nDataGroupAdmin evt, String errormsg)
            throws nSecurityException, nUnexpectedResponseException,
            nSessionNotConnectedException, nSessionPausedException,
            nRequestTimedOutException
    {
        nEvent resp = this.mySession.writeEvent(evt);
        // Any nDataGroupAdmin reply counts as success.
        if (resp instanceof nDataGroupAdmin)
        {
        }
        else if(resp instanceof nSecurity)
        {
            nSecurity err = (nSecurity)resp;
            throw new nSecurityException(err.getMessage());
        }
        else if(resp instanceof nExceptionEvent)
        {
            nExceptionEvent exEvt = (nExceptionEvent)resp;
            // The mapped exception only supplies its class name to the message;
            // nUnexpectedResponseException is what is thrown.
            nBaseClientException ex = nExceptionFactory.getException(exEvt.getExceptionId(),exEvt.getMessage());
            throw new nUnexpectedResponseException(ex.getClass().toString() + ": " + exEvt.getMessage());
        }
        else
        {
            // errormsg prefixes the reply's class name, for example "addStream : " followed by
            // that name.
            throw new nUnexpectedResponseException(errormsg + resp.getClass().getName());
        }
    }

    private nDataGroup(String name, long aId, nSession session,boolean isMulticastEnabled, int aPriority, nConflationAttributes aConflation)
    {
        // The subject is passed as null. LinkedHashMaps keep insertion order for every getter.
        super(name, null);
        this.myID = aId;
        this.myStreams = new LinkedHashMap<String, nDataStream>();
        this.mySnoopStreams = new LinkedHashMap<String, nDataStream>();
        this.myPublishers = new LinkedHashMap<String, String>();
        this.myGroups = new LinkedHashMap<String, nDataGroup>();
        this.mySession = session;        
        this.isMulticastEnabled = isMulticastEnabled;
        this.myPriority = aPriority;
        this.myConflation = aConflation;        
    }
    
    protected nDataGroup(String name, long aId, nSession session, nConflationAttributes aConflation,boolean aIsMulticastEnabled,int aPriority)
    {
        // Reorders the arguments to match the private constructor.
        this(name, aId, session, aIsMulticastEnabled, aPriority , aConflation);
    }

    protected nDataGroup(com.zalvavio.nirvana.base.nDataGroup group, nSession aSession, boolean aIsMulticastEnabled, int aPriority)
    {
        // Conflation is created only when the base group's interval is above zero; otherwise it
        // stays null.
        this(group.getName(),group.getID(),aSession,aIsMulticastEnabled, aPriority,group.getConflationInterval()>0?new nConflationAttributes(group.getConflationInterval()):null);
        if (this.myConflation != null)
        {
            if (group.isMergeEvents())
            {
                // If setAction rejects the value, the exception is ignored and the attributes keep
                // whatever action they had.
                try
                {
                    // action 1: merge events
                    this.myConflation.setAction(1);
                } catch (nIllegalArgumentException e)
                {
                }
            } else
            {
                try
                {
                    // action 0: drop events
                    this.myConflation.setAction(0);
                } catch (nIllegalArgumentException e)
                {
                }
            }
        }        
        // Sub groups created here take their multicast flag and conflation from their own base
        // group, and this group's priority.
        initStreams(group,aSession, aPriority);
    }

    private void initStreams(com.zalvavio.nirvana.base.nDataGroup group, nSession session, nConflationAttributes conflation, boolean aIsMulticastEnabled, int aPriority)
    {
    	nDataStream found;
        synchronized(this.myStreams)
        {
        	// Only myStreams is cleared. Existing sub groups and snoop streams stay, and
        	// addToGroup skips names already present.
        	this.myStreams.clear();
        }
        
        Iterator<com.zalvavio.nirvana.base.nDataStream> iter = group.values();
        while (iter.hasNext())
        {
            com.zalvavio.nirvana.base.nDataStream ds = iter.next();
            if (ds instanceof com.zalvavio.nirvana.base.nDataGroup)
            {
                // Sub groups are looked up by ID, so one server group maps to one client object
                // across all parents. A new one is registered in the session before it is added
                // here.
                nDataGroup foundGroup = session.myKnownDataGroups.get(((com.zalvavio.nirvana.base.nDataGroup) ds).getID());
                if (foundGroup == null)
                {
                    foundGroup = new nDataGroup((com.zalvavio.nirvana.base.nDataGroup) ds, session, conflation,aIsMulticastEnabled,aPriority);
                    session.myKnownDataGroups.put(foundGroup.getID(), foundGroup);
                }
                addToGroup(foundGroup);
            }
            else
            {
                // Each stream is a fresh nDataStream built from the base stream's name and
                // subject.
                found = new nDataStream(ds.getName(),ds.getSubject());
                addToStream(found);
            }
        }
    }

    protected void initStreams(com.zalvavio.nirvana.base.nDataGroup group, nSession session, int aPriority)
    {
        nDataStream found;
        synchronized(this.myStreams)
        {
        	this.myStreams.clear();
        }
        
        Iterator<com.zalvavio.nirvana.base.nDataStream> iter = group.values();
        while (iter.hasNext())
        {
            com.zalvavio.nirvana.base.nDataStream ds = iter.next();
            if (ds instanceof com.zalvavio.nirvana.base.nDataGroup)
            {
                nDataGroup foundGroup = session.myKnownDataGroups.get(((com.zalvavio.nirvana.base.nDataGroup) ds).getID());
                if (foundGroup == null)
                {
                    foundGroup = new nDataGroup((com.zalvavio.nirvana.base.nDataGroup) ds, session,((com.zalvavio.nirvana.base.nDataGroup) ds).isEnableMulticast(),aPriority);
                    session.myKnownDataGroups.put(foundGroup.getID(), foundGroup);
                }
                addToGroup(foundGroup);
            }
            else
            {
                found = new nDataStream(ds.getName(),ds.getSubject());
                addToStream(found);
            }
        }
    }

    protected void close()
    {
        // closed is set first, so the checks in other methods fail as soon as clearing starts.
        this.closed = true;
        synchronized(this.myStreams)
        {
        	this.myStreams.clear();
        }
        synchronized(this.mySnoopStreams)
        {
        	this.mySnoopStreams.clear();
        }        
        synchronized(this.myPublishers)
        {
            this.myPublishers.clear();
        }
        synchronized(this.myGroups)
        {
        	this.myGroups.clear();
        }
        // With the listener cleared, later removal notifications reach nobody.
        this.myListener = null;
    }

    protected void removeFromList(nDataGroup group)
    {
        synchronized(this.myGroups)
        {
        	this.myGroups.remove(group.myName);
        }
        // Read once into a local, so a concurrent setListener or close cannot null it between the
        // check and the call.
        nDataGroupListener list = this.myListener;
        try
        {
            if (list != null)
            {
                // The size is taken after the removal. Listener exceptions are swallowed, so the
                // removal stands.
                list.removedGroup(this,group,this.size());
            }
        } catch (Exception e)
        {
        }
    }

    protected void removeFromList(nDataStream stream, boolean isSnoop)
    {
        synchronized(this.myStreams)
        {
        	// Only myStreams is touched, even when isSnoop is true; removeFromSnoopList handles
        	// the snoop map.
        	this.myStreams.remove(stream.getName());
        }
        nDataGroupListener list = this.myListener;
        try
        {
            if (list != null)
            {
                list.deletedStream(this,stream,this.size(),isSnoop);
            }
        }
        catch (Exception e)
       {
        }
    }
    
    protected void removeFromSnoopList(nDataStream stream) {
        synchronized(this.mySnoopStreams) {
            this.mySnoopStreams.remove(stream.getName());
        }
    }
    

    protected void addToStream(nDataStream stream)
    {
        if (stream instanceof nDataGroup)        	
        	throw new IllegalArgumentException("DataGroup.addToStream-" + stream);        
        synchronized(this.myStreams)
        {
        	// The first stream stored under a name is kept; later ones with the same name are
        	// ignored, not replaced.
        	if (this.myStreams.containsKey(stream.getName()))
            {
                return;
            }
        	this.myStreams.put(stream.getName(),stream);
        }
    }
        
	protected void addToSnoopStream(nDataStream stream) {
		if (stream instanceof nDataGroup)
			throw new IllegalArgumentException("DataGroup.addToSnoopSream-" + stream);
		synchronized (mySnoopStreams) {
			if (mySnoopStreams.containsKey(stream.getName())) {
				return;
			}
			mySnoopStreams.put(stream.getName(), stream);
		}
	}    
	

    private void addToStream(nDataStream[] stream)
    {
    	for(int x=0;x<stream.length;x++) {
    		addToStream(stream[x]);
    	}
    }

    protected void addToGroup(nDataGroup group)
    {
        synchronized(this.myGroups)
        {
        	if (this.myGroups.containsKey(group.getName()))
            {
                return;
            }
        	this.myGroups.put(group.getName(), group);
            // Set only when the group is newly added; nothing in this class clears it again.
            group.isNested = true;
        }
    }

    protected void setReadOnly()
    {
        // One-way; nothing in this class clears it.
        this.isReadOnly = true;

    }
    
    public nSession getSession(){
    	return this.mySession;
    }
}
