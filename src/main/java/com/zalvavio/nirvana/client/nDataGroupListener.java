package com.zalvavio.nirvana.client;

/**
 * Told about changes to data groups: groups created and deleted, streams and groups added to or
 * removed from a group.
 */
public interface nDataGroupListener
{
	public void createdGroup(nDataGroup group);

	public void deletedGroup(nDataGroup group);

	public void addedStream(nDataGroup group, nDataStream stream, int count);

	public void deletedStream(nDataGroup group, nDataStream stream, int count, boolean closed);

	public void addedGroup(nDataGroup parent, nDataGroup group, int count);

	public void removedGroup(nDataGroup parent, nDataGroup group, int count);
}
