/*
 * Keeps a local cache of remote interest entries keyed by channel name and sends add and remove
 * requests to the realm's session. The cache is seeded from the session at construction; after
 * that it changes only through the protected update and del methods and through closed, and
 * canSend and canReceive read from it. The public add and remove methods change only the session,
 * never the cache. They check that each name resolves to a channel node before calling the
 * session, and the bulk forms check every entry first, so one bad name means nothing is sent.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.nAdmin.nRemoteInterestEntry;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class nRemoteInterestManager implements nPkgCloseListener {
    private final nRealmNode myRealm;
    /**
     * Every method except the constructor synchronizes on this map before reading or changing it.
     */
    private final Map<String, nRemoteInterestEntry> channelEntries = new HashMap<String, nRemoteInterestEntry>();

    protected nRemoteInterestManager(nRealmNode aRealm) {
        myRealm = aRealm;
        myRealm.addCloseListener(this);
        try {
            // If reading the session's entries fails, the stack trace is printed and the manager
            // starts with an empty cache.
            Iterator iter = myRealm.mySession.getRemoteInterestEntries();
            while (iter.hasNext()) {
                nRemoteInterestEntry entry = (nRemoteInterestEntry) iter.next();
                // If two entries share a channel name, the later one replaces the earlier.
                channelEntries.put(entry.getChannelName(), entry);
            }
        } catch (nBaseClientException e) {
            e.printStackTrace();
        }
    }

    /**
     * Add a nRemoteInterestEntry to the session.
     * @param aChannelName channel name
     * @param canSend  flag to allow sending
     * @param canReceive flag to allow receiving
     * @throws nBaseClientException
     * @throws nAdminIllegalArgumentException
     */
    public void add(String aChannelName, boolean canSend, boolean canReceive) throws nBaseClientException, nAdminIllegalArgumentException {
        add(new nRemoteInterestEntry(aChannelName, canSend,canReceive));
    }
    /**
     * Add a nRemoteInterestEntry to the session
     * @param anEntry nRemoteInterestEntry
     * @throws nAdminIllegalArgumentException
     * @throws nBaseClientException
     */
    public void add(nRemoteInterestEntry anEntry) throws nAdminIllegalArgumentException, nBaseClientException {
        // An unknown name or a node that is not a channel raises an IllegalArgumentException
        // before the session is contacted.
        nLeafNode channel = (nLeafNode)myRealm.findNode(anEntry.getChannelName(), true);
        if(channel==null) throw new IllegalArgumentException("channel node not found : "+anEntry.getChannelName());
        if (!channel.isChannel()) throw new IllegalArgumentException("cannot add remote interest to a resource which is not a channel");
        myRealm.mySession.addRemoteInterestEntry(anEntry);
    }
    
    /**
     * Add a list remote interest channel entries in bulk.
     * @param entries
     * @throws nAdminIllegalArgumentException
     * @throws nBaseClientException
     */
    public void add(Collection<nRemoteInterestEntry> entries) throws nAdminIllegalArgumentException, nBaseClientException  {
    	// Validation runs over the whole collection before the single bulk call, so the session
    	// receives either every entry or none of them.
    	for(nRemoteInterestEntry entry : entries) {
    		nLeafNode channel = (nLeafNode)myRealm.findNode(entry.getChannelName(), true);
    		if(channel==null) throw new IllegalArgumentException("channel node not found : "+entry.getChannelName());
            if (!channel.isChannel()) throw new IllegalArgumentException("cannot add remote interest to a resource which is not a channel");
    	}
    	myRealm.mySession.addRemoteInterestEntries(entries);
    }

    /**
     * Removes a nRemoteInterestEntry from the session
     * @param aChannelName channel name
     * @throws nAdminIllegalArgumentException
     * @throws nBaseClientException
     */
    public void remove(String aChannelName) throws nAdminIllegalArgumentException, nBaseClientException {
        // The entry's flags are set to false; the checks in remove read only the channel name.
        remove(new nRemoteInterestEntry(aChannelName, false, false));
    }
    /**
     * Removes a nRemoteInterestEntry from the session
     * @param anEntry  nRemoteInterestEntry
     * @throws nAdminIllegalArgumentException
     * @throws nBaseClientException
     */
    public void remove(nRemoteInterestEntry anEntry) throws nAdminIllegalArgumentException, nBaseClientException {
    	nLeafNode channel = (nLeafNode)myRealm.findNode(anEntry.getChannelName(), true);
    	if(channel==null) throw new IllegalArgumentException("channel node not found : "+anEntry.getChannelName());
        if (!channel.isChannel()) throw new IllegalArgumentException("cannot remove remote interest to a resource which is not a channel");
        myRealm.mySession.removeRemoteInterestEntry(anEntry);
    }
    /**
     * Remove list of remote interest channel entries in bulk.
     * @param entries
     * @throws nAdminIllegalArgumentException
     * @throws nBaseClientException
     */
    public void remove(Collection<nRemoteInterestEntry>  entries) throws nAdminIllegalArgumentException, nBaseClientException {
    	for(nRemoteInterestEntry entry : entries) {
    		nLeafNode channel = (nLeafNode)myRealm.findNode(entry.getChannelName(), true);
    		if(channel==null) throw new IllegalArgumentException("channel node not found : "+entry.getChannelName());
            if (!channel.isChannel()) throw new IllegalArgumentException("cannot remove remote interest to a resource which is not a channel");
    	}
    	myRealm.mySession.removeRemoteInterestEntries(entries);
    }

    /**
     * Can this session send to this tree node
     *  
     * @param aTreeNode the tree node
     * @return boolean 
     */
    public boolean canSend(nLeafNode aTreeNode) {
        String name = aTreeNode.getName();
        synchronized (channelEntries) {
            // A channel with no cached entry reports false, and so does an entry whose send flag
            // is off.
            return channelEntries.containsKey(name) && (channelEntries.get(name)).canSend();
        }
    }

    /**
     * Can this session receive from this tree node
     * 
     * @param aTreeNode the tree node
     * @return boolean 
     */
    public boolean canReceive(nLeafNode aTreeNode) {
        String name = aTreeNode.getName();
        synchronized (channelEntries) {
            return channelEntries.containsKey(name) && (channelEntries.get(name)).canReceive();
        }
    }

    /**
     * Each entry goes through update(String, boolean, boolean), so entries for channels the realm
     * cannot find are skipped.
     */
    protected void update(Iterator<nRemoteInterestEntry> anIter) {
        while (anIter.hasNext()) {
            nRemoteInterestEntry entry = anIter.next();
            update(entry.getChannelName(), entry.canSend(), entry.canReceive());
        }

    }

    /**
     * Removes cached entries by channel name; names not in the cache are ignored by the map.
     */
    protected void del(Iterator<nRemoteInterestEntry> anIter)
	{
		while(anIter.hasNext())
		{
			nRemoteInterestEntry entry = (nRemoteInterestEntry) anIter.next();
			del(entry.getChannelName());
		}
		
	}
	
	protected void del(String aChannel) 
	{
		synchronized (channelEntries) {
			channelEntries.remove(aChannel);
		}
	}
	
    protected void update(String aChannel, boolean canSend, boolean canReceive) {
        try {
            // A lookup that throws nAdminIllegalArgumentException is caught below, so that entry
            // is silently not applied.
            nLeafNode channel = (nLeafNode)myRealm.findNode(aChannel, true);
            if(channel==null) return;
            synchronized (channelEntries) {
                // An existing entry is changed in place, so code that already holds that entry
                // object sees the new flags. Otherwise a new entry is created from aChannel and
                // stored under the node's name.
                if (channelEntries.containsKey(channel.getName())) {
                    nRemoteInterestEntry entry = (nRemoteInterestEntry) channelEntries.get(channel.getName());
                    entry.setCanSend(canSend);
                    entry.setCanReceive(canReceive);
                } else {
                    nRemoteInterestEntry entry = new nRemoteInterestEntry(aChannel, canSend, canReceive);
                    channelEntries.put(channel.getName(), entry);
                }
            }
        } catch (nAdminIllegalArgumentException e) {
        }
    }

    public void closed(nRealmNode aRealm) {
        // Only the realm this manager was built for clears the cache. The realm reference is
        // final, so the manager keeps pointing at the closed realm and answers false from canSend
        // and canReceive until update is called again.
        if (aRealm.equals(myRealm)) {
            synchronized (channelEntries) {
                channelEntries.clear();
            }
        }

    }
}
