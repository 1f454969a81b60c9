/*
 * Applies a membership change to the zone selected in the admin tree, for realm zones or cluster
 * zones. actionPerformed gets member and non-member names from getZoneModifyDialog, handles
 * removals before additions, then clears links between leaving members and the others. Leaving
 * nodes are gathered in nonzoneLinks and nodes that already had a zone in zoneLinks. Newcomers are
 * linked to existing members through joinZone before their zone manager joins. Errors from
 * removal, addition or joining reach actionPerformed, which shows and logs them, while link
 * removal failures are only logged.
 */
package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nRealmAlreadyBoundException;
import com.zalvavio.nirvana.nAdminAPI.nBaseAdminException;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nZone;
import com.zalvavio.nirvana.nAdminAPI.nZoneManager;
import com.zalvavio.nirvana.nAdminAPI.nZoneNode;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.nTreeNode;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JOptionPane;

public class nZoneModify extends nZoneAction
{
	private final nEnterpriseMainFrame myFrame;

	public nZoneModify(nEnterpriseMainFrame frame)
	{
		myFrame = frame;
	}

	public void actionPerformed(ActionEvent e)
	{
		try
		{
		    nTreeNode nodex = (nTreeNode) myFrame.getNameSpace().getLastSelectedPathComponent();
		    nContainer cont = ((nContainer) nodex.getUserObject());
			// Returns without changes when the selection holds no container or something other
			// than a zone node.
			if (cont == null)
				return;

			if (!(cont instanceof nZoneNode))
				return;

	        nZoneNode zone = (nZoneNode) cont;
	        checkZoneStability(zone);
	        
			Hashtable<String, Object> result = (Hashtable<String, Object>) nDialogHelper.getZoneModifyDialog(myFrame.myEnterprise, zone);
			if (result == null)
				return;

			ArrayList<String> zoneMembers = (ArrayList<String>) result.get("ZONEMEMBERS");
			ArrayList<String> nonzoneMembers = (ArrayList<String>) result.get("NONMEMBERS");			
			ArrayList<nNode> zoneLinks = new ArrayList<nNode>();
			ArrayList<nNode> nonzoneLinks = new ArrayList<nNode>();
			
			// Removals run first, so nonzoneLinks is complete before removeLinks reads it.
			for (String name : nonzoneMembers)
				removeFromZone(zone, name, nonzoneLinks);

			for (String name : zoneMembers)
				addToZone(zone, name, zoneLinks);
			
			// Runs after all leaves and joins; zoneLinks then holds members that stayed and
			// nonzoneLinks those that left.
			removeLinks(zoneLinks, nonzoneLinks, zone);
			
			// The modified zone node is handed back to the frame's zone list once all changes are
			// applied.
			myFrame.zoneNodes.addChild(zone);
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(myFrame, ex.getMessage(), "Zone Modify Error", JOptionPane.ERROR_MESSAGE);
			nConstants.logger.error(ex);
		}
	}

	private void removeLinks(ArrayList<nNode> zoneLinks, ArrayList<nNode> nonzoneLinks, nZoneNode zone)
	{
		// The realm branch needs only two passes because removeRealmLinks deletes both directions
		// per pair, so it has no leaver-to-stayer pass.
		if (zone.isClusterNode())
		{
			removeClusterLinks(zoneLinks, nonzoneLinks);
			removeClusterLinks(nonzoneLinks, zoneLinks);
			removeClusterLinks(nonzoneLinks, nonzoneLinks);
		}
		else
		{
			removeRealmLinks(zoneLinks, nonzoneLinks);
			removeRealmLinks(nonzoneLinks, nonzoneLinks);
		}
	}

	private void removeRealmLinks(ArrayList<nNode> realmLinks, ArrayList<nNode> ignoreLinks)
	{
		for (nNode realm1 : realmLinks)
			for (nNode realm2 : ignoreLinks)
			{
				try
				{
					// isMatch and the casts sit inside the try, so a failure for one pair is
					// logged and the loop moves on.
					if (realm1.isMatch(realm2))
						continue;

					removeRealmLink((nRealmNode)realm1, (nRealmNode)realm2);
					removeRealmLink((nRealmNode)realm2, (nRealmNode)realm1);
				}
		    	catch (Exception e)
		    	{
		    		nConstants.logger.warn(e.getLocalizedMessage());
		    	}
			}
	}
	
