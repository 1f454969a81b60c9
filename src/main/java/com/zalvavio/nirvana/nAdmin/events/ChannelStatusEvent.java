/*
 * Carries a list of channel status entries as a server status event and writes or reads it through
 * a release-keyed serializer table. performWrite and performRead each pick an entry from that
 * table by the ordinal of the stream factory's release identifier and delegate to it. The only
 * protocol supplied is Version20Protocol, which writes an int count followed by each entry's own
 * external form. The list must be set, by the list constructor or by a read, before writing or
 * iterating.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.events.EventShim;
import com.zalvavio.nirvana.base.events.nEventSerialization;
import com.zalvavio.nirvana.base.nChannelStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Server status event carrying channel status entries.
 */
public class ChannelStatusEvent extends ServerStatusEvent
{
    private interface ChannelStatusEventSerialization extends nEventSerialization<ChannelStatusEvent>
    {
    }

    /**
     * Null after the no-arg constructor until performRead replaces it; performWrite and
     * getChannelStatuses both dereference it.
     */
    private ArrayList<nChannelStatus> channelStatuses;

    /**
     * Built once per class from a one-element list. The table returned by loadProtocol must have a
     * usable entry at every release ordinal a stream can report, or the lookups below fail.
     */
    @SuppressWarnings("unchecked")
    private static final nEventSerialization<ChannelStatusEvent>[] serialization = EventShim.loadProtocol(Collections
            .<nEventSerialization<ChannelStatusEvent>> singletonList(new Version20Protocol()));

    public ChannelStatusEvent()
    {
        super(122);
    }

    public ChannelStatusEvent(ArrayList<nChannelStatus> channelStatuses)
    {
        this();
        // The caller's list is stored by reference, not copied, so later changes to it show up in
        // what is written.
        this.channelStatuses = channelStatuses;
    }

    @Override
    public String getEventName()
    {
        return "ChannelStatus";
    }

    @Override
    protected void performWrite(fEventOutputStream stream) throws IOException
    {
        // The layout used is whatever the entry at this stream's release ordinal writes; reading
        // uses the same lookup on its own stream.
        serialization[stream.getFactory().getReleaseIdentifier().ordinal()].performWrite(stream, this);
    }

    @Override
    protected void performRead(fEventInputStream stream) throws IOException
    {
        serialization[stream.getFactory().getReleaseIdentifier().ordinal()].performRead(stream, this);
    }

    @Override
    public int getStatusID()
    {
        // Fixed per class: the other status events here return 3, 4, 5 and 6.
        return 2;
    }

    public Iterator<nChannelStatus> getChannelStatuses()
    {
        // Iterates the live list, so remove() on the returned iterator changes this event.
        return channelStatuses.iterator();
    }

    private static class Version20Protocol implements ChannelStatusEventSerialization
    {

        @Override
        public ReleaseIdentifiers getLowestSupportedRelease()
        {
            return ReleaseIdentifiers.R10_15_0_0;
        }

        @Override
        public void performWrite(fEventOutputStream stream, ChannelStatusEvent event) throws IOException
        {
            // Example: two entries give the int 2 followed by the two entries' external forms; an
            // empty list writes only 0.
            stream.writeInt(event.channelStatuses.size());
            for (nChannelStatus entry : event.channelStatuses)
            {
                entry.writeExternal(stream);
            }
        }

        @Override
        public void performRead(fEventInputStream stream, ChannelStatusEvent event) throws IOException
        {
            int channelStatusesSize = stream.readInt();
            // A fresh list replaces any earlier one; a count of zero or less skips the loop and
            // leaves it empty.
            event.channelStatuses = new ArrayList<nChannelStatus>();
            for (int i = 0; i < channelStatusesSize; i++)
            {
                nChannelStatus channelStatus = new nChannelStatus();
                channelStatus.readExternal(stream);
                event.channelStatuses.add(channelStatus);
            }
        }
    }
}
