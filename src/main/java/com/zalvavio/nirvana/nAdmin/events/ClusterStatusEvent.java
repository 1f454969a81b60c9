package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.events.EventShim;
import com.zalvavio.nirvana.base.events.nEventSerialization;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Server status event carrying cluster status data.
 */
public class ClusterStatusEvent extends ServerStatusEvent
{
    private interface ClusterStatusEventSerialization extends nEventSerialization<ClusterStatusEvent>
    {
    }

    /**
     * Cluster comm status object
     */
    public static class ClusterCommStatus
    {
        /**
         * Only Version20Protocol reads or writes these fields. There are no getters, so the values
         * are visible only through serialization.
         */
        private String name;
        private long rxEventCount;
        private long txEventCount;
        private long outboundQueueSize;
        private int inboundQueueSize;

        /**
         * Create a cluster comm status object
         */
        public ClusterCommStatus()
        {
        }

        /**
         * Create a cluster comm status object
         * 
         * @param name the name of the cluster comm object
         * @param rxEventCount received event count
         * @param txEventCount transmitted event count
         * @param outboundQueueSize the outbound queue size
         * @param inboundQueueSize the inbound queue size
         */
        public ClusterCommStatus(String name, long rxEventCount, long txEventCount, long outboundQueueSize, int inboundQueueSize)
        {
            this.name = name;
            this.rxEventCount = rxEventCount;
            this.txEventCount = txEventCount;
            this.outboundQueueSize = outboundQueueSize;
            this.inboundQueueSize = inboundQueueSize;
        }

    }

    /**
     * Creates a new cluster status event with no data
     * 
     * @return an empty cluster status message
     */
    public static ClusterStatusEvent createEmptyStatus()
    {
        // Zero counts and times plus an empty list give an event that performWrite can send.
        // Without the list, writing would throw NullPointerException.
        ClusterStatusEvent status = new ClusterStatusEvent(0, 0, 0, 0, 0);
        status.setCommStatuses(new ArrayList<ClusterStatusEvent.ClusterCommStatus>());
        return status;
    }

    @SuppressWarnings("unchecked")
    private static final nEventSerialization<ClusterStatusEvent>[] serialization = EventShim.loadProtocol(Collections
            .<nEventSerialization<ClusterStatusEvent>> singletonList(new Version20Protocol()));
    private int queueSize;
    private int clientSize;
    private int commQueueSize;
    private long lastBroadcastTime;
    private long lastRequestTime;
    /**
     * Null until it is set, read, or created by createEmptyStatus. The five-argument constructor
     * leaves it null.
     */
    private ArrayList<ClusterCommStatus> commStatuses;

    /**
     * Constructs new cluster status event object
     */
    public ClusterStatusEvent()
    {
        super(119);
    }

    /**
     * Creates a new cluster status event
     * 
     * @param queueSize the queue size
     * @param clientSize the client size
     * @param commQueueSize the comm queue size
     * @param lastBroadcastTime the last broadcast time
     * @param lastRequestTime the last request time
     */
    public ClusterStatusEvent(int queueSize, int clientSize, int commQueueSize, long lastBroadcastTime, long lastRequestTime)
    {
        this();
        this.queueSize = queueSize;
        this.clientSize = clientSize;
        this.commQueueSize = commQueueSize;
        this.lastBroadcastTime = lastBroadcastTime;
        this.lastRequestTime = lastRequestTime;
    }

    @Override
    public String getEventName()
    {
        return "ClusterStatus";
    }

    @Override
    protected void performWrite(fEventOutputStream stream) throws IOException
    {
        // The serializer is picked by the ordinal of the stream's release identifier, matching the
        // one performRead uses for the same stream.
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
        return 6;
    }

    /**
     * Sets the array list of cluster comm statuses.
     * 
     * @param commStatuses the array list of cluster comm status objects
     */
    public void setCommStatuses(ArrayList<ClusterCommStatus> commStatuses)
    {
        // Stores the caller's list itself, so later changes to that list show up in the next
        // write.
        this.commStatuses = commStatuses;
    }

    /**
     * Gets the array list of cluster comm status objects
     * 
     * @return the array list of cluster comm objects
     */
    public ArrayList<ClusterCommStatus> getCommStatuses()
    {
        // Returns the stored list, not a copy, and may be null.
        return commStatuses;
    }

    /**
     * Gets the queue size
     * 
     * @return the queue size
     */
    public int getQueueSize()
    {
        return queueSize;
    }

    /**
     * Gets the client size
     * 
     * @return the client size
     */
    public int getClientSize()
    {
        return clientSize;
    }

    /**
     * Gets the comm queue size
     * 
     * @return the comm queue size
     */
    public int getCommQueueSize()
    {
        return commQueueSize;
    }

    /**
     * Gets the last broadcast time
     * 
     * @return the last broadcast time
     */
    public long getLastBroadcastTime()
    {
        return lastBroadcastTime;
    }

    /**
     * Gets the last request time
     * 
     * @return the last request time
     */
    public long getLastRequestTime()
    {
        return lastRequestTime;
    }

    private static class Version20Protocol implements ClusterStatusEventSerialization
    {

        @Override
        public ReleaseIdentifiers getLowestSupportedRelease()
        {
            return ReleaseIdentifiers.R10_15_0_0;
        }

        @Override
        public void performWrite(fEventOutputStream stream, ClusterStatusEvent event) throws IOException
        {
            // The field order here is the wire format: three ints, two longs, the entry count,
            // then per entry a string, three longs and an int. performRead mirrors it exactly.
            // Changing one side alone misaligns every later field.
            stream.writeInt(event.queueSize);
            stream.writeInt(event.clientSize);
            stream.writeInt(event.commQueueSize);
            stream.writeLong(event.lastBroadcastTime);
            stream.writeLong(event.lastRequestTime);
            stream.writeInt(event.commStatuses.size());
            for (ClusterCommStatus entry : event.commStatuses)
            {
                stream.writeString(entry.name);
                stream.writeLong(entry.rxEventCount);
                stream.writeLong(entry.txEventCount);
                stream.writeLong(entry.outboundQueueSize);
                stream.writeInt(entry.inboundQueueSize);
            }
        }

        @Override
        public void performRead(fEventInputStream stream, ClusterStatusEvent event) throws IOException
        {
            event.queueSize = stream.readInt();
            event.clientSize = stream.readInt();
            event.commQueueSize = stream.readInt();
            event.lastBroadcastTime = stream.readLong();
            event.lastRequestTime = stream.readLong();
            // For example, with two entries the reader takes five header values, the count, then
            // ten entry values.
            int commStatusesSize = stream.readInt();
            // A new list replaces the old one, so repeated reads do not accumulate. A count of
            // zero or less leaves it empty.
            event.commStatuses = new ArrayList<ClusterCommStatus>();
            for (int i = 0; i < commStatusesSize; i++)
            {
                ClusterCommStatus commStatus = new ClusterCommStatus();
                commStatus.name = stream.readString();
                commStatus.rxEventCount = stream.readLong();
                commStatus.txEventCount = stream.readLong();
                commStatus.outboundQueueSize = stream.readLong();
                commStatus.inboundQueueSize = stream.readInt();
                event.commStatuses.add(commStatus);
            }
        }

    }

}
