package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.security.fAclGroup;

import java.util.BitSet;

/**
 * The <code> nChannelACLEntry</code> class represents a user's priviliges on a channel.
 * 
 */
public class nChannelACLEntry extends nACLEntry
{
	// bitset offsets
	private static final int CHANNEL_ADMIN  = 4;
	/**
	 * Bit used to indicate if this user has the ability to publish to the channel.
	 */
	public static final  int CHANNEL_PUB    = 5;
	/**
	 * Bit used to indicate if this user has the ability to subscribe to the channel.
	 */
	public static final  int CHANNEL_SUB    = 6;
	/**
	 * Bit used to indicate if this user has the ability to purge the channel.
	 */
	public static final  int CHANNEL_PURGE  = 7;
	/**
	 * Offset 8 has no getter or setter in this class, but it still travels with any bitset that is
	 * copied or cloned.
	 */
	private static final int CHANNEL_JOIN   = 8;
	/**
	 * Bit used to indicate if this user has the ability to get the last eid on the channel.
	 */
	public static final  int CHANNEL_LAST_EID = 9;
	/**
	 * Bit used to indicate if this user has the ability to pop from the channel.
	 */
	public static final  int CHANNEL_POP = 10;
	/**
	 * Bit used to indicate if this user has the ability to use named subscriptions.
	 */
	public static final  int CHANNEL_NAMED = 11;
	
    /**
     * Creates an nChannelACLEntry to support users in a realm
     * node on the channel.
     * 
     * @param name the name of the user.
     * @param hostname of user. Part of client identification used when assigning realm-default or channel specific permissions.
     * @throws nAdminIllegalArgumentException if the subject name is invalid.
     */
	public nChannelACLEntry(String name, String hostname) throws nAdminIllegalArgumentException
    {
        super(name, hostname);
    }
	/**
     * Creates an nChannelACLEntry to support users in a Realm Node on
     * the channel.
     * 
     * @param name name of user. Part of client identification used when assigning realm-default or channel specific permissions.
     * @throws nAdminIllegalArgumentException if the subject name is invalid.
	 */
	public nChannelACLEntry(String name) throws nAdminIllegalArgumentException
	{
		super(name);
	}
	
    /**
     * Creates an nChannelACLEntry to support a group in a realm
     * node on the channel.
     * 
     * @param aGroup the group to use as the subject for channel operations.
     * @throws nAdminIllegalArgumentException if the subject group is invalid.
     */
	public nChannelACLEntry(nSecurityGroup aGroup) throws nAdminIllegalArgumentException
	{
		super(aGroup);
	}
	
    /**
     * Creates an nChannelACLEntry to support a group in a realm
     * node on the channel.
     * 
     * @param aGroup the group to use as the subject for channel operations.
     * @param set the bitSet of values.
     * @throws nAdminIllegalArgumentException if the subject group is invalid.
     */	
	protected nChannelACLEntry(fAclGroup aGroup, BitSet set) throws nAdminIllegalArgumentException
	{
		super(aGroup,set);
	}
	
    /**
     * Creates an nChannelACLEntry for the user with the same permissions
     * of another nChannelACLEntry.
     * 
     * @param userName name of user. Part of client identification used when assigning realm-default or channel specific permissions.
     * @param ACLEntry the entry with the permissions to replicate.
     * @throws nAdminIllegalArgumentException if the subject name is invalid.
     */		
	public nChannelACLEntry(String userName, nACLEntry ACLEntry) throws nAdminIllegalArgumentException
	{
		super(userName); 
		// Copies the template's BitSet, so later bit changes on either entry do not reach the other.
		super.myBitSet = (BitSet)ACLEntry.myBitSet.clone();
	}
	
    /**
     * Creates an nChannelACLEntry for the group with the same permissions
     * of another nChannelACLEntry.
     * 
     * @param group the group that the permission applies to.
     * @param ACLEntry the entry containing the permission template.
     * @throws nAdminIllegalArgumentException if the subject name is invalid.
     */		
	public nChannelACLEntry(nSecurityGroup group, nACLEntry ACLEntry) throws nAdminIllegalArgumentException
	{
		super(group);
		// Copies the BitSet in the same way as the user-name constructor above.
		super.myBitSet = (BitSet)ACLEntry.myBitSet.clone();
	}
	
    /**
     * Get channel permissions.
     * @return true if the permission is set.
     */
	public boolean canWrite()
	{
		// Write permission is the publish bit (5).
		return myBitSet.get(CHANNEL_PUB);
	}
	
