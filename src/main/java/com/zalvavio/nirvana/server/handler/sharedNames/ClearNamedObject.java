/*
 * Handles command 6. It removes every named object from the channel's manager, re-evaluates
 * interest and runs the channel list cleanup, then returns the request unchanged as the reply.
 */
package com.zalvavio.nirvana.server.handler.sharedNames;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.nDurableNameManager;

/**
 * This class handles the CLEAR of the named objects of a channel
 */

public class ClearNamedObject implements IndexedDurableHandlers
{
    public ClearNamedObject()
    {
    }

    public nEvent handleEvent(fBaseConnection conn, nManageNamedSub sub,
	    cChannelList channelList)
    {
	nDurableNameManager manager = channelList.getDurableManager();
	manager.clear();
	// Passes true, as the delete handler does after removing an object; the create handler passes
	// false.
	channelList.testForInterest(true);
	channelList.executeCleanup();
	return sub;
    }

    public int getCommand()
    {
	return 6;
    }

    public boolean isAdmin()
    {
        return true;
    }

	
}
