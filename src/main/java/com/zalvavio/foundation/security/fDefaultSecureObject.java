package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fBaseTransportObject;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

/**
 * 
 * Default implementation of {@link fSecureObject}. Simple ACL implementation
 * which secured on the UID(user) and GID(host). Adding to the list will overide
 * previous instances of entries containing the same UID and GID values
 * 
 */
public class fDefaultSecureObject extends fBaseTransportObject implements fSecureObject, Observer
{
    /**
     * Class Version
     */
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.59 $";

    public static final long ACL_ALL_PERMISSIONS = 0xFFFFFFFF;
    public static final long ACL_DEFAULT_ENTRY = 0;
    public static final int ACL_ADD = (int) java.lang.Math.pow(2, 0);
    public static final int ACL_REMOVE = (int) java.lang.Math.pow(2, 1);
    public static final int ACL_LIST = (int) java.lang.Math.pow(2, 2);
    public static final int ACL_ADMIN = (int) java.lang.Math.pow(2, 3);
    public static final long MAX_LEVEL = ACL_ADMIN;

    protected static final String[] ACL_NAMES = { "Add Permission", "Remove Permission", "List Permissions", "Full Privileges" };
    protected static final String[] ACL_DESCRIPTIONS = { "Add permissions to subjects", "Remove permissions from subjects", "List a subject permissions", "Set all privileges" };
    
    /**
     * 
     * Returns a fSubject which identifies the superuser on the logged in engine.
     * This subject will pass any security checks for admin operations without
     * explicitly having to add an ACL Entry
     * 
     * @return A fSubject which identifies the superuser
     */
    public static fSubject getSuperUser()
    {
        return fSecurityManager.getInstance().getSuperUser();
    }

    /**
     * 
     * Returns a fSubject which identifies the superuser on the passed in engine.
     * This subject will pass any security checks for admin operations without
     * explicitly having to add an ACL Entry
     * 
     * @param theRealm the engine name to construct the superuser for.
     * @return A fSubject which identifies the superuser for a passed in engine.
     */
    public static fSubject getSuperUser(String theRealm)
    {
        return fSecurityManager.getInstance().getSuperUser(theRealm);
    }

    /**
     * 
     * Returns the default superuser of this engine, the one getSuperUser()
     * returns.
     * 
     * @return A fSubject which identifies the default superuser
     */
    public static fSubject getDefaultSuperUser()
    {
        return fSecurityManager.getInstance().getSuperUser();
    }

    /**
     * 
     * Returns every subject with superuser rights: the default superuser
     * first, then the administrators of the engine.
     * 
     * @return The superuser subjects
     */
    public static Vector<fSubject> getSuperUsers()
    {
        Vector<fSubject> users = new Vector<fSubject>();
        fSubject su = getSuperUser();
        users.add(su);
        for (fSubject admin : getAdmins())
        {
            if (!admin.getName().equalsIgnoreCase(su.getName()))
            {
                users.add(admin);
            }
        }
        return users;
    }

    /**
     * 
     * Returns a fSubject which identifies everyone. These permissions are
     * applied by default to every object that extends this class.
     * 
     * @return A subject which identifies everyone.
     */
    public static fSubject getEveryoneUser()
    {
        return fSecurityManager.getInstance().getEveryoneUser();
    }
    
    /**
     *  
     * @return The everyone group
     */
    public static fSubject getEveryoneGroup()
    {
    	return fSecurityManager.getInstance().getEveryoneGroup();
    }

    /**
     * 
     * Returns the subjects which identify the administrators of the
     * engine. These permissions are applied by default to every object that
     * extends this class.
     * 
     * @return The subjects which identify the administrators.
     */
    public static Vector<fSubject> getAdmins()
    {
        return fSecurityManager.getInstance().getAdmins();
    }
    
    private fSubject myDefaultCaller = null;
    private fAclList myACL = null;
    protected static fSecurityGroupManager securityManager = null;
    
    //this is used transiently in situations where we do not care about everyone
    protected transient boolean ignoreEveryonePermission = false; 
    

    public static void setSecurityManager(fSecurityGroupManager manager)
    {
        securityManager = manager;
    }
    
