package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

/**
 * Carries the details of one multicast stream: stream id, command, resource id, and optionally a
 * multicast configuration and a local IP address. performWrite first sends a byte that marks which
 * optional fields are present. performRead uses that byte to decide what to parse after the fixed
 * fields, so the two methods must keep the same order.
 */
public class nMulticastDetails extends nSynchronous
{
    /**
     * Command values 1 to 5. setCommand accepts only this range.
     */
    public static final byte sAdd      = 1;
    public static final byte sDelete   = 2;
    public static final byte sRemove   = 3;
    public static final byte sPing     = 4;  
    public static final byte sInsync   = 5;  

    
    private short myStreamId;
    private String myLocalIPAddress;
    private byte myCommand;
    private fMulticastConfig myConfig;
    private long myResourceId;


    public nEvent createInstance()
    { return new nMulticastDetails(); }

    public nMulticastDetails()
    {
        super(nEventFactory.MULTICAST_CONNECTION_DETAILS);
        // Every instance, including the one built by createInstance for reading, starts as not
        // synchronous.
        setSynchronous(false);
    }

    public nMulticastDetails(short streamId, fMulticastConfig config, String localIPAddr)
    {
        this();
        myStreamId = streamId;
        myConfig = config;
        myLocalIPAddress = localIPAddr;
        // Supplying a configuration always makes the command sAdd.
        myCommand = sAdd;
    }

    public nMulticastDetails(short streamId, byte theCommand)
    {
        this();
        myStreamId = streamId;
        myCommand = theCommand;
    }

    public short getStreamId()
    {
        return myStreamId;
    }
    
    public void setCommand(byte c)
    {
    	// Only values 1 to 5 are accepted; anything outside that range leaves the
    	// command unchanged, while the constructors accept any byte.
    	if (c < sAdd || c>sInsync)
    	{
    		return;
    	}
    	myCommand = c;
    }

    public byte getCommand()
    {
        return myCommand;
    }
    
    public long getResourceId()
    {
        return myResourceId;
    }

    public void setResourceId(long l)
    {
        myResourceId = l;
    }
    
    
    public void setStreamId(short streamId)
    {
        myStreamId = streamId;
    }

    public fMulticastConfig getConfig()
    {
        return myConfig;
    }

    public void setConfig(fMulticastConfig config)
    {
        myConfig = config;
    }

    public String getLocalIPAddress()
    {
        return myLocalIPAddress;
    }

    public void setLocalIPAddress(String localIPAddr)
    {
        myLocalIPAddress = localIPAddr;
    }

    protected void performWrite(fEventOutputStream stream)
        throws java.io.IOException
    {
        super.performWrite(stream);
        // Bit 1 marks a configuration and bit 2 marks an address. For example, both present gives
        // 1 + 2 = 3, and neither gives 0.
        byte nullFields = 0;
        if (myConfig != null)
            nullFields += 1;
        if (myLocalIPAddress != null)
            nullFields += 2;
        
        stream.writeByte(nullFields);
        // Fixed fields come before the optional ones: stream id, command, resource id.
        stream.writeShort(myStreamId);
        stream.writeByte(myCommand);
        stream.writeLong(myResourceId);
        if (myConfig != null)
        {
            myConfig.writeExternal(stream);
        }
        if (myLocalIPAddress != null)
        {
            stream.writeString(myLocalIPAddress);
        }
    }

    protected void performRead(fEventInputStream stream)
        throws java.io.IOException, ClassNotFoundException
    {
        super.performRead(stream);

        // The presence byte comes first, but the optional fields it describes are read only after
        // the fixed fields.
        byte nullFields = stream.readByte(); 
        myStreamId = stream.readShort();
        myCommand = stream.readByte();
        myResourceId = stream.readLong();
        
        if ( (nullFields & 0x01) != 0)
        {
            // A fresh configuration is created and filled from the stream. Without bit 1 the field
            // keeps its current value.
            myConfig = new fMulticastConfig();
            myConfig.readExternal(stream);
        }
        
        if ( (nullFields & 0x02) != 0)
        {
            myLocalIPAddress = stream.readString();
        }
        
    }
}
