/*
 * Carries a cluster control message between realms: a command plus optional payloads such as a
 * nested event, a subject, a vote string, a lattice member update, source identifiers, a cluster
 * request id and a one-byte realm id. On the wire the superclass fields come first, then the
 * command code, then an int of presence bits, then each present payload in a fixed order. When the
 * command is START_MULTICAST, a multicast config comes last. nextId builds request ids from a
 * static realm UID in the top byte and a shared counter in the low 24 bits, so ids issued before
 * setUpId carry the random starting UID. Most constructors take a fresh request id and mark the
 * cluster request id absent with -1.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.events.EventShim;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nEventSerialization;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.nAdmin.nLatticeMember;

import java.io.IOException;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

public final class nClusterEvent extends nSynchronousAdmin
{

    /**
     * Indexed by the stream factory's release identifier ordinal; built from the single
     * Version20Protocol below.
     */
    private static final nEventSerialization<nClusterEvent>[] serialization;

    static
    {
        serialization = (nEventSerialization[]) EventShim.loadProtocol(Collections.singletonList(new Version20Protocol()));
    }

    private static class Version20Protocol implements nClusterEventSerialization
    {
        public ReleaseIdentifiers getLowestSupportedRelease()
        {
            return ReleaseIdentifiers.R10_15_0_0;
        }

        public void performWrite(fEventOutputStream s, nClusterEvent ev) throws IOException
        {
            // Each bit is distinct and added at most once, so the sum equals a bitwise OR; e.g. an
            // event with a vote and a cluster id gives 0x4 + 0x200 = 0x204.
            int flags = 0;
            if (ev.myEvent != null)
            {
                flags += bsEvent;
            }
            if (ev.mySubject != null)
            {
                flags += bsSubject;
            }
            if (ev.myVote != null)
            {
                flags += bsVote;
            }
            if (ev.myUpdate != null)
            {
                flags += bsUpdate;
            }
            if (ev.mySourceRealm != null)
            {
                flags += bsSRealm;
            }
            if (ev.isEnableUserRequests == true)
            {
                flags += bsEnableUserRequests;
            }
            if (ev.isStateEvent == true)
            {
                flags += bsState;
            }
            if (ev.mySourceConId != null)
            {
                flags += bsSrcCon;
            }
            // -1 is the no-cluster-id marker set by most constructors; any other value, 0
            // included, sets the bit.
            if (ev.myClusterId != -1)
            {
                flags += bsClusterId;
            }
            // A realm id of 0 counts as absent and is not sent.
            if (ev.myUniqueRealmId != 0)
            {
                flags += uniqueRealmByteId;
            }
            if (ev.getIgnoreACL() == true)
            {
                flags += bsIgnoreAcl;
            }

            // The command code and the flags precede every payload so the reader can decode the
            // rest. The payload writes below follow the same order as the reads in performRead,
            // and changing one side alone shifts every later field.
            s.writeInt(ev.myCommand.getCommand());
            s.writeInt(flags);
            if (ev.myEvent != null)
            {
                s.writeEvent(ev.myEvent);
            }
            if (ev.mySubject != null)
            {
                ev.mySubject.writeExternal(s);
            }
            if (ev.myVote != null)
            {
                s.writeString(ev.myVote);
            }
            if (ev.myUpdate != null)
            {
                ev.myUpdate.writeExternal(s);
            }
            if (ev.mySourceRealm != null)
            {
                s.writeString(ev.mySourceRealm);
            }
            if (ev.mySourceConId != null)
            {
                s.writeString(ev.mySourceConId);
            }
            if (ev.myClusterId != -1)
            {
                s.writeLong(ev.myClusterId);
            }
            if (ev.myUniqueRealmId != 0)
            {
                s.writeByte(ev.myUniqueRealmId);
            }
            // The config has no flag bit; its presence follows from the command alone, so a
            // START_MULTICAST event needs a config when it is written.
            if (ev.myCommand == nClusterEventCommand.START_MULTICAST)
            {
                ev.myConfig.writeExternal(s);
            }

        }

        public void performRead(fEventInputStream s, nClusterEvent ev) throws IOException
        {
            // An unknown code throws IllegalArgumentException from nClusterEventCommand.valueOf
            // before the flags are read.
            ev.myCommand = nClusterEventCommand.valueOf(s.readInt());
            int flags = s.readInt();

            // These three booleans live only in the flags and have no payload bytes.
            ev.isStateEvent = (flags & bsState) != 0;
            ev.isEnableUserRequests = (flags & bsEnableUserRequests) != 0;
            ev.setIgnoreACL((flags & bsIgnoreAcl) != 0);

            if ((flags & bsEvent) != 0)
            {
                // The nested event's type code selects a new instance from the stream's factory,
                // which then reads its own fields.
                int tmpType = s.readInt();

                ev.myEvent = (nEvent) s.getFactory().getEvent(tmpType);
                ev.myEvent.readExternal(s);
                // A synchronous nested event takes the outer event's request id as it stands after
                // the superclass read, so both carry the same id.
                if (ev.myEvent instanceof nSynchronous)
                {
                    ((nSynchronous) ev.myEvent).setRequestId(ev.getRequestId());
                }
            }
            else
            {
                // Cleared when absent, unlike subject, vote, update, source realm, cluster id and
                // realm id, which keep their prior values when their bit is clear.
                ev.myEvent = null;
            }

            if ((flags & bsSubject) != 0)
            {
                ev.mySubject = new fSubject();
                ev.mySubject.readExternal(s);
            }
            if ((flags & bsVote) != 0)
            {
                ev.myVote = s.readString();
            }
            if ((flags & bsUpdate) != 0)
            {
                ev.myUpdate = new nLatticeMember();
                ev.myUpdate.readExternal(s);
            }
            if ((flags & bsSRealm) != 0)
            {
                ev.mySourceRealm = s.readString();
            }
            if ((flags & bsSrcCon) != 0)
            {
                ev.mySourceConId = s.readString();
            }
            else
            {
                // A missing source connection id reads back as an empty string, not null; if the
                // event is written again, that empty string sets the bit.
                ev.mySourceConId = "";
            }
            // With the bit clear the cluster id keeps its prior value, which is 0 for an event
            // built by the no-argument constructor, not the -1 marker.
            if ((flags & bsClusterId) != 0)
            {
                ev.myClusterId = s.readLong();
            }

            if ((flags & uniqueRealmByteId) != 0)
            {
                ev.myUniqueRealmId = s.readByte();
            }

            if (ev.myCommand == nClusterEventCommand.START_MULTICAST)
            {
                ev.myConfig = new fMulticastConfig();
    
                ev.myConfig.readExternal(s);
            }
        }
    }

    private interface nClusterEventSerialization extends nEventSerialization<nClusterEvent> { }

    /**
     * Shared by all instances and starts at a random value from 0 to 9999; only its low 24 bits
     * reach an id.
     */
    private static final AtomicLong myClusterRequestId          = new AtomicLong(new Random().nextInt(10000));

    /**
     * The realm UID, already shifted into the top byte. It starts as a random value from 1 to 127
     * (max keeps it off 0) shifted left by 24, so it is positive. It is volatile so that threads
     * calling nextId see a change made by setUpId.
     */
    private static volatile int sMyUID = Math.max(1, new Random().nextInt(128)) << 24;

    public static nEventFactory    myFactory;

    /**
     * Command codes equal to those of nClusterEventCommand, e.g. sAck and ACK are both 0x3.
     */
    final public static int sConnect         = 0x0;
    final public static int sAck             = 0x3;
    final public static int sPublish         = 0x4;
    final public static int sData            = 0x5;
    final public static int sStatus          = 0x6;
    final public static int sRequestVote     = 0x7;
    final public static int sVote            = 0x8;
    final public static int sLatticeUpdate   = 0x9;
    final public static int sMaster          = 0xa;
    final public static int sStateChange     = 0xc;
    final public static int sHeartBeat       = 0xd;
    final public static int sPing            = 0xe;
    final public static int sRecovery        = 0xf;
    final public static int sClientControl   = 0x10;
    final public static int sConnectionInSync = 0x11;
    final public static int sStartMulticast   = 0x12;

    /**
     * Presence bits for the flags int; 0x80 is not assigned.
     */
    final private static int bsEvent             = 0x1;
    final private static int bsSubject           = 0x2;
    final private static int bsVote              = 0x4;
    final private static int bsUpdate            = 0x8;
    final private static int bsSRealm            = 0x10;
    final private static int bsEnableUserRequests = 0x20;
    final private static int bsState             = 0x40;
    final private static int bsSrcCon            = 0x100;
    final private static int bsClusterId         = 0x200;
    final private static int uniqueRealmByteId   = 0x400;
    final private static int bsIgnoreAcl         = 0x800;

    /**
     * Kept locally and shown by toString, but not part of the serialized form.
     */
    private String myRequestingRealm;

    private nClusterEventCommand myCommand;
    private nEvent myEvent;
    private fSubject mySubject;
    private String myVote;
    private nLatticeMember myUpdate;
    private String mySourceRealm;
    private String mySourceConId;
    private boolean isEnableUserRequests = false;
    private boolean isStateEvent;
    /**
     * -1 means no cluster request id and keeps it off the wire.
     */
    private long myClusterId;
    /**
     * 0 means none and keeps it off the wire.
     */
    private byte myUniqueRealmId;
    /**
     * Sent and read only when the command is START_MULTICAST.
     */
    private fMulticastConfig myConfig;

    public static void setUpId(byte id)
    {
       // Only the low 7 bits are kept, so the top byte stays in 0..127 and the int is never
       // negative. For example, id 5 gives 0x05000000, and id -123 (byte 0x85) also gives
       // 0x05000000. Unlike the random start, id 0 gives a UID of 0.
       int newId = ((id & 0x7F) << 24);
       // Only a change is stored and logged.
       if (newId != sMyUID)
       {
          sMyUID = newId;
          nConstants.logger.log("nClusterEvent > Setting UniqueRealmID to " + sMyUID);
       }
    }

    public static int getUID()
    {
        return sMyUID;
    }

    /**
     * Fields keep Java defaults (cluster id 0, no command) until performRead fills them.
     */
    public nClusterEvent()
    {
        super(101);
    }

    // Copies the content of another cluster event under a new request id
    public nClusterEvent(nClusterEvent stateChange)
    {
        super(101);
        // References are shared, not deep-copied; the flags, cluster id, realm id, multicast
        // config and requesting realm are not carried over.
        myCommand = stateChange.myCommand;
        myEvent = stateChange.myEvent;
        mySubject = stateChange.mySubject;
        myVote = stateChange.myVote;
        myUpdate = stateChange.myUpdate;
        mySourceRealm = stateChange.mySourceRealm;
        mySourceConId = stateChange.mySourceConId;

        if (myEvent != null)
        {
            super.isSync = myEvent.isSynchronous(); // super not this
        }

        this.setRequestId(this.nextId());
        myClusterId = -1L;
    }

    public nClusterEvent(nClusterEventCommand comm, nClusterEvent clusterEvent)
    {
        // Takes the given event's request id and cluster request id rather than issuing new ones;
        // no payload is copied.
        super(101, clusterEvent.getRequestId());

        myCommand = comm;
        myClusterId = clusterEvent.getClusterRequestId();
        if (myCommand == nClusterEventCommand.ACK)
        {
            // an ack carries the request id of the event it acknowledges
            this.setRequestId(clusterEvent.getRequestId());
        }
    }

    public nClusterEvent(nClusterEventCommand comm, String aDictionary)
    {
        super(101);
        // aDictionary is stored as the vote string that getName returns and that is sent under the
        // vote bit.
        myVote = aDictionary;
        myCommand = comm;
        myClusterId = -1L;

        this.setRequestId(this.nextId());
    }
    public nClusterEvent(fMulticastConfig config)
    {
        super(101);
        myCommand = nClusterEventCommand.START_MULTICAST;
        myConfig = config;
        myClusterId = -1L;

        this.setRequestId(this.nextId());
    }

    public nClusterEvent(nClusterEventCommand comm, String vote, byte realmID)
    {
        super(101);
        myVote = vote;
        myCommand = comm;
        myClusterId = -1L;
        // A nonzero realmID sets the realm-id bit when the event is written.
        myUniqueRealmId = realmID;

        this.setRequestId(this.nextId());
    }

    public nClusterEvent(nClusterEventCommand comm, nLatticeMember aVote)
    {
        super(101);
        myUpdate = aVote;
        myCommand = comm;
        myClusterId = -1L;

        this.setRequestId(this.nextId());
    }

    public nClusterEvent(nClusterEventCommand comm, nEvent anEvent)
    {
        super(101);

        this.setRequestId(this.nextId());

        myCommand = comm;
        myEvent = anEvent;

        // A null event leaves isSync at the superclass value.
        if (myEvent != null)
        {
            super.isSync = myEvent.isSynchronous(); // super not this
        }

        myClusterId = -1L;
    }

    public void setSource(String realmName)
    {
        mySourceRealm = realmName;
    }

    public String getSource()
    {
        return mySourceRealm;
    }

    public void setSynchronous(boolean val)
    {
        // Overrides the value that the constructors took from the nested event.
        super.isSync = val;
    }

    public String getName()
    {
        return myVote;
    }

    public nEvent getEvent()
    {
        return myEvent;
    }

    public int getCommand()
    {
        return myCommand.getCommand();
    }

    public nClusterEventCommand getCommandEnum()
    {
        return myCommand;
    }

    public fMulticastConfig getConfig()
    {
        return myConfig;
    }

    public fSubject getSubject()
    {
        return mySubject;
    }

    public void setSubject(final fSubject subject)
    {
        mySubject = subject;
    }

    public String getRemoteId()
    {
        return mySourceConId;
    }

    public void setRemoteId(String remoteId)
    {
        mySourceConId = remoteId;
    }

    public boolean isEnableUserRequests()
    {
        return isEnableUserRequests;
    }

    public void setEnableUserRequests(boolean isEnableUserRequests)
    {
        this.isEnableUserRequests = isEnableUserRequests;
    }

    public boolean isStateEvent()
    {
        return isStateEvent;
    }

    public void setStateEvent(boolean isStateEvent)
    {
        this.isStateEvent = isStateEvent;
    }

    public long getClusterRequestId()
    {
        return myClusterId;
    }
    public void setClusterRequestId(long id)
    {
        myClusterId = id;
    }

    public void setEvent(final nEvent event)
    {
        myEvent = event;
    }

    public nLatticeMember getUpdate()
    {
        return myUpdate;
    }

    public void setName(final String name)
    {
        myVote = name;
    }

    public byte getUniqueRealmId()
    {
        return myUniqueRealmId;
    }

    public void setUniqueRealmId(byte id)
    {
        myUniqueRealmId = id;
    }

    protected void performWrite(fEventOutputStream s) throws IOException
    {
        super.performWrite(s);
        // Superclass fields are written first, and performRead reads them first too; this class's
        // handler is picked by the factory's release identifier.
        serialization[s.getFactory().getReleaseIdentifier().ordinal()].performWrite(s, this);
    }

    protected void performRead(fEventInputStream s) throws IOException
    {
        super.performRead(s);
        serialization[s.getFactory().getReleaseIdentifier().ordinal()].performRead(s, this);
    }

    public String getEventName()
    {
        return "Cluster Event";
    }

    // The realm UID occupies the top byte, a 24-bit counter the rest
    int nextId()
    {
        // The cast keeps the counter's low 32 bits and the mask keeps its low 24, so the counter
        // part wraps within 0..0xFFFFFF. For example, UID 0x05000000 with counter 0x1000002 gives
        // 0x05000002. getAndIncrement gives concurrent callers distinct counter values.
        return sMyUID | (int)((myClusterRequestId.getAndIncrement()) & 0x00FFFFFF);
    }

    @Override
    public String toString()
    {
        // Optional parts appear only when set, and enableUserRequests only for CLIENT_CONTROL;
        // requestId shows the superclass field myUniqueRequestId.
        StringBuilder s = new StringBuilder();
        s.append("nClusterEvent {\n"); // $NON-NLS-1$
        s.append(" command=" + myCommand.name() + "\n"); // $NON-NLS-1$
        s.append(" isState=" + isStateEvent // $NON-NLS-1$
                + (myEvent != null ? "\n event=" + myEvent : "") + (myVote != null ? "\n vote=" + myVote : "")
                + (myUpdate != null ? "\n latticeMember=" + myUpdate.toString("\t") : "")
                + (myRequestingRealm != null ? "\n requestingRealm=" + myRequestingRealm : "")
                + (mySourceRealm != null ? "\n sourceRealm=" + mySourceRealm : "")
                + (mySourceConId != null ? "\n sourceConId=" + mySourceConId : "")
                + (myCommand == nClusterEventCommand.CLIENT_CONTROL ? "\n enableUserRequests=" + isEnableUserRequests : "")
                + "\n clusterId=" + myClusterId + "\n requestId=" + myUniqueRequestId + "\n }");
        return s.toString();
    }

    public void setRequestingRealm(String realmName)
    {
        myRequestingRealm = realmName;

    }

    public String getRequestingRealm()
    {
        return myRequestingRealm;
    }
}
