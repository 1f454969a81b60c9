/*
 * Wraps a leaf node with a numeric id so a sorted collection can order and match nodes by that id
 * alone.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedObject;

final class nPkgLeafNodeIndex implements SortedObject
{
	final nLeafNode myNode;

	private final long uniqueId;
	
	public nPkgLeafNodeIndex(long uniqueId, nLeafNode myNode)
	{
		this.myNode=myNode;
		this.uniqueId=uniqueId;
	}
	
	public boolean lessThan(long id){return(uniqueId<id);}
	
	public boolean equals(long id){return(uniqueId == id);}
	
	/**
	 * Comparisons with any other type return false, so such objects are never ordered before or
	 * matched to an index.
	 */
	public boolean lessThan(Object o)
	{
		if (o instanceof nPkgLeafNodeIndex)
		{
			return(this.lessThan(((nPkgLeafNodeIndex) o).uniqueId));
		}
		return false;
	}
	public boolean equals(Object o)
	{
		if (o instanceof nPkgLeafNodeIndex)
		{
			return(this.equals(((nPkgLeafNodeIndex) o).uniqueId));
		}
		return false;
	}
}
