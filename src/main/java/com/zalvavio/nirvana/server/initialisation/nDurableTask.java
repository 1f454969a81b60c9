/*
 * Starts the durables of each channel list reached through the tlr singleton's channel iterator
 * when start is called, while stop does nothing.
 */
package com.zalvavio.nirvana.server.initialisation;

import com.zalvavio.foundation.base.fApplicationControl;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import java.util.Iterator;

/**
 * This class starts the message pointers for all durables
 */
public class nDurableTask implements fApplicationControl
{
    /**
     * Default constructor
     */
    public nDurableTask()
    {

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fApplicationControl#start()
     */
    public void start()
    {
        // The iterator is raw, so each element is cast below; if it yields nothing, start simply
        // returns.
        Iterator list = tlr.getInstance().getChannelsIterator();
        while (list.hasNext())
        {
            // A non-cChannelList element throws ClassCastException out of start, leaving later
            // channels' durables unstarted.
            cChannelList nc = (cChannelList) list.next();
            nc.startDurables();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fApplicationControl#stop()
     */
    public void stop()
    {
    }
}
