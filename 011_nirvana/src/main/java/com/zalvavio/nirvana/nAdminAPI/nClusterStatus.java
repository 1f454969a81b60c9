package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.nirvana.nAdmin.events.ClusterStatusEvent;
import com.zalvavio.nirvana.nAdmin.nLatticeEntry;
import com.zalvavio.nirvana.nAdmin.nLatticeMember;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Observable;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class represents cluster status information.
 * <p>
 * Observers are notified with the affected nClusterStatusEntry when a member is added, removed or
 * updated, with the nClusterSite when the site is set, and with no argument once a full status
 * update has been applied.
 */
public class nClusterStatus extends Observable {

	/**
	 * This is enum for State of cluster currently 
	 * can be one of: 
	 * UNKNOWN: State could not be determined
	 * INITIAL: Initial startup
	 * MASTER: Cluster member is master
	 * SLAVE:  Cluster member is slave 
	 * OFFLINE: Cluster member is offline
	 * ONLINE: Cluster member is online
	 * RECOVERY: Cluster member is recovering
	 */
	public static enum  State {
		
		/**
		 * getState matches these codes, and any unlisted code maps to UNKNOWN.
		 */
		UNKNOWN(-1, "Unknown"), INITIAL(0,"Initial"),MASTER(1,"Master"),SLAVE(2, "Slave"),OFFLINE(3,"Offline"),ONLINE(4,"Online"),RECOVERY(5,"Recovery");
		
		private int state;
		private String name;
		
		State(int state, String name){
			this.state = state;
			this.name = name;
		}
		
		static State getState(int s)
		{
			for(State c:values()) {
				if (c.state==s)
					return c;
			}
			return UNKNOWN;
		}
		
		String getName(){
			return name;
		}
	}
	private boolean canBeMaster;	
	/**
	 * No bounds are applied, so decrementing can take it to zero or below.
	 */
	private int counter=1;
	/**
	 * The current state of the cluster
	 */
	private State myState= State.INITIAL;
	private String myRealmName;
	private String myElectedMaster;
	protected nClusterSite mySite;
	
	/**
	 * Sorted by entry name, so getStatus(int) indexes in name order. An entry whose name equals an
	 * existing one is not added. Iteration must hold the set's lock.
	 */
	private final Set<nClusterStatusEntry> myConnections = Collections.synchronizedSet( new TreeSet<>( new ConnectionComparator() ) );

	/**
	 * Compares status entries by their names
	 */
	private static final class ConnectionComparator implements Comparator< nClusterStatusEntry > {
		@Override
		public int compare( final nClusterStatusEntry first, final nClusterStatusEntry second ) {
			return first.getName().compareTo( second.getName() );
		}
	}

	public nClusterStatusEntry getStatus(String aRealm) {
		return find(aRealm);
	}
	
	/**
	 * Returns the status of the realm at this index
	 * @param index
	 * @return
	 */
	public nClusterStatusEntry getStatus(int index) {
        synchronized (myConnections) {
            // Indexes count from 0 in name order. A negative index skips the loop and returns
            // null.
            if (index >= myConnections.size()) {
                return null;
            }
            Iterator i = myConnections.iterator();
            nClusterStatusEntry entry = null;
            for (int j = 0; j <= index; j++) {
                entry = (nClusterStatusEntry)i.next();
            }
            return entry;
        }       
	}

	public void updateStatus(String name, ClusterStatusEvent ee){
	    nClusterStatusEntry o = find(name);
	    // Names with no entry are ignored.
	    if ( o != null ){
	      o.update(ee);
	    }
	}
	
	/**
	 *  
	 * @return the name of the realm that this cluster status is for.
	 */
	public String getName()
	{
		return myRealmName;
	}

	/**
	 * 
	 * @return elected master of this cluster
	 */
	public String getElectedMaster()
	{
		return myElectedMaster;
	}
	
	/**
	 * 
	 * @return returns the number of links in this cluster
	 */
	public int size()
	{
		return myConnections.size();
	}
	
    /**
     * Retrieves the state of the master.
     * 
     * @return the state of the master.
     */
	public String getState()
	{
		return myState.getName();
	}
	
