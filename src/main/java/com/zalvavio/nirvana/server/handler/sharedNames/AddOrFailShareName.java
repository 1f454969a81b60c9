/*
 * Handles command 4, a stricter create. It replies with an nNamedBound exception whenever a named
 * object with the requested name already exists on the channel, bound or not. Otherwise it hands
 * the request to AddShareName to create the object.
 */
package com.zalvavio.nirvana.server.handler.sharedNames;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.server.store.cChannelList;

public class AddOrFailShareName extends AddShareName {
   
    public nEvent handleEvent(fBaseConnection conn, nManageNamedSub sub, cChannelList channelList) {
        //Existing shared durable
        if(channelList.getDurableManager().find(sub.getName()) != null) {
            return new nExceptionEvent(nExceptionFactory.nNamedBound, "Durable already exists",sub.getRequestId());    
        }

        //New shared durable
        return super.handleEvent(conn, sub, channelList);    
    }

    public int getCommand() {
        return 4;
    }

    public boolean isAdmin() {
        return true;
    }

}
