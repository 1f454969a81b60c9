/*
 * Builds one reusable popup menu with three groups of items for realm connections, clusters and
 * zones, each wired to a listener that gets the main frame. The constructor sets the initial
 * enabled state of the cluster items from the runtime clustering flag. setContext then enables
 * items by node type, the clustering flag and the view-only flag, records the node on the frame,
 * and shows the menu at the mouse position over the name-space component. The items keep whatever
 * state the last matching call gave them.
 */
package com.zalvavio.nirvana.nAdminTool.gui.menus;

import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nClusterCreate;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nClusterDelete;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nRealmConnection;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nRealmDisconnect;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nZoneCreate;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nZoneDelete;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nClusters;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nEnterprise;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nRealms;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nZones;
import com.zalvavio.nirvana.nAdminTool.gui.nDefaultManager;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;

import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;

/**
 * Popup for the enterprise, realms, clusters and zones nodes. One instance is reused, and a node
 * of no listed type sets no item, so the items keep their state from the previous call.
 */
public class nEnterprisePopupMenu extends nBasePopupMenu
{
	private final JMenuItem jEnterpriseDisconnectFromRealm = new JMenuItem("Disconnect from a Realm");
	private final JMenuItem jEnterpriseConnectToRealm = new JMenuItem("Connect to a Realm");
	private final JMenuItem jEnterpriseCreateCluster = new JMenuItem("Create Cluster");
	private final JMenuItem jEnterpriseDeleteCluster = new JMenuItem("Delete Cluster");
	private final JMenuItem jEnterpriseCreateZone = new JMenuItem("Create Zone");
	private final JMenuItem jEnterpriseDeleteZone = new JMenuItem("Delete Zone");
	private final nEnterpriseMainFrame myFrame;
	
    public nEnterprisePopupMenu(nEnterpriseMainFrame manager)
    {
    	myFrame= manager;
    	
    	jEnterpriseConnectToRealm.addActionListener(new nRealmConnection(manager));
		jEnterpriseDisconnectFromRealm.addActionListener(new nRealmDisconnect(manager));
		jEnterpriseDeleteCluster.addActionListener(new nClusterDelete(manager));
		jEnterpriseCreateCluster.addActionListener(new nClusterCreate(manager));
		jEnterpriseCreateZone.addActionListener(new nZoneCreate(manager));
		jEnterpriseDeleteZone.addActionListener(new nZoneDelete(manager));
		
    	// This is the state the cluster items have before any setContext call with a listed node
    	// type. The view-only flag is not checked here, so until such a call they follow the
    	// clustering flag alone.
    	jEnterpriseCreateCluster.setEnabled(nRuntime.sEnableClustering);
		jEnterpriseDeleteCluster.setEnabled(nRuntime.sEnableClustering);

		this.add(jEnterpriseConnectToRealm);
		this.add(jEnterpriseDisconnectFromRealm);
		this.addSeparator();
		this.add(jEnterpriseCreateCluster);
		this.add(jEnterpriseDeleteCluster);
		this.addSeparator();
		this.add(jEnterpriseCreateZone);
		this.add(jEnterpriseDeleteZone);
    }
    public void setContext(MouseEvent evt, nNode node)
    {
    	// Each listed node type sets every item. A node of any other type changes no item at all.
    	if (node instanceof nEnterprise)
    	{
    		// Connecting to and disconnecting from a realm stay available even in view-only mode.
    		jEnterpriseConnectToRealm.setEnabled(true);
			jEnterpriseDisconnectFromRealm.setEnabled(true);
			// Cluster items need clustering on and view-only off. For example, clustering on with
			// view-only on gives true && false, so the item is disabled.
			jEnterpriseCreateCluster.setEnabled(nRuntime.sEnableClustering && !nDefaultManager.isViewOnly);
			jEnterpriseDeleteCluster.setEnabled(nRuntime.sEnableClustering && !nDefaultManager.isViewOnly);
			jEnterpriseCreateZone.setEnabled(!nDefaultManager.isViewOnly);
			jEnterpriseDeleteZone.setEnabled(!nDefaultManager.isViewOnly);
    	}
    	else
    	if (node instanceof nRealms)
    	{
    		// The realms node offers only the realm connection items.
    		jEnterpriseConnectToRealm.setEnabled(true);
			jEnterpriseDisconnectFromRealm.setEnabled(true);
			jEnterpriseCreateCluster.setEnabled(false);
			jEnterpriseDeleteCluster.setEnabled(false);
			jEnterpriseCreateZone.setEnabled(false);
			jEnterpriseDeleteZone.setEnabled(false);
    	}
    	else
    	if (node instanceof nClusters)
    	{
			// The clusters node offers only the cluster items, under the same two flags as the
			// enterprise node.
			jEnterpriseConnectToRealm.setEnabled(false);
			jEnterpriseDisconnectFromRealm.setEnabled(false);
			jEnterpriseCreateCluster.setEnabled(nRuntime.sEnableClustering && !nDefaultManager.isViewOnly);
			jEnterpriseDeleteCluster.setEnabled(nRuntime.sEnableClustering && !nDefaultManager.isViewOnly);
			jEnterpriseCreateZone.setEnabled(false);
			jEnterpriseDeleteZone.setEnabled(false);
    	}
    	else
    	if (node instanceof nZones)
    	{
			// The zones node offers only the zone items, which are off in view-only mode.
			jEnterpriseConnectToRealm.setEnabled(false);
			jEnterpriseDisconnectFromRealm.setEnabled(false);
			jEnterpriseCreateCluster.setEnabled(false);
			jEnterpriseDeleteCluster.setEnabled(false);
			jEnterpriseCreateZone.setEnabled(!nDefaultManager.isViewOnly);
			jEnterpriseDeleteZone.setEnabled(!nDefaultManager.isViewOnly);
    	}
    	// The node is recorded and the menu is shown even when no listed type matched. In that
    	// case the items show the state left by an earlier call, or the constructor's state if
    	// there was none.
    	myFrame.setPopupNode(node);
    	this.show(myFrame.getNameSpace(), evt.getX(), evt.getY());
    }
}
