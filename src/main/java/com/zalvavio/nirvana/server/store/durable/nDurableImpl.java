package com.zalvavio.nirvana.server.store.durable;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.filters.MessageFilter;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.events.nAckEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.nAdmin.nCommitManager;
import com.zalvavio.nirvana.nAdmin.nDurableStatus;
import com.zalvavio.nirvana.server.cInternalUserRequestHandler;
import com.zalvavio.nirvana.server.handler.channelIterator.IteratorHandler;
import com.zalvavio.nirvana.server.nConstants;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import java.io.Closeable;
import java.io.IOException;

/**
 * Base for a subscriber's durable state: name, id, last acknowledged event, current event id,
 * selector and the single bound connection. Subclasses supply close and the unacknowledged depth,
 * and override the shared, serial and queue flags.
 */
public abstract class nDurableImpl implements fExternalable, Closeable
{
    /** The durables name */
    protected String myName;

    /** Unique identifier for the durable */
    protected long myUniqueId;

    /** File position this durable has been persisted */
    long myFilePos;

    /** Last Acknowledged event */
    long myLastACK;

    /** Volatile member for the current Event ID */
    protected volatile long myCurrentEID;

    /** Flag used to indicate that the durable is persistent in nature*/
    protected boolean isPersistent;

    /** Flag to indicate if the durable should be cluster wide*/
    protected boolean isClusterWide;

    /** The connection the durable is currently bound with */
    protected fBaseConnection myConnection;

    /** The ID of the channel this durable is registered */
    private long myChannelId;

    /** The status of the durable currently */
    protected final nDurableStatus myStatus;

    /** The durable manager associated with the durable if applicable */
    protected final nCommitManager myManager;

    /** The filter to use */
    protected fFilter myFilter;

    /** The filter string to use */
    protected String mySelector;

    /** The session this durable is bound to */
    long mySessionId;

    /** The Iterator handler for the durable */
    protected IteratorHandler myIteratorHandler;
    
    /** The implicit acknowledgment for this durable on binding */
    private long implicitAck = -1;
    
    /** Is the current connection a local one */
    private boolean isLocalConnection = false;

    /**
     * Constructor for the durable
     * 
     * @param name
     *            the name of the durable
     * @param pos
     *            the position in the file the durable is saved
     * @param manager
     *            the manager for the durable
     * @param id
     *            the unique identifier to use
     * @param isPersistent
     *            flag to indicate if the durable should be persisted
     * @param lastAck
     *            the last acknowledged event value
     * @param isClusterWide
     *            is the durable cluster wide
     * @param chid
     *            the id to use as the channel id the durable is persisted
     */
    protected nDurableImpl(String name, long pos, nCommitManager manager, long id, boolean isPersistent, long lastAck, boolean isClusterWide, long chid)
    {
        this.myFilePos = pos;
        this.myName = name;
        this.myUniqueId = id;
        this.mySessionId = 0;
        this.isPersistent = isPersistent;
        this.myLastACK = lastAck;
        // Starting the current event id at the last ack means nothing beyond it is counted as
        // delivered.
        this.myCurrentEID = lastAck;
        this.isClusterWide = isClusterWide;
        this.myFilter = null;
        this.myManager = manager;
        this.myChannelId = chid;
        // Built last because it needs the channel id and unique id assigned above.
        myStatus = new nDurableStatus(myChannelId, myUniqueId);
    }

    /**
     * Constructor for the durable
     */
    protected nDurableImpl()
    {
        // Fields are filled later by readExternal. Status and manager stay null, which is why
        // writeEvent and setLastAck check myStatus before using it.
        this.myStatus = null;
        this.myManager = null;
    }

    /**
     * Method to close the durable
     */
    public abstract void close();

    /**
     * Method to save an event on the durable
     * 
     * @param event
     *            the event to save
     * @return the serialized value of the event
     * @throws Exception 
     */
    public int writeEvent(nPublished event) throws Exception
    {
        if (myStatus != null)
        {
            // The base class only stamps the write time and reports 0 bytes written.
            myStatus.setLastWrite(fTimer.currentTimeMillis());
        }
        return 0;
    }

