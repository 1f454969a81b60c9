/*
 * Contract shared by the named-object handlers. handleEvent turns a management request into a
 * reply event, getCommand gives the handler's command code, and isAdmin gives its admin flag.
 */
package com.zalvavio.nirvana.server.handler.sharedNames;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.server.store.cChannelList;

public interface IndexedDurableHandlers {

    public abstract nEvent handleEvent(fBaseConnection conn, nManageNamedSub sub, cChannelList channelList);

    public abstract int getCommand();
    
    public abstract boolean isAdmin();

}
