/*
 * Carries an ACL administration request that targets either a named resource or a channel id, with
 * flags for whether it carries a whole list or a single entry, whether it is a removal, and
 * whether it applies to channels or queues. Reading and writing first run the parent's
 * serialization, then pick a protocol object from a static table by the ordinal of the stream
 * factory's release identifier. The only protocol loaded packs the flags into one leading byte and
 * then writes either an fAclList or a single fAclEntry. processLoopback swaps the held list for
 * its getClone result.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.events.EventShim;
import com.zalvavio.nirvana.base.events.nEventSerialization;

import java.io.IOException;
import java.util.Collections;

public class nSecurityEvent extends nSynchronousAdmin
{
    /**
     * Looked up by release-identifier ordinal in performRead and performWrite, so an ordinal
     * beyond this array's length throws ArrayIndexOutOfBoundsException.
     */
    private static final nEventSerialization<nSecurityEvent> [] serialization = EventShim.loadProtocol(Collections.<nSecurityEventSerialization>singletonList(new Version20Protocol()));
    private fAclList myACL; 
    private String myName;
    private long myChanId;
    private boolean aclEntry;
    private boolean acl;
    private boolean remove;
    private boolean setChannels;
    private boolean setQueues;
    /**
     * No constructor or setter assigns this; only performRead fills it. transient affects only
     * Java serialization, not this custom protocol, which still writes the entry when the list is
     * null.
     */
    private transient fAclEntry myEntry;
    
    /**
     * Leaves every field at its Java default, so myChanId is 0 rather than -1 and myACL is null
     * until performRead fills them.
     */
    public nSecurityEvent(int id)
    {
        super(id);
    }
    
    public nSecurityEvent(int id, String name, fAclList acl)
    {
        this(id);
        myACL = acl;
        myName = name;
        // Set to -1 here, while the channel-id constructor sets myName to null, so each form
        // leaves the other target empty.
        myChanId = -1;
        setChannels = false;
        setQueues = false;
        remove = false;
        this.acl = false;
        aclEntry = false;
    }
    
    public nSecurityEvent(int id, long channelId, fAclList acl)
    {
        this(id);
        myACL = acl;
        myChanId = channelId;
        myName = null;
        setChannels = false;
        setQueues = false;
        remove = false;
        this.acl = false;
        aclEntry = false;
    }
    
    public fAclList getAcl()
    {
        return myACL;
    }
    
    public String getName()
    {
        return myName;
    }
    
    public long getChannelId()
    {
        return myChanId;
    }
    
    public boolean isAcl()
    {
        return acl;
    }
    
    public boolean isAclEntry()
    {
        return aclEntry;
    }
    
    public fAclEntry getAclEntry()
    {
        return myEntry;
    }
    
    public boolean removeAcl()
    {
        return remove;
    }
    
    public void setRemove(boolean remove)
    {
        this.remove = remove;
    }
    
    public boolean isSetQueues()
    {
        return setQueues;
    }

    
    public void setQueues(boolean setQueues)
    {
        this.setQueues = setQueues;
    }
    
    public boolean isSetChannels()
    {
        return setChannels;
    }

    
    public void setChannels(boolean setChannels)
    {
        this.setChannels = setChannels;
    }

    
    @Override
    protected void performWrite(fEventOutputStream out) throws IOException
    {
        super.performWrite(out);
        serialization[out.getFactory().getReleaseIdentifier().ordinal()].performWrite(out, this);
    }
    
    @Override
    protected void performRead(fEventInputStream in) throws IOException
    {
        super.performRead(in);
        serialization[in.getFactory().getReleaseIdentifier().ordinal()].performRead(in, this);
    }
    
    @Override
    public String getEventName()
    {
        // Ids 50, 51, 63 and 62 get their own labels; any other id falls through to the generic
        // label.
        switch (getId())
        {
            case 50:
                return "Channel ACL";
            case 51:
                return "Realm ACL";
            case 63:
                return "Container ACL";    
            case 62:
                return "Interface Via List";
            default:
                return "ACL Management";
                
        }
    }
    
    public void processLoopback()
    {
        // Requires a non-null myACL, so it suits events carrying a whole list, not entry-only
        // events decoded by performRead, where it would throw NullPointerException.
        myACL = myACL.getClone();
    }
    
    public void setName(String name)
    {
        myName = name;
        
    }
    
    private static class Version20Protocol implements nSecurityEventSerialization
    {

        public ReleaseIdentifiers getLowestSupportedRelease()
        {
            return ReleaseIdentifiers.R10_15_0_0;
        }

        @Override
        public void performWrite(fEventOutputStream out, nSecurityEvent event) throws IOException
        {
            // Bit 6 (0x40) is always set so the reader trusts bits 0 to 2: bit 0 is aclEntry, bit
            // 1 setChannels, bit 2 setQueues. Example: aclEntry and setQueues true with
            // setChannels false gives 64+1+4 = 69 (0x45); the maximum of 71 still fits in a signed
            // byte.
            byte protoVer = (byte)(1 << 6);
            if(event.aclEntry)
            {
                protoVer++;
            }
            if(event.setChannels)
            {
                protoVer += 2;
            }
            if(event.setQueues)
            {
                protoVer += 4; 
            }
            out.writeByte(protoVer);
            out.writeBoolean(event.acl);
            out.writeBoolean(event.remove);
            // Presence flag placed before the optional name, so the reader knows whether a string
            // follows.
            out.writeBoolean(event.myName != null);
            if(event.myName != null)
            {
                out.writeString(event.myName);
            }
            out.writeLong(event.myChanId);
            // A non-null list is written even when aclEntry is set. Otherwise an int 1 precedes
            // the single entry, or an int 0 is written alone.
            if(event.myACL!=null)
            {
                event.myACL.writeExternal(out);
            }
            else if(event.aclEntry && event.myEntry != null)
            {
                out.writeInt(1);
                event.myEntry.writeExternal(out);
            }
            else
            {
                out.writeInt(0);
            }
        }

        @Override
        public void performRead(fEventInputStream in, nSecurityEvent event) throws IOException
        {
            byte eventVersion = in.readByte();
            event.aclEntry = (eventVersion & 0x1) != 0;
            // Without bit 0x40 both scope flags default to true; with it, bits 1 and 2 decide.
            // Tracing 0x45: aclEntry true, setChannels false, setQueues true.
            if((eventVersion & 0x40) != 0)
            {
                event.setChannels = (eventVersion & 2) != 0;
                event.setQueues = (eventVersion & 4) != 0;
            }
            else
            {
                event.setChannels = true;
                event.setQueues = true;
            }
            event.acl = in.readBoolean();
            event.remove = in.readBoolean();
            if(in.readBoolean())
            {
                event.myName = in.readString();
            }
            else
            {
                event.myName = null;
            }
            event.myChanId = in.readLong();
            // The aclEntry bit alone selects the body: a list read through fAclList.readExternal,
            // or a leading int that is read and discarded, followed by one fAclEntry.
            if(event.aclEntry == false)
            {
                event.myACL = new fAclList();
                event.myACL.readExternal(in);
            }
            else
            {
                in.readInt();
                event.myEntry = new fAclEntry();
                event.myEntry.readExternal(in);
            }
            
            if(event.myACL == null && event.myEntry == null)
            {
                throw new IOException("Invalid event state detected");
            }
        }        
    }

    private static interface nSecurityEventSerialization extends nEventSerialization<nSecurityEvent>
    {
        
    }
}