    /**
     * Method to update the state of this durable instance based on the provided source
     * 
     * @param source the durable to update from
     * @throws IOException 
     */
    public void update(nDurableImpl source) throws IOException
    {
        setLastAck(source.myLastACK);
        setCurrentEID(source.myCurrentEID);
        // The selector is replaced only when both sides have one. A null on either side leaves
        // this selector as it is.
        if(source.mySelector != null && mySelector != null)
        {
            if(!mySelector.equals(source.mySelector))
            {
                mySelector = source.mySelector;
            }
        }
    }

    /**
     * Method to check if a connection exists 
     * @param name the name to search for
     * @return true if the connection is registered on the durable
     */
    public synchronized boolean containsConnection(String name)
    {
        return myStatus.containsConnection(name);
    }

    /**
     * Method to return the status for this durable
     * 
     * @return the status of the durable
     */
    public nDurableStatus getStatus()
    {
        synchronized (myStatus)
        {
            if (!isIndexBased())
            {
                // A non-index-based durable lists only its one bound connection, so the list is
                // rebuilt on each read. Index-based durables keep their own connection list. The
                // lock keeps the snapshot consistent for concurrent readers.
                myStatus.clearConnections();
                if (myConnection != null)
                {
                    myStatus.addConnection(myConnection.getID(), true, -1);
                }
            }
            myStatus.setDepth(getEventDepth());
            myStatus.setTransactionDepth(getUnAcknowledgeDepth());
            myStatus.setEventId(getLastAck());
            myStatus.setStoreSize(0);
            return myStatus;
        }
    }

    /**
     * Allocate the next event ID available to the end point
     * @param sid the session the allocation need
     * @param lastEID the last event ID
     * @return then next event ID
     */
    public long allocateEvent(String sid, long lastEID)
    {
        return 1;
    }
    
    public void delete() {}

    /**
     * Get the name of the durable
     * 
     * @return the name of the durable
     */
    public String getName()
    {
        return myName;
    }

    /**
     * Get the unique identifier for the durable
     * 
     * @return the unique identifier
     */
    public long getUniqueId()
    {
        return myUniqueId;
    }

    /**
     * Set the implicit acknowledgment on durable binding
     * @param eid the event to implicitly ack
     */
    public void setImplicitAcknowledge(long eid) throws IOException
    {
        // Only a local fConnection can set an implicit ack, and the value only grows. bind and
        // rebind reset it to -1.
        if (eid > implicitAck && isLocalConnection)
        {
            implicitAck = eid;
        }
    }

    /**
     * Method to process the implicit acknowledgment on durable binding
     */
    public void processImplicitAcknowledgments()
    {
        // Runs only when nothing is outstanding past the last ack and the implicit ack is ahead of
        // it. The ack event is dispatched first, so a failure while persisting below is logged and
        // the dispatched ack still stands.
        if (myLastACK == myCurrentEID && implicitAck > myLastACK)
        {
            nAckEvent evt = new nAckEvent(myChannelId, -1, myUniqueId, new long[]
            { implicitAck }, true, true);
            evt.setSynchronous(false);
            cInternalUserRequestHandler.getInstance().dispatchEvent(evt);
            try
            {
                setLastAck(implicitAck);
            }
            catch (IOException e)
            {
                nConstants.logger.log("Issue raised whilst persisting acknowledgement on durable", e);
            }
        }
    }

    /**
     * Set the last acknowledged event on the durable
     * 
     * @param lastAck
     *            the last acknowledged event value
     * @throws IOException
     */
    public void setLastAck(long lastAck) throws IOException
    {
        // Acks only move forward, so a stale or repeated ack changes nothing and is not committed
        // again. The current event id is pulled up so it never trails the last ack.
        if (lastAck > myLastACK)
        {
            myLastACK = lastAck;
            if (myCurrentEID < lastAck)
            {
                myCurrentEID = lastAck;
            }
            if (isPersistent)
            {
                // A persistent durable records its ack at its own file position, so myFilePos must
                // be set before acks arrive.
                myManager.commitSubscriber(myFilePos, myLastACK);
            }
            
            if (myStatus != null)
            {
                myStatus.setLastRead(fTimer.currentTimeMillis());
            }
        }
    }

