package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.collections.ByteArrayWrapper;
import com.zalvavio.foundation.io.fBaseConnection;

/**
 * The connections subscribed to a channel, kept as one array (nConnectionArray), per subject
 * (nSubjectConnectionArray) or in groups (nGroupedConnectionList).
 */
public interface nConnectionCollection
{
	/**
	 * @return a new, empty collection of the same kind
	 */
	public nConnectionCollection getInstance();

	public boolean put(fBaseConnection aConnection);

	public void put(fBaseConnection[] theConnections);

	public boolean remove(fBaseConnection aConnection);

	public void removeSubjectConnection(String anId, ByteArrayWrapper aKey, fBaseConnection aConnection);

	public fBaseConnection removeConnection(String anId, ByteArrayWrapper aKey, fBaseConnection aConnection);

	public void addToSubjectList(fBaseConnection aConnection);

	/**
	 * @return the entry held for the key: a connection, or the group holding it
	 */
	public Object get(Object aKey);

	public fBaseConnection getConnection(Object aKey);

	public boolean contains(Object aKey);

	public boolean containsConnection(Object aKey);

	public fBaseConnection[] getArray();

	/**
	 * @return the connections that subscribed with this subject
	 */
	public fBaseConnection[] getIterator(ByteArrayWrapper aKey);

	public nConnectionArray[] getConnectionArrays();

	public void clear();

	public int size();

	/**
	 * @return the selector the connections of this collection share, or null
	 */
	public default String getFilter()
	{
		return null;
	}

	/**
	 * @return the connections held now
	 */
	public default java.util.Iterator<fBaseConnection> iterator()
	{
		return java.util.Arrays.asList(getArray()).iterator();
	}
}
