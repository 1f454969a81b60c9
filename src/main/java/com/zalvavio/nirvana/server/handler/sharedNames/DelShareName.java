/*
 * Handles command 1, which deletes one named object from a channel. The object is found by unique
 * ID first and, if that misses, by a case-insensitive scan of all names. A miss yields an
 * nNameDoesNotExist reply. A hit is deleted, removed from the manager and followed by an interest
 * check. Objects joined to a queue are deleted after the channel list lock is released, and their
 * removal is done under a second lock.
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
 * This is the removal handler. Its task is to remove a named object from a
 * particular channel. The object is looked up by its id, or else by its name.
 */

public class DelShareName implements IndexedDurableHandlers
{
    public DelShareName()
    {
    }

    public nEvent handleEvent(fBaseConnection conn, nManageNamedSub sub,
            cChannelList channelList)
    {
        nSynchronous handledEvent = sub;
        nDurableNameManager manager = channelList.getDurableManager();
        nDurableImpl obj = null;
        synchronized (channelList)
        {
            // The ID lookup takes precedence. The name scan takes the first case-insensitive
            // match, so an object named "Orders" matches a request for "orders".
            obj = manager.find(sub.getNameId());
            if (obj == null)
            {
                Collection<nDurableImpl> list = manager.get();
                Iterator<nDurableImpl> iterator = list.iterator();
                while (iterator.hasNext())
                {
                    nDurableImpl durObj = iterator.next();
                    if (durObj.getName().equalsIgnoreCase(sub.getName()))
                    {
                        obj = durObj;
                        break;
                    }
                }
            }
            if (obj == null)
            {
                if (nConstants.logger.isWarningEnabled())
                {
                    nConstants.logger
                            .warn("Named Object Handler: User "
                                    + conn.getSubject().getName()
                                    + " failed to delete named object from channel "
                                    + channelList.getName()
                                    + ", the named object with the specified ID does not exist.");
                }
                handledEvent = new nExceptionEvent(nExceptionFactory.nNameDoesNotExist, sub
               .getName(), sub.getRequestId());
            }
            else
            {
                // Objects that are not joined to a queue are deleted and removed here, inside the
                // lock. Joined-queue objects are only logged here and are handled after the block.
                if (!obj.isJoinedQueue())
                {
                    obj.delete();
                    manager.remove(obj.getUniqueId());
                    channelList.testForInterest(true);
                }
                // This success log is written for both kinds, so for a joined-queue object it
                // comes before the actual delete.
                if (nConstants.logger.isInfoEnabled())
                {
                    nConstants.logger.info("Named Object Handler: User "
                            + conn.getSubject().getName()
                            + " has deleted named object " + obj.getName()
                            + " from channel " + channelList.getName());
                }
            }
        }
        if (obj != null && obj.isJoinedQueue())
        {
            // delete runs without the channel list lock held; only remove and the interest check
            // reacquire it.
            obj.delete();
            synchronized (channelList)
            {
                manager.remove(obj.getUniqueId());
                channelList.testForInterest(true);
            }
        }
        // On success the original request is returned unchanged.
        return handledEvent;
    }

   

    public int getCommand()
    {
       return 1;
    }

    public boolean isAdmin()
    {
        return true;
    }

    
}