	/**
	 * @return true if this member can become master
	 */
	public boolean canBeMaster(){
		return canBeMaster;
	}
	
    /**
     * Retrieves the site this cluster is a part of.
     * 
     * @return the site.
     */
	public nClusterSite getSite()
	{
		return mySite;
	}
	
    /**
     * Retrieves true if this cluster is a part of a multisite configuration.
     * 
     * @return the true if this cluster is multisite.
     */
	public boolean hasSite()
	{
		return (mySite != null);
	}

	public int getStatusCounter()
	{
		return counter;
	}
	
	public void incrementStatusCounter()
	{
		counter ++;
	}
	
	 public void decrementStatusCounter()
	{
		counter--;
	}
	 
	 @Override
	 public String toString(){
	    return getName();
	 }
	 
	 
	 protected void addMember ( String name )
	 {
	   nClusterStatusEntry aStatus = find ( name );
	   // Existing names are left unchanged, and observers are notified only when an entry is
	   // created. New entries start offline.
	   if ( aStatus == null )
	   {
	     aStatus = new nClusterStatusEntry(name, false);
	     myConnections.add ( aStatus );
         setChanged();
	     notifyObservers ( aStatus );
	   }
	 }
	 
	 protected void delMember ( String name )
	 {
	   nClusterStatusEntry aStatus = find ( name );
	   if ( aStatus != null )
	   {
	     myConnections.remove ( aStatus );
         setChanged();
	     notifyObservers ( aStatus );
	   }	   
	 }

	public nClusterStatus(String aRealmName)
	{
		myRealmName = aRealmName;
	}

	protected nClusterStatusEntry find ( String aName )
	{
		synchronized (myConnections) {
			Iterator i = myConnections.iterator();
			while (i.hasNext())
			{
				nClusterStatusEntry s = (nClusterStatusEntry)i.next();
				// Exact, case-sensitive name match.
				if (s.getName().equals(aName))
					return s;
			}
			return null;
		}
	}

	protected void setSite(nClusterSite aSite)
	{
		mySite = aSite;
		setChanged();
		notifyObservers(mySite);
	}

	protected void setState(State aState)
	{
		myState = aState;		
	}
	
	/**
	 * Master, state, canBeMaster and site are replaced without notifying observers of the site
	 * change.
	 */
	protected void statusUpdate(nLatticeMember aMember, nClusterSite aSite)
	{
		SortedVector aSortedList = aMember.getEntries();
		myElectedMaster = aMember.getMaster();
		myState = State.getState(aMember.getState());
        canBeMaster = aMember.canBeMaster();
		mySite = aSite;

		// Entries missing from the new list are pruned before it is applied.
		if (!myConnections.isEmpty()) {
			// Entries are collected first and removed after the scan, so the set is not changed
			// while it is being iterated.
			ArrayList al = new ArrayList();
			synchronized (myConnections) {
				Iterator i = myConnections.iterator();
				while (i.hasNext()) {
					nClusterStatusEntry cse = (nClusterStatusEntry)i.next();
					boolean found = false;
					for (int j = 0 ; j < aSortedList.size() ; j++) {
						nLatticeEntry le = (nLatticeEntry)aSortedList.elementAt(j);
						if (le.getName().equals(cse.getName())) {
							found = true;
							break;
						}
					}
					if (!found) {
						al.add(cse);
					}
				}
				i = al.iterator();
				while (i.hasNext()) 
				{
					nClusterStatusEntry statentry = (nClusterStatusEntry)i.next();
	                myConnections.remove(statentry);
				}
			}
		}
		for(int i=0;i<aSortedList.size();i++)
		{
			nLatticeEntry nle = (nLatticeEntry)aSortedList.elementAt(i);
			nClusterStatusEntry statentry = find(nle.getName());
			if (statentry!=null)
			{
				// Existing entries are updated in place. Each lattice entry triggers one
				// notification, and one with no argument follows the loop.
				statentry.setState(nle.isOnline(), nle.getUID());
			}
			else
			{
				statentry=new nClusterStatusEntry(nle.getName(),nle.isOnline(),nle.getUID());
				myConnections.add(statentry);
			}
            setChanged();
			notifyObservers(statentry);
		}
		setChanged();
		notifyObservers();
	}
}
