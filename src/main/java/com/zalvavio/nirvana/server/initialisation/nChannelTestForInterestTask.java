/*
 * At startup, walks the server's channels under the channel read lock and calls
 * testForInterest(false) on each store channel; stop does nothing.
 */
package com.zalvavio.nirvana.server.initialisation;

import com.zalvavio.foundation.base.fApplicationControl;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import java.util.Iterator;

/**
 * Tests every channel of the Realm Server for interest at startup
 * 
 */
public class nChannelTestForInterestTask implements fApplicationControl 
{

    public void start()
    {
        tlr myServer = tlr.getInstance();
        myServer.getChannelLock().allocateReadAccess();
		Iterator it = myServer.getChannels();
		try
		{
			while(it.hasNext())
			{
				nChannelList l = (nChannelList)it.next();
				// Only cChannelList entries are tested, and others in the list are passed over.
				if (l instanceof cChannelList)
				{
					cChannelList c =(cChannelList)l;
					c.testForInterest(false);
				}
			}
		}
		finally
		{
			// Released in finally, so an exception from testForInterest still frees the read lock.
			tlr.getInstance().getChannelLock().deallocateReadAccess();
		}
    }

    public void stop()
    {
    }

}
