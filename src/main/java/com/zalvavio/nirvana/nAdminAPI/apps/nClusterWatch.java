/*
 * Connects to the realm named by the first argument and prints each cluster event: members added
 * or deleted, quorum reached or lost, status updates, state changes and reports. The constructor
 * registers the instance as an Observer of the realm. If the realm already has a cluster, it also
 * registers as that cluster's listener. When the realm later notifies with a new nClusterNode,
 * update attaches the same listener to it. This way, events from a cluster formed after startup
 * are printed too.
 */
package com.zalvavio.nirvana.nAdminAPI.apps;

import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nClusterEventListener;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nClusterStatus;
import com.zalvavio.nirvana.nAdminAPI.nClusterStatusEntry;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

import java.util.Observable;
import java.util.Observer;

/**
 * Example class that connects to a realm and prints the events of its cluster,
 * including clusters formed after startup
 */
public class nClusterWatch implements nClusterEventListener,Observer {

	/**
	 * Kept so the realm node, and the observer registered on it, stays referenced for as long as
	 * this watcher is.
	 */
	private nRealmNode myRealm;
	
	public nClusterWatch(String[] args ) throws Exception {
		
		// No argument count is checked; with no arguments args[0] throws, and main prints the
		// stack trace.
		myRealm = new nRealmNode(new nSessionAttributes(args[0] ));
		
		// Observer registration must happen here because update is the only path by which clusters
		// formed later get this listener.
		myRealm.addObserver(this);

		// getCluster is null when the realm is not yet clustered; in that case the listener is
		// attached later by update.
		if( myRealm.getCluster()!=null)myRealm.getCluster().addListener(this);
	}

	/**
	 * Start watching the cluster of the given realm
	 * @param args realm name
	 */
	public static void main(String[] args ) {

		try 
		{
			new nClusterWatch( args );
		}
		catch(Exception e ) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminAPI.nClusterEventListener#memberAdded(com.zalvavio.nirvana.nAdminAPI.nRealmNode)
	 */
	public void memberAdded(nRealmNode member) {
		System.out.println("Member added to cluster "+member.getName());
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminAPI.nClusterEventListener#memberDeleted(com.zalvavio.nirvana.nAdminAPI.nRealmNode)
	 */
	public void memberDeleted(nRealmNode member) {
		System.out.println("Member deleted from cluster "+member.getName());
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminAPI.nClusterEventListener#quorumReached(com.zalvavio.nirvana.nAdminAPI.nRealmNode)
	 */
	public void quorumReached(nRealmNode master) {
		System.out.println("quorum reach, master - "+master.getName());
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminAPI.nClusterEventListener#quorumLost()
	 */
	public void quorumLost() {
		System.out.println("quorum lost");
	}

	public void statusUpdate(nClusterStatus status) {
		System.out.println("Cluster status changed ");
		System.out.println(status.getName()+" elected Master = " + status.getElectedMaster());
		// Prints one line per status entry, indexed from 0 to size minus one; an empty status
		// prints only the header lines.
		for( int i=0;i<status.size();i++) {
			nClusterStatusEntry entry = status.getStatus(i);
			System.out.println("*******"+entry.getName()+" Online = "+entry.isOnline());
		}
		System.out.println("");
	}

	public void stateChange(nRealmNode member, String state) {
		System.out.println("Node "+member.getName()+" changed state to "+state);
	}

	public void report(String where, String message) {
		System.out.println("CLUSTER>> "+where+"> "+message);
	}

	@Override
	public void update(Observable obs, Object aobj) {
        // Only nClusterNode notifications are handled; any other argument from the realm is
        // ignored.
        if( aobj instanceof nClusterNode) {
            System.out.println("New cluster formed, name = " + ((nClusterNode)aobj).getName());
            ((nClusterNode)aobj).addListener(this);
        }
    }
}
