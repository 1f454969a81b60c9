package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.nAdmin.events.nClusterRequest;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Define a site in a cluster which a realm node is a member, used for multisite topologies<br>
 * A cluster can have at most one prime site
 */
public class nClusterSite implements SortedObject 
{
	private String myName;
	protected boolean isPrime;
	private nClusterNode myClusterNode;
	protected Vector myNodes;

	/**
	 * The constructor for the nClusterSite
	 * @param name The name of the site
	 * @param node The nClusterNode to which the site belongs
	 */
	protected nClusterSite(String name,nClusterNode node)
	{
		myName=name;
		isPrime=false;
		myClusterNode=node;
		myNodes = new Vector();
	}
	
	/**The name of the site */
	public String getName()
	{
		return myName;
	}
	
	/**
	 * Indicates whether the site is prime or not
	 * @return True, if the site is prime<br>
	 * 		   False if the site is not prime
	 */
	public boolean isPrime()
	{
		return isPrime;
	}
	
	/**
	 * Gets the realm node iterator
	 * @return The realm node iterator
	 */
	public Iterator getIterator()
	{
		return new nSiteIterator();
	}
	
	/**
	 * Allows you to add a realm node as a member of this site.<br>
	 * This action updates all realms belonging to the lattice with the information.
	 * @param nodeName The realm name of the node to add as a member.
	 * @throws Exception Throws this exception if something went wrong
	 */
	public void addMember(String nodeName) throws Exception
	{
		// Duplicates are rejected before anything is sent. addNode also skips duplicates, because
		// updateMembers reaches it without this check.
		if(findNode(nodeName)!=null) throw new nBaseClientException("Node already a member");
		// The update goes to the lattice first; the local list changes only once it was sent, so a
		// failed send can be retried. Add, remove and prime changes all use this same request code.
		nClusterRequest ew = new nClusterRequest(nClusterRequest.sUpdate,myClusterNode.getName());
		ew.setSiteName(myName);
		ew.setRemoteRealmName(nodeName);
		ew.setPrimeSite(isPrime);
		myClusterNode.sendSiteUpdates(ew);		
		addNode(nodeName);
	}
	
	/**
	 * Indicates whether a specific realm node is a member of this site
	 * @param nodeName The realm node to check membership for
	 * @return True if the node is a member, otherwise false
	 */
	public boolean isMember(String nodeName)
	{
		return (findNode(nodeName)!=null);
	}
	
	/**
	 * Allows you to remove a realm node from the site membership.<br>
	 * This action updates all realms belonging to the lattice with the information.
	 * @param nodeName The realm node to remove from the site membership
	 * @throws Exception Throws this exception if something went wrong
	 */
	public void delMember(String nodeName) throws Exception
	{
		if(isMember(nodeName))
		{
			delNode(nodeName);
			// A site left with no members is removed from the cluster node's site list.
			if (myNodes.size()==0)
				myClusterNode.mySites.remove(this);
			
			nClusterRequest ew = new nClusterRequest(nClusterRequest.sUpdate,myClusterNode.getName());
			// A removal is sent with a null site name and prime set to false.
			ew.setSiteName(null);
			ew.setRemoteRealmName(nodeName);
			ew.setPrimeSite(false);
			myClusterNode.sendSiteUpdates(ew);		
		}
	}
	
	/**
	 * Defines this site as the prime site for the cluster
	 * @param isPrime True to make this the prime site<br>
	 * 				  False to make this not a prime site
	 * @throws Exception Throws this exception if something went wrong
	 */
	public void setPrime(boolean isPrime) throws Exception
	{
		// At most one site may be prime. Turning this one on fails if any other site already is;
		// turning it off is always allowed.
		for(int i=0;i<myClusterNode.mySites.size();i++)
		{
			nClusterSite site = (nClusterSite)myClusterNode.mySites.elementAt(i);
			if ((site!=this) && (site.isPrime==true) && (isPrime==true))
				throw new nBaseClientException("Site already prime "+site.getName());
		}
		
		// Nothing is sent when the flag is unchanged. The update names "*" as the realm instead of
		// a single node.
		if (this.isPrime!=isPrime)
		{
			this.isPrime=isPrime;
			nClusterRequest ew = new nClusterRequest(nClusterRequest.sUpdate,myClusterNode.getName());
			ew.setSiteName(myName);
			ew.setRemoteRealmName("*");
			ew.setPrimeSite(this.isPrime);
			myClusterNode.sendSiteUpdates(ew);	
		}
		
	}
	
	
	/**
	 * Records a member locally only; unlike addMember, no update is sent.
	 */
	protected void updateMembers(String nodeName)
	{
		addNode(nodeName);
	}
	
	/**
	 * Sites are ordered by name only, so the numeric id forms never match or order.
	 */
	public boolean lessThan(long id) { return false;}
	public boolean equals(long id) { return false;}

	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.collections.SortedObject#lessThan(java.lang.Object)
	 */
	public boolean lessThan(Object obj) {
		return (compare(obj)<0);
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.collections.SortedObject#isMatch(java.lang.Object)
	 */
	public boolean isMatch(Object obj) {
		return (compare(obj)==0);
	}

	/**
	 * Compares by name against a String or another site; any other type counts as less. equals
	 * therefore returns true for a String equal to the site name.
	 */
	protected int compare(Object other)
	{
		if (other instanceof String)
			return myName.compareTo((String)other);
		else if (other instanceof nClusterSite)
			return myName.compareTo(((nClusterSite)other).myName);
		return -1;
	}
	
	 @Override
	@Deprecated
	public boolean equals(Object other)
	{
		return isMatch(other);
	}
	
	 @Override
	public int hashCode()
	{
		// The hash uses the name only, matching the name-based equals.
		if (myName==null) return 0; 
		return myName.hashCode();
	}
	
	private class nSiteIterator implements Iterator
	{
		private int idx = -1;
		private String current;
		
		public nSiteIterator()
		{
		}

		public boolean hasNext() 
		{
			return (idx+1)<myNodes.size();
		}

		public Object next() 
		{
			++idx;
			current = (String)myNodes.elementAt(idx);
			return current;
		}

		public void remove() 
		{
			// Goes through delMember, so the lattice is updated and an emptied site is dropped.
			// idx steps back so the next element is not skipped. On failure current is kept while it
			// is still a member, and the error is passed on.
			if (current!=null)
			{
				try
				{
					delMember(current);
					current=null;
					idx--;
				}
				catch (Exception e)
				{
					if (!isMember(current))
					{
						current=null;
						idx--;
					}
					throw new IllegalStateException("Failed to remove site member", e);
				}
			}
		}
	}
	
	/* Methods to handle the site members */

	public int getNoOfMembers()
	{
		return myNodes.size();
	}
	
	public Enumeration getNodes()
	{
		return myNodes.elements();
	}
	
	private void addNode(String nodeName)
	{
		for( int i=0;i<myNodes.size(); i++)
		{
			
			if (myNodes.elementAt(i).equals(nodeName))
				return;
		}
		myNodes.add(nodeName);
	}
	
	private void delNode(String nodename)
	{
		for( int i=0;i<myNodes.size(); i++)
		{
			if (myNodes.elementAt(i).equals(nodename))
			{
				myNodes.remove(i);
				return;
			}
		}
	}
	
	public String findNode(String name)
	{
		for( int i=0;i<myNodes.size(); i++)
		{
			if (myNodes.elementAt(i).equals(name))
				return (String) myNodes.elementAt(i);
		}
		return null;
	}
	
}
