/*
 * Handles an admin request that replaces the selector on an indexed shared durable and rebuilds
 * its index. The durable is found by name id, the old and new selectors are compared under the
 * channel lock, and then the filter is either cleared or rebuilt from the parsed selector. The
 * manager state is saved after each change. On success the request event itself is returned,
 * carrying a one-entry description of the durable.
 */
package com.zalvavio.nirvana.server.handler.sharedNames;

import com.zalvavio.foundation.filters.MessageFilter;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.nBaseNamedObject;
import com.zalvavio.nirvana.server.handler.nConstants;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.indexed.nIndexedDurableImpl;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;
import com.zalvavio.nirvana.server.store.durable.nDurableNameManager;

/**
 * This class handles the rebuild of a durables index
 */
public class DurableRebuildIndex implements IndexedDurableHandlers
{

    /**
     * Replaces the selector of an indexed durable, found by name id, and rebuilds its index. Both
     * selectors are trimmed and a null counts as empty, so a request equal to the current selector
     * fails with code 22. A missing or non-indexed durable also gets code 22, naming the class
     * found.
     */
    public nEvent handleEvent(fBaseConnection conn, nManageNamedSub sub,
            cChannelList channelList)
    {
        nDurableNameManager manager = channelList.getDurableManager();
        nSynchronous handledEvent = sub;
        nDurableImpl obj = null;
        // The lookup runs before the channel lock is taken. A null result fails the instanceof
        // test below, so it reaches the else branch and is reported as "null".
        obj = manager.find(sub.getNameId());
        if (obj instanceof nIndexedDurableImpl)
        {
            synchronized (channelList)
            {
                nIndexedDurableImpl idx = (nIndexedDurableImpl) obj;
                // Selectors are normalised before comparing. For example, a current " a > 1 " and
                // a requested "a > 1" both become "a > 1", so the request is refused as no change.
                String currentSelector = idx.getSelector();
                String newSelector = sub.getSelector();
                if (newSelector == null)
                    newSelector = "";
                if (currentSelector == null)
                    currentSelector = "";

                currentSelector = currentSelector.trim();
                newSelector = newSelector.trim();

                if (newSelector.equals(currentSelector))
                {
                    handledEvent = new nExceptionEvent(
                            22,
                            "No change detected in selector, was:["
                                    + currentSelector + "] requested:["
                                    + newSelector + "]", sub.getRequestId());
                }
                else
                {
                    // An empty selector removes the filter.
                    if (newSelector.length() == 0)
                    {
                        nConstants.logger.error("Shared Durable: "
                                + idx.getName() + " clearing selector on index");
                        // This call sits outside any try block, so an exception from it leaves
                        // handleEvent directly rather than becoming a code 22 reply.
                        idx.setFilter(null, newSelector, channelList, conn);
                        try
                        {
                            // setFilter has already run by this point, and nothing here undoes it
                            // if the save fails. Only the reply changes, to code 22.
                            manager.saveState();
                        }
                        catch (Exception e)
                        {
                            handledEvent = new nExceptionEvent(
                                    22,
                                    "Unable to save state: "
                                            + e.getMessage(), sub
                                            .getRequestId());
                        }
                    }
                    else
                    {
                        // If creating or applying the filter throws, the reply is code 22 carrying
                        // the exception message.
                        MessageFilter filter = new MessageFilter(newSelector);
                        try
                        {
                            // createFilter is where the selector text is parsed. A bad selector
                            // throws here, before setFilter is reached, so the durable keeps its
                            // current filter.
                            fFilter newFilter = filter.createFilter();
                            nConstants.logger.error("Shared Durable> ["
                                    + idx.getName()
                                    + "] Rebuilding Index using new selector : "
                                    + newSelector
                                    + " Current Number of events : "
                                    + idx.getEventDepth());
                            // The lock is already held from the block above. Java monitors are
                            // reentrant, so this nested block does not block.
                            synchronized (channelList)
                            {
                                // Applying the filter and saving the state share one hold of the
                                // lock. A failure in saveState is caught by the same handler below
                                // and reported with the "Filter supplied is incorrect" text.
                                idx.setFilter(newFilter, newSelector,
                                        channelList, conn);
                                manager.saveState();
                            }
                            nConstants.logger.error("Shared Durable> ["
                                    + idx.getName()
                                    + "] Rebuilt Index using new selector : "
                                    + newSelector 
                                    + " Current Number of events : "
                                    + idx.getEventDepth());
                        }
                        catch (Exception e)
                        {
                            handledEvent = new nExceptionEvent(
                                    22,
                                    "Filter supplied is incorrect: "
                                            + e.getMessage(), sub
                                            .getRequestId());
                        }
                    }
                    // This list is built even when the filter failed. In that case handledEvent is
                    // the exception, so the list set on sub is not what gets returned.
                    nBaseNamedObject no = new nBaseNamedObject(idx.getName(),
                            idx.getLastAck(),
                            idx.getUniqueId(),
                            idx.getLength(channelList),
                            idx.isPersistent(),
                            idx.isClusterWide(),
                            idx.isPriorityEnabled(),
                            idx.isShared(),
                            idx.isJoinedQueue(),
                            idx.getSharedQueueID(),
                            idx.getSelector(),
                            idx.isSerial());
                    
                    // getLength(channelList) supplies the reported length here, whereas
                    // AddShareName always reports 0. On success handledEvent is still sub, so this
                    // list goes back to the caller.
                    nBaseNamedObject[] list = new nBaseNamedObject[1];
                    list[0] = no;
                    sub.setList(list);
                }
            }
        }
        else
        {
            // This branch covers both a missing durable and one that is not an
            // nIndexedDurableImpl. The reply names the class that was found, so callers can tell
            // the two cases apart.
            handledEvent = new nExceptionEvent(
                    22,
                    "Shared Durable expected, received "
                            + (obj == null ? "null" : obj.getClass().toString()), sub.getRequestId());
        }
        // The result is either the original request with its list and the new selector applied, or
        // a fresh code 22 exception event carrying the request id.
        return handledEvent;
    }

    
    /**
     * Command number 5 selects this handler, and isAdmin returning true marks it as an admin-only
     * operation.
     */
    public int getCommand()
    {
        return 5;
    }

    public boolean isAdmin()
    {
        return true;
    }

    
}
