package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nDataGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Used to notify a channel that a stream has been added or deleted
 */
public class nStreamStatusUpdate extends nEvent
{
    /**
     * A no operation (ignored at the client)
     */
    static public final int sNoOp = 0;
    
    /**
     * A Stream has been added on the server
     */
    static public final int sStreamAdded = 1;
    
    /**
     * A Stream has been removed from the server
     */
    static public final int sStreamDeleted = 2;
    
    /**
     * Called if a snoop is enabled on a stream
     */
    static public final int sSnoopStreamAdded = 3;
    
    /**
     * Called if a snoop is removed on a stream
     */
    static public final int sSnoopStreamDeleted = 4;
    
    /**
     * A data stream group has been added on the server
     */
    static public final int sGroupAdded = 11;

    /**
     * A data stream group has been removed from the server
     */
    static public final int sGroupDeleted = 12;
    
    /**
     * A data stream has been removed from a group
     */
    static public final int sGroupRemoved = 13;

    /**
     * A data stream has been added to a group
     */
    static public final int sGroupInserted = 14;
    
    /**
     * Mapping action. It uses its own wire layout of id and name pairs instead of stream or group
     * fields.
     */
    static public final int sDataGroupMapping = 30;

    private int    myAction;
    private nDataGroup myGroup;
    private long myGroupID;
    private String myStreamId;
    private String mySubject;
    private long[] myIds;
    private String[] myNames;
    private boolean wasServerInduced;
    private boolean isAdmin=false;
    /**
     * Constructor used by the class factory
     */
    public nStreamStatusUpdate()
    {
        super(nEventFactory.DATA_GROUP_UPDATE);
    }

    
    
    /**
     * dbid is stored as the group id and is written after the subject for non-mapping actions.
     */
    public nStreamStatusUpdate(int action, long dbid, String streamid, String subject)
    {
        super(nEventFactory.DATA_GROUP_UPDATE);
        this.myAction = action;
        this.mySubject = subject;
        this.myStreamId = streamid;
        this.myGroupID = dbid;
        this.wasServerInduced=false;
    }
    
    /**
     * Like the four argument form, saying whether the server itself caused the change (for
     * example a connection that went away).
     */
    public nStreamStatusUpdate(int action, long dbid, String streamid, String subject, boolean serverInduced)
    {
        this(action, dbid, streamid, subject);
        this.wasServerInduced = serverInduced;
    }

    /**
     * Constructor used for group adding/removing
     * 
     * @param anAction the addition or deletion
     * @param aGroup the group
     * @param aSubject the stream subject    
     */
    public nStreamStatusUpdate(int anAction, nDataGroup aGroup, String aSubject)
    {
        super(nEventFactory.DATA_GROUP_UPDATE);
        myAction = anAction;
        mySubject = aSubject;
        myGroup = aGroup;
        this.wasServerInduced=false;
    }

    /**
     * Constructor used for the data group id to name mapping
     * 
     * @param ids the group ids
     * @param names the group names, matching the ids by index
     */
    public nStreamStatusUpdate(long[] ids, String[] names)
    {
        // this() sets event type 93. Group id, stream id and subject stay unset and are not
        // written for this action.
        this();
        myAction = sDataGroupMapping;
        myIds = ids;
        myNames = names;
        this.wasServerInduced=false;
    }

    /**
     * Set if the server is was the inducer of the event
     * 
     * @param b
     */
    public void setServerInduced(boolean b){
        wasServerInduced = b;
    }
    
    /**
     * Return if the server was the inducer of the event
     * 
     * @return
     */
    public boolean wasServerInduced(){
        return wasServerInduced;
    }
    
    /**
     * Obtains the stream ID that this stream is called.  This is only distinct when followed by a unique ID
     * 
     * @return the name of the stream including the unique stream identifier
     */
    public String getStreamId()
    {
        return myStreamId;
    }
    /**
     * Set the stream id for this stream
     * 
     * @param streamId
     */
    public void setStreamId(String streamId)
    {
        myStreamId = streamId;
    }
    
    /**
     * Returns the group being modified
     * 
     * @return myGroup the group being modified
     */
    public nDataGroup getGroup(){
        return myGroup;
    }
    
    /**
     * Sets the group being modified
     * 
     * @param group
     */
    public void setGroup(nDataGroup group){
        myGroup = group;
    }
    
    /**
     * Obtains the subject level of the stream as enabled on the server
     * 
     * @return the subject level of the stream as enabled on the server
     */
    public String getSubject()
    {
        return mySubject;
    }

