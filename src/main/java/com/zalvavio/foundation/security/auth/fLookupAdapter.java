package com.zalvavio.foundation.security.auth;

import com.zalvavio.foundation.logger.fLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

/**
 * This is an abstract class to be extended by directory-backed Adapters to provide data about users. On connect, clients can be authenticated against
 * the given adapter.
 */
public abstract class fLookupAdapter
{
    private final boolean VALIDATE_WITH_BIND = "Y".equalsIgnoreCase(System.getProperty("Nirvana.directory.bind", "N"));
    
    protected fLookupAdapter()
    {
        if (fAuthConstants.sDebug)
            fLogger.log.report(fLogger.sLog, "Directory=" + getClass().getName() + " instantiated with validation method=" + (VALIDATE_WITH_BIND ? "Bind" : "Lookup"));
    }
    
    
    /**
     * To be called when this LookupAdapter is no longer required. This allows the implementation to release any resources.
     * After calling this method, the behaviour of {@link #lookup} is undefined.
     * Default implementation is a NO-OP but is expected to be overridden by concrete implementations. 
     */
    public void shutdown()
    {
    }
    
    /**
     * Finds the specified attributes for the given user. If the user has a particular attribute,
     * but not the value for that attribute, then a single {@link fAttribute} object with null as its
     * value will be returned.
     * 
     * @param p_uid The Distinguished-name of a particular user.
     * @param p_attrs The particular attributes for which to retrieve values.
     * 
     * @return a List of fAttribute objects describing the specified attributes. The order of this list
     * should be the same as the order of the given list of attribute names.
     * 
     * @throws NamingException If for any reason the lookup to the directory (e.g. LDAP) fails.
     */
    public abstract List<fAttribute> lookup(String p_uid, List<String> p_attrs)
        throws NamingException, IOException;


    /**
     * Validate a username and password combination
     * 
     * @param username Distinguished-name of the user
     * @param password Password to verify.
     * @return True if username/password pair are valid.
     * @throws NamingException If a directory error occurs.
     */
    boolean validateWithBind(String username, String password)
    	throws NamingException, IOException
    {
    	// Override for implementation
    	return false;
    }
    
    
    public boolean verifyPassword(String p_uid, String p_password)
    	throws NamingException, IOException
    {
    	if (VALIDATE_WITH_BIND)
    		return validateWithBind(p_uid, p_password);
    	
        List<String> attrs = new ArrayList<String>();
        attrs.add("PASSWORD");
        List<fAttribute> r = lookup(p_uid, attrs);
        if (r == null || r.size() == 0)
            return false;
        Object v = r.size() == 0 ? null : r.get(0).getValue();
        
        if (v instanceof char[])
        {
            v = new String((char[]) v);
        }
        else if (v instanceof byte[])
        {
            v = new String((byte[]) v);
        }
        if (p_password == null || p_password.length() == 0)
        {
            return v == null || ((v instanceof String) && ((String) v).length() == 0);
        }

        return p_password.equals(v);
    }
    
    
    /**
     * Get the value of a given attribute.
     * 
     * @param p_uid The Distinguished-name of a particular user.
     * @param p_attr The particular attribute for which the value should be retrieved.
     * 
     * @return an {@link fAttribute} object holding the value of the given attribute.
     * 
     * @throws NamingException If for any reason the lookup to the directory (e.g. LDAP) fails.
     */
    public final fAttribute lookup(String p_uid, String p_attr)
        throws NamingException, IOException
    {
        List<String> attrs = new ArrayList<String>();
        attrs.add(p_attr);
        List<fAttribute> r = lookup(p_uid, attrs);       
        if (r == null || r.size() == 0)
            return null;
        return r.get(0);
    }
}
