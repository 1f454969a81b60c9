/*
 * Exclusive durable type that the manager creates when no priority, shared, joined-queue or serial
 * option is chosen, and that it rebuilds the same way from stored records. The constructor passes
 * position, id, persistence, last acknowledgement and the cluster flag to the base class, then
 * attaches an ExclusiveDurableHandler built on this instance. It reports itself as never priority,
 * shared or joined, with shared queue id -1 and zero unacknowledged depth. Its length is the
 * channel's whole event count.
 */
package com.zalvavio.nirvana.server.store.durable;

import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.nAdmin.nCommitManager;
import com.zalvavio.nirvana.server.handler.channelIterator.ExclusiveDurableHandler;
import com.zalvavio.nirvana.server.handler.channelIterator.IteratorHandler;
import com.zalvavio.nirvana.server.store.cChannelList;

/**
 * An exclusive durable subscription, cluster-wide or local.
 */
public class nExclusiveDurableImpl extends nDurableImpl
{
    nExclusiveDurableImpl(String key, long pos, long uniqueId, nCommitManager mgr, boolean isPersistent, long eid, boolean shouldForward, long myChannelId)
    {
        super(key, pos, mgr, uniqueId, isPersistent, eid, shouldForward, myChannelId);
        myIteratorHandler = new ExclusiveDurableHandler(this);
    }

    public nExclusiveDurableImpl()
    {
    }

    @Override
    public String getTypeString()
    {
        return "Exclusive Durable";
    }

    /**
     * Does nothing, so the delete step of the manager's destroy is a no-op for this type.
     */
    @Override
    public void delete()
    {

    }

    @Override
    public String getName()
    {
        return myName;
    }

    @Override
    public long getLength(cChannelList topic)
    {
        return topic.getNumberOfEvents();
    }

    @Override
    public long getSharedQueueID()
    {
        // -1 stands for no shared queue; writeDurable never stores it, because isJoinedQueue is
        // false for this type.
        return -1;
    }

    @Override
    public long getBound()
    {
        return mySessionId;
    }

    @Override
    public void setClusterWide(boolean forward)
    {
        isClusterWide = forward;
    }

    @Override
    public boolean isPersistent()
    {
        return isPersistent;
    }

    @Override
    public boolean isPriorityEnabled()
    {
        return false;
    }

    @Override
    public boolean isShared()
    {
        return false;
    }

    @Override
    public boolean isJoinedQueue()
    {
        return false;
    }

    @Override
    public boolean isClusterWide()
    {
        return isClusterWide;
    }

    @Override
    public void close()
    {
    }

    @Override
    public boolean equals(Object other)
    {
        // Only another exclusive durable can be equal; the base comparison decides the rest.
        if (other instanceof nExclusiveDurableImpl)
            return super.equals(other);
        return false;
    }

    @Override
    public String toString()
    {
        return "Exclusive Durable>" + super.toString();
    }

    @Override
    public IteratorHandler getIteratorHandler()
    {
        return myIteratorHandler;
    }

    @Override
    public long getUnAcknowledgeDepth()
    {
        return 0;
    }

    @Override
    public fFilter getFilter()
    {
        return myFilter;
    }

    /**
     * Replaces filter and selector only when none is set yet or compareTo reports that the new
     * filter differs; the realm name and connection arguments are not used here.
     */
    public void setFilter(fFilter filter, String selector, String myRealmName, fBaseConnection con)
    {
        if (myFilter == null || !myFilter.compareTo(filter))
        {
            myFilter = filter;
            mySelector = selector;
            if (nConstants.sNamedPriorityDebug)
                nDurableConstants.log(fLogLevel.LOG, "SharedName> [" + myName + "] - Setting filter on join to be '" + mySelector + "'");
        }
    }
}
