package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.client.nRealm;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nZoneNode;

import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * Base for zone actions. Each check throws IllegalStateException when the zone cannot safely be
 * operated on.
 */
abstract class nZoneAction implements ActionListener {

	public void checkZoneStability(nZoneNode aZone) throws Exception {
		if (aZone == null) {
			throw new IllegalStateException("No Operations allowed as no zone available");
		}
		// Cluster zones and realm zones are checked differently.
		if(aZone.isClusterNode()){
			checkClusterStability(aZone);
		} else {
			checkRealmsStability(aZone);
		}
	}
	
	// operations on the zone will fail unless all the realms are part of the zone
	// and they are all connected so lets check thats the case.
	private void checkRealmsStability(nZoneNode aZone)throws Exception{
		Enumeration<nRealmNode> nodes = aZone.getNodes();
		nRealmNode realmNode = null;
		// Despite the name, the set first collects the names of connected zone realms.
		Set<String> nonConnected = new HashSet<String>();
		while(nodes.hasMoreElements()){
			 realmNode = nodes.nextElement();
			 if(!realmNode.isConnected()){ 
				 throw new IllegalStateException("No Zone Operations allowed as realm "
							+ realmNode.getName() + " is offline.");
			 }
			 nonConnected.add(realmNode.getName());
		 }
		 // Still null only when the zone has no realms.
		 if(realmNode==null){
				throw new IllegalStateException("No Zone Operations allowed as there is no nodes in the zone");
		 }
		 // get the members of the zone from the last realm and make sure we are connected to all of them
		 nRealm[] members = realmNode.getSession().getRealms(true);
		 // A null member list skips the cross-check entirely.
		 if(members!=null){
			 
			 // This builds the symmetric difference: names in both lists are removed. Example: set
			 // {A,B} and members {A,B,C} gives {C}, so the check fails. A name listed twice in
			 // members toggles back in.
			 for(nRealm r : members){
				if(!nonConnected.add(r.getName())){
					// remove it as we have a duplicate
					nonConnected.remove(r.getName());
				}
			}
			// remove our realm
			nonConnected.remove(realmNode.getName());
			// Any realm left is in the zone but not in the session's list, or the reverse.
			if(nonConnected.size() > 0 ){
				throw new IllegalStateException("No Zone Operations allowed as the realm(s) "
						+ nonConnected + " of the zone are offline.");	
			}
		 }
	}

	private void checkClusterStability(nZoneNode aZone)throws Exception{
		Enumeration<?> nodes = aZone.getNodes();
		Set<String> nonConnected = new HashSet<String>();
		nRealmNode realmNode = null;		
		while(nodes.hasMoreElements()){
			 // Assumes every node of a cluster zone is a cluster node.
			 nClusterNode clusterNode = (nClusterNode) nodes.nextElement();
			 if(!clusterNode.isOnline()){ 
				 throw new IllegalStateException("No Zone Operations allowed as cluster "
							+ clusterNode.getName() + " is offline.");
			 }
			 // check all nodes in the cluster to make sure they are part of the zone.
			 Enumeration<nRealmNode> realmNodes = clusterNode.getNodes();
			 while(realmNodes.hasMoreElements()){
				 realmNode = realmNodes.nextElement();
				 try {
					 // Only realms reporting this same zone are added. Realms in other zones are
					 // ignored.
					 if(aZone.getZone().equals(realmNode.getZoneManager().getZone())) {
						 // realm is part of the zone and is connected
						 nonConnected.add(realmNode.getName());
					 }
				} catch (nSessionNotConnectedException e) {
					// we can't do anything to or with this zone until this node is resurrected
					throw new IllegalStateException("No Zone Operations allowed as some cluster(s) of the zone are not connected. Please try after some time.");	
				}
			 }
			 
			 // Overwritten on every pass, so after the loop it holds the last cluster's master.
			 realmNode = clusterNode.getMaster();
		}
		// Null when there are no clusters or the last master is null.
		if(realmNode==null){
			throw new IllegalStateException("No Zone Operations allowed as there is no nodes in the zone");
		}
		 // get the members of the zone from the last master and make sure we are connected to all of them
		 nRealm[] members = realmNode.getSession().getRealms(true);
		 if(members!=null){
			 
			 for(nRealm r : members){
				if(!nonConnected.add(r.getName())){
					// remove it as we have a duplicate
					nonConnected.remove(r.getName());
				}
			}
			// remove a realm in our zone manager list
			nonConnected.remove(realmNode.getName());
			if(nonConnected.size() > 0 ){
				throw new IllegalStateException("No Zone Operations allowed as some cluster(s) of the zone are not connected. Please try after some time.");	
			}
		 }
	}

	public void verifyZoneConnected(nZoneNode aZone) throws Exception {


			boolean connected = false;
			IllegalStateException lastError = null;
			// Makes at most five attempts (i = 0, 1000 … 4000), sleeping 1 s after each failure,
			// so about 5 s in total. It throws the last failure if every attempt fails. Only
			// IllegalStateException is retried, and interrupts are ignored.
			for (int i = 0; i < 5000 && !connected; i += 1000) {
				try {
					// check the latest zone every time round the loop.
					checkZoneStability(aZone);
					connected = true;
				} catch (IllegalStateException ise) {
					lastError = ise;
					// quick wait and try again
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
			}
			if (!connected) {
				throw lastError;
			}
	}

}
