package com.zalvavio.nirvana.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class nDataGroupIterator implements Iterator<nDataStream>
{
    private final ArrayList<nDataStream> streams = new ArrayList<nDataStream>();
    private int iteratorIndex;
    
    public nDataGroupIterator(nDataGroup myStartGroup)
    {
        //here we build up a snapshot of the datastream objects in this iterator so that
        //later modifications of nested groups do not affect it
        final HashSet<nDataStream> allStreams = new HashSet<nDataStream>();
        // A stream reachable through several sub groups is kept once, per nDataStream equality;
        // the HashSet leaves the order undefined.
        addStreams(myStartGroup, allStreams);
        this.streams.addAll(allStreams);
    }
    
    private void addStreams(nDataGroup myStartGroup, HashSet<nDataStream> allStreams)
    {
        //populate copies the streams and groups under the group's locks, so the
        //copies can be walked safely here
        final ArrayList<nDataGroup> myGroups = new ArrayList<nDataGroup>();
        myStartGroup.populate(allStreams, myGroups);
        for (int x=0;x!=myGroups.size();x++)
        {
            final nDataGroup group = myGroups.get(x);
            // Closed sub groups and everything beneath them are skipped.
            if (group.isClosed() == false)
            {
                addStreams(group, allStreams);
            }
        }
    }

    public boolean hasNext()
    {
        return iteratorIndex != streams.size();
    }

    public nDataStream next()
    {
        // Past the end, ArrayList.get throws IndexOutOfBoundsException.
        return streams.get(iteratorIndex++);
    }

    public void remove()
    {
        //No support for removal
        throw new UnsupportedOperationException("This iterator does not support the remove method");
    }
}
