/*
 * Handles command 3, which unbinds the calling connection from a named object and is open to
 * non-admin users. The object is looked up the same way as in delete, by unique ID and then by
 * case-insensitive name, all inside the channel list lock.
 */
package com.zalvavio.nirvana.server.handler.sharedNames;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.server.handler.nConstants;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;
import com.zalvavio.nirvana.server.store.durable.nDurableNameManager;

import java.util.Collection;
import java.util.Iterator;

/**
 * This handles the unbind of an object from a channel.
 */
public class UnbindShareName implements IndexedDurableHandlers
{
    public UnbindShareName()
    {
    }

    /**
     * Holds the channel list lock across both lookup and unbind, so a delete, which removes under
     * the same lock, cannot run between the two.
     */
    public nEvent handleEvent(fBaseConnection conn, nManageNamedSub sub, cChannelList channelList)
    {
        nSynchronous handledEvent = sub;
        synchronized(channelList){
            nDurableNameManager manager = channelList.getDurableManager();
            nDurableImpl obj = null;
            obj = manager.find(sub.getNameId());
            if (obj == null)
            {
                Collection<nDurableImpl> list = manager.get();
                Iterator<nDurableImpl> iterator = list.iterator();
                while(iterator.hasNext())
                {
                    nDurableImpl durObj = iterator.next();
                    if(durObj.getName().equalsIgnoreCase(sub.getName()))
                    {
                        obj=durObj;
                        break;
                    }
                }
            }
            // The lookup only decides success or failure; unbind itself is passed the connection,
            // not the object that was found.
            if (obj != null)
            {
                manager.unbind(conn);
                if(nConstants.logger.isInfoEnabled()) {
                    // These logs identify the user by connection ID, whereas the other handlers
                    // use the subject name.
                    nConstants.logger.info("Named Object Handler: User "+conn.getID()+" has been unbound from named object "+obj.getName());
                }
            } else
            {
                if(nConstants.logger.isWarningEnabled()) {
                    nConstants.logger.warn("Named Object Handler: Failed to unbind user "+conn.getID()+" from named object, the specified object does not exist");
                }
                // A miss replies with nNameDoesNotExist carrying the requested name; a hit returns
                // the request unchanged.
                handledEvent = new nExceptionEvent(nExceptionFactory.nNameDoesNotExist
                        , sub.getName(), sub.getRequestId());
            }
        }
        return handledEvent;
    }

    public int getCommand()
    {
        return 3;
    }

    public boolean isAdmin()
    {
        return false;
    }


}
