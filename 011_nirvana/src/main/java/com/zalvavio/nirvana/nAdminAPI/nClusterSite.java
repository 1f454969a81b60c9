package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.nAdmin.events.nClusterRequest;

import java.util.Iterator;

/**
 * Named group of member realm names, sorted and matched by site name.
 */
public class nClusterSite implements SortedObject {

	private String myName;
	protected boolean isPrime;
	private nClusterNode myClusterNode;
	protected Vector myNodes;

	protected nClusterSite(String name, nClusterNode clusterNode) {
		myName = name;
		isPrime = false;
		myClusterNode = clusterNode;
		myNodes = new Vector();
	}

    /**
     * @return the name of this site
     */
	public String getName() {
		return myName;
	}
	
	/**
	 * Check if this site is setup as the prime site
	 * @return
	 */
	public boolean isPrime() {
		return isPrime;
	}
	
	/**
	 * Get an iterator over members of the site
	 * @return
	 */
	public Iterator getIterator() {
		return new nSiteIterator();
	}
	
	private class nSiteIterator implements Iterator {

		/**
		 * Starts at -1 so the first next() reads element 0.
		 */
		private int idx = -1;
		private String current;
		
		public nSiteIterator() {
		}
		
		@Override
		public boolean hasNext() {
			return (idx+1 < myNodes.size());
		}

		@Override
		public Object next() {
			idx++;
			current = (String)myNodes.elementAt(idx);
			return current;
		}

		@Override
		public void remove() {
			if (current != null) {
				try
				{
					delMember(current);
					current = null;
					// Steps back so the element shifted into the removed slot is returned by the
					// next next(). Clearing current blocks a second remove(). Failures from
					// delMember are rethrown unchecked.
					idx--;
				} catch (Exception e) 
				{
					current = null;
					idx--;
					throw new IllegalStateException("Site update failed for member removal", e);
				}
			}
		}
		
	}

    /**
     * @return the number of members of this site
     */
	public int getNoOfMembers() {
		return myNodes.size();
	}
	
	private void addNode(String name) {
		for (int i = 0; i < myNodes.size() ; i++) {
			// Names match case-insensitively, so adding a name that differs only in case does
			// nothing.
			if (myNodes.elementAt(i).toString().equalsIgnoreCase(name)) 
			{
				return;
			}
		}
		myNodes.add(name);
	}

	private void delNode(String name) {
		for (int i = 0; i < myNodes.size() ; i++) {
			if (myNodes.elementAt(i).toString().equalsIgnoreCase(name)) 
			{
				myNodes.remove(i);
				return;
			}
		}
	}
	
	public String findNode(String name) {
		for (int i = 0; i < myNodes.size() ; i++) {
			if (myNodes.elementAt(i).toString().equalsIgnoreCase(name)) 
			{
				return ((String)myNodes.elementAt(i));
			}
		}
		return null;
	}

	/**
	 * Add this node as a member to this site
	 * @param name
	 * @throws Exception
	 */
	public void addMember(String name) throws Exception {
		if (isMember(name)) 
		{
			throw new nBaseClientException("Node already a member");
		} 
		// The local list is updated only once the request was sent, so a failed send can be
		// retried.
		nClusterRequest req = new nClusterRequest(50,myClusterNode.getName());
		req.setSiteName(myName);
		req.setRemoteRealmName(name);
		req.setPrimeSite(isPrime);
		myClusterNode.sendSiteUpdates(req);
		addNode(name);
		nConstants.logger.debug("Admin> Add site member: " + name);
	}
	
	/**
	 * Remove this node as a member of this site
	 * @param name
	 * @throws Exception
	 */
	public void delMember(String name) throws Exception {
		if (isMember(name)) 
		{
			delNode(name);
			// Removing the last member also removes this site from the cluster node's site list.
			if (myNodes.size() == 0) 
				myClusterNode.mySites.remove(this);
			nClusterRequest req = new nClusterRequest(50,myClusterNode.getName());
			req.setSiteName(null);
			req.setRemoteRealmName(name);
			req.setPrimeSite(false);
			myClusterNode.sendSiteUpdates(req);
			nConstants.logger.debug("Admin> Delete site member: " + name);
		}
	}
	
	public boolean isMember(String name) {
		return (findNode(name) != null);
	}
	
	/**
	 * Set the prime flag for this site.
	 * Note: There is only one prime site acting as master.
	 * At least to sites need to be set up prior to enabling the prime
	 * site functionality.
	 * @param flag
	 * @throws Exception
	 */
	public void setPrime(boolean flag) throws Exception {
		if (flag) 
		{
			// Fewer than two sites only logs a warning; the flag is still applied.
			if (myClusterNode.mySites.size() < 2) 
				nConstants.logger.warn("Number of sites should be at least 2 to enable the prime site function");
		}

		int k;
		for (k = 0 ; k < myClusterNode.mySites.size() ; k++) {
			nClusterSite site = (nClusterSite)myClusterNode.mySites.elementAt(k);
			if (site != this) 
			{
				// Only setting the flag is refused while another site is prime; clearing it is
				// always allowed.
				if ((site.isPrime) && (flag)) 
					throw new nBaseClientException("Site " + site.getName() + " is already prime");
			}
		}
		// No request is sent when the flag is unchanged.
		if (this.isPrime != flag) 
		{
			this.isPrime = flag;
			nClusterRequest req = 
				new nClusterRequest(50,myClusterNode.getName());
			req.setSiteName(myName);
			req.setRemoteRealmName("*");
			req.setPrimeSite(isPrime);
			myClusterNode.sendSiteUpdates(req);
			nConstants.logger.debug("Admin> Change prime flag to : " + isPrime + " for site: " + myName);
		}
	}

	/**
	 * Updates the local list only and sends no request, unlike addMember.
	 */
	protected void memberAddition(String name) {
		addNode(name);
	}
	
	protected void memberDeletion(String name) {
		delNode(name);
	}

	/**
	 * Sites have no numeric key, so comparisons against a long always return false.
	 */
	public boolean lessThan(long aLong) {
		return false;
	}

	public boolean equals(long aLong) {
		return false;
	}

	public boolean lessThan(Object obj) {
		return (compare(obj) < 0);
	}

	public boolean isMatch(Object obj) {
		return (compare(obj) == 0);
	}
	
	/**
	 * Accepts a site name or another site; any other key sorts as less. Site names compare
	 * case-sensitively, unlike member names.
	 */
	protected int compare(Object aKey) {
		if (aKey instanceof String) 
		{
			return (myName.compareTo((String)aKey));
		}
		else if (aKey instanceof nClusterSite) 
		{
			return myName.compareTo(((nClusterSite)aKey).myName);
		}
		else 
		{
			return -1;
		}
	}

	@Override
    public boolean equals(Object o) {
        return isMatch(o);
    }

    /**
     * Hashes only the name, so two sites with the same name hash alike.
     */
    @Override
    public int hashCode() {
        return myName==null?0:myName.hashCode();
    }

    @Override
    public String toString() {
        return "nClusterSite [name=" + myName + ", isPrime=" + isPrime +
                (myNodes!=null?", members="+String.join(", ",myNodes):"") +
                ']';
    }
}