    /**
     * Sets the subject level of this stream.
     * 
     * @param aSubject the subject level of this stream.
     */
    public void setSubject(String aSubject)
    {
        mySubject = aSubject;
    }
    /**
     * Obtains the action to take with this stream
     * 
     * @return the action to take with this stream
     */
    public int getAction()
    {
        return myAction;
    }
    
    /**Returns the ID of the group being modified
     *
     * @return
     */
    public long getGroupID(){
        return myGroupID;
    }
    
    /**
     * Sets the action to take with this stream
     * 
     * @param anAction
     */
    public void setAction( int anAction )
    {
        myAction = anAction;
    }
    
    public long[] getIDs()
    {
    	return myIds;
    }

    public String[] getNames()
    {
    	return myNames;
    }

    /**
     * Set if this client is an admin client
     * 
     * @param b is this client an admin
     */
    public void setAdmin(boolean b){
        isAdmin = b;
    }
    
    /**
     * Is this client an admin
     * 
     * @return isAdmin
     */
    public boolean isAdmin(){
        return isAdmin;
    }

    /**
     * Write this object to the stream
     * 
     * @param str the stream to write to
     * @throws IOException
     */
    protected void performWrite(fEventOutputStream str)
        throws IOException
    {
        // The action is written first because it selects which of the three layouts follows.
        str.writeInt(myAction);
        if (myAction==sDataGroupMapping)
        {
        	// Mapping layout: a count of ids, then one long id and one name per entry. myNames
        	// must hold at least as many entries as myIds; any extra names are not written.
        	str.writeInt(myIds.length);
            for (int i = 0; i < myIds.length; i++) {
            	str.writeLong(myIds[i]);
            	str.writeString(myNames[i]);
			}
        }else{
            // Group add and delete serialize the group through nDataGroup, with no stream id or
            // flags byte. myGroup must be set for these actions.
            if (myAction==sGroupAdded||myAction==sGroupDeleted)
            {
                myGroup.writeExternal(str);
            }else{
                // All other actions send the stream id and a flags byte: 0x1 server induced, 0x2
                // admin.
                str.writeString(myStreamId);
                byte bitwiseFlags = 0;
                if (wasServerInduced)
                    bitwiseFlags = 0x1;
                if (isAdmin)
                    bitwiseFlags += 0x2;
                str.writeByte(bitwiseFlags);    
            }
            // Subject and group id trail both non-mapping layouts.
            str.writeString(mySubject);
            str.writeLong(myGroupID);
        }
        
    }

    /**
     * Read in the data for this object from the stream 
     * 
     * @param str the stream to write to
     * @throws IOException
     * @throws ClassNotFoundException
     */
    protected void performRead(fEventInputStream str)
        throws IOException,
               ClassNotFoundException
    {
        // Must mirror performWrite, reading the action first and branching on the same conditions.
        myAction = str.readInt();
        if (myAction==sDataGroupMapping)
        {
        	int len = str.readInt();
        	// A negative count is rejected. Zero yields empty arrays rather than null.
        	if (len < 0)
        	{
        		throw new IOException("Invalid data group mapping length: " + len);
        	}
        	// The lists grow as entries are read, so a large count is never preallocated. A count
        	// longer than the data fails while reading.
        	List<Long> ids = new ArrayList<Long>();
        	List<String> names = new ArrayList<String>();
            for (int i = 0; i < len; i++) {
            	ids.add(str.readLong());
            	names.add(str.readString());
			}
        	myIds = new long[ids.size()];
        	for (int i = 0; i < myIds.length; i++) {
        		myIds[i] = ids.get(i);
        	}
        	myNames = names.toArray(new String[names.size()]);
        }else{
            if (myAction==sGroupAdded||myAction==sGroupDeleted)
            {
                // A fresh nDataGroup is created for every read, replacing any previous group.
                myGroup = new nDataGroup();
                myGroup.readExternal(str);
            }else{
                myStreamId = str.readString();
                
                byte bitwiseFlags = str.readByte();
                // These flags are only ever set to true here, never cleared. A fresh instance
                // starts with both false.
                if ((bitwiseFlags & 0x1) != 0)
                {
                    wasServerInduced=true;
                }
                if ((bitwiseFlags & 0x2) != 0)
                {
                    isAdmin=true;
                }
            }
            mySubject = str.readString();
            myGroupID = str.readLong();
        }
        
    }

    public nEvent createInstance()
    {
        return new nStreamStatusUpdate();
    }
}
