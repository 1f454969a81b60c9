package com.zalvavio.nirvana.nAdminTool.gui.utils;

import com.zalvavio.nirvana.nAdminAPI.nACL;
import com.zalvavio.nirvana.nAdminAPI.nBaseAdminException;
import com.zalvavio.nirvana.nAdminAPI.nChannelACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nSecurityGroup;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelGroupACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelPermissionSet;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealmParser;
import com.zalvavio.nirvana.nAdminAPI.xml.QueueACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.QueueEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.QueueGroupACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.QueuePermissionSet;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;

/**
 * The channel and queue ACLs held in a realm XML export file, read once when built. Channel
 * permissions map as subscribe to read and publish to write; queue permissions as peek to read,
 * push to write and pop to pop.
 */
public class nImportACLs
{
	private final NirvanaRealm myRealm;

	public nImportACLs(String aFileName) throws JAXBException
	{
		myRealm = NirvanaRealmParser.getNirvanaRealm(aFileName);
	}

	/**
	 * @return the names of the channels in the file, in file order
	 */
	public List<String> getChannelNames()
	{
		List<String> names = new ArrayList<String>();
		if (myRealm.getChannelSet() == null) return names;
		for (ChannelEntry entry : myRealm.getChannelSet().getChannelEntry())
		{
			if (entry.getChannelAttributesEntry() != null)
			{
				names.add(entry.getChannelAttributesEntry().getName());
			}
		}
		return names;
	}

	public List<String> getQueueNames()
	{
		List<String> names = new ArrayList<String>();
		if (myRealm.getQueueSet() == null) return names;
		for (QueueEntry entry : myRealm.getQueueSet().getQueueEntry())
		{
			if (entry.getChannelAttributesEntry() != null)
			{
				names.add(entry.getChannelAttributesEntry().getName());
			}
		}
		return names;
	}

	/**
	 * @return the ACL of the named channel; empty when the file gives the channel no permissions
	 * @throws nBaseAdminException when the file holds no channel of that name
	 */
	public nACL getChannelAcl(String aName) throws nBaseAdminException
	{
		if (myRealm.getChannelSet() != null)
		{
			for (ChannelEntry entry : myRealm.getChannelSet().getChannelEntry())
			{
				if (entry.getChannelAttributesEntry() != null && entry.getChannelAttributesEntry().getName().equals(aName))
				{
					return toAcl(entry.getChannelPermissionSet());
				}
			}
		}
		throw new nBaseAdminException("No channel " + aName + " in the file");
	}

	/**
	 * @return the ACL of the named queue; empty when the file gives the queue no permissions
	 * @throws nBaseAdminException when the file holds no queue of that name
	 */
	public nACL getQueueAcl(String aName) throws nBaseAdminException
	{
		if (myRealm.getQueueSet() != null)
		{
			for (QueueEntry entry : myRealm.getQueueSet().getQueueEntry())
			{
				if (entry.getChannelAttributesEntry() != null && entry.getChannelAttributesEntry().getName().equals(aName))
				{
					return toAcl(entry.getQueuePermissionSet());
				}
			}
		}
		throw new nBaseAdminException("No queue " + aName + " in the file");
	}

	private static nACL toAcl(ChannelPermissionSet aSet) throws nBaseAdminException
	{
		nACL acl = nLeafNode.createACL();
		if (aSet == null) return acl;
		for (ChannelACLEntry e : aSet.getChannelACLEntry())
		{
			nChannelACLEntry entry = new nChannelACLEntry(e.getName(), e.getHost());
			entry.setFullPrivileges(e.isFullControl());
			entry.setGetLastEID(e.isGetLastEID());
			entry.setList(e.isListACLEntries());
			entry.setModify(e.isModifyACLEntries());
			entry.setPurge(e.isPurgeEvents());
			entry.setRead(e.isSubscribe());
			entry.setUseNamedSubscription(e.isUseNamedSubcription());
			entry.setWrite(e.isPublish());
			acl.add(entry);
		}
		for (ChannelGroupACLEntry e : aSet.getChannelGroupACLEntry())
		{
			nChannelACLEntry entry = new nChannelACLEntry(new nSecurityGroup(e.getGroupname()));
			entry.setFullPrivileges(e.isFullControl());
			entry.setGetLastEID(e.isGetLastEID());
			entry.setList(e.isListACLEntries());
			entry.setModify(e.isModifyACLEntries());
			entry.setPurge(e.isPurgeEvents());
			entry.setRead(e.isSubscribe());
			entry.setUseNamedSubscription(e.isUseNamedSubcription());
			entry.setWrite(e.isPublish());
			acl.add(entry);
		}
		return acl;
	}

	private static nACL toAcl(QueuePermissionSet aSet) throws nBaseAdminException
	{
		nACL acl = nLeafNode.createACL();
		if (aSet == null) return acl;
		for (QueueACLEntry e : aSet.getQueueACLEntry())
		{
			nChannelACLEntry entry = new nChannelACLEntry(e.getName(), e.getHost());
			entry.setFullPrivileges(e.isFullControl());
			entry.setList(e.isListACLEntries());
			entry.setModify(e.isModifyACLEntries());
			entry.setPop(e.isPop());
			entry.setRead(e.isPeek());
			entry.setWrite(e.isPush());
			entry.setPurge(e.isPurge());
			acl.add(entry);
		}
		for (QueueGroupACLEntry e : aSet.getQueueGroupACLEntry())
		{
			nChannelACLEntry entry = new nChannelACLEntry(new nSecurityGroup(e.getGroupname()));
			entry.setFullPrivileges(e.isFullControl());
			entry.setList(e.isListACLEntries());
			entry.setModify(e.isModifyACLEntries());
			entry.setPop(e.isPop());
			entry.setRead(e.isPeek());
			entry.setWrite(e.isPush());
			entry.setPurge(e.isPurge());
			acl.add(entry);
		}
		return acl;
	}
}
