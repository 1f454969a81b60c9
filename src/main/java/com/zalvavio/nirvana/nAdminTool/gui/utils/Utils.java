package com.zalvavio.nirvana.nAdminTool.gui.utils;

import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;

/**
 * Helpers of the copy and edit actions on channels and queues.
 */
public final class Utils
{
	private Utils()
	{
	}

	/**
	 * The folder that the copy or edited version of a leaf goes into, relative to its realm: the
	 * leaf's own folder, e.g. "/a/b" for the leaf "/a/b/c" and "" for a leaf at the top. The new
	 * name is then joined to it with "/", so a name like "x/c" moves the leaf to "/a/b/x/c". A new
	 * name starting with "/" is taken from the top of the realm: the slash is dropped from the
	 * attributes' name and "" is returned.
	 *
	 * @param aAttributes the new attributes from the dialog
	 * @param aLeaf the leaf being copied or edited
	 * @param aFrame the main frame the action runs in
	 */
	public static String createNewPath(nChannelAttributes aAttributes, nLeafNode aLeaf, nEnterpriseMainFrame aFrame)
			throws nBaseClientException, nAdminIllegalArgumentException
	{
		String name = aAttributes.getName();
		if (name != null && name.startsWith("/"))
		{
			while (name.startsWith("/"))
			{
				name = name.substring(1);
			}
			aAttributes.setName(name);
			return "";
		}
		String path = aLeaf.getRelativePath(aLeaf.getRealm());
		int last = path.lastIndexOf('/');
		return last <= 0 ? "" : path.substring(0, last);
	}

	/**
	 * A copy of the attributes under another name, for the given realm. When a dead event store is
	 * named it is looked up on the realm, first as a channel and then as a queue, and becomes the
	 * copy's dead event handler.
	 *
	 * @param aAttributes the attributes to copy
	 * @param aName the full name of the copy
	 * @param aDeadEventStore the dead event store's name, or null for none
	 * @param aRealm the realm the copy is made on
	 */
	public static nChannelAttributes copyChannelAttributes(nChannelAttributes aAttributes, String aName,
			String aDeadEventStore, nRealmNode aRealm) throws nBaseClientException
	{
		nChannelAttributes copy = new nChannelAttributes(aName, aAttributes.getMaxEvents(), aAttributes.getTTL(),
				aAttributes.getType());
		copy.setChannelMode(aAttributes.getChannelMode());
		copy.setClusterWide(aAttributes.isClusterWide());
		copy.useJMSEngine(aAttributes.isJMSEngine());
		copy.useMergeEngine(aAttributes.isMergeEngine());
		copy.getProperties().copy(aAttributes.getProperties());
		copy.setPublishKeys(aAttributes.getPublishKeys());
		if (aAttributes.getProtobufDescriptorNames() != null)
		{
			copy.setProtobufDescriptorSets(aAttributes.getProtobufDescriptorSets());
			copy.setProtobufDescriptorNames(aAttributes.getProtobufDescriptorNames());
		}
		if (aDeadEventStore != null && aDeadEventStore.length() > 0)
		{
			nChannelAttributes dead = new nChannelAttributes();
			dead.setName(aDeadEventStore);
			nAbstractChannel handler;
			try
			{
				handler = aRealm.getSession().findChannel(dead);
			}
			catch (nIllegalChannelMode | nChannelNotFoundException e)
			{
				handler = aRealm.getSession().findQueue(dead);
			}
			if (handler != null)
			{
				copy.setDeadEventHandler(handler);
			}
		}
		return copy;
	}
}
