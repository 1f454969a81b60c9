/*
 * Synchronous zone-membership event with a fixed factory id, holding an int command code plus an
 * optional zone name and unique identifier. Its serialization uses no release table and always
 * runs the static Version20Protocol after the parent's fields: an int command, a long flag, and
 * then both strings only when both are present. createInstance returns a blank instance for
 * performRead to fill.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.nAdminAPI.nBaseZone;

import java.io.IOException;

public class nZoneEvent extends nSynchronous
{
    /**
     * Command codes; the constructors store the int as given and never check it against these
     * values.
     */
    public static final int ZONE_GET = 0;
    public static final int ZONE_SET = 1;
    public static final int ZONE_REMOVE = 2;
    public static final int ZONE_REPLACE = 3;
    private int command;
    private String zoneName;
    private String uniqueIdentifier;
    
    public nZoneEvent(int command, String zoneName, String uniqueIdentifier)
    {
        super(nEventFactory.ZONE_EVENT);
        this.command = command;
        this.zoneName = zoneName;
        this.uniqueIdentifier = uniqueIdentifier;
    }
    
    public nZoneEvent()
    {
       super(nEventFactory.ZONE_EVENT);
    }
    
    public nZoneEvent(int command)
    {
        super(nEventFactory.ZONE_EVENT);
        this.command = command;
    }
    
    /**
     * A null zone leaves both names null, which performWrite then encodes as flag 0.
     */
    public nZoneEvent(int command, nBaseZone zone)
    {
        super(nEventFactory.ZONE_EVENT);
        this.command = command;
        if (zone!=null)
        {
            this.zoneName = zone.getName();
            this.uniqueIdentifier = zone.getUniqueIdentifier();
        }
    }
    
    public void setZoneName(String name)
    {
        zoneName = name;
    }
    
    public void setUniqueIdentifier(String id)
    {
        uniqueIdentifier = id;
    }
    
    public String getUniqueIdentifier()
    {
        return uniqueIdentifier;
    }
    
    public String getZoneName()
    {
        return zoneName;
    }
    
    public int getCommand()
    {
        return command;
    }
    
    public nEvent createInstance()
    {
        return new nZoneEvent();
    }

    @Override
    protected void performRead(fEventInputStream in) throws IOException, ClassNotFoundException
    {
        super.performRead(in);
        Version20Protocol.performRead(in, this);
    }

    public String getEventName()
    {
        return "Manage Zone Membership";
    }

    @Override
    protected void performWrite(fEventOutputStream out) throws IOException
    {
        super.performWrite(out);
        Version20Protocol.performWrite(out, this);
    }
    
    private static class Version20Protocol
    {
        static void performWrite(fEventOutputStream out, nZoneEvent event) throws IOException
        {
            out.writeInt(event.command);
            // Both strings must be non-null to be sent. With only one set, for example a name but
            // no identifier, the flag is 0 and the name is dropped.
            boolean useNames = (event.zoneName != null) && (event.uniqueIdentifier != null);
            if(useNames)
            {
                out.writeLong(1);
                out.writeString(event.zoneName);
                out.writeString(event.uniqueIdentifier);
            }
            else
            {
                out.writeLong(0);
            }
        }

        static void performRead(fEventInputStream in, nZoneEvent event) throws IOException, ClassNotFoundException
        {
            event.command = in.readInt();
            // Any nonzero long counts as present. On 0 the name fields are left unchanged, which
            // on an instance from createInstance means null.
            boolean hasString = in.readLong() != 0;
            if (hasString)
            {
                event.zoneName = in.readString();
                event.uniqueIdentifier = in.readString();
            }            
        }        
    }
}
