/*
 * Deletes a zone chosen from a dialog: each member leaves the zone, links between members are
 * removed, and the zone is dropped from the frame's zone list. actionPerformed asks for the zone
 * name, calls checkZoneStability, confirms with the user, then calls deleteClusterZone or
 * deleteRealmsZone. Link removal errors are only logged. An error while leaving the zone reaches
 * actionPerformed, which shows and logs it and skips dropping the zone from the list.
 */
package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nZone;
import com.zalvavio.nirvana.nAdminAPI.nZoneNode;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JOptionPane;

public class nZoneDelete extends nZoneAction 
{
    /**
     * Labels for the confirm dialog; CANCEL is also passed as its default choice.
     */
    private static final String OK = "OK";
    private static final String CANCEL = "Cancel";

    private final nEnterpriseMainFrame myFrame;
	
    public nZoneDelete(nEnterpriseMainFrame frame)
    {
    	myFrame = frame;
    }

    public void actionPerformed(ActionEvent e) 
    {
        try
        {      
            Hashtable<String, Object> result = nDialogHelper.getDeleteZoneDialog(myFrame.myEnterprise);
			// A null result means the dialog was dismissed, so nothing is changed.
			if (result == null)
			    return;
			
            String zoneName = (String)result.get("RESULT");    	
            nZoneNode zone = myFrame.zoneNodes.getZone(zoneName);
            
            checkZoneStability(zone);
            
            List<String> options = new ArrayList<String>();
            options.add(OK);
            options.add(CANCEL);
            
            // showOptionDialog returns the index of the chosen option, or -1 when the dialog is
            // closed; anything other than OK's index, 0 here, returns without deleting.
            if (JOptionPane.showOptionDialog(myFrame, "Do you want to delete Zone " + zone.getName() + "?", "Confirm Zone Delete", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options.toArray(), CANCEL) != options.indexOf(OK))
            	return;          

        	if (zone.isClusterNode())
        		deleteClusterZone(zone);
        	else
        		deleteRealmsZone(zone);
        	
        	// Reached only after every member has left and links were removed, so a failure above
        	// leaves the zone listed.
        	myFrame.zoneNodes.delChild(zoneName);
        }
        catch (Exception ex)
        {
        	JOptionPane.showMessageDialog(myFrame, ex.getMessage(), "Zone Delete Error", JOptionPane.ERROR_MESSAGE);
            nConstants.logger.error(ex);
        }
    }

	private void deleteRealmsZone(nZoneNode zoneNode) throws nAdminIllegalArgumentException, nBaseClientException 
	{
    	Enumeration<nRealmNode> nodes = zoneNode.getNodes();
		nZone zone = zoneNode.getZone();
		ArrayList<nRealmNode> links = new ArrayList<nRealmNode>();

		// If leaveZone throws partway, earlier realms have already left but removeRealmLinks is
		// never reached.
		while (nodes.hasMoreElements())
		{
		    nRealmNode realm = nodes.nextElement();
			realm.getZoneManager().leaveZone(zone);
			links.add(realm);
		}
		removeRealmLinks(links);
	}

	private void deleteClusterZone(nZoneNode zoneNode) throws nAdminIllegalArgumentException, nBaseClientException 
	{
    	Enumeration<nClusterNode> nodes = zoneNode.getNodes();
		nZone zone = zoneNode.getZone();
		ArrayList<nClusterNode> links = new ArrayList<nClusterNode>();

		while (nodes.hasMoreElements())
		{
		    nClusterNode cluster = nodes.nextElement();
		    cluster.getMaster().getZoneManager().leaveZone(zone);
		    links.add(cluster);
		}
		removeClusterLinks(links);
	}

	private void removeRealmLinks(ArrayList<nRealmNode> realmLinks)
	{
		// Visits every ordered pair of distinct realms and removes the link both ways, so each
		// direction is requested twice; with 3 realms that is 6 pairs and 12 deleteRealm calls.
		for (nRealmNode realm1 : realmLinks)
			for (nRealmNode realm2 : realmLinks)
			{
				if (realm2.isMatch(realm1))
					continue;
				
				removeLink(realm1, realm2);
				removeLink(realm2, realm1);
			}
	}
	
	private void removeLink(nRealmNode realm1, nRealmNode realm2)
	{
		try
		{
			// Removes realm2's entry from realm1's session; a failure is logged as a warning and
			// the remaining links are still tried.
			realm1.getSession().deleteRealm(realm2.getRealm());
		}
    	catch (Exception e)
    	{
    		nConstants.logger.warn(e.getLocalizedMessage());
    	}
	}

	private void removeClusterLinks(ArrayList<nClusterNode> clusterLinks)
	{
		// Over ordered pairs each cluster deregisters every other, so both directions are covered
		// once; with 3 clusters that is 6 deregister calls, each failure only logged.
		for (nClusterNode cluster1 : clusterLinks)
			for (nClusterNode cluster2 : clusterLinks)
			{
				if (cluster1.isMatch(cluster2))
					continue;
				
				try
				{
					cluster1.deregisterRemoteCluster(cluster2);
				}
		    	catch (Exception e)
		    	{
		    		nConstants.logger.warn(e.getLocalizedMessage());
		    	}
			}
	}
}
