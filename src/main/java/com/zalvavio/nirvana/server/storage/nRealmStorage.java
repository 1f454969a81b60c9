/*
 * Keeps the realms known to this server by name, together with the local and parent realm names,
 * and persists them under realms.nst as local name, parent name, a count, then each realm's
 * external form. Writes to the realm map synchronize on the map, and the ACL updater also bumps a
 * counter that callers can read through realmACLChange. The local realm object is looked up by
 * name on first use and cached.
 */
package com.zalvavio.nirvana.server.storage;

import com.zalvavio.foundation.collections.fast.String2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.tlr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class nRealmStorage extends nStorage
{
	private static final String sFile = "realms.nst";
	
	private final String2ObjectOpenAddressingHashMap<nSecureRealm> realms;
	private	String localRealm;
    private String parentRealm = null;
    private nSecureRealm localRealmNode;
    /**
     * Incremented on every call of updateLocalRealmAcl(String, fAclList), before the ACL
     * comparison, so it also counts calls that change nothing.
     */
    private int myRealmACLChanged;
	
	public nRealmStorage(String rn)
	{
		super(rn+sFile);
		realms = new String2ObjectOpenAddressingHashMap<nSecureRealm>();		
	}
    
	@Override
	public void close()
	{
	}
	
	@Override
	public void clear()
	{
	}
	
	
	@Override
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		ret.append("\t\tREALM Configuration\n\n");
		for (Object o : realms.values()) {
      ret.append(o);
    }
		return(ret.toString());
	}
    
    /**
     * Ends with the map empty, parentRealm null, localRealm empty, and the cached node dropped so
     * getLocalRealmNode looks it up again.
     */
    @Override
    public void reset()
    {
        localRealmNode=null;
        parentRealm = "";
        localRealm  = "";
        this.realms.clear();
        this.parentRealm = null;
        this.localRealm = "";
    }
	
	public int realmACLChange()
	{
		return myRealmACLChanged;
	}
	
	/**
	 * Copies newACL's entries into the named realm while holding both the map's and newACL's
	 * monitors. An entry that fails to add is logged and the remaining entries are still copied.
	 * When the realm already holds this very list, only the changed flag is set.
	 */
	public void updateLocalRealmAcl(String realm, fAclList newACL)
    {
        synchronized(realms)
        {
			myRealmACLChanged++;
            nSecureRealm n = get_nRealm(realm);
            fAclList realmACL = newACL;
            if (n.getACL()==realmACL)
            {
                setHasChanged();
                return;
            }
            synchronized(realmACL)
            {
                n.clear();
                Iterator<fAclEntry> entries = realmACL.getIterator();
                while(entries.hasNext())
                {
                    try
                    {
                        n.add(entries.next());
                    }catch(Exception ex)
                    {
                        fLogger.log.report(fLogger.sWarning,ex);
                    }
                }
            }
            setHasChanged();
        }
    }
	
	public void updateLocalRealmAcl()
    {
        synchronized(realms)
        {
            setHasChanged();
        }
    }
		
	public boolean contains_nRealm(String n)
	{
		return realms.get(n) != null;
	}
	
	public nSecureRealm get_nRealm(String n)
	{
		return realms.get(n);
	}
	
	/**
	 * The realm is keyed by its own getName; the realm argument appears only in log messages. If
	 * put throws, the entry is removed and the put retried once, and a second failure is logged as
	 * a duplicate.
	 */
	public void add_nRealm(String realm, nSecureRealm n)
	{
        synchronized(realms)
        {
			try
			{
				realms.put(n.getName(), n);
			}catch(Exception ex)
			{
				realms.remove(n.getName());
				try
				{
					fLogger.log.report(fLogger.sInformative,"Configuration Manager: Reloading Realms "+realm);
					realms.put(n.getName(), n);
				}catch(Exception ex2)
				{
					fLogger.log.report(fLogger.sFailure,"Configuration Manager: Duplicate Realms detected.."+realm);
				}
			}
        }
		setHasChanged();
	}
	
	public void remove_nRealm(String n)
	{
        synchronized(realms)
        {
    		realms.remove(n);
        }
		setHasChanged();
	}
	
	public int getNumberOfRealms()
	{
		return realms.size();
	}
	
	public void setLocalRealm(String n)
	{
		localRealm = n;
		setHasChanged();
	}
	
	public String getLocalRealm()
	{
		return localRealm;
	}
	
	/**
	 * Acts on the realm returned by getLocalRealmNode, so it depends on the local realm name
	 * having been set and found.
	 */
	public void delLocalAclEntry(String authname)
	{
		
		getLocalRealmNode().remove(authname);
		setHasChanged();
	}
	
    public void setParentRealm(String n)
    {
        parentRealm = n;
        setHasChanged();
    }
    
    public String getParentRealm()
    {
        return parentRealm;
    }
	
	/**
	 * Copies the realms under the map's monitor, so the returned iterator is unaffected by later
	 * adds and removes.
	 */
	public Iterator<nSecureRealm> get_nRealms()
	{
        synchronized(realms)
        {
            ArrayList<nSecureRealm> scratch = new ArrayList<nSecureRealm>();
            for (nSecureRealm realm : realms.values()) {
              scratch.add(realm);
            }
            return (scratch.iterator());
        }
	}
	
	/**
	 * The names of the known realms, copied under the lock like get_nRealms.
	 */
	public List<String> getRealmNames()
	{
        synchronized(realms)
        {
            ArrayList<String> names = new ArrayList<String>();
            for (nSecureRealm realm : realms.values()) {
              names.add(realm.getName());
            }
            return names;
        }
	}

	/**
	 * The cache is cleared only by reset; setLocalRealm leaves any cached node in place.
	 */
	public nSecureRealm getLocalRealmNode()
	{
		if (localRealmNode==null)
		{
			localRealmNode = get_nRealm(localRealm);
		}
		return localRealmNode;
	}
	
	@Override
	public void saveState(fEventOutputStream outs) throws IOException
	{
		// The write order must match loadState: local name, parent name, count, then the realms.
		outs.writeString(localRealm);
		outs.writeString(parentRealm);
		outs.writeInt(realms.size());
		Iterator<nSecureRealm> enums = realms.values().iterator();
		while (enums.hasNext())
		{
			enums.next().writeExternal(outs);
		}
	}

	@Override
	public void loadState(fEventInputStream ins) throws IOException, ClassNotFoundException
	{
		// Realms are added to the current map without clearing it first.
		localRealm = ins.readString();
		parentRealm = ins.readString();
		int numr;
		numr = ins.readInt();
		for (int e = 0; e < numr; e++)
		{
			// Each realm is built with the server's security group manager before its fields are
			// read.
			nSecureRealm nry = new nSecureRealm(tlr.getInstance().getSecurityGroupManager());
			nry.readExternal(ins);
			realms.put(nry.getName(), nry);					
		}
	}
}
