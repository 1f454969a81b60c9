/*
 * Holds durables indexed both by unique id and by name; put and remove update both maps, so either
 * lookup finds the same object.
 */
package com.zalvavio.nirvana.server.store.durable;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.collections.fast.String2ObjectOpenAddressingHashMap;

import java.util.Collection;

public class nDurableCollection {
	private final String2ObjectOpenAddressingHashMap<nDurableImpl> lookupByName= new String2ObjectOpenAddressingHashMap<nDurableImpl>();
	private final Long2ObjectOpenAddressingHashMap<nDurableImpl> lookupById;

	nDurableCollection() {
		lookupById = new Long2ObjectOpenAddressingHashMap<nDurableImpl>();
	}

	public void close() {
		lookupById.clear();
		lookupByName.clear();
	}

	/**
	 * Counts only the id map, as does iterator, which returns that map's values rather than an
	 * Iterator.
	 */
	public int size() {
		return lookupById.size();
	}

	public Collection<nDurableImpl> iterator() {
		return lookupById.values();
	}

	/**
	 * Returns the name map's previous entry for this name; the id map's previous entry is not
	 * returned.
	 */
	public nDurableImpl put(nDurableImpl d) {
		lookupById.put(d.getUniqueId(), d);
		return lookupByName.put(d.getName(), d);
	}

	public void remove(nDurableImpl d) {
		lookupById.remove(d.getUniqueId());
		lookupByName.remove(d.getName());
	}

	public nDurableImpl get(long id) {
		return lookupById.get(id);
	}

	public nDurableImpl get(String name) {
		return lookupByName.get(name);
	}
}
