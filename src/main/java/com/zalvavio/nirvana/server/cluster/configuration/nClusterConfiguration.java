/*
 * Holds this realm's cluster definition, a name plus a sorted list of member realms, and persists
 * it through nStorage in cluster.nst under the base directory. The add, delete and updated methods
 * flag each change with setHasChanged. loadState clears the up-to-date flag when a loaded member's
 * unique id is not cluster wide. updateUIDs copies ids learned from a lattice member, and
 * setUpToDate marks every member cluster wide and publishes the local member's id to
 * nClusterEvent.
 */
package com.zalvavio.nirvana.server.cluster.configuration;

import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.nAdmin.nClusterMember;
import com.zalvavio.nirvana.nAdmin.nLatticeEntry;
import com.zalvavio.nirvana.nAdmin.nLatticeMember;
import com.zalvavio.nirvana.server.cluster.io.nClusterRealmConfigRequest;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.storage.nStorage;
import com.zalvavio.nirvana.server.tlr;

import java.io.IOException;
import com.zalvavio.foundation.logger.fLogger;

/**
 * This Class is used to hold the current cluster configuration for this realm.
 * */
public final class nClusterConfiguration extends nStorage implements nClusterRealmConfigRequest
{
	/**
	 * Appended to the base directory with no separator, so that directory must end in one:
	 * "/data/" gives "/data/cluster.nst".
	 */
	private static final String sFile = "cluster.nst";
	public static nClusterConfiguration getInstance()
	{
		return tlr.getInstance().getClusterConfig();
	}
	/**
	 * Cleared by loadState when a member's id is not cluster wide; only setUpToDate sets it true
	 * again.
	 */
	private boolean isUpToDate=true;
	private final SortedVector myMemberRealms = new SortedVector();

	private String myName;
	public nClusterConfiguration(String aBaseDir)
	{
		super(aBaseDir+sFile);
	}

	@Override
	public void close() {}

	public final void setName(String aName)
	{
		this.myName = aName;
	}

	public final boolean isClusterRealm(String realmName)
	{
		return find(realmName) != null;
	}

	public final String getName()
	{
		return myName;
	}

	public final nClusterMember find(String name)
	{
		return (nClusterMember) myMemberRealms.find(name);
	}

	public final nClusterMember get(int index)
	{
		return(nClusterMember) myMemberRealms.elementAt(index);
	}

	public final int size()
	{
		return myMemberRealms.size();
	}

	public final void delete(nClusterMember aEntry)
	{
		// Any exception from the removal is ignored, and the change is still flagged even if the
		// member was not present.
		try { myMemberRealms.remove(aEntry); } catch(Exception e) {}
		setHasChanged();
	}

	public final void updated()
	{
		setHasChanged();
	}

	public final void add(nClusterMember aRequest)
	{
		try
		{
			// A member that find already matches is not added again; the change is flagged either
			// way.
			if(myMemberRealms.find(aRequest)==null)
				myMemberRealms.add(aRequest);
		} catch (Exception e) { 	}
		setHasChanged();
	}

	public final nClusterMember getLocal()
	{
		return find(tlr.getInstance().getLocalRealm());
	}

	@Override
	public String toString()
	{
		StringBuilder aBld = new StringBuilder();
		aBld.append("\t\tCLUSTER Configuration\n\n");
		if(myName!=null)
		{
			aBld.append("Name : ").append(myName).append("\n");
			for(int i=0;i<myMemberRealms.size();i++)
			{
				aBld.append("Member ").append(i).append(") ").append(myMemberRealms.elementAt(i).toString());
			}
		}
		return aBld.toString();
	}

	public boolean isUpToDate()
	{
		return isUpToDate;
	}

	@Override
	public void saveState(fEventOutputStream aStream) throws IOException 
	{
		// The order name, member count, then each member must match what loadState reads back.
		aStream.writeString(myName);
		aStream.writeInt(myMemberRealms.size());
		for(int i=0;i<myMemberRealms.size();i++)
		{
			nClusterMember aMember = (nClusterMember)myMemberRealms.elementAt(i);
			aMember.writeExternal(aStream);
		}
	}

	@Override
	public void loadState(fEventInputStream aStream) throws IOException, ClassNotFoundException 
	{
		myName = aStream.readString();
		int aSz = aStream.readInt();
		for(int i=0;i<aSz;i++)
		{
			nClusterMember aMember = new nClusterMember();
			aMember.readExternal(aStream);
			try {
				// A member that cannot be added is logged as fatal and left out; the remaining
				// members still load.
				myMemberRealms.add(aMember);
				if (!aMember.isUIDClusterWide())
					isUpToDate = false;
			} catch (Exception e) {
				nClusterLogger.println(fLogger.sFatal, e);
			}
		}
		// An empty stored name means no cluster: the name becomes null and every member just read
		// is dropped.
		if(myName.length()==0)
		{
			myName=null;
			myMemberRealms.removeAllElements();
		}
	}

	@Override
	public void reset()
	{
		myName = null;
		myMemberRealms.removeAllElements();
	}

	@Override
	public void clear(){}

	public final void del(int aIdx)
	{
		
		myMemberRealms.remove(aIdx);
		setHasChanged();
	}

	public final void deleteAll()
	{
		myMemberRealms.removeAllElements();
		setHasChanged();
	}

	public void updateUIDs(nLatticeMember aMember)
	{
		SortedVector aEntries = aMember.getEntries();
		for(int i=0;i<aEntries.size();i++)
		{
			nLatticeEntry aEntry = (nLatticeEntry)aEntries.elementAt(i);
			nClusterMember aCMember = find(aEntry.getName());
			if(aCMember!=null)
			{
				// A differing id other than -1 is taken, and for the local member it is first
				// passed to nClusterEvent. Example: stored 5 and entry 7 give 7; entry -1 leaves
				// 5.
				if(aCMember.getUniqueRealmId()!=aEntry.getUID() && aEntry.getUID()!=-1)
				{
					nClusterMember aLocal = getLocal();
					if(aLocal!=null)
					{
						if(aCMember.getName().equals(aLocal.getName()))
						{
							nClusterEvent.setUpId(getName(), aEntry.getUID());
						}
					}
					aCMember.setUniqueRealmId(aEntry.getUID());
				}
				// Any non-negative id marks the member cluster wide, even when it already matched;
				// an id of -1 leaves the flag as it was.
				if(aEntry.getUID()>=0)
					aCMember.setClusterWide(true);
			}
		}
	}

	public void setUpToDate()
	{
		// Every member is marked cluster wide whatever its id.
		for(int i=0;i<myMemberRealms.size();i++)
		{
			nClusterMember aMember = (nClusterMember)myMemberRealms.elementAt(i);
			aMember.setClusterWide(true);
		}
		nClusterMember aLocal = getLocal();
		if(aLocal!=null)
		{
			nClusterEvent.setUpId(aLocal.getName(), aLocal.getUniqueRealmId());
		}
		isUpToDate = true;
	}
}
