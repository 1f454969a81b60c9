package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedObject;

/**
 * An index entry for a service node, ordered and matched by unique id only. The node and name play
 * no part in comparisons.
 */
final class nPkgServiceNodeIndex implements SortedObject {
	final nServiceNode myNode;
    private final long uniqueId;
    private final String myName;
    
	/**
	 * Creates a new nPkgServiceNodeIndex object
	 *
	 * @param uId long
	 * @param node nServiceNode
	 * @param name String
	 */
	public nPkgServiceNodeIndex(final long uId, final nServiceNode node, final String name) {
		myNode = node;
		uniqueId = uId;
		myName = name;
	}

	public boolean lessThan(long id)
	  {
	    return uniqueId<id;
	  }
	
	  public boolean equals(long id)
	  {
	    return uniqueId == id;
	  }

	/**
	 * Compares by unique id; false for any other type
	 *
	 * @param comparator Object
	 * @return boolean
	 */
	public boolean lessThan(final Object comparator) {
		// Any other type is never less than this entry, so comparisons against it return false.
		if (comparator instanceof nPkgServiceNodeIndex) {
			return lessThan(((nPkgServiceNodeIndex) comparator).uniqueId);
        }

        return false;
    }

    public boolean equals(final Object comparator)
    {
        if (comparator instanceof nPkgServiceNodeIndex)
        {
            return equals(((nPkgServiceNodeIndex)comparator).uniqueId);
        }

        return false;
    }


}
