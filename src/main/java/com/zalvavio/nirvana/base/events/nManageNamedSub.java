/*
 * Carries a command on a named subscriber (durable) of one channel, identified by channel
 * attribute id, name, session id and name id. It can also carry a list of named objects, such as
 * the result of a get. performWrite and performRead use one fixed order: the header from the
 * superclass, command, name, session id, name id, persistence, an optional entry list, start event
 * id, a flag byte, then an optional selector. Each flag occupies its own bit, so the writer's
 * additions are equal to a bitwise OR and the reader tests each bit with &. Nested
 * nNamedObjectHelper decodes the three low flag bits into the flags of an nBaseNamedObject.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nBaseNamedObject;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.client.nNamedObject;

import java.util.ArrayList;
import java.util.List;

public class nManageNamedSub extends nCachedChannelAttributes
{
	/**
	 * Bit values for the per-entry flag byte and for the trailing flag byte. For example, a
	 * cluster-wide shared durable is encoded as 0x01 + 0x04 = 0x05. With all six flags set the
	 * total is 0x3F, which still fits in a byte.
	 */
	protected static final byte sIsClusterWide		= 0x01;
	protected static final byte sIsPriorityEnabled	= 0x02;
	protected static final byte sIsShared			= 0x04;
	/**
	 * Flags of durables that join a shared queue, serial durables and durables with a selector;
	 * with sHasSelector set the selector string follows the flag byte.
	 */
	protected static final byte sIsQueued			= 0x08;
	protected static final byte sIsSerial			= 0x10;
	protected static final byte sHasSelector		= 0x20;
    
	/**
	 * Command codes stored in myCommand. Constructors take the command as a byte, and performRead
	 * and performWrite carry it as a single byte.
	 */
	public static final int sAdd					= 0;
	public static final int sDel					= 1;
	public static final int sGet					= 2;
	public static final int sUnbind                 = 3;  
	public static final int sClear					= 4;
	/** Changes the selector of the durable with the given name id */
	public static final int sRebuild				= 5;

    protected String myName;
    protected byte myCommand;
    protected long mySessionId;
    /**
     * Name id of the durable. performRead reads it from the stream; otherwise only setNameId and
     * the rebuild constructor set it.
     */
    protected long myUniqueId;

    protected long myStartEID;
    protected boolean isPersistent;
    protected boolean isClusterWide;
    /**
     * Default values that stay in place when a subclass layout does not carry these flags. For
     * example, a default-constructed instance is shared but not queued, serial or
     * priority-enabled.
     */
    protected boolean isPriorityEnabled = false;
    protected boolean isShared = true;
    protected boolean isQueued = false;
    protected boolean isSerial = false;
    protected String mySelector;

    /**
     * Null means no list: performWrite then sends false, and performRead leaves this field alone
     * when the stream says false.
     */
    protected nBaseNamedObject[] myList = null;

    public nEvent createInstance()
    { return new nManageNamedSub(); }

    public nManageNamedSub() {}

    public nManageNamedSub(nChannelAttributes theChannelAttributes, byte theCommand,
                           String theName, 
                           long theSessionId, boolean isPersistent)
    {
        // Delegates with shared set to false.
        this(theChannelAttributes, theCommand, theName, theSessionId, isPersistent, false);
    }
    
    
    public nManageNamedSub(nChannelAttributes theChannelAttributes, byte theCommand,
            String theName, 
            long theSessionId, boolean isPersistent, boolean shared)
    {
        // Fixed defaults are used: not cluster-wide, start event id -1 and priority disabled.
        this(theChannelAttributes, theCommand, theName, theSessionId, isPersistent, false, -1, false, shared);
    }

    public nManageNamedSub(nChannelAttributes theChannelAttributes, byte theCommand,
            String theName, 
            long theSessionId, boolean isPersistent, boolean isClusterWide, long eid, boolean isPriorityEnabled)
    {
        this(theChannelAttributes, theCommand, theName, theSessionId, isPersistent, isClusterWide, eid, isPriorityEnabled, false);
    }

    public nManageNamedSub(nChannelAttributes theChannelAttributes, byte theCommand,
        String theName,
        long theSessionId, boolean isPersistent, boolean isClusterWide, long eid, boolean isPriorityEnabled,
        boolean isShared)
    {
        // Only the unique id of the attributes is kept, so theChannelAttributes must not be null.
        this(theChannelAttributes.getUniqueId(), theCommand, theName, theSessionId, isPersistent, isClusterWide, eid, isPriorityEnabled, isShared);
    }

    public nManageNamedSub(long channelAttributeId, byte theCommand,
        String theName,
        long theSessionId, boolean isPersistent, boolean isClusterWide, long eid, boolean isPriorityEnabled,
        boolean isShared)
    {
        // The main constructor. It does not set the name id, so myUniqueId stays 0. It also leaves
        // queued, serial and selector at their defaults.
        super(nEventFactory.MGR_NAMEDSUB, channelAttributeId);
        myName          = theName;
        myCommand   	= theCommand;	
        mySessionId     = theSessionId;
        this.isClusterWide  = isClusterWide;
        this.isPersistent   = isPersistent;
        myStartEID = eid;
        this.isPriorityEnabled  = isPriorityEnabled;
        this.isShared           = isShared;
    }
    
    /**
     * The form server side code uses for the channel with the given id: no session id.
     */
    public nManageNamedSub(long channelAttributeId, byte theCommand, String theName, boolean isPersistent,
        boolean isClusterWide, long eid, boolean isPriorityEnabled, boolean isShared)
    {
        // The session id is fixed at 0.
        this(channelAttributeId, theCommand, theName, 0, isPersistent, isClusterWide, eid, isPriorityEnabled, isShared);
    }

    /**
     * Asks the server to change the selector of the durable with the given id.
     */
    public nManageNamedSub(long channelAttributeId, long nameId, String selector)
    {
        super(nEventFactory.MGR_NAMEDSUB, channelAttributeId);
        // The rebuild request identifies the durable by its name id instead of by a name. It fixes
        // the start event id at -1 and marks the request as not shared.
        myCommand = sRebuild;
        myName = "";
        myUniqueId = nameId;
        mySelector = selector;
        myStartEID = -1;
        isShared = false;
    }

    public nManageNamedSub(nManageNamedSub theCopy)
    {
        // myUniqueId and myList are not copied, so the copy has name id 0 and no list.
        super(nEventFactory.MGR_NAMEDSUB, theCopy.myChannelAttributeId);
        myName      = theCopy.myName;
        myCommand   = theCopy.myCommand;	
        mySessionId = theCopy.mySessionId;
        isClusterWide  = theCopy.isClusterWide;
        isPersistent   = theCopy.isPersistent;
        myStartEID = theCopy.myStartEID;
        isPriorityEnabled  = theCopy.isPriorityEnabled;
        isShared = theCopy.isShared;
        isQueued = theCopy.isQueued;
        isSerial = theCopy.isSerial;
        mySelector = theCopy.mySelector;
    }
    
    public String getName() { return myName; }
    public long getSessionId() { return mySessionId; }
    public byte getCommand() { return myCommand; }
    public long getNameId() { return myUniqueId; }
    public boolean isPersistant() { return isPersistent; }
    public boolean isShared() {return isShared;}
    public boolean isPriorityEnabled() {return isPriorityEnabled;}
    public boolean isQueued() {return isQueued;}
    public void setQueued(boolean queued) {isQueued = queued;}
    public boolean isSerial() {return isSerial;}
    public void setSerial(boolean serial) {isSerial = serial;}
    public String getSelector() {return mySelector;}
    public void setSelector(String selector) {mySelector = selector;}

    public void setNameId(long objectId)
    {
        myUniqueId = objectId;
    }
    
    public void setList(nBaseNamedObject[] myList)
    {
        this.myList = myList;
    }
    
    public boolean isClusterWide()
    {
        return isClusterWide;
    }
    
    /**
     * Precondition: a non-empty list must have been set or read. Otherwise indexing element 0
     * throws.
     */
    public nNamedObject getObject() { return myList[0]; }

    public long getEID()
    {
        return myStartEID;
    }
    
    public void setClusterWide(boolean isClusterWide)
    {
        this.isClusterWide =isClusterWide;
    }
    
    public nBaseNamedObject[] getList() { return myList; }
    
    protected void performRead(fEventInputStream theData)
        throws java.io.IOException, ClassNotFoundException
    {
        // The superclass header comes first. The fields below must be read in exactly the order
        // performWrite writes them.
        super.performRead(theData);

        myCommand = theData.readByte();
        myName = theData.readString();
        mySessionId = theData.readLong();
        myUniqueId = theData.readLong();
        isPersistent = theData.readBoolean();
        
        boolean hasObjects = theData.readBoolean();
        if(hasObjects)
        {
            int sz = theData.readInt();
            // A negative count is rejected before any entry is read. A count of 0 gives an empty
            // array rather than null.
            if (sz < 0)
            {
                throw new java.io.IOException("Invalid named object count: " + sz);
            }
            List<nBaseNamedObject> list = new ArrayList<nBaseNamedObject>();
            for(int i = 0; i < sz; i++)
            {
                String name = theData.readString();
                long eid = theData.readLong();
                long id = theData.readLong();
                boolean persistent = theData.readBoolean();
                byte flags = theData.readByte();
                long outstanding = theData.readLong();
                // Queued, serial and selector details follow only when one of their flags is set;
                // such an entry is kept as an nBaseNamedObject.
                if ((flags & (sIsQueued | sIsSerial | sHasSelector)) != 0)
                {
                    // Entries that are queued or serial but have no selector get a null selector.
                    String selector = ((flags & sHasSelector) != 0) ? theData.readString() : null;
                    list.add(new nBaseNamedObject(name, eid, id, outstanding, persistent, (flags & sIsClusterWide) != 0,
                            (flags & sIsPriorityEnabled) != 0, (flags & sIsShared) != 0, (flags & sIsQueued) != 0, -1,
                            selector, (flags & sIsSerial) != 0));
                }
                else
                {
                    // Entries with none of the queued, serial or selector bits set are built as
                    // the nested nNamedObjectHelper. That class decodes only the cluster-wide,
                    // priority and shared bits of the flag byte.
                    list.add(new nNamedObjectHelper(name, eid, id, persistent, flags, myUniqueId, outstanding));
                }
            }
            myList = list.toArray(new nBaseNamedObject[list.size()]);
        }

        // The trailer describes this request itself rather than the list entries.
        myStartEID = theData.readLong();
        byte bits = theData.readByte();
        // Bits outside the known flags are ignored.
        isClusterWide		= (bits & sIsClusterWide)		!=0;
        isPriorityEnabled	= (bits & sIsPriorityEnabled)	!=0;
        isShared			= (bits & sIsShared)			!=0;
        isQueued			= (bits & sIsQueued)			!=0;
        isSerial			= (bits & sIsSerial)			!=0;
        // A selector string is present only when bit 0x20 was written, which matches the null
        // check in performWrite.
        mySelector = ((bits & sHasSelector) != 0) ? theData.readString() : null;
        
    }

    protected void performWrite(fEventOutputStream theStream)
        throws java.io.IOException
    {
        super.performWrite(theStream);

        theStream.writeByte(myCommand);
        theStream.writeString(myName);
        theStream.writeLong(mySessionId);
        theStream.writeLong(myUniqueId);
        theStream.writeBoolean(isPersistent);

        // The boolean marker tells performRead whether a count and entries follow.
        if(myList != null)
        {
            theStream.writeBoolean(true);
            theStream.writeInt(myList.length);
            for(nBaseNamedObject o: myList)
            {
                theStream.writeString(o.getName());
                theStream.writeLong(o.getEID());
                theStream.writeLong(o.getId());
                theStream.writeBoolean(o.isPersistent());
                // Each flag adds its own bit, so the sum is the bitwise OR of the flags. For
                // example, priority-enabled and queued give 0x02 + 0x08 = 0x0A.
                byte flags = 0;
                if (o.isClusterWide())
                {
                	flags = sIsClusterWide;
                }
                if (o.isPriorityEnabled())
                {
                	flags += sIsPriorityEnabled;
                }
                if (o.isShared())
                {
                	flags += sIsShared;
                }
                if (o.isQueued())
                {
                	flags += sIsQueued;
                }
                if (o.isSerial())
                {
                	flags += sIsSerial;
                }
                if (o.getSelector() != null)
                {
                	flags += sHasSelector;
                }
                theStream.writeByte(flags);
                
                // The outstanding count comes after the flag byte and before the optional
                // selector, which is the order performRead reads them in.
                theStream.writeLong(o.getSharedNamedObjectOutstandingEvents());
                // The selector is written only when sHasSelector was set for this entry. Writer
                // and reader therefore agree on whether the string is present.
                if (o.getSelector() != null)
                {
                	theStream.writeString(o.getSelector());
                }
            }
        }
        else
        {
            //Indicate no list
            theStream.writeBoolean(false);
        }

        theStream.writeLong(myStartEID);
        // The request's own flags use the same bit scheme as the entries.
        byte bits = 0;
        if (isClusterWide)
        {
            bits = sIsClusterWide;
        }
        if (isPriorityEnabled)
        {
            bits += sIsPriorityEnabled;
        }
        if (isShared)
        {
            bits += sIsShared;
        }
        if (isQueued)
        {
            bits += sIsQueued;
        }
        if (isSerial)
        {
            bits += sIsSerial;
        }
        if (mySelector != null)
        {
            bits += sHasSelector;
        }
        theStream.writeByte(bits);
        if (mySelector != null)
        {
            theStream.writeString(mySelector);
        }
        
    }
    
    public nNamedObjectHelper createNamedObject(String name, long eid, long restartId, boolean isPersistent, boolean isClusterWide, boolean isPriorityEnabled, boolean isShared, long sharedNamedObjectOutstandingEvents) {
        // This overload passes 0 as the named subscriber object id.
        return new nNamedObjectHelper(name, eid, restartId,0,isPersistent,isClusterWide,isPriorityEnabled,isShared, sharedNamedObjectOutstandingEvents);
    }
    public nNamedObjectHelper createNamedObject(String name, long eid, long restartId, long namedSubscriberObjectId, boolean isPersistent, boolean isClusterWide, boolean isPriorityEnabled, boolean isShared, long sharedNamedObjectOutstandingEvents) {
        return new nNamedObjectHelper(name, eid, restartId,namedSubscriberObjectId,isPersistent,isClusterWide,isPriorityEnabled,isShared, sharedNamedObjectOutstandingEvents);
    }

    /**
     * Lets event code build nBaseNamedObject instances from decoded fields or from a flag byte,
     * and exposes the inherited myId through getId.
     */
    public static final  class nNamedObjectHelper extends nBaseNamedObject
    {
        public nNamedObjectHelper(String theName, long theEID, long theID, 
        		boolean isPersistent,
                boolean isClusterWide, boolean isPriorityEnabled,boolean theIsShared, long sharedNamedObjectOutstandingEvents)
        {
            super(theName, theEID, theID,0,isPersistent, isClusterWide, isPriorityEnabled, theIsShared, sharedNamedObjectOutstandingEvents);
        }
        
        public nNamedObjectHelper(String theName, long theEID, long theID, 
                boolean isPersistent,
                byte flags, long sharedNamedObjectOutstandingEvents)
        {
        	// Only bits 0x01, 0x02 and 0x04 are decoded here. Queued, serial and selector bits are
        	// ignored, which is why performRead builds entries with those bits set as
        	// nBaseNamedObject instead.
        	this(theName, theEID, theID,0,isPersistent,  (flags & sIsClusterWide)!=0,
        			(flags & sIsPriorityEnabled)!=0, (flags & sIsShared)!=0,  sharedNamedObjectOutstandingEvents);
        }
        
        public nNamedObjectHelper(String theName, long theEID, long theID,
        		boolean isPersistent,
                byte flags, long sharedNamedObjectOutstandingEvents, long theNamedSubscriberObjectId)
        {
        	this(theName, theEID, theID, theNamedSubscriberObjectId, isPersistent, (flags & sIsClusterWide)!=0,
        			(flags & sIsPriorityEnabled)!=0, (flags & sIsShared)!=0, sharedNamedObjectOutstandingEvents);
        }
        
        public nNamedObjectHelper(String theName, long theEID, long theID,
        		long theNamedSubscriberObjectId, boolean isPersistent,
                boolean isClusterWide, boolean isPriorityEnabled,boolean theIsShared, long sharedNamedObjectOutstandingEvents)
        {
            super(theName, theEID, theID,theNamedSubscriberObjectId,isPersistent, isClusterWide, isPriorityEnabled,theIsShared, sharedNamedObjectOutstandingEvents);
        }
        
        public long getId() { return myId; }
    }
    
}
