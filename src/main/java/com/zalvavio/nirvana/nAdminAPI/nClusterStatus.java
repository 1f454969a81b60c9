package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.nirvana.nAdmin.nLatticeEntry;
import com.zalvavio.nirvana.nAdmin.nLatticeMember;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Observable;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class monitors the cluster state
 * <pre>
 * {@code
 * nClusterStatus status = cluster.getStatus();
 * status.addObserver(new Observer() {
 * 	
 * 	public void update(Observable o, Object arg) 
 * 	{
 * 		nClusterStatusEntry se;
 * 		nClusterSite	    ste;
 * 		if ((se=arg instanceof nClusterStatusEntry? (nClusterStatusEntry) arg : null)!=null)
 * 		{
 * 			System.out.println("Node "+ se.getName() + " "+se.isOnline());
 * 		}
 * 		else
 * 		{
 * 			if ((ste=arg instanceof nClusterSite ? (nClusterSite)arg : null)!=null)
 * 			{
 * 				System.out.println ("Site "+ste.getName()+" - no of members = "+ste.getNoOfMembers()+" "+(ste.isPrime()==true?"- PRIME" : ""));
 * 				System.out.println ("Members:");
 * 				Enumeration en = ste.getNodes();
 * 				while (en.hasMoreElements())
 * 				{
 * 					String n = (String) en.nextElement();
 * 					System.out.println("  "+n);
 * 				}
 * 				System.out.println ("Sites can be master:");
 * 			}
 * 			else
 * 				if (arg==null)
 * 				{
 * 					if(o instanceof nClusterNode)
 * 					{
 *						int sz = ((nClusterNode)o).getStatus().size();
 *						System.out.println("Change in events "+sz);
 * 					}
 * 					else if(o instanceof nClusterStatus)
 * 					{
 * 						System.out.println("Change in cluster state");
 * 					}
 * 					else System.out.println("Change in "+arg+" "+o);
 *				}
 *			else
 * 				System.out.println("Change in "+arg);
 * 		}
 * 	}
 * });
 * }
 */
public class nClusterStatus extends Observable 
{
	/**
	 * Ordering by name keeps the set sorted and makes the TreeSet hold at most one entry per name.
	 */
	private static final class ConnectionComparator implements Comparator<nClusterStatusEntry>{
		/* (non-Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(nClusterStatusEntry o1, nClusterStatusEntry o2) {
			return o1.getName().compareTo(o2.getName());
		}
	}

	enum State
	{
		UNKNOWN(-1,"Unknown"),
		INITIAL(0,"Initial"),
		MASTER(1,"Master"),
		SLAVE(2,"Slave"),
		OFFLINE(3,"Offline"),
		ONLINE(4,"Online"),
		RECOVERY(5,"Recovery");
		
		private int state;
		private String name;
		
		private State(int state, String name){
			this.state = state;
			this.name = name;
		}
		
		/**
		 * Codes that match no constant map to UNKNOWN rather than failing.
		 */
		static State getState(int state){
			for(final State s : values()){
				if(s.state == state){
					return s;
				}
			}
			
			return UNKNOWN;
		}
		String getName(){
			return this.name;
		}
		
	}
	
	private boolean canBeMaster;
	private State myState=State.INITIAL;
	private String myRealmName;
	private String myElectedMaster;
	protected nClusterSite mySite;
	
	/**
	 * The synchronized wrapper guards single calls only; any iteration must hold the set's lock,
	 * as find and getStatus(int) do.
	 */
	private final Set<nClusterStatusEntry> myConnections = Collections.synchronizedSet(new TreeSet<nClusterStatusEntry>(new ConnectionComparator()));
	
	
	/**
	 * Returns a specific event that is currently allocated for this cluster status object
	 * @param eventName The name of the cluster node to return the status entry for
	 * @return The nClusterStatusEntry<br>
	 * 			null if the connection does not exist
	 */
	public nClusterStatusEntry getStatus(String eventName)
	{
		return find(eventName);
	}
	
	/**
	 * Returns a specific event that is currently allocated for this cluster status object
	 * @param eventPosition The position of the event in the status object
	 * @return The nClusterStatusEntry<br>
	 * 			null if the connection does not exist
	 */
	public nClusterStatusEntry getStatus(int eventPosition)
	{
		synchronized (myConnections)
		{
			// Walks eventPosition+1 entries in name order, so 0 gives the alphabetically first
			// name. A negative position skips the loop and returns null.
			if (eventPosition>=myConnections.size()) return null;

			Iterator i = myConnections.iterator();
			nClusterStatusEntry e = null;
			int cnt=0;
			while(cnt<=eventPosition)
			{
				e=(nClusterStatusEntry) i.next();
				cnt++;
			}
			return e;
		}
	}

