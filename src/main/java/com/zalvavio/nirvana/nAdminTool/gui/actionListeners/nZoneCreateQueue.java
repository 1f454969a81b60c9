/*
 * Creates a queue on every member of the zone selected in the admin tree, covering both realm
 * zones and cluster zones. actionPerformed resolves the selected zone, calls checkZoneStability,
 * and hands off to createRealmQueue or createClusterQueue. Each shows the queue dialog for the
 * first member and then calls createQueue on every other member. The link list and the
 * channelAttributes field are shared between these steps, so if anything throws, rollback can call
 * deleteQueue on each realm already recorded.
 */
package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nZoneNode;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.nTreeNode;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JOptionPane;

public class nZoneCreateQueue extends nZoneAction
{
	private final nEnterpriseMainFrame myFrame;
	
	/**
	 * Holds the queue attributes chosen in the dialog; it stays null until the dialog returns a
	 * realm of this zone, and while null no rollback happens.
	 */
	private nChannelAttributes channelAttributes = null;

    public nZoneCreateQueue(nEnterpriseMainFrame frame)
    {
    	myFrame = frame;
    }

    public void actionPerformed(ActionEvent e)
    {
    	// Realms recorded here, in order, are the ones rollback will try to clear on failure.
    	List<nRealmNode> link = new ArrayList<nRealmNode>();
    	
        try
        {        	
            nTreeNode nodex = (nTreeNode) myFrame.getNameSpace().getLastSelectedPathComponent();
            nZoneNode zone = (nZoneNode) nodex.getUserObject();
            
            // Reset per action so stale attributes never drive a rollback.
            channelAttributes = null;
            checkZoneStability(zone);

            if (zone.isClusterNode())
                createClusterQueue(link, zone);
            else
                createRealmQueue(link, zone);
        }
        catch (Exception ex)
        {
        	// Skipped when no attributes were chosen or no realm was recorded, since there is then
        	// nothing to delete.
        	if ((channelAttributes != null) && (!link.isEmpty()))
        		rollback(link, channelAttributes);
        	
            nConstants.logger.warn(ex);
            
        	JOptionPane.showMessageDialog(myFrame, ex.getMessage(), "Queue Creation Error", JOptionPane.ERROR_MESSAGE);
        }
    }

	private void createRealmQueue(List<nRealmNode> link, nZoneNode zone) throws nBaseClientException, nAdminIllegalArgumentException 
	{
    	Enumeration<nRealmNode> enu = zone.getNodes();
		nRealmNode realm = enu.nextElement();
		
		Hashtable<String, Object> result = nDialogHelper.getQueueCreationDialog(realm, null);
		// Recorded before the duplicate check, so a thrown IllegalStateException still rolls the
		// queue back on this first realm; createQueue is not called for it here.
		link.add(realm);
			
		nRealmNode selected = (nRealmNode)result.get("REALM");			
		// A missing realm, or one from another zone, leaves the other members untouched.
		if ((selected != null) && (zone.getZone().equals(selected.getZoneManager().getZone())))
		{
			channelAttributes = (nChannelAttributes)result.get("CHANNEL_ATTRIBUTES");
			
			// The check runs before any createQueue call, so a duplicate aborts with only the
			// first realm recorded.
			if (isQueuePresentOnOtherNodes(channelAttributes, realm, zone))
				throw new IllegalStateException("Queue " + channelAttributes.getFullName() + " already exists on another node in the zone");
						
			// Shares the enumeration with the first nextElement, so only the remaining members get
			// createQueue.
			while(enu.hasMoreElements())
			{
				realm = enu.nextElement();
				realm.getSession().createQueue(channelAttributes);
				link.add(realm);
			}
		}
	}

	private void createClusterQueue(List<nRealmNode> link, nZoneNode zone) throws nBaseClientException, nAdminIllegalArgumentException 
	{
    	Enumeration<nClusterNode> enu = zone.getNodes();
		nClusterNode cluster = enu.nextElement();
		
		Hashtable<String, Object> result = nDialogHelper.getQueueCreationDialog(cluster.getMaster());
		// Cluster members act through their master realm, which is what gets recorded for
		// rollback.
		nRealmNode realm = cluster.getMaster();
		link.add(realm);
			
		nRealmNode selected = (nRealmNode)result.get("REALM");			
		if ((selected != null) && (zone.getZone().equals(selected.getZoneManager().getZone())))
		{
			channelAttributes = (nChannelAttributes)result.get("CHANNEL_ATTRIBUTES");
			
			if (isQueuePresentOnOtherNodes(channelAttributes, realm, zone))
				throw new IllegalStateException("Queue " + channelAttributes.getFullName() + " already exists on another node in the zone");
			
			while (enu.hasMoreElements())
			{
				cluster = enu.nextElement();
				cluster.getMaster().getSession().createQueue(channelAttributes);
				link.add(cluster.getMaster());
			}
		}
	}

	private boolean isQueuePresentOnOtherNodes(nChannelAttributes channelAttributes, nRealmNode master, nZoneNode zone) throws nBaseClientException, nAdminIllegalArgumentException
	{
		// Finds the queue by full name anywhere in the enterprise, then walks up from its parent
		// to the nearest ancestor the zone contains.
		nNode queue = myFrame.myEnterprise.findNode(channelAttributes.getFullName());
		if (queue == null)
			return false;
		
		queue = queue.getParent();
		
		while ((queue != null) && (zone.findNode(queue) == null))
			queue = queue.getParent();
			
		// A queue found under another member's realm gives true and blocks creation; one under the
		// master itself gives false.
		return (!master.isMatch(queue) && (zone.findNode(queue) != null));
	}
	
	private void rollback(List<nRealmNode> link, nChannelAttributes channel)
	{
		// A try per realm keeps one failed deleteQueue from stopping the rest; each failure is
		// logged and shown separately.
		for (nRealmNode realm : link)
			try
			{
				realm.getSession().deleteQueue(channel);
			}
			catch (Exception e)
			{
				nConstants.logger.warn(e);
		        JOptionPane.showMessageDialog(myFrame, "Rollback Failed - " + e.getMessage(), "Queue Creation Error", JOptionPane.ERROR_MESSAGE);
			}
	}
}
