/*
 * Exposes an fEventDictionary as a Map<String, Object> by delegating to it, so writes through
 * either view show in the other. Keys are turned into strings with toString, so a null key throws
 * NullPointerException. keySet and entrySet throw UnsupportedOperationException, which is why
 * ProtocolHelper.publishEventToList unwraps this type with getDictionary instead of iterating its
 * entries.
 */
package com.zalvavio.nirvana.server.api.extensions;

import com.zalvavio.foundation.base.fEventDictionary;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;


@SuppressWarnings("restriction")
public class fEventDictionaryMap implements Map<String, Object> {

	private final fEventDictionary dictionary;

	public fEventDictionaryMap(fEventDictionary dictionary) {
		this.dictionary = dictionary;
	}

	public fEventDictionary getDictionary() {
		return dictionary;
	}

	@Override
	public int size() {
		return dictionary.getSize();
	}

	@Override
	public boolean isEmpty() {
		return dictionary.getSize() == 0;
	}

	@Override
	public boolean containsKey(Object key) {
		return dictionary.containsKey(key.toString());
	}

	@Override
	public boolean containsValue(Object value) {
		// Linear scan of the dictionary's values, stopping at the first equal one.
		Iterator it = dictionary.getValueIterator();
		while (it.hasNext()) {
			Object next = it.next();
			if (next.equals(value))
				return true;
		}

		return false;
	}

	@Override
	public Object get(Object key) {
		return dictionary.get(key.toString());
	}

	@Override
	public Object put(String key, Object value) {
		// Any previous value is removed before the new one is stored, and that previous value is
		// returned, or null when the key was absent.
		Object original = dictionary.get(key);
		if (original != null) {
			dictionary.remove(key);
		}
		dictionary.put(key, value);
		return original;
	}

	@Override
	public Object remove(Object key) {
		Object original = dictionary.get(key.toString());
		if (original != null) {
			dictionary.remove(key.toString());
		}
		return original;
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> values) {
		// Entries are copied one by one with plain put, and no previous values are returned.
		for (Entry<? extends String, ? extends Object> entry : values
				.entrySet()) {
			dictionary.put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public void clear() {
		dictionary.clear();
	}

	@Override
	public Set<String> keySet() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<Object> values() {
		return dictionary.values();
	}

	@Override
	public Set<java.util.Map.Entry<String, Object>> entrySet() {
		throw new UnsupportedOperationException();
	}

}
