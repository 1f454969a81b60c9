package com.zalvavio.foundation.security;

import com.zalvavio.foundation.collections.fast.String2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

/** fAclList.java:Impl access control list for server.
  *
  * This class implements a basic Access Control List for the Server.
  */

public class fAclList extends Observable implements Observer{
   
	private static final fAclEntryFactory sMyFactory = fAclEntryFactory.getInstance();
   private final String2ObjectOpenAddressingHashMap<fAclEntry> myACL;
   private final String2ObjectOpenAddressingHashMap<fAclEntry>  myHostLookup;
   private final String2ObjectOpenAddressingHashMap<fAclEntry>  myNameLookup;
   private final String2ObjectOpenAddressingHashMap<fAclGroup> myGroups;
   private fAclEntry myWildcardEntry;
    
    public fAclList() {
      	myACL = new String2ObjectOpenAddressingHashMap<fAclEntry>();
      	myHostLookup = new String2ObjectOpenAddressingHashMap<fAclEntry>();
      	myNameLookup = new String2ObjectOpenAddressingHashMap<fAclEntry>();
      	myGroups = new String2ObjectOpenAddressingHashMap<fAclGroup>();
        myWildcardEntry = null;
    }

   //****************************************************************/
   // Copy the entries into a new ACLList.
   //****************************************************************/
   public synchronized fAclList getClone() {
      fAclList mTmp = new fAclList();
      fAclEntry entry;
      for ( Iterator iter = getIterator(); iter.hasNext(); ) {
         entry = (fAclEntry) iter.next();
         mTmp.myACL.put(entry.getSubject().getName(), entry);
      }
      for (fAclEntry hostEntry : myHostLookup.values()) {
         mTmp.myHostLookup.put(hostEntry.getSubject().getHost(), hostEntry);
      }
      for (fAclEntry nameEntry : myNameLookup.values()) {
         mTmp.myNameLookup.put(nameEntry.getSubject().getUser(), nameEntry);
      }
      for (fAclGroup group : myGroups.values()) {
         mTmp.myGroups.put(group.getName(), group);
      }
      mTmp.myWildcardEntry = myWildcardEntry;
      return mTmp;
   }

    /**
     * Reset the ACL.
     */
    public synchronized void clear() {
        //unregister group updates for observation if this is the case
        for (fAclGroup group : myGroups.values()) {
            try {
                group.deleteObserver(this);
            }
            catch (Exception ob) {
                //not observing this object, ignore for now
            }
        }
        myHostLookup.clear();
        myNameLookup.clear();
        final Iterator<fAclEntry> i = myACL.values().iterator();
        fAclEntry entry;

        while (i.hasNext()) {
            entry = i.next();
            fAclEntryFactory.getInstance().delEntry(entry.getSubject(), entry.getPriv());
        }
        
        myACL.clear();
        myWildcardEntry = null;
    }

   /**
     * This function will Add an ACL entry to the List for the specified Subject and
     * the specified permission value.
     *
     * If there is a preexisting entry for the specified Subject, the entry will be replaced.
     *
     * @param	pSubject	the Subject this permission entry applies to.
     * @param	pPriv		the permission value for this permission entry.
     *
     * @return	(none).
     *
     */
	public synchronized void add(final fSubject pSubject, final long pPriv) {
		add(new fAclEntry(pSubject, pPriv));
	}

	/**
	 * This function will Add an ACL entry to the List based on the values present in the
	 * supplied fAclEntry.
	 * @param pEntry
	 */
	public synchronized void add(final fAclEntry pEntry) {

		add(pEntry, true);
	}