    /**
     * 
     * The ACLProtectedObject does not maintain a default caller. Any additions
     * to its ACLList must receive a specified Creator
     */
    public fDefaultSecureObject()
    {
        this(false);
    }

    /**
     * 
     * The ACLProtectedObject does not maintain a default caller. Any additions
     * to it's ACLList must receive a specified Creator
     * 
     * @param useAdmin If true the default FUSIONADMIN entry will be added to
     *            the ACL
     */
    public fDefaultSecureObject(boolean useAdmin)
    {
        this(useAdmin, true);
    }

    /**
     * 
     * The ACLProtectedObject does not maintain a default caller. Any additions
     * to it's ACLList must receive a specified Creator
     * 
     * @param useAdmin If true the default FUSIONADMIN entry will be added to
     *            the ACL
     * @param includeDefaults If true DEFAULT_ENTRY and FUSIONADMIN entries will
     *            be added to the list
     */
    public fDefaultSecureObject(boolean useAdmin, boolean includeDefaults)
    {
        this(useAdmin, includeDefaults, null);
    }

    /**
     * 
     * The ACLProtectedObject does not maintain a default caller. Any additions
     * to it's ACLList must receive a specified Creator
     * 
     * @param useAdmin If true the default FUSIONADMIN entry will be added to
     *            the ACL
     * @param includeDefaults If true DEFAULT_ENTRY and FUSIONADMIN entries will
     *            be added to the list
     *@param securityGroupManager the security manager 
     */
    public fDefaultSecureObject(boolean useAdmin, boolean includeDefaults, fSecurityGroupManager securityGroupManager)
    {
        if (securityGroupManager != null)
            securityManager = securityGroupManager;
        myACL = new fAclList();
        try
        {
            if (useAdmin)
                myACL.add(fDefaultSecureObject.getSuperUser(), ACL_ADMIN | ACL_ADD);
            
            if (includeDefaults)
                if (myACL.get(fDefaultSecureObject.getEveryoneGroup()) == null)
                    myACL.add(getEveryoneGroup(), ACL_DEFAULT_ENTRY);
            
            if (useAdmin)
            {
                Enumeration admins = fDefaultSecureObject.getAdmins().elements();
                while (admins.hasMoreElements())
                {
                    fSubject s = (fSubject) admins.nextElement();
                    if (myACL.find(s) != null)
                        myACL.remove(s);

                    myACL.add(s, ACL_ADMIN);
                }
            }
            
            myACL.addObserver(this);
                       
            myACL = updateGroupReferences();
        }
        catch (Exception e)
        {
            fLogger.log.report(fLogger.sFailure, e);
        }
        init();
    }

    /**
     * 
     * Construct an ACLprotectedObject instance using a default
     * <code>fSubject</code>.
     * 
     * @param theDefaultCaller The <code>fSubject</code> to maintain as the
     *            default caller.
     */
    public fDefaultSecureObject(fSubject theDefaultCaller)
    {
        this();
        myDefaultCaller = theDefaultCaller;
    }

    /**
     * Replace the contents of the ACL with the entries of the given list
     * 
     * @param theList <code>fAclList</code> new list
     * @param check passed on when each entry is added
     */
    public void setACL(fAclList theList, boolean check)
    {
        synchronized (myACL)
        {
            synchronized (theList)
            {
                myACL.clear();
                Iterator iter = theList.getIterator();
                while (iter.hasNext())
                    myACL.add((fAclEntry) iter.next(), check);
            }
        }
    }

    public void setACL(fAclList theList)
    {
        setACL(theList, true);
    }

    public fAclList updateGroupReferences()
    {
        if (securityManager != null)
        {

            fAclList out = new fAclList();
            Iterator iter = myACL.getIterator();
            while (iter.hasNext())
            {
                fAclEntry entry = (fAclEntry) iter.next();
                if (entry.getSubject().isGroup())
                {
                    fAclGroup realRef = securityManager.getGroup(entry.getSubject().getName());
                    if (realRef != null)
                    {
                        out.add(new fAclEntry(realRef, entry.getPriv()));
                    }
                }
                else
                {
                    out.add(entry);
                }
            }
            myACL = out;
            myACL.addObserver(this);
        }
        return myACL;
    }

