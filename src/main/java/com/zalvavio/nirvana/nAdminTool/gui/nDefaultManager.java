package com.zalvavio.nirvana.nAdminTool.gui;

import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nDataGroupNode;
import com.zalvavio.nirvana.nAdminAPI.nDataGroupsContainer;
import com.zalvavio.nirvana.nAdminAPI.nDurableNode;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nLinkNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nServiceNode;
import com.zalvavio.nirvana.nAdminAPI.nZoneNode;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nBaseAdminPanel;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nChannelPanel;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nClusterPanel;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nClusterSummaryPanel;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nContainerPanel;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nDataGroupPanel;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nDataGroupsPanel;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nDurablePanel;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nEnterprisePanel;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nRealmPanel;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nRealmsSummaryPanel;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nServicePanel;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nZonesSummaryPanel;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nClusters;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nEnterprise;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nRealms;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nZones;

import java.awt.BorderLayout;
import java.util.Hashtable;

import javax.swing.JPanel;

/**
 * The right-hand side of the admin tool: shows the panel of the node selected in the tree.
 * Each node gets its own panel, built and registered once on first display and kept until the
 * node is deleted, when the panel is deregistered and dropped.
 */
public class nDefaultManager extends JPanel implements nContentManager
{
	private static final long serialVersionUID = 1L;

	/**
	 * True when the tool runs as a viewer: the panels then leave out every editing control.
	 */
	public static boolean isViewOnly = false;

	private final nEnterpriseMainFrame myFrame;
	private final Hashtable<nNode, nBaseAdminPanel> myPanels = new Hashtable<nNode, nBaseAdminPanel>();
	private nNode myCurrentNode = null;
	private nBaseAdminPanel myCurrentPanel = null;

	public nDefaultManager(nEnterpriseMainFrame aFrame)
	{
		myFrame = aFrame;
		setLayout(new BorderLayout());
	}

	public nEnterpriseMainFrame getMainFrame()
	{
		return myFrame;
	}

	public nNode getCurrentNode()
	{
		return myCurrentNode;
	}

	/**
	 * Shows the panel of the given node. Null, the node already shown and nodes without a panel
	 * leave the view as it is.
	 */
	public synchronized void setCurrentNode(nNode aNode)
	{
		if (aNode == null || aNode == myCurrentNode) return;
		nBaseAdminPanel panel = getPanel(aNode);
		if (panel == null) return;
		if (myCurrentPanel != null)
		{
			remove(myCurrentPanel);
		}
		myCurrentNode = aNode;
		myCurrentPanel = panel;
		add(panel, BorderLayout.CENTER);
		revalidate();
		repaint();
	}

	/**
	 * Called when a node has gone from its realm: its panel stops observing it and is dropped; if it
	 * was shown, the view is left empty.
	 */
	public synchronized void deleteNode(nNode aNode)
	{
		if (aNode == null) return;
		nBaseAdminPanel panel = myPanels.remove(aNode);
		if (panel != null)
		{
			try
			{
				panel.deregister();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		if (aNode == myCurrentNode)
		{
			if (myCurrentPanel != null) remove(myCurrentPanel);
			myCurrentPanel = null;
			myCurrentNode = null;
			revalidate();
			repaint();
		}
	}

	private nBaseAdminPanel getPanel(nNode aNode)
	{
		// A link shows the panel of the realm it links to.
		if (aNode instanceof nLinkNode)
		{
			nRealmNode realm = ((nLinkNode) aNode).getRealmNode();
			return realm == null ? null : getPanel(realm);
		}
		nBaseAdminPanel panel = myPanels.get(aNode);
		if (panel == null)
		{
			panel = createPanel(aNode);
			if (panel == null) return null;
			panel.register(aNode);
			myPanels.put(aNode, panel);
		}
		return panel;
	}

	/**
	 * The panel for each kind of node; the most specific kinds are tested first.
	 * @return null for a kind that has no panel of its own
	 */
	protected nBaseAdminPanel createPanel(nNode aNode)
	{
		if (aNode instanceof nEnterprise) return new nEnterprisePanel();
		if (aNode instanceof nRealms) return new nRealmsSummaryPanel();
		if (aNode instanceof nClusters) return new nClusterSummaryPanel();
		if (aNode instanceof nZones || aNode instanceof nZoneNode) return new nZonesSummaryPanel();
		if (aNode instanceof nRealmNode) return new nRealmPanel(this);
		if (aNode instanceof nClusterNode) return new nClusterPanel(this);
		if (aNode instanceof nDataGroupsContainer) return new nDataGroupsPanel();
		if (aNode instanceof nDataGroupNode) return new nDataGroupPanel();
		if (aNode instanceof nDurableNode) return new nDurablePanel(this);
		if (aNode instanceof nServiceNode) return new nServicePanel();
		if (aNode instanceof nLeafNode) return new nChannelPanel();
		if (aNode instanceof nContainer) return new nContainerPanel();
		return null;
	}
}
