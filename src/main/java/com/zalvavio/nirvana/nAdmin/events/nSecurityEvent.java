/*
 * Carries ACL data for one target, named either by a string or by a channel id, together with
 * flags that say how it applies. Constructors taking a name set the channel id to -1, and those
 * taking a channel id leave the name null. A target receives either a whole fAclList or a single
 * fAclEntry, the latter marking aclEntry true. performWrite packs the aclEntry and three set*
 * flags into one byte with the 0x40 format marker, then writes acl, remove, the optional name and
 * the channel id. It ends with either the list or a count-prefixed entry. performRead reverses
 * this and uses the aclEntry bit to choose which payload to read.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nSynchronous;

import java.io.IOException;

public class nSecurityEvent extends nSynchronous {
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.21 $"; //$NON-NLS-1$

    private fAclList myACL;

    private String myName;
    private long myChanId;
    private boolean aclEntry;
    private boolean acl;
    private boolean remove;
    private boolean setChannels;
    private boolean setQueues;
    private boolean setServices;
    /**
     * Transient and set only by the entry constructors or by performRead.
     */
    transient private fAclEntry myEntry;

    @Override
    public nEvent createInstance() {
        return new nSecurityEvent();
    }

    /**
     * Used by createInstance. Its fields are filled in by performRead.
     */
    public nSecurityEvent() {}

    public nSecurityEvent(int id, String name, fAclList aclList) {
        super(id);
        myACL = aclList;
        myName = name;
        // -1 marks "no channel id" when the target is given by name.
        myChanId = -1;
        setChannels = setQueues = setServices = remove = acl = aclEntry = false;
    }

    public nSecurityEvent(int id, String name, fAclList acl, boolean isAcl) {
        super(id);
        myACL = acl;
        myName = name;
        myChanId = -1;
        setChannels = setQueues = setServices = false;
        remove = aclEntry = false;
        // Only this constructor sets acl from a caller argument. The others start with it false.
        this.acl = isAcl;
    }

    public nSecurityEvent(int id, String name, fAclEntry entry) {
        super(id);
        myEntry = entry;
        myName = name;
        myChanId = -1;
        setChannels = setQueues = setServices = remove = acl = false;
        // Marks the single-entry form, which performWrite encodes as bit 0x01 of the flag byte.
        this.aclEntry = true;
    }

    public nSecurityEvent(int id, long channelId, fAclList aclList) {
        super(id);
        myACL = aclList;
        myChanId = channelId;
        myName = null;
        setChannels = setQueues = setServices = remove = acl = aclEntry = false;
    }

    public nSecurityEvent(int id, long channelId, fAclEntry entry) {
        super(id);
        myEntry = entry;
        myChanId = channelId;
        myName = null;
        setChannels = setQueues = setServices = remove = acl = false;
        this.aclEntry = true;
    }

    public fAclList getAcl() {
        return myACL;
    }

    public String getName() {
        return myName;
    }

    public long getChannelId() {
        return myChanId;
    }

    public boolean isAcl() {
        return this.acl;
    }

    public boolean isAclEntry() {
        return this.aclEntry;
    }

    public fAclEntry getAclEntry() {
        return myEntry;
    }

    public boolean removeAcl() {
        return this.remove;
    }

    public void setRemove(boolean b) {
        this.remove = b;
    }

    public boolean isSetServices() {
        return setServices;
    }

    public void setServices(boolean b) {
        this.setServices = b;
    }

    public boolean isSetQueues() {
        return setQueues;
    }

    public void setQueues(boolean b) {
        this.setQueues = b;
    }

    public boolean isSetChannels() {
        return setChannels;
    }

    public void setChannels(boolean b) {
        this.setChannels = b;
    }

    /**
     * Handles data writing for this event.
     *
     * @param eventOut
     *            fEventOutputStream the stream to write the event data to
     */
    @Override
    protected void performWrite(fEventOutputStream eventOut) throws IOException {
        super.performWrite(eventOut);
        // Example: aclEntry and setQueues both true gives 0x40 + 0x01 + 0x04 = 0x45. The bits
        // never overlap, so the additions act as a bitwise OR.
        byte flags = (byte) 0x40;

        // 0x40 marks the new format; the low bits carry the individual flags

        if (this.aclEntry) {
            flags += (byte) 0x01;
        }
        if (this.setChannels) {
            flags += (byte) 0x02;
        }
        if (this.setQueues) {
            flags += (byte) 0x04;
        }
        if (this.setServices) {
            flags += (byte) 0x08;
        }

        eventOut.writeByte(flags);

        // These two booleans follow the flag byte in the same order performRead reads them.
        eventOut.writeBoolean(this.acl);
        eventOut.writeBoolean(this.remove);

        eventOut.writeBoolean(myName != null);
        if (myName != null) {
            eventOut.writeString(myName);
        }

        eventOut.writeLong(myChanId);

        // A list, when present, is written in its own external form ahead of any entry.
        if (myACL != null) {
            myACL.writeExternal(eventOut);
        } else if (this.aclEntry && myEntry != null) {
            // Write an entry count of one followed by the single entry
            eventOut.writeInt(1);
            myEntry.writeExternal(eventOut);
        } else {
            // Write empty ACL
            eventOut.writeInt(0);
        }
    }

    /**
     * Handles data reading for this event.
     *
     * @param eventIn
     *            fEventInputStream the stream to read the event data from
     */
    @Override
    protected void performRead(fEventInputStream eventIn) throws IOException, ClassNotFoundException {
        super.performRead(eventIn);
        byte b = eventIn.readByte();
        // The aclEntry bit is read the same way in both formats.
        this.aclEntry = (b & 0x01) != 0;
        // A flag byte without 0x40 is read as the older format, in which all three set* flags are
        // treated as true.
        boolean newformat = (b & 0x40) != 0;
        if (newformat) {
            this.setChannels = (b & 0x02) != 0;
            this.setQueues = (b & 0x04) != 0;
            this.setServices = (b & 0x08) != 0;
        } else {
            this.setChannels = this.setQueues = this.setServices = true;
        }

        this.acl = eventIn.readBoolean();
        this.remove = eventIn.readBoolean();

        boolean hasData = eventIn.readBoolean();
        if (hasData) {
            myName = eventIn.readString();
        } else {
            myName = null;
        }

        myChanId = eventIn.readLong();

        // The aclEntry bit chooses the payload: a full fAclList when it is clear, otherwise a
        // count followed by one entry.
        if (!this.aclEntry) {

            myACL = new fAclList();
            myACL.readExternal(eventIn);

        } else {
            // Skip the entry count
            eventIn.readInt();

            // Just read the first one
            myEntry = new fAclEntry();
            myEntry.readExternal(eventIn);
        }
        if ((myACL == null) && (myEntry == null)) {
            throw new IOException("Invalid event state detected"); //$NON-NLS-1$
        }
    }

    @Override
    public void processLoopback() {
        // Replaces the list with a clone so sender and loopback receiver do not share it. An event
        // built only from an fAclEntry has no list, so there is nothing to clone.
        if (myACL != null) {
            myACL = myACL.getClone();
        }
    }

    /**
     * Lets the name be set after construction, including on channel-id events that start with a
     * null name.
     */
    public void setName(String s) {
        myName = s;
    }

}