    /**
     * Get the last acknowledged event
     * 
     * @return the value of the last acknowledged event
     */
    public long getLastAck()
    {
        return myLastACK;
    }

    /**
     * Get the current event id on the durable
     * 
     * @return the current event id
     */
    public long getCurrentEID()
    {
        return myCurrentEID;
    }

    /**
     * Method to set the current EID of the durable
     * 
     * @param eid the value to set
     */
    public void setCurrentEID(long eid)
    {
        myCurrentEID = eid;
    }

    /**
     * Method to check the length of the durable
     * 
     * @param chan the channel the durable is registered on
     * @return the length of the durable
     */
    public long getLength(cChannelList chan)
    {
        return chan.getNumberOfEvents();
    }

    /**
     * Get the shared queue ID value
     * 
     * @return the queue ID
     */
    public long getSharedQueueID()
    {
        return -1;
    }

    /**
     * Get the session ID this durable is currently bound to
     * 
     * @return the session id the durable is bound to
     */
    public long getBound()
    {
        return mySessionId;
    }

    /**
     * Set the durable as a cluster wide one
     * @param ccw flag to indicate the state of the durable
     */
    public void setClusterWide(boolean ccw)
    {
        isClusterWide = ccw;
    }

    /**
     * Is the durable a cluster wide one
     * 
     * @return is the durable cluster wide
     */
    public boolean isClusterWide()
    {
        return isClusterWide;
    }

    /**
     * Method to check if the durable is persistent
     * 
     * @return true if the durable is persistent
     */
    public boolean isPersistent()
    {
        return this.isPersistent;
    }

    /**
     * Method to check if shared named priority is enabled
     * 
     * @return the state of the shared priority enable flag
     */
    public boolean isPriorityEnabled()
    {
        return false;
    }

    /**
     * Method to check if the durable is part of a shared named
     * 
     * @return is the durable shared
     */
    public boolean isShared()
    {
        return false;
    }

	public boolean isJoinedQueue() 
	{
		return false;
	}
	
    /**
     * Method to check if the durable is limited to a single connection
     * 
     * @return is the durable serial
     */
    public boolean isSerial()
    {
        return false;
    }

    /**
     * Method to check if the durable is an indexed based durable
     * 
     * @return is the durable index based
     */
    public boolean isIndexBased()
    {
        // Derived from isSerial and isShared, so a subclass overriding either one changes this
        // too.
        return isSerial() || isShared();
    }

    /**
     * Method to initialise the durable
     * @param channel the channel this durable is being registered on
     * @return true if the initialisation succeeded
     */
    public boolean init(cChannelList channel)
    {
        return false;
    }

    /**
     * Method to set the durable as being recovered.
     * @param b set the recovery state
     */
    public void setRecovering(boolean b)
    {}

    /**
     * Method to return the iterator handler associated with this durable
     * 
     * @return the iterator handler if there is one set
     */
    public IteratorHandler getIteratorHandler()
    {
        return myIteratorHandler;
    }

    /**
     * Method to check if another durable has differing values for key attributes
     * @param other the other durable to check
     * @return true if the provided durable has differing values for this instance
     */
    public boolean containsDifferentAttributes(nDurableImpl other)
    {
        // Name, id and selector are not compared here; equals checks those separately.
        if(other.isPersistent != isPersistent)
        {
            return true;
        }
        if(other.isClusterWide != isClusterWide)
        {
            return true;
        }
        if(other.isShared() != isShared())
        {
            return true;
        }
    	if(other.isJoinedQueue() != isJoinedQueue() )
    	{
    	       return true;
    	}
        if(other.isPriorityEnabled() != isPriorityEnabled())
        {
            return true;
        }
        if(other.isSerial() != isSerial())
        {
            return true;
        }
        return false;
    }


    /**
     * Get the filter strings for this durable
     * 
     * @return the set filter string
     */
    public String getSelector()
    {
        return this.mySelector;
    }

    /**
     * Get the filter for this durable
     * 
     * @return the set filter
     */
    public fFilter getFilter()
    {
        return this.myFilter;
    }

