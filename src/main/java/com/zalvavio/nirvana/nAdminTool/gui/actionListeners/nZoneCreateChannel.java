/*
 * Creates a channel on every member of the zone selected in the admin tree, for zones of plain
 * realms or of clusters. actionPerformed reads the selected zone, calls checkZoneStability, then
 * branches to createRealmChannel or createClusterChannel. Each of those shows the creation dialog
 * against the first member and calls createChannel on each remaining member. Every realm touched
 * is appended to the shared link list, and channelAttributes holds the attributes once chosen. If
 * any step throws, rollback deletes the channel from each realm in link before the error is logged
 * and shown.
 */
package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelAlreadyExistsException;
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

public class nZoneCreateChannel extends nZoneAction
{
	private final nEnterpriseMainFrame myFrame;
	
	/**
	 * Set by the create methods once the dialog returns a realm in this zone; the rollback in
	 * actionPerformed runs only when this is non-null.
	 */
	private nChannelAttributes channelAttributes = null;

    public nZoneCreateChannel(nEnterpriseMainFrame frame)
    {
    	myFrame = frame;
    }

    public void actionPerformed(ActionEvent e)
    {
    	// Collects, in creation order, the realms that may hold the new channel so a failure can
    	// undo them.
    	List<nRealmNode> link = new ArrayList<nRealmNode>();
    	
        try
        {        	
            nTreeNode nodex = (nTreeNode) myFrame.getNameSpace().getLastSelectedPathComponent();
            nZoneNode zone = (nZoneNode) nodex.getUserObject();
            
            // Cleared on each action so attributes left from an earlier run cannot trigger a
            // rollback of this one.
            channelAttributes = null;
            checkZoneStability(zone);

            if (zone.isClusterNode())
                createClusterChannel(link, zone);
            else
                createRealmChannel(link, zone);
        }
        catch (Exception ex)
        {
        	// Both conditions must hold: without attributes there is nothing to delete, and an
        	// empty link means no realm was touched.
        	if ((channelAttributes != null) && (!link.isEmpty()))
        		rollback(link, channelAttributes);
        	
            nConstants.logger.warn(ex);
            
        	JOptionPane.showMessageDialog(myFrame, ex.getMessage(), "Channel Creation Error", JOptionPane.ERROR_MESSAGE);
        }
    }

	private void createRealmChannel(List<nRealmNode> link, nZoneNode zone) throws nBaseClientException, nAdminIllegalArgumentException 
	{
    	Enumeration<nRealmNode> enu = zone.getNodes();
		// The dialog works against this first member; an empty zone makes nextElement throw, which
		// actionPerformed catches and reports.
		nRealmNode realm = enu.nextElement();
		
		Hashtable<String, Object> result = nDialogHelper.getChannelCreationDialog(realm, null);
		// The first realm is listed before any check, so if the duplicate check below throws,
		// rollback still deletes the channel from it; createChannel is not called on it here.
		link.add(realm);
			
		nRealmNode selected = (nRealmNode)result.get("REALM");			
		// When the dialog returns no realm, or one from another zone, nothing is created on the
		// other members.
		if ((selected != null) && (zone.getZone().equals(selected.getZoneManager().getZone())))
		{
			channelAttributes = (nChannelAttributes)result.get("CHANNEL_ATTRIBUTES");
			
			if (isChannelPresentOnOtherNodes(channelAttributes, realm, zone))
				throw new nChannelAlreadyExistsException("The channel already exists in one of the zone nodes. Please remove the channel.");
						
			// Continues the same enumeration, so it reaches only the members after the first.
			while(enu.hasMoreElements())
			{
				realm = enu.nextElement();
				realm.getSession().createChannel(channelAttributes);
				link.add(realm);
			}
		}
	}

	private void createClusterChannel(List<nRealmNode> link, nZoneNode zone) throws nBaseClientException, nAdminIllegalArgumentException 
	{
    	Enumeration<nClusterNode> enu = zone.getNodes();
		nClusterNode cluster = enu.nextElement();
		
		Hashtable<String, Object> result = nDialogHelper.getChannelCreationDialog(cluster.getMaster());
		// In cluster zones each member acts through its master realm, which is where the channel
		// is created and later rolled back.
		nRealmNode realm = cluster.getMaster();
		link.add(realm);
			
		nRealmNode selected = (nRealmNode)result.get("REALM");			
		if ((selected != null) && (zone.getZone().equals(selected.getZoneManager().getZone())))
		{
			channelAttributes = (nChannelAttributes)result.get("CHANNEL_ATTRIBUTES");
			
			if (isChannelPresentOnOtherNodes(channelAttributes, realm, zone))
				throw new nChannelAlreadyExistsException("The channel already exists in one of the zone nodes. Please remove the channel.");
			
			while (enu.hasMoreElements())
			{
				cluster = enu.nextElement();
				cluster.getMaster().getSession().createChannel(channelAttributes);
				link.add(cluster.getMaster());
			}
		}
	}

	private boolean isChannelPresentOnOtherNodes(nChannelAttributes channelAttributes, nRealmNode master, nZoneNode zone) throws nBaseClientException, nAdminIllegalArgumentException
	{
		// Looks the channel up by full name across the whole enterprise tree, then climbs parents
		// to the nearest node the zone knows about.
		nNode channel = myFrame.myEnterprise.findNode(channelAttributes.getFullName());
		if (channel == null)
			return false;
		
		channel = channel.getParent();
		
		while ((channel != null) && (zone.findNode(channel) == null))
			channel = channel.getParent();
			
		// True only when that owning member is not the master; a channel found under a second
		// realm of the zone while the first is master gives true, one found under the master gives
		// false.
		return (!master.isMatch(channel) && (zone.findNode(channel) != null));
	}
	
	private void rollback(List<nRealmNode> link, nChannelAttributes channel)
	{
		// Each realm is handled on its own, so one failed delete is logged and shown but deletion
		// on the rest still runs.
		for (nRealmNode realm : link)
			try
			{
				realm.getSession().deleteChannel(channel);
			}
			catch (Exception e)
			{
				nConstants.logger.warn(e);
		        JOptionPane.showMessageDialog(myFrame, "Rollback Failed - " + e.getMessage(), "Channel Creation Error", JOptionPane.ERROR_MESSAGE);
			}
	}
}
