/*
 * Carries a list of interface status entries as a server status event. Writing and reading go
 * through a serializer table indexed by the ordinal of the stream factory's release identifier.
 * Version20Protocol, the only protocol in the table's source list, frames the entries as an int
 * count followed by each entry's own external form. The no-arg constructor leaves the list null,
 * so the list constructor or a read must set it before writing or calling getInterfaceStatuses.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.events.EventShim;
import com.zalvavio.nirvana.base.events.nEventSerialization;
import com.zalvavio.nirvana.nAdmin.nInterfaceStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Server status event carrying interface status entries.
 */
public class InterfaceStatusEvent extends ServerStatusEvent
{
    private interface InterfaceStatusEventSerialization extends nEventSerialization<InterfaceStatusEvent>
    {
    }

    /**
     * Initialized once for the class from one protocol. Any release ordinal a stream reports must
     * map to a usable entry in the table loadProtocol returns.
     */
    @SuppressWarnings("unchecked")
    private static final nEventSerialization<InterfaceStatusEvent>[] serialization = EventShim.loadProtocol(Collections
            .<nEventSerialization<InterfaceStatusEvent>> singletonList(new Version20Protocol()));
    /**
     * Holds null until set; performWrite and getInterfaceStatuses use it without a null check.
     */
    private ArrayList<nInterfaceStatus> interfaceStatuses;

    public InterfaceStatusEvent()
    {
        super(125);
    }

    public InterfaceStatusEvent(ArrayList<nInterfaceStatus> interfaceStatuses)
    {
        this();
        // The caller's list becomes this event's list directly, so it is shared rather than
        // copied.
        this.interfaceStatuses = interfaceStatuses;
    }

    @Override
    public String getEventName()
    {
        return "InterfaceStatus";
    }

    @Override
    protected void performWrite(fEventOutputStream stream) throws IOException
    {
        // The serializer comes from the ordinal of this stream's release, and performRead looks it
        // up the same way on its own stream.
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
        // Returns 4, separate from the 2, 3, 5 and 6 returned by the other status events here.
        return 4;
    }

    public Iterator<nInterfaceStatus> getInterfaceStatuses()
    {
        // Iterates the stored list directly; remove() on the iterator modifies this event.
        return interfaceStatuses.iterator();
    }

    private static class Version20Protocol implements InterfaceStatusEventSerialization
    {

        @Override
        public ReleaseIdentifiers getLowestSupportedRelease()
        {
            return ReleaseIdentifiers.R10_15_0_0;
        }

        @Override
        public void performWrite(fEventOutputStream stream, InterfaceStatusEvent event) throws IOException
        {
            // Example: four entries write the int 4 followed by four external forms in list order;
            // an empty list writes only 0.
            stream.writeInt(event.interfaceStatuses.size());
            for (nInterfaceStatus entry : event.interfaceStatuses)
            {
                entry.writeExternal(stream);
            }
        }

        @Override
        public void performRead(fEventInputStream stream, InterfaceStatusEvent event) throws IOException
        {
            int interfaceStatusesSize = stream.readInt();
            // Any earlier list is discarded; if the count read is zero or negative, the loop does
            // not run and the list stays empty.
            event.interfaceStatuses = new ArrayList<nInterfaceStatus>();
            for (int i = 0; i < interfaceStatusesSize; i++)
            {
                nInterfaceStatus interfaceStatus = new nInterfaceStatus();
                interfaceStatus.readExternal(stream);
                event.interfaceStatuses.add(interfaceStatus);
            }
        }

    }

}
