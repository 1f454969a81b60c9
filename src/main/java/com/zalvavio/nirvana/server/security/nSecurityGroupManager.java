/*
 * Keeps the server's security groups in a map keyed by lowercased group name, so lookups ignore
 * case, and tracks whether the groups changed since they were last saved or loaded. Group changes
 * run synchronized on the manager and mostly set needsToSave. saveState writes a revision string,
 * a group count and each group. reloadState reads them back into the map and then re-links member
 * groups to the map's own instances. A separate connection array holds registered listener
 * connections.
 */
package com.zalvavio.nirvana.server.security;

import com.zalvavio.foundation.collections.fast.String2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.foundation.security.fDefaultSecureObject;
import com.zalvavio.foundation.security.fGroupTimeout;
import com.zalvavio.foundation.security.fSecurityGroupManager;
import com.zalvavio.foundation.security.fSecurityManager;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.nConnectionArray;
import com.zalvavio.nirvana.nAdmin.events.nGroupEvent;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.tlr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Subclass the standard Security group manager.
 */
public class nSecurityGroupManager extends fSecurityGroupManager implements fGroupTimeout
{
	/**
	 * Written first by saveState; reloadState reads and discards it, so its value has no effect on
	 * loading.
	 */
	private final static String sRevision = "Version:7";

	/**
	 * Every put uses the lowercased group name as key, so "Admins" and "admins" share one entry.
	 */
	private final String2ObjectOpenAddressingHashMap<fAclGroup> groups;
	private final nConnectionArray myRegisteredListeners;
	
	/**
	 * Volatile because needsToSave() reads it without the lock, and saveState clears it after
	 * leaving the synchronized block.
	 */
	private volatile boolean needsToSave = false;

	public void addListener(fBaseConnection l)
	{
		myRegisteredListeners.put(l);
	}

	public void delListener(fBaseConnection l)
	{
		// Removal is only attempted when the connection is already registered.
		if (myRegisteredListeners.size() > 0 && myRegisteredListeners.contains(l))
			myRegisteredListeners.remove(l);
	}

	public fBaseConnection[] getListeners()
	{
		return myRegisteredListeners.getArray();
	}

	public boolean containsListener(String listener)
	{
		return (myRegisteredListeners != null && myRegisteredListeners.contains(listener));
	}
	
	/**
	 * Creates a new security group manager
	 */
	public nSecurityGroupManager()
	{
		groups = new String2ObjectOpenAddressingHashMap<fAclGroup>();
		myRegisteredListeners = new nConnectionArray(null, false);
		// Seeding under the lowercased key lets getGroup("EVERYONE") find it; the flag is set so
		// that a new manager gets saved.
		groups.put("Everyone".toLowerCase(), fSecurityManager.getInstance().getEveryoneGroup());
		needsToSave = true;
		fDefaultSecureObject.setSecurityManager(this);
	}

	/**
	 * Add a group to the group manager
	 * 
	 * @param group
	 *            the fAcl group to add
	 */
	public synchronized void addGroup(fAclGroup group)
	{
		// The duplicate check ignores case and throws before anything is changed.
		if (groups.containsKey(group.getName().toLowerCase())) throw new IllegalArgumentException("Group Manager already contains an entry for group :"
				+ group.getName());
		// The map stores the rebuilt group returned here, not the caller's object, and setManager
		// is called on that stored copy.
		group = updateGroupReferences(group);
		groups.put(group.getName().toLowerCase(), group);
		group.setManager(this);
		needsToSave = true;
	}

	/**
	 * Update the group references, external calls can return "outside" groups and reference these directly in memberships. This will blow up on reload. We need to fix these
	 * member refs.
	 */
	private fAclGroup updateGroupReferences(fAclGroup group)
	{
		// Rebuilds the member list: plain subjects are kept, member groups are swapped for the
		// manager's own instance, and member groups the manager does not hold are dropped.
		// Example: members al and group "Dev" with "dev" stored gives al plus the stored dev; with
		// no "dev" stored, only al.
		List<fSubject> updatedList = new ArrayList<fSubject>();
		for (fSubject aGroup : group.getMembers())
		{
			if (aGroup.isGroup())
			{
				fAclGroup uGroup = getGroup(aGroup.getName());
				if (uGroup != null)
				{
					updatedList.add(uGroup);
				}
			}
			else
			{
				updatedList.add(aGroup);
			}
		}
		return new fAclGroup(group.getName(), updatedList);
	}

