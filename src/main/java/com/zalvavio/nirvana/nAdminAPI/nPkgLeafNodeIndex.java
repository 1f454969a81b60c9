/*
 * Wraps a leaf node with a numeric id so it can sit in a sorted collection, ordered and matched by
 * that id alone. Comparison with any object of another type returns false.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedObject;

final class nPkgLeafNodeIndex implements SortedObject
{
	final nLeafNode myNode;
	private final long uniqueId;

	public nPkgLeafNodeIndex(long uniqueId, nLeafNode myNode)
	{
		this.myNode = myNode;
		this.uniqueId = uniqueId;
	}

	public boolean lessThan(long i)
	{
		return (uniqueId < i);
	}

	public boolean equals(long i)
	{
		return (uniqueId == i);
	}

	public boolean lessThan(Object o)
	{
		if (o instanceof nPkgLeafNodeIndex)
		{
			return lessThan(((nPkgLeafNodeIndex)o).uniqueId);
		}
		return false;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o instanceof nPkgLeafNodeIndex)
		{
			return equals(((nPkgLeafNodeIndex)o).uniqueId);
		}
		return false;
	}
}
