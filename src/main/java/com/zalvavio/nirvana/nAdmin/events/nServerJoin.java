/*
 * Asynchronous SERVER_JOIN event linking a source channel to a destination channel id under a join
 * key. The source's unique id goes to the nCachedChannelAttributes superclass, and this class
 * keeps the destination id, key and event id. One constructor takes the event id directly and
 * carries no event. The other embeds an nPublishedJoin and takes the event id from it. The wire
 * order after the super fields is event id, destination, key, then a presence flag and the
 * embedded event.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nCachedChannelAttributes;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPublishedJoin;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

public class nServerJoin extends nCachedChannelAttributes {
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.2 $"; //$NON-NLS-1$

    private nPublishedJoin myEvent;
    private long myEID;
    private long myDestination;
    private String myKey;

    @Override
    public nEvent createInstance() {
        return new nServerJoin();
    }

    public nServerJoin() {}

    public nServerJoin(nChannelAttributes source, nChannelAttributes destination, String key, long eid) {
        // The source's unique id is handed to the superclass, which handles writing and reading
        // it.
        super(nEventFactory.SERVER_JOIN, source.getUniqueId());
        myDestination = destination.getUniqueId();
        myEID = eid;
        myKey = key;
        myEvent = null;
    }

    public nServerJoin(nChannelAttributes source, nChannelAttributes destination, String key, nPublishedJoin event) {
        super(nEventFactory.SERVER_JOIN, source.getUniqueId());
        myDestination = destination.getUniqueId();
        myEvent = event;
        myKey = key;
        // The event id comes from the embedded event, so the event passed here must be non-null.
        myEID = event.getEID();
    }

    public nPublishedJoin getEvent() {
        return myEvent;
    }

    public long getEID() {
        return myEID;
    }

    public long getDestinationId() {
        return myDestination;
    }

    @Override
    public boolean isSynchronous() {
        // Reported as not synchronous, unlike the nSynchronous-based events in this package.
        return false;
    }

    public String getJoinKey() {
        return myKey;
    }

    @Override
    protected void performRead(fEventInputStream eventIn) throws IOException, ClassNotFoundException {
        super.performRead(eventIn);
        myEID = eventIn.readLong();
        myDestination = eventIn.readLong();
        myKey = eventIn.readString();
        // Presence flag from performWrite. When it is false the embedded event is cleared to null
        // rather than left as it was.
        boolean b = eventIn.readBoolean();
        if (b) {
            // readEvent's result is cast, so the stream must hold an nPublishedJoin at this point.
            myEvent = (nPublishedJoin) eventIn.readEvent();
        } else {
            myEvent = null;
        }
    }

    @Override
    protected void performWrite(fEventOutputStream eventOut) throws IOException {
        super.performWrite(eventOut);
        eventOut.writeLong(myEID);
        eventOut.writeLong(myDestination);
        eventOut.writeString(myKey);
        if (myEvent != null) {
            eventOut.writeBoolean(true);
            eventOut.writeEvent(myEvent);
        } else {
            eventOut.writeBoolean(false);
        }
    }
}
