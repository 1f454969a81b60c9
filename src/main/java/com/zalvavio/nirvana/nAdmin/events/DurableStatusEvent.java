/*
 * Carries a list of durable status entries as a server status event. performWrite and performRead
 * index a serializer table by the ordinal of the stream factory's release identifier and delegate
 * to the entry found. Version20Protocol, the sole protocol given, writes the entry count as an int
 * and then each entry's external form, and reads them back in the same order. Until the list
 * constructor or a read assigns the list, it is null and must not be written or iterated.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.events.EventShim;
import com.zalvavio.nirvana.base.events.nEventSerialization;
import com.zalvavio.nirvana.nAdmin.nDurableStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Server status event carrying durable status entries.
 */
public class DurableStatusEvent extends ServerStatusEvent
{
    private interface DurableStatusEventSerialization extends nEventSerialization<DurableStatusEvent>
    {
    }

    /**
     * Filled once per class from a one-element protocol list. Each release ordinal a stream can
     * report needs a usable entry in the returned table for the lookups to work.
     */
    @SuppressWarnings("unchecked")
    private static final nEventSerialization<DurableStatusEvent>[] serialization = EventShim.loadProtocol(Collections
            .<nEventSerialization<DurableStatusEvent>> singletonList(new Version20Protocol()));
    /**
     * Replaced wholesale by performRead, and read directly by performWrite and getDurableStatuses.
     */
    private ArrayList<nDurableStatus> durableStatuses;

    public DurableStatusEvent()
    {
        super(124);
    }

    public DurableStatusEvent(ArrayList<nDurableStatus> durableStatuses)
    {
        this();
        // The list is held as given rather than copied, so the caller's later edits reach the
        // serialized form.
        this.durableStatuses = durableStatuses;
    }

    @Override
    public String getEventName()
    {
        return "DurableStatus";
    }

    @Override
    protected void performWrite(fEventOutputStream stream) throws IOException
    {
        // Both directions choose the serializer from the stream's own release ordinal, so each
        // stream decides which layout is used.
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
        // Returns 5, which differs from the values 2, 3, 4 and 6 used by the other status events
        // here.
        return 5;
    }

    public Iterator<nDurableStatus> getDurableStatuses()
    {
        // Gives an iterator over the stored list, not a copy, so removing through it changes the
        // event.
        return durableStatuses.iterator();
    }

    private static class Version20Protocol implements DurableStatusEventSerialization
    {

        @Override
        public ReleaseIdentifiers getLowestSupportedRelease()
        {
            return ReleaseIdentifiers.R10_15_0_0;
        }

        @Override
        public void performWrite(fEventOutputStream stream, DurableStatusEvent event) throws IOException
        {
            // Example: one entry writes the int 1 and then that entry's external form; no entries
            // write just 0.
            stream.writeInt(event.durableStatuses.size());
            for (nDurableStatus entry : event.durableStatuses)
            {
                entry.writeExternal(stream);
            }
        }

        @Override
        public void performRead(fEventInputStream stream, DurableStatusEvent event) throws IOException
        {
            int durableStatusesSize = stream.readInt();
            // Every read starts a new list, so entries from an earlier read are dropped; a
            // non-positive count yields an empty list.
            event.durableStatuses = new ArrayList<nDurableStatus>();
            for (int i = 0; i < durableStatusesSize; i++)
            {
                nDurableStatus durableStatus = new nDurableStatus();
                durableStatus.readExternal(stream);
                event.durableStatuses.add(durableStatus);
            }
        }

    }

}
