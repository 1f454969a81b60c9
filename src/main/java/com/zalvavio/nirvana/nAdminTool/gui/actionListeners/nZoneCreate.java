/*
 * Creates a zone from realms or clusters that the user picks in a dialog. Each click starts a new
 * ZoneCreation thread, which shows the dialog, resolves member names against the frame's realm or
 * cluster nodes, links every member with every other member and then joins each one to the new
 * zone. An nZoneNode is added under the frame's zone nodes only after that succeeds. Any failure
 * is shown in an error dialog and logged.
 */
package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nRealmAlreadyBoundException;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nZone;
import com.zalvavio.nirvana.nAdminAPI.nZoneNode;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.JOptionPane;

public class nZoneCreate implements ActionListener
{
	private final nEnterpriseMainFrame myFrame;
			
	public nZoneCreate(nEnterpriseMainFrame aFrame){
		myFrame = aFrame;
	}

	public void actionPerformed(ActionEvent arg0)
	{
		// A new thread per click, so the dialog and the remote calls do not run on the calling
		// thread.
		ZoneCreation createThread = new ZoneCreation(); 
		createThread.start();
	}

	private class ZoneCreation extends Thread
	{
		public ZoneCreation(){
			super();
			this.setName("Zone Creation");
		}
		
		/**
		 * {@inheritDoc}
		 */
		@SuppressWarnings("unchecked")
		public void run()
		{
			try{
				Hashtable params = nDialogHelper.getZoneCreateDialog(myFrame.myEnterprise);
				if (params == null)
					return;
				ArrayList<String> members = (ArrayList<String>) params.get("MEMBERS");	
				// Unboxing throws NullPointerException when the entry is missing, which the catch
				// below reports.
				boolean isCluster = (Boolean) params.get("ISCLUSTER");
				String zoneName = (String) params.get("NAME");
				if(isCluster){
					ArrayList<nClusterNode> clusters = new ArrayList<nClusterNode>();
					for(String name : members){
						nClusterNode en =  (nClusterNode)myFrame.clusterNodes.findNode(name);
						// Names that match no cluster are skipped without a warning, so the zone
						// can be created with fewer members than were picked.
						if(en != null){
							clusters.add(en);
						}
					}					
					nZone zone = createClusterZone(zoneName, clusters);
					myFrame.zoneNodes.addChild(new nZoneNode(clusters, zone, myFrame.zoneNodes));
				} else {
					ArrayList<nRealmNode> realms = new ArrayList<nRealmNode>();
					for(String name : members){
						nRealmNode en = myFrame.realmNodes.getRealm(name);
						if(en!=null){
							realms.add(en);
						}
					}
					nZone zone = createRealmsZone(zoneName, realms);
					myFrame.zoneNodes.addChild(new nZoneNode(zone, myFrame.zoneNodes, realms));
				}
			}
			catch (Exception e)
			{
				JOptionPane.showMessageDialog(myFrame, e.getMessage(), "Zone Creation Error", JOptionPane.ERROR_MESSAGE);
				nConstants.logger.error(e);
			}
		}		
	}

	private nZone createClusterZone(String aName,	ArrayList<nClusterNode> aClusterList) throws Exception {
		nZone newZone = new nZone(aName);
		// make sure clusters are connected to each other so they sync the zone with the realms
		// once the zone is joined.
		for (nClusterNode cluster : aClusterList) {
			for (nClusterNode r2 : aClusterList) {
				// Skips pairing a cluster with itself; every other ordered pair is registered, so
				// three clusters give six registerRemoteCluster calls.
				if (cluster.isMatch(r2)) {
					continue;
				}
				cluster.registerRemoteCluster(r2);
			}
		}
		// now join them to the zone
		for (nClusterNode cluster : aClusterList) {
			// Joining happens through each cluster's master, after all the links exist.
			cluster.getMaster().getZoneManager().joinZone(newZone);
		}
		return newZone;
	}

	private nZone createRealmsZone(String aName,
			ArrayList<nRealmNode> aRealmList) throws nAdminIllegalArgumentException,
			nBaseClientException {

		nZone newZone = new nZone(aName);
		// make sure realms are connected to each other so they sync the zone with the realms
		// once the zone is joined.
		for (nRealmNode r1 : aRealmList) {
			for (nRealmNode r2 : aRealmList) {
				if (r2.isMatch(r1)) {
					continue;
				}
				try {
					// Links are added in both directions, one per ordered pair. An already bound
					// pair is ignored, so existing links do not stop the creation.
					r1.getSession().addRealm(r2.getRealm());
				} catch (nRealmAlreadyBoundException e) {
					// ignore
				}
			}
		}
		// now join them to the zone
		for (nRealmNode r1 : aRealmList) {
			r1.getZoneManager().joinZone(newZone);
		}
		return newZone;
	}
}