	/**
	 * Add members to groups
	 * 
	 * @param groupNames
	 *            group names
	 * @param members
	 *            the members to add
	 */
	public synchronized void addGroupMembers(String[] groupNames, Collection<fSubject> members) throws Exception
	{
		for (String groupName : groupNames)
		{

			fAclGroup group = groups.get(groupName.toLowerCase());
			for (fSubject mem : members)
			{
				if (mem.isGroup())
				{
					// A member group is replaced by the stored group of that name. The add is
					// rejected if it names the target group itself, or if it already contains the
					// target's name, so adding b to a fails when b contains a. Members added
					// before an exception stay added, and the flag is then left as it was.
					fAclGroup check = (fAclGroup) mem;
					mem = groups.get(check.getName().toLowerCase());
					if (mem == null) throw new Exception("Unknown group: " + check.getName());
					// Not allow cyclic group membership
					if ((mem.equals(group)) || (((fAclGroup) mem).contains(groupName))) { throw new Exception("Cannot create cyclic group memberships"); }
				}
				group.add(mem);
			}
		}
		needsToSave = true;
	}
	
	/**
	 * Add members to groups with a timeout
	 * 
	 * @param groupNames
	 *            group names
	 * @param members
	 *            the members to add
	 * @param timeout
	 *            the membership timeout
	 */
	public synchronized void addGroupMembers(String[] groupNames, Collection<fSubject> members, long timeout)
	{
		for (String groupName : groupNames)
		{
			fAclGroup group = groups.get(groupName.toLowerCase());
			// Binds the group to this manager before the timed members are added. This class
			// implements fGroupTimeout, whose timeoutGroup removes an expired member and queues an
			// admin event.
			group.setManager(this);
			group.addAll(members, timeout);
		}
		needsToSave = true;
	}
	
	public synchronized void removeGroupMembers(String[] groupNames, Collection<fSubject> members, long timeout)
	{
		for (String groupName : groupNames)
		{
			fAclGroup group = groups.get(groupName.toLowerCase());
			for(fSubject s : members)
			{
				// Each removal goes through removeGroupMember, which sets the save flag.
				removeGroupMember(group, s);
			}
		}
	}
	
	private synchronized void removeGroupMember(fAclGroup group, fSubject member)
	{
		group.remove(member);
		needsToSave = true;
	}


	/**
	 * The parameter shadows the field. Each group goes through addGroup, so a duplicate name
	 * throws and the groups added before it stay in the map.
	 */
	public synchronized void addGroups(Collection<fAclGroup> groups)
	{
		Iterator<fAclGroup> iter = groups.iterator();
		while (iter.hasNext())
		{
			addGroup(iter.next());
		}
	}

	public synchronized void deleteGroup(fAclGroup group)
	{
		// grp is the stored instance; it is deregistered before its key is removed.
		fAclGroup grp = getGroup(group.getName().toLowerCase());
		if (grp == null) throw new NoSuchElementException("Group not found: " + group);
		grp.deregister();
		groups.remove(group.getName().toLowerCase());
		
		needsToSave = true;
	}

	public synchronized void timeoutGroup(fAclGroup group, fSubject user)
	{
		// This removal does not set needsToSave. Type 5 marks a member timeout, and the event
		// carries one group name and one member name.
		deleteGroupMember(group, user);
		// 5: member timed out event
		nGroupEvent event = new nGroupEvent(5);
		event.setGroupNames(new String[]
		{ group.getName() });
		event.setMemberNames(new String[]
		{ user.getName() });
		nEventDispatcher.getInstance().addToAdminQueue(event);
	}

	private synchronized void deleteGroupMember(fAclGroup group, fSubject user)
	{
		group.remove(user);
	}

	public synchronized void deleteGroups(String[] groupNames)
	{
		for (String groupName : groupNames)
		{
			fAclGroup g = getGroup(groupName);
			if (g == null) throw new NoSuchElementException("Group not found: " + groupName);
			g.deregister();
			groups.remove(groupName.toLowerCase());
			// The group name is also removed from the local realm node's ACL, using the name as
			// the caller gave it.
			tlr.getInstance().getLocalRealmNode().getACL().remove(groupName);
		}
		needsToSave = true;
	}

	public synchronized void deleteGroupMembers(String[] groupNames, String[] groupMemberNames)
	{

		for (String groupName : groupNames)
		{
			fAclGroup group = groups.get(groupName.toLowerCase());
			for (String name : groupMemberNames)
			{
				// Members are removed by name, not by subject object.
				group.remove(name);
			}
		}
		needsToSave = true;
	}

	@Override
	public synchronized fAclGroup getGroup(String name)
	{
		return groups.get(name.toLowerCase());
	}

	public synchronized Collection<fAclGroup> getGroups()
	{
		return groups.values();
	}