	/**
	 * Each call deregisters only cluster2 from cluster1. The leaver-to-leaver pass covers both
	 * directions, and the stayer-to-leaver pass is run once from each side.
	 */
	private void removeClusterLinks(ArrayList<nNode> clusterLinks, ArrayList<nNode> ignoreLinks)
	{
		for (nNode cluster1 : clusterLinks)
			for (nNode cluster2 : ignoreLinks)
			{
				// Skips pairing a node with itself, which matters in the leaver-to-leaver pass
				// where both lists are the same.
				if (cluster1.isMatch(cluster2))
					continue;
				
				try
				{
					((nClusterNode)cluster1).deregisterRemoteCluster(((nClusterNode)cluster2));
				}
		    	catch (Exception e)
		    	{
		    		nConstants.logger.warn(e.getLocalizedMessage());
		    	}
			}
	}

	private void removeRealmLink(nRealmNode realm1, nRealmNode realm2)
	{
		try
		{
			// Failures are logged and swallowed so callers keep going over the remaining pairs.
			realm1.getSession().deleteRealm(realm2.getRealm());
		}
    	catch (Exception e)
    	{
    		nConstants.logger.warn(e.getLocalizedMessage());
    	}
	}

	private void addToZone(nZoneNode zone, String name, ArrayList<nNode> zoneLinks) throws Exception 
	{
		nRealmNode targetNode = null;
        nContainer container = null;

		// In cluster zones the name is looked up among clusters and membership is read from the
		// master realm's zone manager; otherwise the realm itself is used.
		if (zone.isClusterNode())
		{
			nClusterNode cn = (nClusterNode) myFrame.clusterNodes.findNode(name);
			targetNode = cn.getMaster();
			container = cn;
		} 
		else
		{
			targetNode = (nRealmNode) myFrame.realmNodes.findNode(name);
			container = targetNode;
		}

		// Only a node with no zone joins; a node that already has one is treated as staying and
		// only recorded in zoneLinks.
		if (targetNode.getZoneManager().getZone() == null)
		{
			// joinZone runs before zone.add, so the member lists it reads exclude the newcomer and
			// it is never linked to itself.
			joinZone(zone, targetNode);
			zone.add(container);
			verifyZoneConnected(zone);
		}
		else
			zoneLinks.add(container);
	}

	private void removeFromZone(nZoneNode zone, String name, ArrayList<nNode> nonzoneLinks) throws nBaseClientException, nBaseAdminException 
	{
		nRealmNode targetNode = null;
		nContainer container = null;

		if (zone.isClusterNode())
		{
			nClusterNode cn = (nClusterNode) myFrame.clusterNodes.findNode(name);
			targetNode = cn.getMaster();
			container = cn;
		} 
		else
		{
			targetNode = (nRealmNode) myFrame.realmNodes.findNode(name);
			container = targetNode;
		}
	
		nZoneManager zm = targetNode.getZoneManager();
		// A node without a zone is skipped, so it neither leaves nor gets recorded for link
		// removal.
		if (zm.getZone() != null)
		{
			zm.leaveZone(zone.getZone());
			zone.delete(container);
			nonzoneLinks.add(container);
		}
	}

	private void joinZone(nZoneNode zone, nRealmNode node) throws Exception
	{
		nZone zonex = zone.getZone();
	
		if (zone.isClusterNode())
		{
			nClusterNode[] nodes = getClusterNodes(zone);
			nClusterNode cluster = node.getCluster();

			// Each existing member cluster registers the newcomer's cluster; this method does not
			// register the existing clusters with the newcomer.
			for (nClusterNode clusterx : nodes)
				clusterx.registerRemoteCluster(cluster);
		}
		else
		{
			nRealmNode[] nodes = getRealmNodes(zone);
			// Links both ways with every current member before the zone manager joins, so a failed
			// link leaves the node outside the zone.
			for (nRealmNode nodex : nodes)
			{
				linkRealm(node, nodex);
				linkRealm(nodex, node);
			}
		}

		node.getZoneManager().joinZone(zonex);
	}
	
	private void linkRealm(nRealmNode node1, nRealmNode node2) throws Exception
	{
		try
		{
			// Adds node1's realm to node2's session; an already bound realm counts as linked,
			// while other errors propagate to addToZone.
			node2.getSession().addRealm(node1.getRealm());
		}
		catch (nRealmAlreadyBoundException e)
		{
		}
	}
	
	private nRealmNode[] getRealmNodes(nZoneNode zone)
	{
    	Enumeration<nRealmNode> enu = zone.getNodes();
		// Sized from getSize and filled from the enumeration, so both must report the same member
		// count.
		nRealmNode[] nodes = new nRealmNode[zone.getSize()];

		int x = 0;

		while (enu.hasMoreElements())
			nodes[x++] = enu.nextElement();
		
		return nodes;
	}

	private nClusterNode[] getClusterNodes(nZoneNode zone)
	{
    	Enumeration<nClusterNode> enu = zone.getNodes();
		nClusterNode[] nodes = new nClusterNode[zone.getSize()];

		int x = 0;

		while (enu.hasMoreElements())
			nodes[x++] = enu.nextElement();
		
		return nodes;
	}
}
