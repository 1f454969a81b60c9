/*
 * Carries a list of connection status entries as a server status event. Both performWrite and
 * performRead select a serializer from a table by the ordinal of the stream factory's release
 * identifier and hand the work to it. Version20Protocol, the only protocol passed in, frames the
 * list as an int count followed by each entry's external form. The list is null after the no-arg
 * constructor until the list constructor or a read sets it, so it must be set before writing or
 * calling getStatuses.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.events.EventShim;
import com.zalvavio.nirvana.base.events.nEventSerialization;
import com.zalvavio.nirvana.nAdmin.nConnectionStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Server status event carrying connection status entries.
 */
public class ConnectionStatusEvent extends ServerStatusEvent
{
    private interface ConnectionStatusEventSerialization extends nEventSerialization<ConnectionStatusEvent>
    {
    }

    /**
     * Created once for the class from a single protocol. The table loadProtocol returns must hold
     * a usable entry at each release ordinal a stream may report.
     */
    @SuppressWarnings("unchecked")
    private static final nEventSerialization<ConnectionStatusEvent>[] serialization = EventShim.loadProtocol(Collections
            .<nEventSerialization<ConnectionStatusEvent>> singletonList(new Version20Protocol()));
    /**
     * Dereferenced by both performWrite and getStatuses, so neither may run while it is still
     * null.
     */
    private ArrayList<nConnectionStatus> connectionStatuses;

    public ConnectionStatusEvent()
    {
        super(123);
    }

    public ConnectionStatusEvent(ArrayList<nConnectionStatus> connectionStatuses)
    {
        this();
        // Kept by reference without copying; edits the caller makes to the list before writing are
        // included.
        this.connectionStatuses = connectionStatuses;
    }

    @Override
    public String getEventName()
    {
        return "ConnectionStatus";
    }

    @Override
    protected void performWrite(fEventOutputStream stream) throws IOException
    {
        // The index comes from the stream being written to, and performRead indexes by its own
        // stream in the same way.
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
        // Returns 3, distinct from the 2, 4, 5 and 6 returned by the other status events here.
        return 3;
    }

    public Iterator<nConnectionStatus> getStatuses()
    {
        // The iterator walks the stored list itself, so its remove() alters this event's contents.
        return connectionStatuses.iterator();
    }

    private static class Version20Protocol implements ConnectionStatusEventSerialization
    {

        @Override
        public ReleaseIdentifiers getLowestSupportedRelease()
        {
            return ReleaseIdentifiers.R10_15_0_0;
        }

        @Override
        public void performWrite(fEventOutputStream stream, ConnectionStatusEvent event) throws IOException
        {
            // Example: three entries produce the int 3 followed by three external forms in list
            // order; an empty list produces only 0.
            stream.writeInt(event.connectionStatuses.size());
            for (nConnectionStatus entry : event.connectionStatuses)
            {
                entry.writeExternal(stream);
            }
        }

        @Override
        public void performRead(fEventInputStream stream, ConnectionStatusEvent event) throws IOException
        {
            // A count of zero or below leaves the loop unrun, giving an empty but non-null list.
            int connectionStatusesSize = stream.readInt();
            event.connectionStatuses = new ArrayList<nConnectionStatus>();
            for (int i = 0; i < connectionStatusesSize; i++)
            {
                nConnectionStatus connectionStatus = new nConnectionStatus();
                connectionStatus.readExternal(stream);
                event.connectionStatuses.add(connectionStatus);
            }
        }

    }

}