    /**
     * Clear the ACL and stop observing it before deleting an object
     */
    public void destroy()
    {
        myACL.clear();
        myACL.deleteObserver(this);
    }

    /**
     * 
     * Gets an iterator of Acl Entries
     * 
     * @return an <code>Iterator</code> of <code>fAclEntry</code>
     */
    public Iterator<fAclEntry> getIterator()
    {
        return myACL.getIterator();
    }

    /**
     * Objects that have descended from this class should re-implement to
     * perform those tasks post recovery Can be optionally overriden by second
     * tier programmers
     */
    public void init()
    {
    }

    /**
     * 
     * <p>
     * Retrieves a <code>fAclList</code> containing the Access Control
     * permissions
     * </p>
     * 
     * @return a <code>fAclList</code> containing the Access Control
     *         permissions
     */
    public fAclList getACL()
    {
        return myACL;
    }

    /**
     * Sets the ACL reference
     * 
     * @param list <code>fAclList</code> The new ACL list
     */
    public synchronized void setACLReference(fAclList list)
    {

        myACL = list;

    }

    /**
     * 
     * Clear the contents of the Entries from the ACL
     */
    public void clear()
    {
        myACL.clear();
    }

    /**
     * 
     * <p>
     * Adds an entry to the control ACL.
     * </p>
     * 
     * @param theEntry the Entry you want to add
     * @throws fException an Exception is thrown if unable to add entry to
     *             ACLList
     */
    public void add(fAclEntry theEntry) throws fException
    {
        myACL.add(theEntry);
    }

    /*
     * Add methods
     */
    /**
     * 
     * <p>
     * Adds an entry to the control ACL.
     * </p>
     * 
     * @param theSubject the <code>fSubject</code> that needs to be added to the
     *            ACL list
     * @param thePerms the permissions for the specified
     *            <code>fSubject</code>
     * @return <code>false</code> if there is no default caller or the caller
     *         is not allowed to add
     * @throws fException an Exception is thrown if unable to add entry to
     *             ACLList
     */
    public boolean add(fSubject theSubject, long thePerms) throws fException
    {
        if (myDefaultCaller != null)
            return add(myDefaultCaller, theSubject, thePerms);
        else
            return false;
    }

    /**
     * 
     * <p>
     * Adds an entry to the control ACL.
     * </p>
     * 
     * @param theCaller the <code>fSubject</code> attempting to pass the Access
     *            Control
     * @param theSubject the <code>fSubject</code> that needs to be added to the
     *            ACL list
     * @param thePerms the set of permissions for the specified
     *            <code>fSubject</code>
     * @return <code>false</code> if the caller is not allowed to add
     * @throws fException an Exception is thrown if unable to add entry to
     *             ACLList
     */
    public boolean add(fSubject theCaller, fSubject theSubject, long thePerms) throws fException
    {
        return add(theCaller, theSubject, thePerms, false);
    }

    /**
     * 
     * <p>
     * Adds an entry to the control ACL.
     * </p>
     * 
     * @param theCaller the <code>fSubject</code> attempting to pass the Access
     *            Control
     * @param theSubject the <code>fSubject</code> that needs to be added to the
     *            ACL list
     * @param thePerms the set of permissions for the specified
     *            <code>fSubject</code>
     * @param isForwarded if true the caller's permissions are not checked
     * @return <code>false</code> if the caller is not allowed to add
     * @throws fException an Exception is thrown if unable to add entry to
     *             ACLList
     */
    public boolean add(fSubject theCaller, fSubject theSubject, long thePerms, boolean isForwarded) throws fException
    {
        if (isForwarded)
        {
            return createEntry(theCaller, theSubject, thePerms);
        }
        else if (check(theCaller, ACL_ADD, true))
            return createEntry(theCaller, theSubject, thePerms);
        else
            return false;
    }