    /**
     * Set the filter string to apply to the durable
     * 
     * @param t the filter instance
     * @param ms the filter string
     * @param ch the channel the durable is registered on
     * @param con the connection the durable is created with
     */
    public void setFilter(fFilter t, String ms, cChannelList ch, fBaseConnection con)
    {
        // Only a changed selector string replaces the filter. The same string with a different
        // filter instance is ignored. A null ms clears a set selector.
        if(mySelector== null || !mySelector.equals(ms))
        {
            this.myFilter = t;
            this.mySelector = ms;
            com.zalvavio.nirvana.base.nConstants.logger.log("SharedName> [" + this.myName + "] - Setting filter to be '"
                    + mySelector + "'");
        }
    }

    /**
     * Get the connection the durable is currently using
     * 
     * @return the connection the durable is using
     */
    public fBaseConnection getConnection()
    {
        return this.myConnection;
    }

    /**
     * Method to clear a specific connection from the durable
     * 
     * @param con the connection to clear
     * @return any EventIDs that need to be re-driven
     */
    public long[] clearConnection(String con)
    {
        return null;
    }

    public long[] clearConsumer(String cid)
    {
        return null;
    }
    
    /**
     * Check to see if this durable is currently bound
     * 
     * @return is the durable bound to a session
     */
    public boolean isBound()
    {
        // Checking binding has a side effect: a dead connection is unbound here, which also
        // decrements the manager's usage.
        if (myConnection != null)
        {
            if (myConnection.isAlive())
            {
                return true;
            }
            unBind();
        }
        return false;
    }

    /**
     * Method to bind to the durable
     * @param t the session to bind with
     * @param tt the filter to apply
     * @param c the connection to use
     */
    public void bind(long t, fFilter tt, fBaseConnection c)
    {
        // Usage is counted before the duplicate check, so binding the same session and connection
        // again still increments it, although nothing else changes.
        if (myManager != null)
        {
            myManager.incrementUsage();
        }
        if ((myConnection != null) && (myConnection.equals(c)) && (t == mySessionId))
        {
            return;
        }
        this.mySessionId = t;
        this.myConnection = c;
        this.implicitAck = -1;
        // Decides whether later implicit acks are accepted.
        this.isLocalConnection = myConnection instanceof fConnection;
        
        if (com.zalvavio.nirvana.base.nConstants.sNamedPriorityDebug)
        {
            com.zalvavio.nirvana.base.nConstants.logger.log("SharedName> (" + getName() + ") Binding "
                    + c.getID());
        }
    }

    /**
     * Method to rebind this durable
     * @param c the new connection to bind
     */
    public void rebind(fBaseConnection c)
    {
        if (com.zalvavio.nirvana.base.nConstants.sNamedPriorityDebug)
        {
            nDurableConstants.log(fLogLevel.LOG, "SharedName> (" + getName() + ") Rebinding " + myConnection.getID()
                    + " with " + c.getID());
        }
        this.implicitAck = -1;
        // Keeps the session id and the usage count. Only the connection and its locality change.
        this.myConnection = c;
        this.isLocalConnection = myConnection instanceof fConnection;
    }

    /**
     * Unbinds the durable on the specified channel
     */
    public void unBind()
    {
        if (myManager != null)
        {
            myManager.decrementUsage();
        }
        // A session id of 0 is what getBound reports when nothing is bound.
        mySessionId = 0;
        myConnection = null;
        isLocalConnection = false;
    }