	/**
	 * Returns the configured cluster name
	 * @return The cluster realm name of the node from which this object is monitoring<br>
	 */
	public String getName()
	{
		return myRealmName;
	}

	/**
	 * Returns the cluster member in the role of master 
	 * @return The name of the node currently holding the role of master<br>
	 * 		   If you are connected to a non clustered realm, your event server may return <b>null</b>
	 */
	public String getElectedMaster()
	{
		return myElectedMaster;
	}
	
	/**
	 * Returns the number of cluster members
	 * @return The number of members configured for the lattice<br>
	 */
	public int size()
	{
		return myConnections.size();
	}
	
	/**
	 * Represents the state of cluster member
	 * @return The status of the cluster member<br>
	 * 		   INITIAL - This node is starting up<br>
	 * 		   MASTER - This is the elected master node<br>
	 * 		   SLAVE - The node is currently acting as a cluster slave (Paused)<br>
	 * 		   ONLINE - All connections within the cluster are online<br>
	 * 		   RECOVERY - The node is currently in the process of recovery<br>
	 * 		   Unknown - The state has not been defined<br>
	 */
	public String getState()
	{
		return myState.getName();
	}
	
	/**
	 * Returns whether this node can be elected to the role of master 
	 * @return True if the node <b>can</b> be elected to the role of master of the cluster<br>
	 * 		   False if the node <b>can not</b> be elected to the role of cluster master
	 */
	public boolean canBeMaster()
	{
		return canBeMaster;
	}

	/**
	 * This returns the nClusterSite which has been configured for this monitored node<br>
	 * If no formal sites have been configured for the cluster, the value will be null
	 * @return The nClusterSite object of the site to which this status object is monitoring
	 */
	public nClusterSite getSite()
	{
		return mySite;
	}

	/**
	 * Indicate whether this lattice member has been assigned a site<br>
	 * If no formal sites have been configured for the cluster, this will return false
	 * @return True if a site has been assigned the cluster<br>
	 *         False if no site has been assigned
	 */
	public boolean hasSite()
	{
		return mySite!=null;
	}
	
	

	protected void addMember(String rName)
	{
		//Check to see if we already exist
		if (find(rName)==null)
		{
			nClusterStatusEntry entry = new nClusterStatusEntry (rName,false);
			myConnections.add(entry);
			setChanged();
			notifyObservers(entry);
		}
	}

	
	protected void delMember(String rName)
	{
		nClusterStatusEntry entry = find (rName);
		if (entry!=null)
		{
			// Observers get the removed entry as the argument.
			myConnections.remove(entry);
			setChanged();
			notifyObservers(entry);
		}
	}

	
	public nClusterStatus(String rName)
	{
		myRealmName=rName;
	}
	
	protected nClusterStatusEntry find (String name)
	{
		synchronized(myConnections)
		{
			Iterator i = myConnections.iterator();
			while (i.hasNext())
			{
				nClusterStatusEntry e = (nClusterStatusEntry) i.next();
				if (e.getName().equals(name))
					return e;
				
			}
		}
		return null;
	}


	/**
	 * Takes the cluster figures the realm of that name reported; names with no entry are ignored.
	 */
	protected void updateStatus(String name, int queueSize, int clientRequestSize, int commsQueueSize, long broadcastTime, long responseTime)
	{
		nClusterStatusEntry e = find(name);
		if (e != null)
		{
			e.update(queueSize, clientRequestSize, commsQueueSize, broadcastTime, responseTime);
		}
	}

	protected void setSite(nClusterSite site)
	{
		mySite=site;
		setChanged();
		// Observers get the site as the argument, which may be null.
		notifyObservers(mySite);
	}
	
	/**
	 * Unlike setSite, this sends no notification.
	 */
	protected void setState(State state)
	{
		myState=state;
	}
	
	/**
	 * Existing entries are updated in place and new names are added. Entries absent from lm are
	 * never removed here. Unlike setSite, the site change itself is not sent on its own.
	 */
	protected void statusUpdate(nLatticeMember lm,nClusterSite site)
	{
		SortedVector entries = lm.getEntries();
		myElectedMaster = lm.getMaster();
		myState = State.getState(lm.getState());
		canBeMaster = lm.canBeMaster();
		mySite=site;
			for(int i=0;i<entries.size();i++)
			{
				nLatticeEntry le = (nLatticeEntry) entries.elementAt(i);
				nClusterStatusEntry e = find(le.getName());
				if (e!=null)
					e.setState(le.isOnline(),le.getUID());
				else
				{
					e = new nClusterStatusEntry(le.getName(),le.isOnline(),le.getUID());
					myConnections.add(e);
				}
				// Observers of this object are told about every entry, changed or not. A final
				// call with a null argument follows the loop.
				setChanged();
				notifyObservers(e);
			}
		setChanged();
		notifyObservers();
	}
}