    /*
     * createEntry(... thePerms)
     */
    public boolean createEntry(fSubject theCaller, fSubject theSubject, long thePerms)
    {
        fAclEntry e = myACL.find(theSubject);
        if (e != null)
        {
            // Already has all of the requested perms
            if ((e.getPriv() & thePerms) == thePerms)
            {
                return true;
            }
            // Replace the entry with one holding its perms and the new ones
            else
            {
                synchronized (myACL)
                {
                    myACL.remove(e);
                    try
                    {
                        myACL.add(theSubject, e.getPriv() | thePerms);
                    }
                    catch (Exception e1)
                    {
                        fLogger.log.report(fLogger.sFailure, e1);
                    }
                }
                return true;
            }
        }
        else
        {
            try
            {
                synchronized (myACL)
                {
                    myACL.add(theSubject, ACL_DEFAULT_ENTRY | thePerms);                    
                }
            }
            catch (Exception e1)
            {
                fLogger.log.report(fLogger.sFailure, e1);
            }
            return true;
        }
    }

    /*
     * find methods
     */
    public boolean contains(fSubject theSubject)
    {
    	boolean contains = false;
        synchronized (myACL)
        {
        	contains = myACL.find(theSubject) !=null;
        }
        return contains;
    }

    public fAclEntry get(fSubject theSubject)
    {
    	fAclEntry entry = null;
        synchronized (myACL)
        {
        	 entry = myACL.find(theSubject);
        }
       return entry;
    }

    /*
     * Remove methods
     */
    public void remove(String theName)
    {
        myACL.remove(theName);
    }

    public void remove(fSubject theSubject)
    {
        myACL.remove(theSubject.toString());
    }

    public boolean remove(fAclEntry e)
    {
        return (myACL.remove(e) != null);
    }

    /**
     * Removes the given permissions for the passed in <code>fSubject</code>
     * using the default caller.
     * 
     * @param theSubject
     * @param thePerms
     * @return <code>false</code> if there is no default caller, no entry or
     *         the caller is not allowed to remove
     * @throws fException
     */
    public boolean remove(fSubject theSubject, long thePerms) throws fException
    {
        if (myDefaultCaller != null)
            return remove(myDefaultCaller, theSubject, thePerms);
        else
            return false;
    }