	/**
	 * This function will Add an ACL entry to the List based on the values present in the
	 * supplied fAclEntry.
	 * @param pEntry
	 */
	public synchronized void add(final fAclEntry pEntry, boolean pRegisterForObserver) {
		fAclEntry mTmpACL = myACL.get(pEntry.getSubject().getName());
		// remove any previous entries from the ACL LOOKUP 
		if (mTmpACL != null) {
			fAclEntryFactory.getInstance().delEntry(pEntry.getSubject(), mTmpACL.getPriv());
			myACL.remove(pEntry.getSubject().getName());
			if (mTmpACL.getSubject().isGroup()) {
				myGroups.remove(mTmpACL.getSubject().getName());
			}
		}

		if (!(pEntry.getSubject() instanceof fAclGroup)) {
			myACL.put(pEntry.getSubject().getName(), sMyFactory.createEntry(pEntry.getSubject(), pEntry.getPriv()));
			if (pEntry.getSubject().getName().equals("*@*")) {
				myWildcardEntry = pEntry;
			} else if (pEntry.getSubject().getUser().equals("*")) {
				myHostLookup.put(pEntry.getSubject().getHost(), pEntry);
			} else if (pEntry.getSubject().getHost().equals("*")) {
				myNameLookup.put(pEntry.getSubject().getUser(), pEntry);
			}
		} else {
			myACL.put(pEntry.getSubject().getName(), new fAclEntry(pEntry.getSubject(), pEntry.getPriv()));
			if (pEntry.getSubject().isGroup()) {
				final fAclGroup mGroup = (fAclGroup) pEntry.getSubject();
				if (pRegisterForObserver && shouldRegisterForUpdate(mGroup)) {
					mGroup.addObserver(this);
				}
				myGroups.put(mGroup.getName(), mGroup);
			}
		}
	}

    private boolean shouldRegisterForUpdate(fAclGroup pGroup) {
        return !pGroup.getName().equalsIgnoreCase(fSecurityManager.getInstance().getEveryoneGroup().getName());
    }
    
    /**
     * This function will return the fAclEntry belonging to the Supplied fSubject
     *
     * @param	pSubject	the Subject to find.
     *
     * @return	the permission entry if found, or null if not found.
     */
    public fAclEntry get(fSubject pSubject) {

        return find(pSubject);
    }

    /**
     * This function will remove the fAclEntry belonging to the Supplied fSubjects name
     *
     * @param	pSubject	the Subject to remove.
     *
     * @return	the permission entry if found, null if not.
     */
    public fAclEntry remove(fSubject pSubject) {

        return remove(pSubject.getName());
    }

	/**
	 * This function will remove the fAclEntry belonging to the Supplied fSubjects name
	 * @param pEntry
	 * @return
	 */
	public fAclEntry remove(final fAclEntry pEntry) {

		return remove(pEntry.getSubject());
	}
	
    /**
	 * This function will remove the fAclEntry belonging to the Supplied fSubjects name
	 * @param pName
	 * @return the fAclEntry removed if any otherwise null
	 */
	public synchronized fAclEntry remove(final String pName) {
		final fAclEntry entry = myACL.remove(pName);
		// Delete decrements the number of permissions granted
		// on the subject
		if (entry != null) {
			sMyFactory.delEntry(entry.getSubject(), entry.getPriv());
			if (pName.equals("*@*")) {
				myWildcardEntry = null;
			} else if (entry.getSubject().getUser().equals("*")) {
				myHostLookup.remove(entry.getSubject().getHost());
			} else if (entry.getSubject().getHost().equals("*")) {
				myNameLookup.remove(entry.getSubject().getUser());
			} else if (myGroups.containsKey(pName)) {
				myGroups.remove(pName).deleteObserver(this);
			}
		}

		return entry;
    }

    /**
     * This function will search for an ACL entry based on the Subject of the supplied
     * fAclEntry.
     *
     * @param	pEntry	the fAclEntry to find.
     *
     * @return	the permission entry if found, or null if not found.
     *
     */
    public fAclEntry find(fAclEntry pEntry){

	return find(pEntry.getSubject());
    }

    /**
     * This function will return the permission entry belonging to the
     * specified Subject if found, or null if not found.
     *
     * @param	pSubject	the Subject to find.
     *
     * @return	the permission entry if found, or null if not found.
     */
    public fAclEntry find(fSubject pSubject)
    {
		return myACL.get(pSubject.getName());
    }

	public synchronized fAclEntry lookup(final fSubject pSubject) {
		return lookup(pSubject, false);
	}

