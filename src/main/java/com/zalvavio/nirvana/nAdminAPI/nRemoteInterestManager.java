package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.nAdmin.nRemoteInterestEntry;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <code>nRemoteInterestManager</code> manages the remote interest entries of
 * the channels on a realm server, indicating whether remote servers may send
 * messages to or subscribe on each channel.
 */
public class nRemoteInterestManager implements nPkgCloseListener {

	private final nRealmNode myRealm;
	/**
	 * Local cache of the server's remote interest entries, keyed by channel name. canSend and
	 * canReceive answer only from this map.
	 */
	private final Map<String, nRemoteInterestEntry> channelEntries;

	protected nRemoteInterestManager(nRealmNode myRealm) {
		super();
		this.channelEntries = new HashMap<>();
		this.myRealm = myRealm;
		// Registers for close events, then loads the current entries. If the fetch fails, the
		// trace is printed and the cache starts empty.
		this.myRealm.addCloseListener(this);
		try {
			Iterator<nRemoteInterestEntry> entries = myRealm.mySession.getRemoteInterestEntries();
			while (entries.hasNext()) {
				nRemoteInterestEntry entry = entries.next();
				channelEntries.put(entry.getChannelName(), entry);
			}
		} catch (nBaseClientException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void closed(nRealmNode closingRealm) {
		// Only the close of this manager's own realm clears the cache.
		if (closingRealm.equals(myRealm)) {
			synchronized (channelEntries) {
				channelEntries.clear();
			}
		}
	}

	/**
	 * Adds a new remote interest entry to this server.
	 * 
	 * @param myname
	 *            the name of the channel in which the interest entry will be
	 *            set this must exist in this realm server.
	 * @param canPublish
	 *            indicates that a remote server can send messages to this
	 *            server.
	 * @param canSubscribe
	 *            indicates that a remote server can send new subscriptions to
	 *            this server.
	 * @throws nBaseClientException
	 *             thrown if an error occurs while talking to the server.
	 * @throws nAdminIllegalArgumentException
	 *             if the channel lookup fails. An IllegalArgumentException is
	 *             thrown if the channel is not found or is not a channel.
	 */
	public void add(String myname, boolean canPublish, boolean canSubscribe) throws nBaseClientException, nAdminIllegalArgumentException {
		add(new nRemoteInterestEntry(myname, canPublish, canSubscribe));
	}

	/**
	 * Adds a new remote interest entry to this server.
	 * 
	 * @param entry
	 *            the entry to add.
	 * @throws nAdminIllegalArgumentException
	 *             if the channel lookup fails. An IllegalArgumentException is
	 *             thrown if the channel is not found or is not a channel.
	 * @throws nBaseClientException
	 *             thrown if an error occurs while talking to the server.
	 */

	public void add(nRemoteInterestEntry entry) throws nAdminIllegalArgumentException, nBaseClientException {
		// A missing node or a non-channel raises the unchecked IllegalArgumentException, not
		// nAdminIllegalArgumentException.
		nLeafNode node = (nLeafNode) myRealm.findNode(entry.getChannelName(), true);
		if (node == null)
			throw new IllegalArgumentException("channel node not found : " + entry.getChannelName());
		if (!node.isChannel())
			throw new IllegalArgumentException("cannot add remote interest to a resource which is not a channel");			
		// Only the server is told. channelEntries changes only through update and del.
		myRealm.mySession.addRemoteInterestEntry(entry);
	}

	/**
	 * Adds a collection of remote interest entries to this server. All
	 * channels are checked before any entry is sent.
	 * 
	 * @param entries
	 *            the entries to add.
	 * @throws nAdminIllegalArgumentException
	 *             if a channel lookup fails. An IllegalArgumentException is
	 *             thrown if any channel is not found or is not a channel.
	 * @throws nBaseClientException
	 *             thrown if an error occurs while talking to the server.
	 */
	public void add(Collection<nRemoteInterestEntry> entries) throws nAdminIllegalArgumentException, nBaseClientException {
		// Every channel is checked before anything is sent, so one bad entry means no entries
		// reach the server.
		Iterator<nRemoteInterestEntry> iterator = entries.iterator();
		while (iterator.hasNext()) {
			nRemoteInterestEntry entry = iterator.next();
			nLeafNode node = (nLeafNode) myRealm.findNode(entry.getChannelName(), true);
			if (node == null)
				throw new IllegalArgumentException("channel node not found : " + entry.getChannelName());
			if (!node.isChannel())
				throw new IllegalArgumentException("cannot add remote interest to a resource which is not a channel");			
		}

		myRealm.mySession.addRemoteInterestEntries(entries);
	}

	/**
	 * Removes a remote interest from this server.
	 * 
	 * @param channelName
	 *            the name of the channel in which to remove.
	 * @throws nAdminIllegalArgumentException
	 *             if the channel lookup fails. An IllegalArgumentException is
	 *             thrown if the channel is not found or is not a channel.
	 * @throws nBaseClientException
	 *             thrown if an error occurs while talking to the server.
	 */

	public void remove(String channelName) throws nAdminIllegalArgumentException, nBaseClientException {
		// Only the channel name is taken from the caller. The send and subscribe flags are passed
		// as false.
		remove(new nRemoteInterestEntry(channelName, false, false));
	}

	/**
	 * Removes a remote interest from this realm server.
	 * 
	 * @param entry
	 *            the entry to remove.
	 * @throws nAdminIllegalArgumentException
	 *             if the channel lookup fails. An IllegalArgumentException is
	 *             thrown if the channel is not found or is not a channel.
	 * @throws nBaseClientException
	 *             thrown if an error occurs while talking to the server.
	 */

	public void remove(nRemoteInterestEntry entry) throws nAdminIllegalArgumentException, nBaseClientException {
		nLeafNode node = (nLeafNode) myRealm.findNode(entry.getChannelName(), true);
		if (node == null)
			throw new IllegalArgumentException("channel node not found : " + entry.getChannelName());
		if (!node.isChannel())
			throw new IllegalArgumentException("cannot remove remote interest to a resource which is not a channel");
		myRealm.mySession.removeRemoteInterestEntry(entry);
	}

	/**
	 * Removes a collection of remote interest entries from this server. All
	 * channels are checked before any entry is removed.
	 * 
	 * @param entries
	 *            the entries to remove
	 * @throws nAdminIllegalArgumentException
	 *             if a channel lookup fails. An IllegalArgumentException is
	 *             thrown if any channel is not found or is not a channel.
	 * @throws nBaseClientException
	 *             thrown if an error occurs while talking to the server.
	 */

	public void remove(Collection<nRemoteInterestEntry> entries) throws nAdminIllegalArgumentException, nBaseClientException {
		// As with adding, all channels are validated before any removal is sent.
		Iterator<nRemoteInterestEntry> iterator = entries.iterator();
		while (iterator.hasNext()) {
			nRemoteInterestEntry entry = iterator.next();
			nLeafNode node = (nLeafNode) myRealm.findNode(entry.getChannelName(), true);
			if (node == null)
				throw new IllegalArgumentException("channel node not found : " + entry.getChannelName());
			if (!node.isChannel())
				throw new IllegalArgumentException("cannot remove remote interest to a resource which is not a channel");
		}

		myRealm.mySession.removeRemoteInterestEntries(entries);
	}

	/**
	 * Returns true if a remote host can send to this channel.
	 * 
	 * @param entry
	 *            the channel node to check
	 * @return true if the channel has a remote interest entry that indicates
	 *         messages can be sent, if there is no remote interest, false is
	 *         assumed.
	 */

	public boolean canSend(nLeafNode entry) {
		String channelName = entry.getName();
		// A channel with no cached entry is reported as unable to send.
		synchronized (channelEntries) {
			if (channelEntries.containsKey(channelName)) {
				nRemoteInterestEntry nentry = channelEntries.get(channelName);
				return nentry.canSend();
			}
		}
		return false;
	}

	/**
	 * Returns true if a remote host can receive messages from this channel.
	 * 
	 * @param entry
	 *            the channel node to check
	 * @return true if the channel has a remote interest entry that indicates
	 *         subscription can be made, if there is no remote interest, false
	 *         is assumed.
	 */
	public boolean canReceive(nLeafNode entry) {
		String channelName = entry.getName();
		// A channel with no cached entry is reported as unable to receive.
		synchronized (channelEntries) {
			if (channelEntries.containsKey(channelName)) {
				nRemoteInterestEntry nentry = channelEntries.get(channelName);
				return nentry.canReceive();
			}
		}
		return false;
	}

	/**
	 * Applies each entry's flags through the single-channel update below.
	 */
	protected void update(Iterator<nRemoteInterestEntry> iterator) {
		while (iterator.hasNext()) {
			nRemoteInterestEntry entry = iterator.next();
			update(entry.getChannelName(), entry.canSend(), entry.canReceive());
		}
	}

	protected void del(Iterator<nRemoteInterestEntry> iterator) {
		while (iterator.hasNext()) {
			del(iterator.next().getChannelName());
		}
	}

	protected void del(String channelName) {
		synchronized (channelEntries) {
			channelEntries.remove(channelName);
		}
	}

	protected void update(String channelName, boolean canSend, boolean canReceive) {
		try {
			// Channels that cannot be found in this realm are skipped without error.
			nLeafNode node = (nLeafNode) myRealm.findNode(channelName, true);
			if (node == null)
				return;
			synchronized (channelEntries) {				
				// The key is the node's name, which is what canSend and canReceive look up. An
				// existing entry is changed in place.
				if (channelEntries.containsKey(node.getName())) {
					nRemoteInterestEntry entry = channelEntries.get(node.getName());
					entry.setCanSend(canSend);
					entry.setCanReceive(canReceive);
				} else {
					// The new entry stores the channelName passed in, but it is keyed by the
					// node's name.
					nRemoteInterestEntry entry = new nRemoteInterestEntry(channelName, canSend, canReceive);
					channelEntries.put(node.getName(), entry);
				}
			}
		} catch (nAdminIllegalArgumentException e) {
			// the channel could not be looked up, nothing to update
		}
	}

}