    /**
     * Removes the given permissions for the passed in <code>fSubject</code>.
     * 
     * @param theCaller
     * @param theSubject
     * @param thePerms
     * @return <code>false</code> if there is no entry or the caller is not
     *         allowed to remove
     * @throws fException
     */
    public boolean remove(fSubject theCaller, fSubject theSubject, long thePerms) throws fException
    {
        if (check(theCaller, fDefaultSecureObject.ACL_REMOVE, true))
        {
            synchronized (myACL)
            {
                // we need to find the full csi entry
                fAclEntry e = myACL.find(theSubject);

                if (e == null)
                {
                    return false;
                }

                else if (thePerms == fDefaultSecureObject.ACL_ALL_PERMISSIONS)
                {
                    myACL.remove(theSubject);
                }
                else
                {
                    long entryPerms = e.getPriv();
                    // only remove the perms that are actually set
                    if ((entryPerms & thePerms) == 0)
                    {
                        return true;
                    }
                    else
                    {
                        entryPerms = entryPerms & ~thePerms;
                        e.setPriv(entryPerms);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 
     * Looks for ACL entry which matches the specified <code>fSubject</code>.ACL
     * entries marked as DEFAULT or with a wildcard can be allowed to match to
     * allow popular entries such as ANYONE and FUSIONADMIN to operate. Wildcard
     * entries in fSubject field are also allowed to match by using a '*' in the
     * field. A failed check is always logged.
     * 
     * @param theSubject the <code>fSubject</code> to look for in the ACL list
     * @param thePerm the set of permissions
     * @param checkAdmins check the admin group or not
     */
    public boolean check(fSubject theSubject, long thePerm, boolean checkAdmins)
    {
    	return check(theSubject,  thePerm,  true, checkAdmins);
    }
    /**
     * 
     * Looks for ACL entry which matches the specified <code>fSubject</code>.ACL
     * entries marked as DEFAULT or with a wildcard can be allowed to match to
     * allow popular entries such as ANYONE and FUSIONADMIN to operate. Wildcard
     * entries in fSubject field are also allowed to match by using a '*' in the
     * field
     * 
     * @param theSubject the <code>fSubject</code> to look for in the ACL list
     * @param thePerm the set of permissions
     * @param logFailure if true failed check will be logged
     * @param checkAdmins check the admin group or not
     * @return <code>false</code> if the caller does not have the necessary
     *         permissions
     */
    public boolean check(fSubject theSubject, long thePerm, boolean logFailure, boolean checkAdmins)
    {
        boolean ret = doCheck(theSubject, thePerm);
        if (!ret)
        {
            if ((!ignoreEveryonePermission) && (!ret))
            {
                ret = doCheck(getEveryone(), thePerm);
            }
        }
        // check admins
        if ((!ret) && (checkAdmins))
        {
            ret = doCheckOld(fDefaultSecureObject.getAdmins(), theSubject);
        }
        if (logFailure && (!ret) && fLogger.canLog(fLogger.sSuccess))
        {
            fLogger.log.report(fLogger.sSuccess,"Subject : " + theSubject.toString() + " failed " + getACLName(thePerm) + " Perm : " + thePerm);
            String dbg = "Beginning dump for ACL \n\n";
            dbg = dbg + myACL.toString();
            fLogger.log.report(fLogger.sSuccess,dbg);
        }

        return ret;
    }

    /**
     * return the name of the lowest perm bit set
     */
    public String getACLName(long perms)
    {
        int shifts = 0;
        long bits = perms;
        while (((bits & 1) == 0) && (shifts < 64))
        {
            shifts++;
            bits = (bits >> 1);
        }
        if (shifts < getACLNames().length) return getACLNames()[shifts];
        return "Unknown Permission : Value = " + perms;
    }

    /**
     * return the description of the lowest perm bit set
     */
    public String getACLDescription(long perms)
    {
        int shifts = 0;
        long bits = perms;
        while (((bits & 1) == 0) && (shifts < 64))
        {
            shifts++;
            bits = (bits >> 1);
        }
        if (shifts < getACLDescriptions().length) return getACLDescriptions()[shifts];
        return "Unknown Permission Description : Value = " + perms;
    }

    public String[] getACLNames()
    {
        return ACL_NAMES;
    }

    public String[] getACLDescriptions()
    {
        return ACL_DESCRIPTIONS;
    }

    public long getMaxLevel()
    {
        return MAX_LEVEL;
    }

    public fSubject getEveryone()
    {
        return fDefaultSecureObject.getEveryoneGroup();
    }

    private boolean doCheck(fSubject theSubject, long thePerm)
    {
        return myACL.checkPerms(theSubject, thePerm);
    }

    // Looks for the user in the admin list, matching '*' wildcards for user or host
    private boolean doCheckOld(Vector<fSubject> groupVector, fSubject user)
    {
        String userName = user.getUser();
        String hostName = user.getHost();
        for (int m = 0; m < groupVector.size(); m++)
        {
            fSubject tempAuth = groupVector.elementAt(m);
            String groupUser = tempAuth.getUser();
            String groupHost = tempAuth.getHost();
            if (userName.equalsIgnoreCase(groupUser) && (hostName.equalsIgnoreCase(groupHost))) return true;
            if (groupHost.compareTo("*") == 0)
            {
                if (groupUser.compareTo(userName) == 0) return true;
            }
            else if (groupUser.compareTo("*") == 0)
            {
                if (groupHost.equalsIgnoreCase(hostName)) return true;
            }
        }
        return false;
    }

    /**
     * 
     * @param theIn
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public void readExternal(fEventInputStream theIn) throws IOException, ClassNotFoundException
    {
        try
        {
            if (theIn.readBoolean())
            {
                myDefaultCaller = new fSubject();
                myDefaultCaller.readExternal(theIn);
            }
            else
                myDefaultCaller = null;
            myACL = new fAclList();
            myACL.readExternal(theIn);
            myACL.addObserver(this);
           
            myACL = updateGroupReferences();
        }
        catch (ClassNotFoundException e)
        {
            throw new ClassNotFoundException(e.toString());
        }
        catch (Exception e)
        {
            throw new IOException(e.toString());
        }
    }

    /**
     * 
     * @param theOut
     * @throws IOException
     */
    public void writeExternal(fEventOutputStream theOut) throws IOException
    {
        if (myDefaultCaller != null)
        {
            theOut.writeBoolean(true);
            myDefaultCaller.writeExternal(theOut);
        }
        else
            theOut.writeBoolean(false);
        myACL.writeExternal(theOut);
    }

    public void update(Observable o, Object arg)
    {

    }
}