	public synchronized fAclEntry lookup(final fSubject pSubject, final boolean pStrictAuth) {
		fAclEntry mTmp = myACL.get(pSubject.getName());
		for (Iterator<fAclGroup> anIterator = myGroups.values().iterator(); anIterator.hasNext() && mTmp == null;) {
			final fAclGroup group = anIterator.next();
			if (group.get(pSubject) != null) {
				mTmp = myACL.get(group.getName());
			}
		}

		if (mTmp == null) {
			mTmp = myNameLookup.get(pSubject.getUser());
			if (mTmp == null) {
				mTmp = myHostLookup.get(pSubject.getHost());
			}
			if (!pStrictAuth && mTmp == null) {
				mTmp = myWildcardEntry;
			}
		}
		return mTmp;
	}

    /**
     * This function will return the permission entry belonging to the
     * subject specified by the name supplied, if found, or null if not found.
     *
     * @param	pName	the name of the Subject to find.
     *
     * @return	the permission entry if found, or null if not found.
     */
    public fAclEntry find(final String pName)
    {
    	return myACL.get(pName);
    }

    /**
     * This function returns the number of entries in the ACLList.
     *
     * @return	the number of entries
     */
	public int size() {
		return myACL.size();
	}

    /**
     * This is the toString function for class fAclList.
     *
     * @return	a string containing a representation of this object.
     */
	public synchronized String toString() {
		final StringBuilder mTmp = new StringBuilder();
		int i = 0;
		for (Iterator iterator = myACL.values().iterator(); iterator.hasNext();) {
			final fAclEntry mEntry = (fAclEntry) iterator.next();
			if (mEntry.getSubject() instanceof fAclGroup) {
				final fAclGroup mGroup = (fAclGroup) mEntry.getSubject();
				mTmp.append("Group: ").append(mGroup.toString()).append("\n");
			}
			mTmp.append(i).append(") ").append(mEntry.getSubject().toString()).append(" - ").append(mEntry.getPriv())
					.append(",\n");
			i++;
		}
		return mTmp.toString();
	}

    /**
     * This is the writeExternalCompatible function for class fAclList.  It will write the object to
     * the specified output stream in the compatible format.
     *
     * @param	pOut	the output stream to write ourselves to.
     *
     * @exception	IOException e.
     */
    public synchronized void writeExternalCompatible(final fEventOutputStream pOut) throws IOException {
   	 	pOut.writeInt(myACL.size());
   	 	for (Iterator iterator = myACL.values().iterator(); iterator.hasNext();) {
			final fAclEntry fAclEntry = (fAclEntry) iterator.next();
			fAclEntry.writeExternalCompatible(pOut);
		}
		
    }

    /**
     * This is the writeExternal function for class fAclList.  It will write the object to
     * the specified output stream.
     *
     * @param	pOut	the output stream to write ourselves to.
     *
     * @exception	IOException e.
     */
    public synchronized void writeExternal(final fEventOutputStream pOut) throws IOException {
   	 	pOut.writeInt(myACL.size());
   	 	for (Iterator iterator = myACL.values().iterator(); iterator.hasNext();) {
			final fAclEntry fAclEntry = (fAclEntry) iterator.next();
			fAclEntry.writeExternal(pOut);
		}
		
    }

    /**
     * This is the readExternal function for Class fAclList.  It will read the object from
     * the specified input stream.
     *
     * @param	pIn	the input stream to read ourselves from.
     *
     * @exception	IOException 	e.
     * @exception	ClassNotFoundException	e.
     */
    public void readExternal(final fEventInputStream pIn) throws IOException, ClassNotFoundException {
    	final int mSize=pIn.readInt();
    	fAclEntry mEntry;
    	for (int x=0;x<mSize;x++) {
    		mEntry = new fAclEntry();
    		mEntry.readExternal(pIn);
    		add(mEntry);
    	}
    }
    
