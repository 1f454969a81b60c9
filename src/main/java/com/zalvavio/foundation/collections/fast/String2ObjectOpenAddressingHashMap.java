package com.zalvavio.foundation.collections.fast;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * A hash map from String keys to objects that keeps keys and values in flat arrays and resolves
 * collisions by open addressing with linear probing, so no entry objects are created. Keys
 * must not be null.
 * <br>
 * A removed slot is marked deleted (a tombstone) rather than emptied, so lookups probe past it and
 * iterators never see entries move. The table is rebuilt, dropping the tombstones and doubling when
 * needed, once used plus deleted slots pass three quarters of the table. Not synchronized.
 *
 * @param <V> The value type
 */
public class String2ObjectOpenAddressingHashMap<V>
{
	private static final int DEFAULT_CAPACITY = 16;
	private static final byte FREE = 0;
	private static final byte FULL = 1;
	private static final byte DELETED = 2;

	private String[] myKeys;
	private Object[] myValues;
	private byte[] myStates;
	private int myMask;
	private int mySize;
	private int myDeleted;
	private int myThreshold;
	/**
	 * Counts table rebuilds, so an iterator can tell its arrays were replaced
	 */
	private int myRebuilds;

	public String2ObjectOpenAddressingHashMap()
	{
		this(DEFAULT_CAPACITY);
	}

	/**
	 * @param aExpected The number of entries the map should hold without rebuilding
	 */
	public String2ObjectOpenAddressingHashMap(int aExpected)
	{
		allocate(tableSizeFor(aExpected));
	}

	private static int tableSizeFor(int aExpected)
	{
		int needed = (int) Math.min(1L << 30, Math.max(4L, ((long) aExpected * 4 + 2) / 3 + 1));
		return Integer.highestOneBit(needed - 1) << 1;
	}

	private void allocate(int aCapacity)
	{
		myKeys = new String[aCapacity];
		myValues = new Object[aCapacity];
		myStates = new byte[aCapacity];
		myMask = aCapacity - 1;
		myThreshold = (aCapacity / 4) * 3;
		myDeleted = 0;
	}

	private static int hash(String aKey)
	{
		// String hashes of similar names differ in few low bits, so they are spread first.
		int h = aKey.hashCode() * 0x9e3779b9;
		return h ^ (h >>> 16);
	}

	/**
	 * The slot holding aKey, or -1
	 */
	private int find(Object aKey)
	{
		if (!(aKey instanceof String))
		{
			return -1;
		}
		int idx = hash((String) aKey) & myMask;
		while (true)
		{
			byte state = myStates[idx];
			if (state == FREE)
			{
				return -1;
			}
			if (state == FULL && aKey.equals(myKeys[idx]))
			{
				return idx;
			}
			idx = (idx + 1) & myMask;
		}
	}

	public int size()
	{
		return mySize;
	}

	public boolean isEmpty()
	{
		return mySize == 0;
	}

	public boolean containsKey(Object aKey)
	{
		return find(aKey) >= 0;
	}

