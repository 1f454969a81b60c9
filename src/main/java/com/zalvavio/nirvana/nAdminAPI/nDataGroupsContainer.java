/*
 * Presents a realm's data groups as one node of the admin tree, named "Data Groups", whose
 * children come from the group array given at construction. Its totals and rates are sums over the
 * children that are nDataGroupNode instances. Each sum walks a list copied from myNodes under that
 * vector's lock, so the child getters run without the lock held.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.client.nDataGroup;

import java.util.Enumeration;

/**
 * The "Data Groups" node of a realm: it holds a node (nDataGroupNode) for each of the realm's data
 * groups, and gives totals over all of them.
 */
public class nDataGroupsContainer extends nContainer
{
    /**
     * @param aGroups the realm's data groups
     * @param aRealm the realm
     */
    public nDataGroupsContainer(nDataGroup[] aGroups, nRealmNode aRealm) throws nBaseAdminException, nNodeException
    {
        super("Data Groups", aRealm);
        // A null array is allowed and leaves the container with no children; every total then
        // comes out as 0.
        if (aGroups != null)
        {
            for (nDataGroup group : aGroups)
            {
                parseName(group);
            }
        }
    }

    /**
     * @return the node of the realm's default data group
     */
    public nDataGroupNode getDefaultDataGroup()
    {
        return getRealmNode().getDefaultDataGroup();
    }

    /**
     * @return the data groups directly held
     */
    public int getGroupCount()
    {
        int count = 0;
        // Counts through getNodes() and skips children of any other node type, so the result can
        // be lower than the number of nodes held.
        for (Enumeration e = getNodes(); e.hasMoreElements();)
        {
            if (e.nextElement() instanceof nDataGroupNode)
            {
                count++;
            }
        }
        return count;
    }

    public long getStreamCount()
    {
        long total = 0;
        for (nDataGroupNode n : groups())
        {
            total += n.getStreamCount();
        }
        return total;
    }

    public long getTotalStreamCount()
    {
        long total = 0;
        for (nDataGroupNode n : groups())
        {
            total += n.getTotalStreamCount();
        }
        return total;
    }

    public long getTotalConsumed()
    {
        long total = 0;
        for (nDataGroupNode n : groups())
        {
            total += n.getTotalConsumed();
        }
        return total;
    }

    public long getTotalPublished()
    {
        long total = 0;
        for (nDataGroupNode n : groups())
        {
            total += n.getTotalPublished();
        }
        return total;
    }

    public float getConsumedRate()
    {
        // Rates are added as floats, so groups publishing at 1.5 and 2.0 give 3.5 here.
        float total = 0;
        for (nDataGroupNode n : groups())
        {
            total += n.getConsumedRate();
        }
        return total;
    }

    public float getPublishRate()
    {
        float total = 0;
        for (nDataGroupNode n : groups())
        {
            total += n.getPublishRate();
        }
        return total;
    }

    /**
     * Snapshots the nDataGroupNode children so the summing loops don't hold myNodes while calling
     * into each group.
     */
    private java.util.List<nDataGroupNode> groups()
    {
        java.util.List<nDataGroupNode> list = new java.util.ArrayList<nDataGroupNode>();
        // Locks the same vector other code adds to, so the elements walk sees one consistent set
        // of children.
        synchronized (myNodes)
        {
            for (Enumeration e = myNodes.elements(); e.hasMoreElements();)
            {
                Object o = e.nextElement();
                if (o instanceof nDataGroupNode)
                {
                    list.add((nDataGroupNode) o);
                }
            }
        }
        return list;
    }
}
