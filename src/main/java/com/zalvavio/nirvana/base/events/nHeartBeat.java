/*
 * A HEARTBEAT event carrying three ints, latency, min and max, written and read in that order with
 * no superclass payload.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nHeartBeat extends nEvent
{
    private int myLatency;
    /**
     * Min and max have no getters; they are set only by the three-argument constructor or by
     * performRead, and still travel on the stream.
     */
    private int myMin;
    private int myMax;
    
    public nEvent createInstance()
    {
        return new nHeartBeat();
    }

    /**
     * The no-argument form leaves all three values at 0 until performRead fills them.
     */
    public nHeartBeat()    
    {
        super(nEventFactory.HEARTBEAT);
    }
    
    public int getLatency()
    {
        return myLatency;
    }

    public nHeartBeat(int aLatency, int aMin, int aMax)
    {
        super( nEventFactory.HEARTBEAT );
        myLatency = aLatency;
        myMin = aMin;
        myMax = aMax;
    }

    protected void performRead( fEventInputStream anInput )
        throws IOException, ClassNotFoundException
    {
        myLatency = anInput.readInt();
        myMin = anInput.readInt();
        myMax = anInput.readInt();
    }

    protected void performWrite( fEventOutputStream anOutput )
        throws IOException
    {
        anOutput.writeInt(myLatency);
        anOutput.writeInt(myMin);
        anOutput.writeInt(myMax);
    }
}