	public boolean containsValue(Object aValue)
	{
		for (int i = 0; i < myStates.length; i++)
		{
			if (myStates[i] == FULL && (aValue == null ? myValues[i] == null : aValue.equals(myValues[i])))
			{
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public V get(Object aKey)
	{
		int idx = find(aKey);
		return idx < 0 ? null : (V) myValues[idx];
	}

	/**
	 * Stores aValue under aKey
	 *
	 * @return the value stored before under aKey, or null
	 */
	@SuppressWarnings("unchecked")
	public V put(String aKey, V aValue)
	{
		int idx = hash(aKey) & myMask;
		int firstDeleted = -1;
		while (true)
		{
			byte state = myStates[idx];
			if (state == FREE)
			{
				break;
			}
			if (state == DELETED)
			{
				if (firstDeleted < 0)
				{
					firstDeleted = idx;
				}
			}
			else if (aKey.equals(myKeys[idx]))
			{
				V old = (V) myValues[idx];
				myValues[idx] = aValue;
				return old;
			}
			idx = (idx + 1) & myMask;
		}
		if (firstDeleted >= 0)
		{
			// Reusing a tombstone keeps the probe chain short and needs no rebuild.
			idx = firstDeleted;
			myDeleted--;
		}
		else if (mySize + myDeleted + 1 > myThreshold)
		{
			rebuild(mySize + 1);
			idx = hash(aKey) & myMask;
			while (myStates[idx] != FREE)
			{
				idx = (idx + 1) & myMask;
			}
		}
		myKeys[idx] = aKey;
		myValues[idx] = aValue;
		myStates[idx] = FULL;
		mySize++;
		return null;
	}

	/**
	 * Removes the entry of aKey
	 *
	 * @return the value removed, or null when there was none
	 */
	@SuppressWarnings("unchecked")
	public V remove(Object aKey)
	{
		int idx = find(aKey);
		if (idx < 0)
		{
			return null;
		}
		V old = (V) myValues[idx];
		removeAt(idx);
		return old;
	}

	private void removeAt(int aIdx)
	{
		myValues[aIdx] = null;
		myStates[aIdx] = DELETED;
		mySize--;
		myDeleted++;
	}

	public void clear()
	{
		if (mySize == 0 && myDeleted == 0)
		{
			return;
		}
		java.util.Arrays.fill(myValues, null);
		java.util.Arrays.fill(myStates, FREE);
		mySize = 0;
		myDeleted = 0;
	}

	/**
	 * Rebuilds the table for at least aEntries entries, leaving the tombstones behind
	 */
	private void rebuild(int aEntries)
	{
		String[] keys = myKeys;
		Object[] values = myValues;
		byte[] states = myStates;
		int capacity = Math.max(tableSizeFor(aEntries), states.length);
		if (aEntries > (capacity / 2))
		{
			capacity = tableSizeFor(aEntries * 2);
		}
		allocate(capacity);
		for (int i = 0; i < states.length; i++)
		{
			if (states[i] == FULL)
			{
				int idx = hash(keys[i]) & myMask;
				while (myStates[idx] != FREE)
				{
					idx = (idx + 1) & myMask;
				}
				myKeys[idx] = keys[i];
				myValues[idx] = values[i];
				myStates[idx] = FULL;
			}
		}
		myRebuilds++;
	}

	/**
	 * The keys of the map. Removing from the set removes from the map.
	 */
	public KeySet keySet()
	{
		return new KeySet(this);
	}

	/**
	 * The values of the map. Removing through its iterator removes from the map.
	 */
	public java.util.Collection<V> values()
	{
		return new AbstractCollection<V>()
		{
			public Iterator<V> iterator()
			{
				return String2ObjectOpenAddressingHashMap.this.iterator();
			}

			public int size()
			{
				return mySize;
			}

			public boolean contains(Object aValue)
			{
				return containsValue(aValue);
			}

			public void clear()
			{
				String2ObjectOpenAddressingHashMap.this.clear();
			}
		};
	}

	/**
	 * An iterator over the values
	 */
	public Iterator<V> iterator()
	{
		return new ValueIterator<V>(this);
	}

	/**
	 * The entries of the map
	 */
	public MapEntrySet<V> mapEntrySet()
	{
		return new MapEntrySet<V>(this);
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < myStates.length; i++)
		{
			if (myStates[i] == FULL)
			{
				if (sb.length() > 1)
				{
					sb.append(", ");
				}
				sb.append(myKeys[i]).append('=').append(myValues[i]);
			}
		}
		return sb.append('}').toString();
	}

	/**
	 * Walks the used slots in table order
	 */
	private abstract static class SlotIterator
	{
		protected final String2ObjectOpenAddressingHashMap<?> myMap;
		private final int myRebuildMark;
		private int myNext = -1;
		protected int myCurrent = -1;

		SlotIterator(String2ObjectOpenAddressingHashMap<?> aMap)
		{
			myMap = aMap;
			myRebuildMark = aMap.myRebuilds;
			advance();
		}

		private void advance()
		{
			byte[] states = myMap.myStates;
			int i = myNext + 1;
			while (i < states.length && states[i] != FULL)
			{
				i++;
			}
			myNext = i;
		}

		private void check()
		{
			if (myRebuildMark != myMap.myRebuilds)
			{
				throw new ConcurrentModificationException();
			}
		}

		public boolean hasNext()
		{
			check();
			return myNext < myMap.myStates.length;
		}

		protected int nextSlot()
		{
			if (!hasNext())
			{
				throw new NoSuchElementException();
			}
			myCurrent = myNext;
			advance();
			return myCurrent;
		}

		public void remove()
		{
			check();
			if (myCurrent < 0 || myMap.myStates[myCurrent] != FULL)
			{
				throw new IllegalStateException();
			}
			myMap.removeAt(myCurrent);
			myCurrent = -1;
		}
	}

	private static final class ValueIterator<V> extends SlotIterator implements Iterator<V>
	{
		ValueIterator(String2ObjectOpenAddressingHashMap<V> aMap)
		{
			super(aMap);
		}

		@SuppressWarnings("unchecked")
		public V next()
		{
			return (V) myMap.myValues[nextSlot()];
		}
	}

	/**
	 * An iterator over the keys
	 */
	public static final class KeyIterator extends SlotIterator implements Iterator<String>
	{
		KeyIterator(String2ObjectOpenAddressingHashMap<?> aMap)
		{
			super(aMap);
		}

		public String next()
		{
			return myMap.myKeys[nextSlot()];
		}
	}

	/**
	 * The keys of a map as a set
	 */
	public static final class KeySet extends AbstractSet<String>
	{
		private final String2ObjectOpenAddressingHashMap<?> myMap;

		KeySet(String2ObjectOpenAddressingHashMap<?> aMap)
		{
			myMap = aMap;
		}

		public KeyIterator iterator()
		{
			return new KeyIterator(myMap);
		}

		public int size()
		{
			return myMap.size();
		}

		public boolean contains(Object aKey)
		{
			return myMap.containsKey(aKey);
		}

		public boolean remove(Object aKey)
		{
			if (!contains(aKey))
			{
				return false;
			}
			myMap.remove(aKey);
			return true;
		}

		public void clear()
		{
			myMap.clear();
		}
	}

	/**
	 * One entry of a map: its key and value at the time it was read. setValue writes through.
	 */
	public static final class String2ObjectEntry<V> implements Map.Entry<String, V>
	{
		private final String2ObjectOpenAddressingHashMap<V> myMap;
		private final String myKey;
		private V myValue;

		String2ObjectEntry(String2ObjectOpenAddressingHashMap<V> aMap, String aKey, V aValue)
		{
			myMap = aMap;
			myKey = aKey;
			myValue = aValue;
		}

		public String getKey()
		{
			return myKey;
		}

		public V getValue()
		{
			return myValue;
		}

		public V setValue(V aValue)
		{
			V old = myValue;
			myValue = aValue;
			myMap.put(myKey, aValue);
			return old;
		}

		public boolean equals(Object aOther)
		{
			if (!(aOther instanceof Map.Entry))
			{
				return false;
			}
			Map.Entry<?, ?> other = (Map.Entry<?, ?>) aOther;
			return getKey().equals(other.getKey()) && (myValue == null ? other.getValue() == null : myValue.equals(other.getValue()));
		}

		public int hashCode()
		{
			return myKey.hashCode() ^ (myValue == null ? 0 : myValue.hashCode());
		}

		public String toString()
		{
			return myKey + "=" + myValue;
		}
	}

	/**
	 * An iterator over the entries
	 */
	public static final class MapEntryIterator<V> extends SlotIterator implements Iterator<String2ObjectEntry<V>>
	{
		MapEntryIterator(String2ObjectOpenAddressingHashMap<V> aMap)
		{
			super(aMap);
		}

		@SuppressWarnings("unchecked")
		public String2ObjectEntry<V> next()
		{
			int slot = nextSlot();
			return new String2ObjectEntry<V>((String2ObjectOpenAddressingHashMap<V>) myMap, myMap.myKeys[slot], (V) myMap.myValues[slot]);
		}
	}

	/**
	 * The entries of a map as a set
	 */
	public static final class MapEntrySet<V> extends AbstractSet<String2ObjectEntry<V>>
	{
		private final String2ObjectOpenAddressingHashMap<V> myMap;

		MapEntrySet(String2ObjectOpenAddressingHashMap<V> aMap)
		{
			myMap = aMap;
		}

		public MapEntryIterator<V> mapEntryIterator()
		{
			return new MapEntryIterator<V>(myMap);
		}

		public Iterator<String2ObjectEntry<V>> iterator()
		{
			return mapEntryIterator();
		}

		public int size()
		{
			return myMap.size();
		}
	}
}