    /**
     * Method to compare two durables
     * 
     * @param o the object to compare
     * @return true if the object matches the durable
     */
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof nDurableImpl)
        {
            nDurableImpl obj = (nDurableImpl) o;
            if (!obj.getName().equals(getName()))
            {
                return false;
            }
            if (obj.myUniqueId != myUniqueId)
            {
                return false;
            }
            
            // A null selector and an empty one count as the same, matching writeExternal, which
            // skips an empty selector.
            boolean thisNull = mySelector == null || mySelector.isEmpty();
            boolean thatNull = obj.mySelector == null || obj.mySelector.isEmpty();
            if (!thisNull && !thatNull)
            {
                if (!obj.mySelector.equals(mySelector))
                {
                    return false;
                }
            }
            if(thisNull != thatNull)
            {
                return false;
            }
            if(containsDifferentAttributes(obj))
            {
                return false;
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Method to return the hash code for the durable
     * 
     * @return the hash code
     */
    @Override
    public int hashCode()
    {
        // Equal durables share name and id, so they always hash alike. The long OR is cast to int,
        // keeping only the low 32 bits: name hash 0x13 with id 0x1_0000_0004 gives 0x1_0000_0017,
        // which becomes 0x17.
        return (int) (myName.hashCode() | myUniqueId);
    }

    /**
     * Get the binding connections if applicable
     * 
     * @return the connections if implemented else null
     */
    public fBaseConnection[] getConnections()
    {
        return null;
    }

    /**
     * Method to return the event depth left to be delivered to the durable
     * 
     * @return the event depth remaining
     */
    public long getEventDepth()
    {
        cChannelList aChannel = tlr.getInstance().get_nChannel(myChannelId);
        if (aChannel != null)
        {
            // Events published but not yet acked: last EID 120 with last ack 100 gives 20. An
            // unknown channel reports 0.
            return aChannel.getLastEID() - myLastACK;
        }
        return 0;
    }

    /**
     * Method to calculate the un-acknowledged events
     * @return the count of unacknowledged events
     */
    public abstract long getUnAcknowledgeDepth();

    /**
     * @return the kind of durable, as shown in logs and status
     */
    public abstract String getTypeString();

    /**
     * Set the file position for this durable
     * 
     * @param pos the position in the file the durable is persisted
     */
    void setFilePosition(long pos)
    {
        myFilePos = pos;
    }

    /**
     * Method to write the common elements for the durable
     * 
     * @param dos the output stream to save the elements
     * @throws IOException
     */
    void writeCommon(fEventOutputStream dos) throws IOException
    {
        dos.writeString(myName);
        dos.writeLong(myLastACK);
        dos.writeLong(myUniqueId);
        dos.writeBoolean(isPersistent);
    }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(fEventOutputStream dos) throws IOException
    {
        writeCommon(dos);
        // bit 1: cluster wide, bit 2: a selector follows
        byte clusterTypeFlag = 0;
        if (isClusterWide)
        {
            clusterTypeFlag = 1;

        }
        boolean saveSelector = false;
        if (mySelector != null && mySelector.length() > 0)
        {
            clusterTypeFlag += 2;
            saveSelector = true;
        }
        dos.writeByte(clusterTypeFlag);
        if (saveSelector)
        {
            dos.writeString(mySelector);
        }
    }

    /**
     * Common method to fill in the fields of the durable
     * 
     * @param dis the stream to read the fields from
     * @throws IOException
     */
    void readCommon(fEventInputStream dis) throws IOException, ClassNotFoundException
    {
        // Must read fields in the same order writeCommon writes them: name, last ack, unique id,
        // persistent.
        myName = dis.readString();
        myLastACK = dis.readLong();
        myUniqueId = dis.readLong();
        isPersistent = dis.readBoolean();
    }

    /**
     * {@inheritDoc}
     */
    public void readExternal(fEventInputStream dis) throws IOException, ClassNotFoundException
    {
        readCommon(dis);
        // Only the low two bits are tested, so other bits set in the byte are ignored.
        int flags = dis.readByte();
        isClusterWide = ((flags & 1) != 0);
        if ((flags & 2) != 0)
        {
            mySelector = dis.readString();
            MessageFilter mFilter = null;

            if (mySelector != null)
            {
                mFilter = new MessageFilter(mySelector);
                // If the selector fails to parse, the selector string is still kept and myFilter
                // keeps its earlier value.
                try
                {
                    myFilter = mFilter.createFilter();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Method to return a human readable version of the durable
     * 
     * @return a string representation of the durable
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getName());
        sb.append(" ID:").append(getUniqueId());
        sb.append(" EID:").append(getCurrentEID());
        sb.append(" LastAck:").append(getLastAck());
        sb.append(" Bind ID:").append(getBound());
        sb.append(" Cluster Wide:").append(isClusterWide());
        sb.append(" Persistent:").append(isPersistent());
        sb.append(" Selector:").append(mySelector);
        return sb.toString();
    }
}
