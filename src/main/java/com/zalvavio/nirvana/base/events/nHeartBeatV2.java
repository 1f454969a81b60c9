/*
 * A heartbeat variant with no stream payload: both stream methods do nothing, so a received
 * instance keeps a latency of 0.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nHeartBeatV2 extends nHeartBeat
{

    public nEvent createInstance()
    {
        return new nHeartBeatV2();
    }

    protected void performRead( fEventInputStream anInput ) throws IOException, ClassNotFoundException
    {
    }

    protected void performWrite( fEventOutputStream anOutput ) throws IOException
    {
    }

}