    /**
     * Set channel permissions.
     * @param val the value of the permission to set.
     */
	public void setWrite(boolean val)
	{
		set(CHANNEL_PUB, val);
		// Marked changed even when val equals the current bit. The other setters below do the
		// same.
		hasChanged = true;
	}
	
    /**
     * Get channel permissions.
     * @return true if the permission is set.
     */
	public boolean canRead()
	{
		// Read permission is the subscribe bit (6).
		return myBitSet.get(CHANNEL_SUB);
	}
	
    /**
     * Set channel permissions.
     * @param val the value of the permission to set.
     */
	public void setRead(boolean val)
	{
		set(CHANNEL_SUB ,val);
		hasChanged = true;
	}
	
    /**
     * Get channel permissions.
     * @return true if the permission is set.
     */         
	public boolean canPurge()
	{
		return myBitSet.get(CHANNEL_PURGE);
	}
	
    /**
     * Set channel permissions.
     * @param val the value of the permission to set.
     */
	public void setPurge(boolean val)
	{
		set(CHANNEL_PURGE,val);
		hasChanged = true;
	}

    /**
     * Get channel permissions.
     * @return true if the permission is set.
     */
    public boolean canPop()
    {
        return myBitSet.get(CHANNEL_POP);
    }
    
    /**
     * Set channel permissions.
     * @param val the value of the permission to set.
     */
    public void setPop(boolean val)
    {
        set(CHANNEL_POP,val);
        hasChanged = true;
    }
    
    /**
     * Get channel permissions.
     * @return true if the permission is set.
     */
    public boolean canGetLastEID()
    {
        return myBitSet.get(CHANNEL_LAST_EID);
    }
    
    /**
     * Set channel permissions.
     * @param val the value of the permission to set.
     */
    public void setGetLastEID(boolean val)
    {
        set(CHANNEL_LAST_EID,val);
        hasChanged = true;
    }

    /**
     * Get channel permissions.
     * @return true if the permission is set.
     */
    public boolean canUseNamedSubscription()
    {
        return myBitSet.get(CHANNEL_NAMED);
    }
    
    /**
     * Set channel permissions.
     * @param val the value of the permission to set.
     */
    public void setUseNamedSubscription(boolean val)
    {
        set(CHANNEL_NAMED,val);
        hasChanged = true;
    }
    
	@Override
	public nChannelACLEntry clone()
	{
		nChannelACLEntry retMe = null;
		try
		{
			// A group subject is rebuilt from the group object, and any other subject from its
			// name. The checked exception is rethrown unchecked because clone() declares none.
			if (mySubject.getSubject().isGroup())
				retMe = new nChannelACLEntry(((nSecurityGroup )mySubject));
			else
				retMe = new nChannelACLEntry(getSubject());
		} catch (nAdminIllegalArgumentException e)
		{
			throw new IllegalArgumentException(e);
		}
		// Name and host are overwritten after construction, so the clone keeps this entry's values
		// whatever the constructor set.
		retMe.myName = myName;
		retMe.myHost = myHost;
		// Copies the bitset so later bit changes on the clone do not reach this entry.
		retMe.myBitSet = (BitSet)this.myBitSet.clone();
		// Carries over the changed flag rather than starting clean.
		retMe.hasChanged = hasChanged;
		return retMe;
	}
	protected nChannelACLEntry()
	{
		super();
	}
    /**
     * For internal use only
     * @param name the name
     * @param host the host
     * @param set the set
     */
	protected nChannelACLEntry(String name, String host, BitSet set)
	{
		super(name, host, set);
	}
    /**
     * Creates an nChannelACLEntry to support a user
     * within a realm node on the channel.
     * 
     * @param name the name of the user.
     * @param set the bitSet of permissions.
     * @throws nAdminIllegalArgumentException if the subject name is invalid.
     */	
	protected nChannelACLEntry(String name, BitSet set) throws nAdminIllegalArgumentException
	{
		super(name, set);
	}
	
    /**
     * Creates an nChannelACLEntry to support a group
     * within a realm node on the channel.
     * 
     * @param grp the group for permission.
     * @param set the bitSet of permissions.
     * @throws nAdminIllegalArgumentException if the subject name is invalid.
     */		
	protected nChannelACLEntry(nSecurityGroup grp, BitSet set) throws nAdminIllegalArgumentException
	{
		super(grp,set);
	}
}
