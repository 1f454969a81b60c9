/*
 * Wraps a cluster node so it can sit in a sorted collection keyed by the node's name. It sorts and
 * matches against another index or a plain String by that name, and comparisons against a numeric
 * key are always false. hashCode uses the node's own hash, or 0 when the node or its name is null.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedObject;

final class nPkgClusterIndex implements SortedObject
{
	final nClusterNode myNode;
	
	public nPkgClusterIndex (nClusterNode aNode)
	{
		myNode = aNode;
	}

	public boolean lessThan(long aValue)
	{
		
		return false;
	}

	public boolean equals(long aValue)
	{
		
		return false;
	}

	private int compare(String aString)
	{
		return myNode.getName().compareTo(aString);
	}
	
	public boolean lessThan(Object anObject)
	{
		if( anObject instanceof nPkgClusterIndex)
		{
			return( compare( ( (nPkgClusterIndex)anObject).myNode.getName() ) < 0);
		}
		else if( anObject instanceof String)
		{
			return( compare( (String)anObject) < 0);
		}
		// Any other argument type neither sorts before this index nor matches it.
		return false;
	}

	public boolean isMatch(Object anObject)
	{
		if( anObject instanceof nPkgClusterIndex)
		{
			return( compare( ( (nPkgClusterIndex)anObject).myNode.getName() ) == 0);
		}
		else if( anObject instanceof String)
		{
			return( compare( (String)anObject)  == 0);
		}
		return false;
	}

	public boolean equals(Object anObject)
	{
		return isMatch(anObject);
	}

	public int hashCode()
	{
		if( myNode == null || myNode.getName() == null)
		{
			return 0;
		}
		return myNode.hashCode();
	}
	
	
}
