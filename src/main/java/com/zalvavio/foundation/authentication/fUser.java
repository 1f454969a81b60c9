package com.zalvavio.foundation.authentication;

import com.zalvavio.foundation.utils.Base64;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class represent a User.
 */

public class fUser
{
    protected String         myName;
    protected String         myDescription;
    protected String         myPassword;
    protected String         myHomeId;
    protected Hashtable         myGroup;
    protected BitSet         myPermissions;
    protected boolean        isModified = false;
    
    protected Object         myAdditionalData;

    private static final String sTrueToken = "true";
    private static final String sDigestAlgorithm = "MD5";
    private static final byte [] sMagicString = "fAuthentication".getBytes();
    
    protected fUser(fUser user)
    {
        this();
        myName        = user.getName();
        myDescription = user.getDescription();
        myPassword    = user.getPassword();
        if(user.getGroup() != null)
            myGroup.put(user.getGroup().getName(),user.getGroup());
        myPermissions = user.getPermissions();
    }

    
    protected fUser(String name, 
                          String description,
                          String password)
    {
        this(name,description,password,null);
    }
    /**
     * create a new User
     *
     * @param name        The name of the user
     * @param description    A description of the user
     * @param password    The users password
     * @param group        The fGroup that this User should belong to
     */
    protected fUser(String name, 
                    String description,
                    String password,
                    fGroup group)
    {
        this();
        myName        = name;
        myDescription = description;
        if(group != null)
            myGroup.put(group.getName(),group);
        setPassword(password);
    }

    
    public fUser()
    {
        myPermissions = new BitSet(64);
        myGroup = new Hashtable();
    }
    
    public void reload(String name, 
                           String description,
                           String password,
                           fGroup group)
    {
        myName        = name;
        myDescription = description;
        
        myGroup.clear();
        myGroup = new Hashtable();
        
        if(group != null)
            myGroup.put(group.getName(),group);
        myPassword = password;
        myPermissions = new BitSet(64);
    }
    
    public Object getAdditionalData()
    {
        return myAdditionalData;
    }

    public void setAdditionalData(Object additionalData)
    {
        myAdditionalData = additionalData;
    }

    public void createUser(String name, 
                           String description,
                           String password,
                           fGroup group)
    {
        myName        = name;
        myDescription = description;
        
        myGroup.clear();
        myGroup = new Hashtable();
        
        if(group != null)
            myGroup.put(group.getName(),group);
        myPassword = encodePassword(password);
        myPermissions = new BitSet(64);
    }
    
    /**
     * sets the password for this user
     */
    public void setPassword(String passwd)
    {
        setPassword(passwd, true);
    }
    
    /**
     * sets the password for this user, encoding it first if requested
     */
    public void setPassword(String passwd, boolean encode)
    {
        if (encode) myPassword = encodePassword(passwd);
        else myPassword = passwd;
    }

    /**
     * Get the BitSet that contains the permissions set directly on this User
     *
     * @return The permission Bitset
     */
    public BitSet getPermissions()
    {
        return myPermissions;
    }

    public BitSet getTotalPermissions()
    {
        BitSet totalPerms = (BitSet)myPermissions.clone();
        Enumeration temp = myGroup.elements();
        while(temp.hasMoreElements())
        {
            totalPerms.or(((fGroup)temp.nextElement()).getPermissions());
        }
        return totalPerms;
    }
    
    public boolean can(fPermission perm)
    {
        boolean allOK = myPermissions.get(perm.getId());
        if(!allOK)
            allOK = getTotalPermissions().get(perm.getId());
        return allOK;
    }
    

    public String login(byte[] passwordBytes,
                        boolean requiresToken,
                        Hashtable context)
    {
        return login(fStringByteConverter.convert(
                passwordBytes), requiresToken, context);
    }
    
    /**
     * Authenticate the password provided with the one stored. This method
     * also allows one to generate a user token.
     *
     * @param passwd        The users password
     * @param requiresToken true if a token is require, false if otherwise.
     * @param context       Additional context information; not used here.
     *
     * @return a token if <code> requiresToken == true</code>, will
     *         respond "true" if a token is
     *         not required, and an authentication failure will provide a
     *         <code>null</code>.  
     */
    public String login(String passwd,
                        boolean requiresToken,
                        Hashtable context)
    {
	byte[] decoded = Base64.decode(myPassword);

	// first 8 bytes are the salt
	byte[] salt = new byte[8];
	System.arraycopy(decoded, 0, salt, 0, salt.length);

	// hash the <passwd, salt> combo
	byte[] h = calculateHash(passwd, salt);
	
	// check hash is proper length (stored length minus the salt)
	if (h.length == (decoded.length - 8)) {
	    // check hash is the same
	    for (int i=0; i<h.length; i++) {
		if (h[i] != decoded[i+8]) {
		    return null;
		}
	    }
	    if (requiresToken) return generateToken();
	    else return sTrueToken;
	}
	else return null;
    }
    
