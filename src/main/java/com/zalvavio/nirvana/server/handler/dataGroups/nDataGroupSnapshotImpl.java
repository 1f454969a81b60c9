package com.zalvavio.nirvana.server.handler.dataGroups;

import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nDataGroup;
import com.zalvavio.nirvana.server.conflation.nConflationSnapshot;

/**
 * Conflation snapshot backed by the first snapshot event of a data group.
 */

public class nDataGroupSnapshotImpl implements nConflationSnapshot
{
	/**
	 * Only snapshot slot 0 of this group is read or written.
	 */
	private nDataGroup group;
	
	//Store the group
	public nDataGroupSnapshotImpl(nDataGroup group)
	{
		this.group = group;
	}

	//Set the snapshot
	public void set(nPublished snapshot)
	{
		group.replaceSnapshotEvent(0, snapshot);
	}

	//Get the snapshot
	public nPublished get()
	{
		return group.getSnapshotEvent(0);
	}
	
	//Get the group
	public nDataGroup getDataGroup()
	{
		return group;
	}

}
