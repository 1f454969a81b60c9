package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.events.EventShim;
import com.zalvavio.nirvana.base.events.nEventSerialization;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adds, modifies or deletes ACL Entries
 *
 *
 */
public class nACLEntryRequests extends nSynchronousAdmin
{

    /**
     * Not static, because Version20Protocol is an inner class and needs an enclosing instance.
     * Each request therefore loads its own protocol array.
     */
    private final nEventSerialization<nACLEntryRequests>[] serialization = EventShim.loadProtocol(Collections.singletonList(new Version20Protocol()));
	
	public static final byte sAdd = 0;
	public static final byte sMod = 1;
	public static final byte sDel = 2;
	/**
	 * Bit flags stored in myTypeFlag and tested by setChannels, setQueues and setRealm.
	 */
	private static final byte sChannels = 1;
	private static final byte sQueues = 2;
	private static final byte sRealm = 8;

	private byte myCommand;
	private fAclEntry myEntries[];
	private String myNodes[];
	private byte myTypeFlag;

	/**
	 * Main Constructor
	 *
	 * @param command
	 *            The command you are requesting, the fields available are
	 *            {@link nACLEntryRequests#sAdd sAdd}, {@link nACLEntryRequests#sMod sMod},
	 *            {@link nACLEntryRequests#sDel sDel}
	 * @param entries
	 *            The ACL Entries
	 * @param nodes
	 *            The node/channels to set the ACL Entries on
	 * @param setChannel
	 *            Whether the entries are being set on channels
	 * @param setQueue
	 *            Whether the entries are being set on queues
	 * @param setRealm
	 *            Whether the entries are being set on the realm
	 * @see fAclEntry
	 */
	public nACLEntryRequests(byte command, fAclEntry entries[], String nodes[], boolean setChannel, boolean setQueue, boolean setRealm)
	{
		super(49);

		myCommand = command;
		myEntries = entries;
		myNodes = nodes;
		// Channel gives 1, and adding queue gives 3. Realm replaces the value with 8, so with all
		// three set only setRealm() reports true.
		if (setChannel == true)
		{
			myTypeFlag = sChannels;
		}
		if (setQueue == true)
		{
			// Adding acts as a bitwise OR here, because myTypeFlag can only be 0 or 1 at this
			// point.
			myTypeFlag = (byte) (myTypeFlag + sQueues);
		}
		if (setRealm == true)
		{
			myTypeFlag = (byte) (sRealm);
		}
	}

	/**
	 * Used by the factory for id 49. myNodes stays null until read.
	 */
	public nACLEntryRequests()
	{
		super(49);
		myEntries = new fAclEntry[0];
	}

	/**
	 * Despite the name, this only queries the flag.
	 */
	public boolean setChannels()
	{
		return (myTypeFlag & sChannels) != 0;
	}

	public boolean setQueues()
	{
		return (myTypeFlag & sQueues) != 0;
	}

	public boolean setRealm()
	{
		return (myTypeFlag & sRealm) != 0;
	}

	/**
	 * The ACL Entries
	 *
	 * @return Returns entries
	 * @see com.zalvavio.foundation.security.fAclEntry
	 */
	public fAclEntry[] getEntries()
	{
		return myEntries;
	}

	/**
	 * The command you are requesting, the fields available are
	 * {@link nACLEntryRequests#sAdd sAdd}, {@link nACLEntryRequests#sMod sMod},
	 * {@link nACLEntryRequests#sDel sDel}
	 *
	 * @return Returns command
	 */
	public byte getCommand()
	{
		return myCommand;
	}

	/**
	 * The node/channels to set the ACL Entries on
	 *
	 * @return Returns nodes
	 */
	public String[] getNodes()
	{
		return myNodes;
	}

	protected void performRead(fEventInputStream in) throws IOException
	{
	
        // The base class fields come first, matching the order in performWrite.
        super.performRead(in);
        serialization[in.getFactory().getReleaseIdentifier().ordinal()].performRead(in, this);
	}

	public String getEventName()
	{
		return "nACLEntryRequests";
	}

	protected void performWrite(fEventOutputStream out) throws IOException
	{
        super.performWrite(out);
        serialization[out.getFactory().getReleaseIdentifier().ordinal()].performWrite(out, this);
	}
	
	private interface nACLEntryRequestsSerialization extends nEventSerialization<nACLEntryRequests> { };
	
	/**
	 * Inner class: setRealm() below reads the enclosing instance. That is the same object passed
	 * as event, because each request owns its protocol array.
	 */
	private class Version20Protocol implements nACLEntryRequestsSerialization {

        public ReleaseIdentifiers getLowestSupportedRelease() {
            return ReleaseIdentifiers.R10_15_0_0;
        }

        @Override
        public void performWrite(fEventOutputStream out, nACLEntryRequests event) throws IOException {
            out.writeByte(event.myCommand);
            out.writeByte(event.myTypeFlag);
            out.writeInt(event.myEntries.length);
            for (int i = 0; i < event.myEntries.length; i++)
            {
                // Group subjects are rebuilt as fAclGroup entries with the same name and
                // privilege. This overwrites the element in the array given to the constructor.
                if (event.myEntries[i].getSubject().isGroup())
                {
                    event.myEntries[i] = new fAclEntry(new fAclGroup(event.myEntries[i].getSubject().getName()), event.myEntries[i].getPriv());
                }
                event.myEntries[i].writeExternal(out);
            }
            // Null nodes are written as a count of 0. On read a count of 0 leaves myNodes null, so
            // null and empty both come back as null.
            if (event.myNodes == null)
            {
                out.writeShort((short) 0);
            }
            else
            {
                // The count is cast to short. For example, 40000 nodes wraps to -25536, which the
                // reader rejects.
                out.writeShort((short) event.myNodes.length);
                for (int i = 0; i < event.myNodes.length; i++)
                {
                    out.writeString((event.myNodes[i]));
                }
            }
        }

        @Override
        public void performRead(fEventInputStream in, nACLEntryRequests event) throws IOException {
            event.myCommand = in.readByte();
            event.myTypeFlag = in.readByte();
            int eLength = in.readInt();
            if (eLength < 0)
            {
                throw new IOException("Invalid event detected");
            }
            // Grows as entries are actually read, so a large declared count does not allocate up
            // front.
            List<fAclEntry> entries = new ArrayList<fAclEntry>();
            for (int i = 0; i < eLength; i++)
            {
                fAclEntry entry = new fAclEntry();
                entry.readExternal(in);
                entries.add(entry);
            }
            event.myEntries = entries.toArray(new fAclEntry[entries.size()]);
            short nLength = in.readShort();
            if (nLength < 0)
            {
                throw new IOException("Invalid event detected");
            }
            if (nLength != 0)
            {
                event.myNodes = new String[nLength];
                for (int i = 0; i < event.myNodes.length; i++)
                {
                    event.myNodes[i] = in.readString();
                }

            }
            // A request with no nodes is only accepted when it targets the realm.
            if (event.myNodes == null && !setRealm())
            {
                throw new IOException("Invalid event detected");
            }
        }
	    
	}
}
