package com.zalvavio.nirvana.base;

/**
 * A permission to apply to a store when it is created: the user or group, and the permission
 * mask (the bits of the channel ACL, at most 0x7FF).
 */
public class nStorePermission
{
	private static final long sAllPermissions = 0x7FFL;

	private final String mySubject;
	private final long myPermissions;
	private final boolean isGroup;

	/**
	 * @param aSubject the user (user@host) or group name
	 * @param aPermissions the permission mask
	 * @param aIsGroup true if the subject names a group
	 * @param aCheckMask true to reject a mask with bits outside the ACL bits
	 * @throws nIllegalArgumentException if the subject is null or empty, or the mask is rejected
	 */
	public nStorePermission(String aSubject, long aPermissions, boolean aIsGroup, boolean aCheckMask) throws nIllegalArgumentException
	{
		if (aSubject == null || aSubject.length() == 0)
		{
			throw new nIllegalArgumentException("A store permission needs a subject");
		}
		if (aCheckMask && (aPermissions & ~sAllPermissions) != 0)
		{
			throw new nIllegalArgumentException("Invalid permission mask " + aPermissions + " for " + aSubject);
		}
		mySubject = aSubject;
		myPermissions = aPermissions;
		isGroup = aIsGroup;
	}

	public String getSubject()
	{
		return mySubject;
	}

	public long getPermissions()
	{
		return myPermissions;
	}

	public boolean isGroup()
	{
		return isGroup;
	}
}
