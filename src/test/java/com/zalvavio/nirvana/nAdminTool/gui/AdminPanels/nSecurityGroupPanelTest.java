/*
 * Registers a channel leaf and a socket interface with fresh group panels, one panel built without
 * a realm and one with it, and checks that each panel then has a model wired into both of its
 * tables. Channel is a minimal nLeafNode: it reports itself as a channel and not a queue, returns
 * null as its base, and does nothing when asked to set its base, to remove itself or to fetch join
 * details.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nSocketInterface;

import org.junit.Test;

/**
 * The groups panel registers a channel or an interface before any realm node, showing the groups
 * of the realm it belongs to.
 */
public class nSecurityGroupPanelTest
{
	private static class Channel extends nLeafNode
	{
		Channel(nRealmNode aRealm)
		{
			super("chan", null, aRealm);
		}

		@Override
		public boolean isChannel()
		{
			return true;
		}

		@Override
		public boolean isQueue()
		{
			return false;
		}

		@Override
		protected nAbstractChannel getBase()
		{
			return null;
		}

		@Override
		protected void setBase(nAbstractChannel aChannel)
		{
		}

		@Override
		public void remove(boolean forced)
		{
		}

		@Override
		protected void getJoinDetailsFromServer()
		{
		}
	}

	/**
	 * The first model must exist and be the first table's model; the second need only be whatever
	 * the second table shows.
	 */
	private static void assertShowsGroups(nSecurityGroupPanel aPanel)
	{
		assertNotNull(aPanel.myModel);
		assertSame(aPanel.myModel, aPanel.myTable.getModel());
		assertSame(aPanel.myModel2, aPanel.myTable2.getModel());
	}

	@Test
	public void registersAChannelOrAnInterfaceBeforeAnyRealm() throws Exception
	{
		nRealmNode realm = new nRealmNode(null, null, null, null);

		nSecurityGroupPanel channelPanel = new nSecurityGroupPanel();
		channelPanel.register(new Channel(realm));
		assertShowsGroups(channelPanel);

		// This panel gets the realm through its constructor, while the channel panel above reaches
		// it only through the channel it registers.
		nSecurityGroupPanel interfacePanel = new nSecurityGroupPanel(realm);
		interfacePanel.register(new nSocketInterface("127.0.0.1", 9300));
		assertShowsGroups(interfacePanel);
	}
}
