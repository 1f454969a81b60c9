package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fException;

/**
 * The fSecureObject interface preprovides the API to 
 * allow an implementing object to support access 
 * control
 * 
 * 
 * 
 */
public interface fSecureObject {
	/** Class version */
	public final static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.8 $";
	
	/**
	 * Adds an ACL to the object allowing the 
	 * specified identity to execute the
	 * action described by the action level
	 * 	
	 * @param oAdder the client to be checked to see if they are allowed to add the new acl
	 * @param oAddee the client to be given the specified permission 
	 * @param iACLLevel the level of the acl (as defined by the implementor)
	 * 
	 * @return if the permission was added
	 * 
	 * @throws fException if the subject is not allowed to add the acl
	 */
	public boolean add(fSubject oAdder, fSubject oAddee, long iACLLevel) throws fException;
	
	/**
	 * Removes an ACL from the object preventing the 
	 * specified identity from executing the
	 * action described by the action level
	 * 	
	 * @param oRemover the client to be checked to see if they are allowed to add the new acl
	 * @param oRemovee the client to be removee the specified permission
	 * @param iACLLevel the level of the acl (as defined by the implementor)
	 * 
	 * @return if the permission was removed
	 * 
	 * @throws fException if the subject is not allowed to remove the acl
	 */
	public boolean remove(fSubject oRemover, fSubject oRemovee, long iACLLevel) throws fException;

	/**
	 * Checks to see if a particular subject is allowed to 
	 * perform a specified action
	 * 
	 * @param oClient the client to check
	 * @param iACLLevel the level of the acl (as defined by the implementor)
	 * @param allow the value returned if user has all access
	 * 
	 * @return true if the subject is allowed to execute the
	 * action at the specified level
	 * 
	 * @throws fException if the action is not recognised or some other
	 * security exception occurs
	 */
	public boolean check(fSubject oClient, long iACLLevel, boolean allow) throws fException;
	
	/**
	 * Returns the name of a specified ACL level
	 * 
	 * @param iACLLevel the level of the acl (as defined by the implementor)
	 * 
	 * @return the name of the ACL
	 */
	public String getACLName(long iACLLevel);
	
	/**
	 * Returns the description of a specified ACL level
	 * 
	 * @param iACLLevel the level of the acl (as defined by the implementor)
	 * 
	 * @return the description of the ACL
	 */
	public String getACLDescription(long iACLLevel);
	
	/**
	 * Returns the names of all the supported ACL levels
	 * 
	 * @return the name of the ACL
	 */
	public String[] getACLNames();
	
	/**
	 * Returns the description of all the supported ACL levels
	 * 
	 * @return the descriptions of the ACL
	 */
	public String[] getACLDescriptions();
	
	/**
	 * Returns the max acess level for this object
	 * 
	 * @return the max level
	 */
	public long getMaxLevel();
	
	/**
	 * Fetches the identitiy that represents all users of the system
	 * the identity
	 */
	public fSubject getEveryone();
}
