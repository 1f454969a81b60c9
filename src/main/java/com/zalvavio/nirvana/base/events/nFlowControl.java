/*
 * A USER_FLOW_CONTROL event that carries one flag byte and a channel id. performWrite emits the
 * byte and then the long, and performRead consumes them in that same order, so the two methods
 * must change together.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nFlowControl extends nEvent
{
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.7 $";
    public static final byte MULTICAST = 2;
    public static final byte XON = 1;
    public static final byte XOFF = 0;
    
    private byte myFlag;
    private long myChannelId;
    
    public nEvent createInstance()
    {
    	return new nFlowControl();
    }
    
    /**
     * The no-argument form leaves the flag at 0 (XOFF) and the channel id at 0 until performRead
     * fills them.
     */
    public nFlowControl()
    {
        super(nEventFactory.USER_FLOW_CONTROL);
    }

    public nFlowControl(long channelId, byte flag)
    {
        super(nEventFactory.USER_FLOW_CONTROL);
        
        myFlag = flag;
        myChannelId = channelId;
    }
    
    /**
     * Only XON counts as flow on; XOFF and MULTICAST both return false here.
     */
    public boolean isFlowOn()
    {
    	return myFlag == XON;
    }
    
    public byte getFlag()
    {
        return myFlag;
    }
    
    public long getChannelId()
    {
        return myChannelId;
    }
    
    protected void performRead(fEventInputStream input)
        throws IOException, ClassNotFoundException
    {
        myFlag = input.readByte();
        myChannelId = input.readLong();
    }
    
    protected void performWrite(fEventOutputStream output)
        throws IOException
    {
        output.writeByte(myFlag);
        output.writeLong(myChannelId);
    }
}