	public synchronized void setGroups(Collection<fAclGroup> groups)
	{
		// Clearing also drops the Everyone group, which stays out unless the collection supplies
		// it. Groups added here are not re-linked and do not get setManager.
		this.groups.clear();
		Iterator<fAclGroup> iter = groups.iterator();
		while (iter.hasNext())
		{
			fAclGroup group = iter.next();
			this.groups.put(group.getName().toLowerCase(), group);
		}
		needsToSave = true;
	}

	/**
	 * @return the needsToSave
	 */
	public boolean needsToSave()
	{
		return needsToSave;
	}

	/**
	 * @param edos
	 */
	public void saveState(fEventOutputStream edos) throws IOException
	{
		// Write the revision
		edos.writeString(sRevision);

		// Write the groups
		synchronized(this)
		{
			// The count is written under the lock, so it matches the number of groups written
			// after it.
			edos.writeInt(groups.size());
			for (fAclGroup group : groups.values())
			{
				group.writeExternal(edos);
			}
		}
		needsToSave = false;
	}

	/**
	 * @param edis
	 */
	public synchronized void reloadState(fEventInputStream edis) throws IOException, ClassNotFoundException
	{
		// Skip the revision
		edis.readString();
		// Loaded groups are merged into the current map rather than replacing it. loadGroup
		// returns an existing instance when the name is already present, so the stored data for
		// that group is discarded.
		int groupCount = edis.readInt();
		for (int x = 0; x < groupCount; x++)
		{
			fAclGroup group = loadGroup(edis);
			groups.put(group.getName().toLowerCase(), group);
		}
		// Rebuild group -> group hierarchy
		for (fAclGroup group : groups.values())
		{
			// Each member group is replaced by the map's instance of the same name. A member group
			// the map lacks stays as it was loaded.
			for (fAclGroup memberGroup : group.getGroups())
			{
				if (groups.containsKey(memberGroup.getName().toLowerCase()))
				{
					group.remove(memberGroup);
					group.add(groups.get(memberGroup.getName().toLowerCase()));
				}
			}
		}
		needsToSave = false;
	}

	private fAclGroup loadGroup(fEventInputStream edis)
	{
		fAclGroup pool = new fAclGroup();
		try
		{
			// Read errors abort the load, so a partly read group is never returned.
			pool.readExternal(edis);
		}
		catch (Exception e)
		{
			// A read error is wrapped and thrown, which aborts reloadState partway through the
			// group list.
			throw new IllegalStateException("Unable to read stored group", e);
		}

		// A group whose name equals the Everyone user's name resolves to the shared Everyone group
		// instance.
		if (pool.getName().equals(fSecurityManager.getInstance().getEveryoneUser())) return fSecurityManager.getInstance().getEveryoneGroup();
		if (getGroup(pool.getName()) == null)
			return pool;
		else
			return getGroup(pool.getName());
	}

	/**
	 * Update this group manager from the local group
	 * 
	 * @param localGroup
	 */
	public synchronized void updateFromGroup(Collection<fAclGroup> localGroup)
	{
		// Add any groups to this group manager that are local
		for (fAclGroup group : localGroup)
		{
			// In this first pass, existing groups gain any members missing by name, and unknown
			// groups are stored as given.
			if (!group.getName().equalsIgnoreCase("Everyone"))
			{
				if (groups.containsKey(group.getName().toLowerCase()))
				{
					// Update the members
					fAclGroup realGroup = groups.get(group.getName().toLowerCase());
					for (fSubject member : group.getMembers())
					{
						if (!realGroup.contains(member.getName()))
						{
							realGroup.add(member);
						}
					}
				}
				else
				{
					groups.put(group.getName().toLowerCase(), group);
				}
			}
		}
		// Remove the ones that do not exist in the local group
		for (fAclGroup group : groups.values())
		{
			// In this second pass, groups with no case-insensitive match in localGroup are
			// removed, and matched groups lose members the local copy lacks. Example: local "Ops"
			// holding al, against stored "ops" holding al and bo plus "qa", leaves ops holding
			// only al and removes qa.
			boolean found = false;

			for (fAclGroup compGroup : localGroup)
			{
				if (compGroup.getName().equalsIgnoreCase(group.getName()))
				{
					// Group exists, adjust the group members
					found = true;
					for (fSubject member : group.getMembers())
					{
						if (!compGroup.contains(member.getName())) group.remove(member.getName());
					}
					break;

				}

			}
			if (!found)
			{
				groups.remove(group.getName().toLowerCase());
			}
		}
		needsToSave = true;
	}
}
