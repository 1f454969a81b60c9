/*
 * Synchronous event with id 94 carrying a collection of fAclGroup entries. After the base fields
 * it writes a presence boolean, then a count and each group, only when the collection is
 * non-empty. readExternal reverses the same layout.
 */
package com.zalvavio.nirvana.server.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nSynchronous;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class nSecurityGroupUpdate extends nSynchronous
{
	private Collection<fAclGroup> myGroups = new Vector<fAclGroup>();
	
	public nSecurityGroupUpdate()
	{
		super(94);
	}

	@Override
	public nEvent createInstance()
	{
		return new nSecurityGroupUpdate(); 
	}
	
	@Override
	public void readExternal(fEventInputStream theStream) throws IOException, ClassNotFoundException 
	{
		super.readExternal(theStream);

		// Groups read from the stream are added to the existing collection, which starts empty on
		// a new instance.
		boolean hasGroups = theStream.readBoolean();
		if (hasGroups)
		{
			int size = theStream.readInt();
			fAclGroup grp;
			for (int i = 0; i < size; i++)
			{
				grp = new fAclGroup();
				grp.readExternal(theStream);
				myGroups.add(grp);			
			}
		}
	}

	@Override
	public void writeExternal(fEventOutputStream theStream) throws IOException
	{
		super.writeExternal(theStream);

		// An empty collection is written as a single false with no count, and reading false leaves
		// the collection as it is.
		if (myGroups.size() > 0)
		{
			theStream.writeBoolean(true);
			theStream.writeInt(myGroups.size());

			Iterator<fAclGroup> it=myGroups.iterator();
			while(it.hasNext())
			{
				it.next().writeExternal(theStream);
			}	
		} else
		{
			theStream.writeBoolean(false);
		}
	}
	
	public Collection<fAclGroup> getGroups()
	{
		return myGroups;
	}
	
	public void setGroups(Collection<fAclGroup> groups)
	{
		myGroups = groups;
	}
}
