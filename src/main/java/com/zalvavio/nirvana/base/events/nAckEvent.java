/*
 * Carries an acknowledgement for one event id or a list of ids on a channel, plus an optional
 * embedded event, a name and commit/individual/sync flags. performWrite and performRead must
 * mirror each other: superclass fields, the acked id, the unique id, an optional embedded event,
 * then one flag byte whose bits say which optional parts follow and hold the boolean settings.
 * Absent flag bits decode as isAckIndividual and isCommit being true.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;
import java.util.Arrays;

/**
 * An ack for an event.
 * 
 */
public class nAckEvent extends nCachedChannelAttributes
{
    protected nEvent myEvent = null;
    protected long myAckedEID = 0;
    protected long [] myAckedEIDs = null;
    protected long myUniqueId;
    protected String myName = null;
    protected String myConnectionId;
    /**
     * Set only by the long constructor or by decoding; a default-built event keeps false here, and
     * on the wire a clear 0x08 bit means true.
     */
    protected boolean isAckIndividual = false;
    /**
     * Defaults to true, and a clear 0x10 bit on the wire also means true, so only a rollback-style
     * ack adds a bit.
     */
    private boolean isCommit = true;

    public nAckEvent()
    {
        super();
    }

    public nAckEvent( long evtid )
    {
        super(nEventFactory.ACK_NAMEDSUB,-1);
        myAckedEID = evtid;
    }

    public nAckEvent( nChannelAttributes na, long evtid, long rid, boolean commit )
    {
        this(na, evtid, rid, null, false, commit);
    }
    public nAckEvent( nChannelAttributes na, long evtid, long rid, long eids[], boolean ignoreacks, boolean commit )
    {
        this(na.getUniqueId(), evtid, rid, eids, ignoreacks, commit);
    }

    /**
     * The same, for the channel with the given unique id.
     */
    public nAckEvent( long channelAttributesId, long evtid, long rid, long eids[], boolean ignoreacks, boolean commit )
    {
        super(nEventFactory.ACK_NAMEDSUB, channelAttributesId);
        myAckedEID = evtid;
        myUniqueId = rid;
        myAckedEIDs = eids;
        // With evtid -1 the single id falls back to the list's last entry: eids {4,7,9} gives
        // getEID() 9. An empty list would index at -1 and throw.
        if( myAckedEID == -1 && myAckedEIDs != null )
            myAckedEID = myAckedEIDs[myAckedEIDs.length - 1];
        isAckIndividual = ignoreacks;
        isCommit = commit;
    }
    
    public boolean isCommit() {
        return isCommit;
    }

    public long getEID()
    {
        return myAckedEID;
    }
    
    public long[] getEIDs()
    {
        return myAckedEIDs;
    }
    
    public boolean isAckIndividual() 
    {
        return isAckIndividual;
    }

    public nEvent getEvent()
    {
        return myEvent;
    }
    public void setEvent(nEvent e)
    {
        myEvent = e;
    }
    public long getNameId()
    {
        return myUniqueId;
    }
    public void setNameId(long nameId)
    {
        this.myUniqueId=nameId;
    }
    
    public void setConnectionId(final String nId){
        this.myConnectionId=nId;
    }
    
    public String getConnectionId(){
        return myConnectionId;
    }

    public String getName() {
        return myName;
    }

    public void setName(String name) {
        myName = name;
    }

    public nEvent createInstance()
    {
        return new nAckEvent();
    }

    protected void performRead( fEventInputStream stm )
      throws IOException, java.lang.ClassNotFoundException
    {
        super.performRead(stm);
        myAckedEID = stm.readLong();
        myUniqueId = stm.readLong();

        // Presence marker for the embedded event; the next int picks its type from the default
        // event factory, and that event then reads its own body.
        if( stm.readBoolean() )
        {
            myEvent = (nBasePublishEvent) nEventFactory.getDefault().getEvent(stm.readInt());
            myEvent.readExternal(stm);
        }
        // Bit 0x01 means a name follows, 0x02 is the inherited sync flag, and 0x04 means an id
        // list follows. The same values are set in performWrite.
        byte flags = stm.readByte();
        if((flags & 0x01) != 0)
            myName = stm.readString();
        isSync = (flags & 0x02) != 0;
        if((flags & 0x04) != 0)
        {
            int len = stm.readInt();
            if(len < 0)
                throw new IOException("Invalid acknowledged event count: " + len);
            // Capacity starts at no more than 1024 and doubles only as longs are actually read, so
            // a huge declared count cannot force a large allocation up front. For len 3000 the
            // array goes 1024, then 2048 at i=1024, then min(3000, 4096)=3000 at i=2048, ending
            // exactly len long.
            long[] eids = new long[Math.min(len, 1024)];
            for(int i = 0; i < len; i++)
            {
                if(i == eids.length)
                    eids = Arrays.copyOf(eids, (int) Math.min((long) len, eids.length * 2L));
                eids[i] = stm.readLong();
            }
            myAckedEIDs = eids;
        }
        // These two bits are inverted: a clear bit decodes as true.
        isAckIndividual = (flags & 0x08) == 0;
        isCommit = (flags & 0x10) == 0;
    }

    protected void performWrite( fEventOutputStream stm )
      throws IOException
    {
        super.performWrite(stm);
        stm.writeLong(myAckedEID);
        stm.writeLong(myUniqueId);

        if( myEvent == null )
        {
            stm.writeBoolean(false);
        }
        else
        {
            stm.writeBoolean(true);
            stm.writeInt(myEvent.getId());
            myEvent.writeExternal(stm);
        }

        // Each bit is added at most once, so the sum equals a bitwise OR; a named, non-commit ack
        // with a list gives 1+4+16=21.
        byte flags = 0;
        if(myName != null)
            flags += 1;
        if(isSync)
            flags += 2;
        if(myAckedEIDs != null)
            flags += 4;
        if(!isAckIndividual)
            flags += 8;
        if(!isCommit)
            flags += 16;
        stm.writeByte(flags);
        if(myName != null)
            stm.writeString(myName);
        // The count comes before the longs. When the list is null nothing is written and bit 0x04
        // stays clear, so a reader leaves the list null.
        if(myAckedEIDs != null)
        {
            stm.writeInt(myAckedEIDs.length);
            for(int i = 0; i < myAckedEIDs.length; i++)
                stm.writeLong(myAckedEIDs[i]);
        }
    }

}
