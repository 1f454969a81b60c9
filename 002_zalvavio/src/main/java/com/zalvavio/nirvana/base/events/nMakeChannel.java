/*
 * A channel creation request that carries channel attributes, a starting event id, a sequence mask
 * and an optional array of store permissions. The constructors delegate to the four-argument form,
 * filling any missing id or mask with -1 and missing permissions with null. performWrite writes
 * the base fields first, then the start id, the mask, a permission count and, for each permission,
 * its subject, permission bits and group flag. performRead reads the same fields back in the same
 * order.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nIllegalArgumentException;
import com.zalvavio.nirvana.base.nStorePermission;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class nMakeChannel extends nBaseUser
{
	protected long myStartEID;
	/**
	 * Defaults to -1. The no-argument constructor also sets the start id to -1, so a blank
	 * instance from createInstance holds -1 in both until performRead overwrites them.
	 */
	protected long myMask = -1;
	protected nStorePermission[] storePermissions;

	public nMakeChannel()
	{
		myStartEID = -1;
	}

	public nMakeChannel(nChannelAttributes myAttributes)
	{
		this(myAttributes, -1, -1, null);
	}

	public nMakeChannel(nChannelAttributes myAttributes, long eid)
	{
		this(myAttributes, eid, -1, null);
	}

	public nMakeChannel(nChannelAttributes myAttributes, long eid, long seqMask)
	{
		this(myAttributes, eid, seqMask, null);
	}

	public nMakeChannel(nChannelAttributes myAttributes, nStorePermission[] perms)
	{
		this(myAttributes, -1, -1, perms);
	}

	public nMakeChannel(nChannelAttributes myAttributes, long eid, nStorePermission[] perms)
	{

		this(myAttributes, eid, -1, perms);
	}

	/**
	 * The array is stored by reference, not copied, so later changes by the caller to its elements
	 * show up in what performWrite sends.
	 */
	public nMakeChannel(nChannelAttributes myAttributes, long eid, long seqmask, nStorePermission[] perms)
	{
		super(1, myAttributes);

		myStartEID = eid;
		myMask = seqmask;

		storePermissions = perms;
	}

	public long getInitialEID()
	{
		return myStartEID;
	}

	public nEvent createInstance()
	{
		return new nMakeChannel();
	}

	public long getMask()
	{
		return myMask;
	}

	public nStorePermission[] getPermissions()
	{
		return storePermissions;
	}

	/**
	 * Returns true only for a non-null, non-empty array. Callers can check this before iterating
	 * getPermissions, which may return null.
	 */
	public boolean isPermissionSetAvailable()
	{
		return (storePermissions != null) && (storePermissions.length > 0);
	}

	protected void performRead(fEventInputStream dis) throws IOException
	{
		super.performRead(dis);
		myStartEID = dis.readLong();
		myMask = dis.readLong();

		// read permission data
		int size = dis.readInt();
		// A negative count is rejected before any list is built.
		if (size < 0)
		{
			throw new IOException("Invalid permission count " + size);
		}
		// With a count of zero, storePermissions keeps whatever it held before, which is null on
		// an instance from createInstance.
		if (size != 0)
		{
			List<nStorePermission> permList = new ArrayList<nStorePermission>();
			for (int x = 0; x < size; x++)
			{
				nStorePermission perm = null;
				try
				{
					String sub = dis.readString();
					long perms = dis.readLong();
					boolean isGroup = dis.readBoolean();

					// All three fields are read before construction is attempted, so a rejected
					// entry still consumes its bytes and the entries after it stay aligned.
					perm = new nStorePermission(sub, perms, isGroup, false);
				}
				catch (nIllegalArgumentException e)
				{
					;
				}
				permList.add(perm);
			}
			storePermissions = permList.toArray(new nStorePermission[permList.size()]);
		}
	}

	protected void performWrite(fEventOutputStream dos) throws IOException
	{
		super.performWrite(dos);
		dos.writeLong(myStartEID);
		dos.writeLong(myMask);

		// output permission data
		int size = storePermissions == null ? 0 : storePermissions.length;
		dos.writeInt(size);
		for (int x = 0; x < size; x++)
		{
			dos.writeString(storePermissions[x].getSubject());
			dos.writeLong(storePermissions[x].getPermissions());
			dos.writeBoolean(storePermissions[x].isGroup());
		}
	}

}
