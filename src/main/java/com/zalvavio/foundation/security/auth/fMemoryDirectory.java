package com.zalvavio.foundation.security.auth;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * A trivial in-memory directory implementation.
 */
public class fMemoryDirectory
    extends fLookupAdapter
{
  /**
   * The directory entries are keyed by dn and store a list of fAttribute entries.
   */
  private final HashMap<String, ArrayList<fAttribute>> entries = new HashMap<String, ArrayList<fAttribute>>();

  /**
   * The number of configured entries.
   *
   * @return a non-negative count.
   */
  public int size()
  {
    return entries.size();
  }

  /**
   * Check can test whether there is an entry for the given username.
   *
   * @param userName the username. May be null.
   *
   * @return flag whether atleast one entry exists.
   */
  public boolean exists(String userName)
  {
    return entries.containsKey(userName);
  }

  /**
   * Get the usernames for the configured entries.
   * If exists(null) is true, it will be included in this set.
   *
   * @return a non null set of keys from the entries.
   */
  public Set<String> getUsernames()
  {
    return entries.keySet();
  }

  /**
   * Try to find the requested attributes to the given username.
   *
   * @param userName the username to look for.
   * @param attributeNames the attributes to fetch.
   *
   * @return null if the username is unknown.
   */
  public List<fAttribute> lookup(final String userName,
                      List<String> attributeNames)
  {
    ArrayList<fAttribute> attributes = entries.get(userName);
    if (attributes == null)
    {
      return null;
    }
    ArrayList<fAttribute> matches = new ArrayList<fAttribute>();
    if (attributeNames == null)
    {
      matches.addAll(attributes);
      return matches;
    }
    for (int i = 0; i != attributes.size(); i++)
    {
      fAttribute a = attributes.get(i);
      if (attributeNames.contains(a.getName()))
      {
        matches.add(a);
      }
    }
    return matches;
  }

  /**
   * Reinitialize this directory.
   */
  public void clear()
  {
    entries.clear();
  }

  /**
   * Set attribute value for the given username.
   *
   * @param userName the username for the attribute entry.
   * @param attribute the attribute.
   */
  public void setAttribute(String userName,
                           fAttribute attribute)
  {
    ArrayList<fAttribute> attrs = entries.get(userName);
    if (attrs == null)
    {
      attrs = new ArrayList<fAttribute>();
      entries.put(userName, attrs);
    } else
    {
      deleteAttribute(attribute.getName(), attrs);
    }
    attrs.add(attribute);
  }

  /**
   * Delete a specific attribute for the given username.
   *
   * @param userName the key for the requested username entry.
   * @param attributeName the username's attribute to be deleted.
   *
   * @return the previous value of the deleted attribute,
   * null if the given username is unknown or the requested
   * attribute does not exist.
   */
  public Object deleteAttribute(String userName,
                               String attributeName)
  {
    ArrayList<fAttribute> attrs = entries.get(userName);
    if (attrs == null)
    {
      return null;
    }
    return deleteAttribute(attributeName, attrs);
  }
  
  /**
   * For all users, add missing USERNAME attribute value to
   * the users directory.
   * @return the number of added USERNAME attributes.
   * @throws IOException - never thrown here.
   */
  protected int ensureUsernameAttributes() throws IOException
  {
    int added = 0;
    final Set<String> keys = getUsernames();
    for (String k : keys)
    {
      ArrayList<fAttribute> fas = entries.get(k);
      boolean found = false;
      for (int i = 0; i != fas.size(); i++)
      {
        fAttribute a = fas.get(i);
        if ("USERNAME".equals(a.getName()))
        {
          found = true;
          break;
        }
      }
      if (!found)
      {
        fas.add(new fAttribute("USERNAME", k));
        added++;
      }
    }
    return (added);
  }

  /**
   * Delete specific attribute value from the given username's entry.
   *
   * @param attributeName the requested attribute.
   * @param attrs the username's entry.
   *
   * @return the previous value of the attribute,
   * null if the requested attribute does not exist.
   */
  private Object deleteAttribute(String attributeName, ArrayList<fAttribute> attrs)
  {
    Object rval;
    for (int i = 0; i != attrs.size(); i++)
    {
      if (attrs.get(i).getName().equals(attributeName))
      {
        rval = attrs.get(i).getValue();
        attrs.remove(i);
        return rval;
      }
    }
    return null;
  }

  /**
   * Return a short info about this directory.
   */
  public String toString()
  {
    final StringBuilder sb = new StringBuilder();
    sb.append(getClass().getSimpleName())
        .append("/size=")
        .append(entries.size())
        .append("/")
        .append(entries.keySet());

    return sb.toString();
  }

}
