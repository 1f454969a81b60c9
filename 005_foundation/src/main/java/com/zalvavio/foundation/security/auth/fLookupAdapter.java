package com.zalvavio.foundation.security.auth;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

/**
 * A base class for lookup adapters that retrieve specific or all attributes
 * for a given username.
 *
 * @see fMemoryDirectory
 */
public abstract class fLookupAdapter
{
  /**
   * Indicate whether verification should be done using bind instead
   * of lookup.
   * <br>If N (the default), password verification is done using lookup.
   * <br>If set to Y, password verification is done using bind.
   */
  private final boolean VALIDATE_WITH_BIND = "Y".equalsIgnoreCase(fSystemConfiguration.getProperty("Nirvana.directory.bind", "N"));

  /**
   * Initialize this adapter.
   */
  protected fLookupAdapter()
  {
    if (fAuthConstants.sDebug) fConstants.logger.log("Directory=" + getClass().getName() + " instantiated with validation method=" + (VALIDATE_WITH_BIND ? "Bind" : "Lookup"));
  }
  
  /**
   * Lookup specific attributes for the given username or fetch all attributes.
   * @param userName the full dn for the requested user.
   * @param attributeNames if null, fetch all, else only those needed.
   * @return a list of fAttributes.
   * @throws NamingException if lookup problem.
   * @throws IOException if communication problem.
   */
  public abstract List<fAttribute> lookup(final String userName, List<String> attributeNames) throws NamingException, IOException;
  
  /**
   * Validate the username and password by binding the given credentials
   * to the underlying directory.
   *
   * @param userName the full dn for the requested user. 
   * @param password the password to bind to the directory.
   *
   * @return a flag whether the username and passwords match
   * in the directory.
   *
   * @throws NamingException if lookup problem.
   * @throws IOException if communication problem.
   */
  boolean validateWithBind (String userName, String password) throws NamingException, IOException 
  {
    return false;  
  }

  /**
   * Shutdown this lookup adapter. Not used by fMemoryDirectory.
   */
  public void shutdown ()
  {
  }
  
  /**
   * Verify the given username and password match for a directory entry.
   * Uses bind if configured, otherwise the default lookup method for validation.
   *
   * @param userName the full dn for the requested user. 
   * @param password the password to verify.
   *
   * @return a flag whether the username and passwords match
   * in the directory.
   *
   * @throws NamingException if lookup problem.
   * @throws IOException if communication problem.
   */
  public boolean verifyPassword(String userName, String password) throws NamingException, IOException
  {
    if (VALIDATE_WITH_BIND)
    {
      return validateWithBind(userName, password);  
    }

    //else do a default lookup validation.. 
    List attrs = new ArrayList();
    attrs.add("PASSWORD");
    List dirAttributes = this.lookup(userName, attrs);
    if (dirAttributes == null || dirAttributes.size() == 0)
    {
      return(false);
    }

    Object pw = dirAttributes.size() == 0 ? null : ((fAttribute)dirAttributes.get(0)).getValue();
    if (pw instanceof char[])
    {
      pw = new String((char[])pw);
    } else if (pw instanceof byte[])
    {
      pw = new String((byte[])pw);
    }
    if (password == null || password.length() == 0)
    {
      return(pw == null || pw instanceof String && ((String)pw).length() == 0);
    }
  
    return(password.equals(pw));
  }
  
  /**
   * Get a specific attribute for the given username.
   * @param userName the full dn for the requested username.
   * @param attributeName the required attribute.
   * @return an attribute or null if not found.
   * @throws NamingException if lookup problem.
   * @throws IOException if communication problem.
   */
  public final fAttribute lookup(final String userName, String attributeName) throws NamingException, IOException
  {
    List names = new ArrayList();
    names.add(attributeName);
    List resolved = lookup(userName, names);
    if (resolved == null ||
        resolved.size() == 0) {
      return null;
    }
    return (fAttribute) resolved.get(0);
  }
  
  
}
