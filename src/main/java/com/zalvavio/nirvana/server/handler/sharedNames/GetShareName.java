/*
 * Handles command 2, a read-only query of named objects that does not require admin. A non-empty
 * name returns a one-entry description of that object, including its current length on the
 * channel. A null or empty name returns every object. The descriptions are written into the
 * request's list, the request is returned as the reply, and all the work is done while holding the
 * channel list lock.
 */
package com.zalvavio.nirvana.server.handler.sharedNames;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.nBaseNamedObject;
import com.zalvavio.nirvana.server.handler.nConstants;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;
import com.zalvavio.nirvana.server.store.durable.nDurableNameManager;

import java.util.Collection;
import java.util.Iterator;

/**
 * This is the get handler
 */
public class GetShareName implements IndexedDurableHandlers
{

    /**
     * Returns the request itself in every case except a missing named object, where an exception
     * event replaces it.
     */
    public nEvent handleEvent(fBaseConnection conn, nManageNamedSub sub,
            cChannelList channelList)
    {
        nSynchronous handledObject = sub;
        nDurableNameManager manager = channelList.getDurableManager();
        // With no manager, the request is returned untouched: no list is set and no error is
        // produced.
        if (manager != null)
        {
            synchronized (channelList)
            {
                // isEmpty is checked after the null check, so a null name never throws and is
                // treated as a request for the full list.
                if (sub.getName() != null && !sub.getName().isEmpty())
                {
                    nDurableImpl obj = manager.find(sub.getName());
                    if (obj != null)
                    {
                        try
                        {
                            nBaseNamedObject[] list = new nBaseNamedObject[1];
                            // Unlike the create reply, the length here comes from getLength on the
                            // channel list.
                            nBaseNamedObject no = new nBaseNamedObject(
                                    obj.getName(),
                                    obj.getLastAck(),
                                    obj.getUniqueId(),
                                    obj.getLength(channelList),
                                    obj.isPersistent(),
                                    obj.isClusterWide(),
                                    obj.isPriorityEnabled(),
                                    obj.isShared(),
                                    obj.isJoinedQueue(),
                                    obj.getSharedQueueID(),
                                    obj.getSelector(),
                                    obj.isSerial());
                            list[0] = no;
                            sub.setList(list);
                            if(nConstants.logger.isInfoEnabled()) {
                                nConstants.logger.info("Named Object Handler: Sending named object information for "+no.getName()+" to user "+conn.getSubject().getName());
                            }
                            handledObject = sub;
                        }
                        catch (Exception e){}
                    }
                    else
                    {
                        if(nConstants.logger.isWarningEnabled()) {
                            nConstants.logger.warn("Named Object Handler: Unable to find named object for user "+conn.getSubject().getName());
                        }
                        // A missing name yields an exception event with code 14 and the requested
                        // name.
                        handledObject = new nExceptionEvent(
                                14, sub
                                        .getName(), sub.getRequestId());
                    }
                }
                else
                {
                    // The array is sized from the collection before iterating and filled in
                    // iterator order. An empty manager gives a zero-length list, not an error.
                    Collection<nDurableImpl> list = manager.get();
                    Iterator<nDurableImpl> iterator = list.iterator();
                    nBaseNamedObject[] nlist = new nBaseNamedObject[list.size()];
                    int i = 0;

                    while (iterator.hasNext())
                    {
                        nDurableImpl obj = iterator.next();
                        nlist[i++] = new nBaseNamedObject(obj.getName(),
                                obj.getLastAck(),
                                obj.getUniqueId(),
                                obj.getLength(channelList),
                                obj.isPersistent(),
                                obj.isClusterWide(),
                                obj.isPriorityEnabled(),
                                obj.isShared(),
                                obj.isJoinedQueue(),
                                obj.getSharedQueueID(),
                                obj.getSelector(),
                                obj.isSerial());
                    }
                    sub.setList(nlist);
                    if(nConstants.logger.isInfoEnabled()) {
                        nConstants.logger.info("Named Object Handler: Sending list of "+nlist.length+" named objects to user "+conn.getSubject().getName());
                    }  
                    handledObject = sub;
                }
            }
        }
        return handledObject;
    }

 

    public int getCommand()
    {
        return 2;
    }

    public boolean isAdmin()
    {
       // Not restricted to admin, unlike the create, delete and clear handlers.
       return false;
    }

   
}
