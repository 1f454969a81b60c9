/*
 * Lists and applies the forwarding tuning values, which are kept as static fields on ClientProxy.
 * getEntries reads the four fields as they stand, and configure writes them back by key, ignoring
 * case. A listing taken after configure therefore shows the applied values, and every user of
 * those fields sees a change at once.
 */
package com.zalvavio.nirvana.server.config;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.configuration.fConfigurationListener;
import com.zalvavio.nirvana.server.proxyHandler.ClientProxy;

/**
 * Settings of the proxy forwarding interfaces (nRuntime ProxyForwarding): the tuning values
 * ClientProxy and ClientOutputStreamManager read.
 */
public class nForwardConfig extends cBaseConfig implements fConfigurationListener
{
    public static final String sName = "Forward Config";

    public nForwardConfig()
    {
        super( sName , "Proxy forwarding configuration", false, true );
    }

    @Override
    public void setInitialDefaults()
    {
    }

    @Override
    public cConfigEntry[] getEntries()
    {
        Vector<cConfigEntry> configVector = new Vector<cConfigEntry>();
        // The advertised range runs from 1024 to 1048576 bytes. configure does not enforce it, so
        // a value such as 512 is stored as given.
        configVector.add(new cConfigEntry("BufferSize", String.valueOf(ClientProxy.myBufferSize), "The size in bytes of the buffer a forwarded connection reads into.", "Small buffers lower the throughput of forwarded connections.", 1, 1024, 1024 * 1024));
        configVector.add(new cConfigEntry("Timeout", String.valueOf(ClientProxy.myTimeout), "The time in milliseconds allowed to flush a forwarded stream.", "A short timeout may close slow forwarded connections.", 2, 1000, Long.MAX_VALUE));
        configVector.add(new cConfigEntry("DelayTime", String.valueOf(ClientProxy.myDelayTime), "The time in milliseconds a forwarded stream may wait before it is flushed.", "Large values add latency to forwarded connections.", 1, 0, 10000));
        configVector.add(new cConfigEntry("MaxDelay", String.valueOf(ClientProxy.myMaxDelay), "The time in milliseconds the forward flusher sleeps between passes.", "Large values add latency to forwarded connections.", 2, 1, 10000));

        cConfigEntry[] entryArr = new cConfigEntry[configVector.size()];
        // Because the collection is typed, elements copy into the array without a cast.
        for (int i = 0; i < configVector.size(); i++)
        {
            entryArr[i] = configVector.elementAt(i);
        }
        return entryArr;
    }

    public String getName()
    {
        return sName;
    }

    @Override
    public void configure(fConfigObject item)
    {
        for( fConfigObjectItem c: item.getObjects())
        {
            try
            {
                // An item whose key matches none of the four branches is ignored. A value that
                // fails to convert is dropped, and later items still apply.
                if(c.getKey().equalsIgnoreCase("BufferSize"))
                {
                    ClientProxy.myBufferSize = c.getValueAsInt();
                }
                else if(c.getKey().equalsIgnoreCase("Timeout"))
                {
                    // Timeout and MaxDelay are read as longs, while BufferSize and DelayTime are
                    // read as ints, each matching the field it is assigned to.
                    ClientProxy.myTimeout = c.getValueAsLong();
                }
                else if(c.getKey().equalsIgnoreCase("DelayTime"))
                {
                    ClientProxy.myDelayTime = c.getValueAsInt();
                }
                else if(c.getKey().equalsIgnoreCase("MaxDelay"))
                {
                    ClientProxy.myMaxDelay = c.getValueAsLong();
                }
            }
            catch (Exception e)
            {
                // a value that cannot be read leaves the setting as it was
            }
        }
    }
}