    public synchronized Iterator<fAclEntry> excludes(final fAclList pList) {
        final ArrayList<fAclEntry> l = new ArrayList<fAclEntry>();
        fAclEntry entry;
        for (Iterator iter = getIterator(); iter.hasNext();) {
            entry = (fAclEntry) iter.next();
            if (!pList.myACL.containsKey(entry.getSubject().getName())) {
                l.add(entry);
            }
        }
        return l.iterator();
    }

    public synchronized Iterator<fAclEntry> modified(final fAclList pList) {
        final ArrayList<fAclEntry> l = new ArrayList<fAclEntry>();
        fAclEntry entry;
        for (Iterator iter = getIterator(); iter.hasNext();) {
            entry = (fAclEntry) iter.next();
            final fAclEntry tmpEntry = pList.get(entry.getSubject());
            if (tmpEntry != null && tmpEntry.getPriv() != entry.getPriv()) {
                l.add(entry);
            }
        }
        return l.iterator();
    }

    public Iterator<fAclEntry> getIterator() {
        return myACL.values().iterator();
    }

    private boolean checkPermission(final fAclEntry pEntry, final long pPriv)
    {
		return (pEntry != null) && performSecurityCheck(pEntry, pPriv);
    }

    public boolean checkPerms(final fSubject pSubject, final long pPriv){
        return checkPerms(pSubject, pPriv, false);
    }

    /**
	 * @param pSubject
	 * @param pPriv
	 * @param pStrictAuth
	 * @return
	 */
    public boolean checkPerms(final fSubject pSubject, final long pPriv, final boolean pStrictAuth)
    {		
		if (!pStrictAuth) {
			// case 1: check subjects entry, then group entry, 
			// the user entry(default) or host(default) if no entry exists 
			// for the subject
			final boolean mTmp = doPermCheck(pSubject, pPriv, pStrictAuth);
			if (!mTmp) {
				return doPermCheck(new fSubject("*@*"), pPriv, false);
			}
			return mTmp;
		} 
		if (lookup(pSubject, true) != null) {
			return doPermCheck(pSubject, pPriv, pStrictAuth);
		}
		return doPermCheck(new fSubject("*@*"), pPriv, pStrictAuth);
	}

	private synchronized boolean doPermCheck(final fSubject pSubject, final long pPriv, final boolean pStrictAuth) {
		// Check subject entry
		if (checkPermission(myACL.get(pSubject.getName()), pPriv)) {
			return true;
		}
		// Check if subject has access via group membership
		for (Iterator<fAclGroup> anIterator = myGroups.values().iterator(); anIterator.hasNext();) {
			final fAclGroup group = anIterator.next();
			if ((group.lookup(pSubject) != null) && (myACL.get(group.getName()) != null)
					&& performSecurityCheck(myACL.get(group.getName()), pPriv)) {
				return true;
			}
		}
		// check if user has a name wildcarded entry
		if (checkPermission(myNameLookup.get(pSubject.getUser()), pPriv)) {
			return true;
		}
		// check if user has a host wildcarded entry
		if (checkPermission(myHostLookup.get(pSubject.getHost()), pPriv)) {
			return true;
		}
		// last chance, check against wildcard entry
		if (!pStrictAuth) {
			return checkPermission(myWildcardEntry, pPriv);
		}
		// No wildcard permission allowed for STRICT AUTHENTICATION
		return false;
	}

    private boolean performSecurityCheck(final fAclEntry pEntry, final long pPriv) {
		final long mTmpPriv = pEntry.getPriv();
		// bit 8 grants every permission
		if ((mTmpPriv & 8L) == 8L) {
			return true;
            }
		return ((mTmpPriv & pPriv) == pPriv);
    }

	public void update(final Observable o, final Object arg) {
		if (arg instanceof fDeregisterGroupUpdate) {
			final fDeregisterGroupUpdate update = (fDeregisterGroupUpdate) arg;
			remove(update.getfAclGroup());
			try {
				update.getfAclGroup().deleteObserver(this);
			} catch (Exception e) {
				//will occur if you are trying to deregister, aka remove, an acl group from the list 
				//that isnt present
			}
			setChanged();
			notifyObservers(null);
		} else {
			//Force a change
			setChanged();
			notifyObservers(arg);
		}
	}
}