    /**
     * Get the unique id of the users home node
     * 
     * @return The home id
     */
    public String getHomeId()
    {
        return myHomeId;
    }
    
    /**
     * Set the unique id of the users home node
     * 
     * @param homeId The Id
     */
    public void setHomeId(String homeId)
    {
        myHomeId = homeId;
    }
    
    /**
     * Generates a unique token
     */
    public String generateToken()
    {
        return generateToken(32);
    }
    
    /**
     * Generates a unique token of the specified length
     */
    public String generateToken(int tokenLength)
    {
	return Base64.encode(generateSalt(tokenLength));
    }

    /**
     * Add the given group to the groups of this user.
     *
     * @param g The fGroup to add
     */
    public void setGroup(fGroup g)
    {
        myGroup.put(g.getName(),g);
    }

    public void delGroup(fGroup g)
    {
        myGroup.remove(g.getName());
    }
    
    /**
     * get the name of this fUser
     *
     * @return The name of this user
     */
    public String getName()
    {
        return myName;
    }
    
    /**
     * get the description of this user
     *
     * @return The description for this User
     */
    public String getDescription()
    {
        return myDescription;
    }
    
    /**
     * Get the password for this user
     * 
     * @return The password
     */
    public String getPassword()
    {
        return myPassword;
    }
    
    /**
     * Get the first fGroup for this fUser
     */
    public fGroup getGroup()
    {
        if(myGroup.size() > 0)
            return (fGroup)myGroup.elements().nextElement();
        else 
            return null;
    }
    
    
    /**
     * Gets an enumeration containing all of the groups assigned to this
     * fUser
     */
    public Enumeration getGroups()
    {
        return myGroup.elements();
    }
    
    public Hashtable getGroupHash()
    {
        return myGroup;
    }
    
    public void setGroupHash(Hashtable groupHash)
    {
        if(myGroup != null && myGroup != groupHash)
            myGroup.clear();
        myGroup = groupHash;
    }
    
    public int getNumGroups()
    {
        return myGroup.size();
    }
    /**
     * Set the given Permission. The fPermission entry will 
     * be set to true.
     *
     * @Param p The fPermission to set
     */
    public void setPermission(fPermission p)
    {
        myPermissions.set(p.getId());
    }

    /**
     * Give the description to set
     *
     * @Param d The Description to set
     */
    public void setDescription(String d)
    {
        myDescription = d; 
    }

    
    /**
     * Clear the give fPermission.
     * The fPermission entry will be set to false. If
     * the fPermission is not already set nothing is done
     *
     * @Param p The fPermission to clear
     */
    public void clearPermission(fPermission p)
    {
        myPermissions.clear(p.getId());
    }

    /**
     * Set the Permission BitSet. This will override
     * any existing BitSet that might have been set. 
     *
     * @Param toSet The BitSet to set for this User
     */
    public void setPermissionBitSet(BitSet toSet)
    {
        myPermissions = toSet;
    }

    /**
     * Gets the Permission BitSet that is associated with
     * this User
     *
     * @Return The Bitset for this User
     */
    public BitSet getPermissionBitSet()
    {
        return myPermissions;
    }
    
    /**
     * This will reset all permissions associated with this user
     */
    public void resetPermission()
    {
        myPermissions = new BitSet(64);
    }
    
    /**
     * Is this user modified
     * 
     * @return true if modified
     */
    public boolean isModified()
    {
        return isModified;
    }

    /**
     * Set if this user is modified
     * @param isModified
     */
    public void setModified(boolean isModified)
    {
        this.isModified = isModified;
    }

    public static String encodePassword(String passwd)
    {
	// generate salt
	byte[] salt = generateSalt(8);
	byte[] hash = calculateHash(passwd, salt);
	
	byte[] encoded = new byte[salt.length + hash.length];
	System.arraycopy(salt, 0, encoded, 0, salt.length);
	System.arraycopy(hash, 0, encoded, salt.length, hash.length);
	
	return Base64.encode(encoded);
    }

    protected static byte[] generateSalt(int length)
    {
	// generate a random salt value
	byte[] b = new byte[length];
	SecureRandom r = new SecureRandom();
	r.nextBytes(b);
	return b;
    }

    protected static byte[] calculateHash(String passwd, byte[] salt)
    {
	try {
	    // hash <password, magic string, salt>
	    MessageDigest md = MessageDigest.getInstance(sDigestAlgorithm);
	    md.update(fStringByteConverter.convert(passwd));
	    md.update(sMagicString);
	    md.update(salt);

	    return md.digest();
	}
	catch (Exception e) {
	    return null;
	}
    }
}
