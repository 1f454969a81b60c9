/*
 * Keeps ACL groups in a map keyed by lower-cased group name, so every lookup, add and delete is
 * case-insensitive. Each stored group is observed by the store; when a group reports an
 * fDeregisterGroupUpdate, update drops it from the map and stops observing it. Any update from any
 * group is then passed on to the store's own observers with a null argument. All public methods
 * are synchronized on the store.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.fast.String2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.foundation.security.fDeregisterGroupUpdate;
import com.zalvavio.foundation.security.fSubject;

import java.util.Collection;
import java.util.Observable;
import java.util.Observer;

public class nSecurityGroupStore
	extends Observable
	implements Observer {

	/**
	 * A second group whose name differs only in case replaces the first, because both map to the
	 * same lower-cased key.
	 */
	private final String2ObjectOpenAddressingHashMap<fAclGroup>	groups	= new String2ObjectOpenAddressingHashMap<fAclGroup>();

	/**
	 * Any exception, such as a group with a null name, stops the loop; groups added before it stay
	 * and the store is still built.
	 */
	public nSecurityGroupStore(Collection<fAclGroup> list) {
		try {
			for (fAclGroup group : list) {
				addGroup(group);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public synchronized void addGroup(fAclGroup aGroup) {
		groups.put(aGroup.getName().toLowerCase(), aGroup);
		aGroup.addObserver(this);
	}

	public synchronized void addGroupMembers(String[] groupNames, Collection<fSubject> list) {
		for (String g : groupNames) {
			fAclGroup group = groups.get(g.toLowerCase());
			if (group != null) {
				for (fSubject subject : list) {
					// A group subject whose name matches a stored group is swapped for the stored
					// instance, so "Admins" added as a member points at the same object the store
					// tracks.
					if (subject.isGroup() && groups.containsKey(subject.getName().toLowerCase())) {
						subject = groups.get(subject.getName().toLowerCase());
					}
					group.add(subject);
				}
			}
		}
	}

	public synchronized void addGroups(Collection<fAclGroup> list) {
		for (fAclGroup group : list) {
			groups.put(group.getName().toLowerCase(), group);
			group.addObserver(this);
		}
	}

	public synchronized void deleteGroup(fAclGroup g) {
		fAclGroup gr = groups.get(g.getName().toLowerCase());
		if (gr != null) {
			gr.deregister();
			groups.remove(gr.getName().toLowerCase());
		}
	}

	public synchronized void deleteGroups(String[] gr) {
		for (String s : gr) {
			fAclGroup g = groups.get(s.toLowerCase());
			if (g != null) {
				g.deregister();
				groups.remove(s.toLowerCase());
			}
		}
	}

	/**
	 * Member names are passed to remove exactly as given, not lower-cased, unlike group names.
	 */
	public synchronized void deleteGroupMembers(String[] groupNames, String[] names) {
		for (String g : groupNames) {
			fAclGroup group = groups.get(g.toLowerCase());
			if (group != null) {
				for (String s : names) {
					group.remove(s);
				}
			}
		}
	}

	public synchronized fAclGroup getGroup(String name) {
		return groups.get(name.toLowerCase());
	}

	public synchronized Collection<fAclGroup> getGroups() {
		return groups.values();
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized void update(Observable ob, Object o) {
		if (o instanceof fDeregisterGroupUpdate) {
			fDeregisterGroupUpdate aGroupUpdate = (fDeregisterGroupUpdate) o;
			if (aGroupUpdate.getfAclGroup() != null) {
				aGroupUpdate.getfAclGroup().deleteObserver(this);
				groups.remove(aGroupUpdate.getfAclGroup().getName().toLowerCase());
			}
		}
		// Observers are told on every group update, not only on deregistration.
		this.setChanged();
		this.notifyObservers(null);
	}

}
