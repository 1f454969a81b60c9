/*
 * Maps channel and realm names onto secure realms mounted at points in a slash-separated
 * namespace, and checks names against restricted paths and existing channels. getNodes splits a
 * path into node names. locateMountPoint picks the realm whose mount point is the longest whole
 * prefix of a name and builds the remainder, which the translate methods apply to channel
 * attributes or to a realm. locateDisplacedRealms builds a temporary tree of nNameSpaceRules nodes
 * from realm mount points and collects the realms found below a given mount point.
 * checkForConficts compares a name with each channel's full name through folder prefixes.
 */
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nRealm;

import java.util.Iterator;

/**
 * A tree node: one path segment name, its sorted children and, for a node that ends a mount point,
 * the realm mounted there.
 */
public final class nNameSpaceRules
  implements SortedObject
{
  private final String myNodeName;
  private final SortedVector myChildren;
  private nSecureRealm myRealm;

  /**
   * Leaves the name and children null; in this file it serves only to create an
   * nCorrectedNameSpace.
   */
  public nNameSpaceRules()
  {
    this.myNodeName = null;
    this.myChildren = null;
  }

  private nNameSpaceRules(String name)
  {
    this.myNodeName = name;
    this.myChildren = new SortedVector();
  }

  private void setRealm(nSecureRealm realm)
  {
    this.myRealm = realm;
  }

  private String getName()
  {
    return this.myNodeName;
  }

  private nCorrectedNameSpace getNameSpace() {
    return new nCorrectedNameSpace();
  }

  private SortedVector getChildren()
  {
    return this.myChildren;
  }

  public boolean equals(long timestamp)
  {
    return false; } 
  public boolean lessThan(long timestamp) {
    return false;
  }

  public boolean lessThan(Object o)
  {
    if ((o instanceof nNameSpaceRules))
    {
      nNameSpaceRules tmpRules = (nNameSpaceRules)o;
      return this.myNodeName.compareTo(tmpRules.myNodeName) < 0;
    }if ((o instanceof String))
    {
      return this.myNodeName.compareTo((String)o) < 0;
    }

    // Objects other than rules or Strings are ordered by hash code.
    return o.hashCode() > hashCode();
  }

  public boolean isMatch(Object o)
  {
    if ((o instanceof nNameSpaceRules))
    {
      nNameSpaceRules tmpRules = (nNameSpaceRules)o;
      return (this.myNodeName.compareTo(tmpRules.myNodeName) == 0) && (this.myNodeName.length() == tmpRules.myNodeName.length());
    }if ((o instanceof String))
    {
      return (this.myNodeName.compareTo((String)o) == 0) && (this.myNodeName.length() == ((String)o).length());
    }

    if (o == null) {
      return false;
    }
    // For any other object the answer comes from that object's equals.
    return o.equals(this);
  }

  public boolean equals(Object o)
  {
    return isMatch(o);
  }

  public int hashCode() {
    return this.myNodeName == null ? 0 : this.myNodeName.hashCode();
  }

  public String toString()
  {
    return getName();
  }

  /**
   * On a match, the attributes get a new nRealm built from the realm's name, connections and mount
   * point, and the channel name is cut to the part below the mount point. For example, "/a/b/c"
   * with a realm mounted at "/a" becomes the validated form of "/b/c". Returns the matched realm,
   * or null when no mount point fits.
   */
  public static nSecureRealm translate(nChannelAttributes attribs, Iterator<nSecureRealm> secureRealms)
  {
    nSecureRealm retVal = null;

    nCorrectedNameSpace mount = locateMountPoint(attribs.getName(), secureRealms);

    if (mount != null)
    {
      try
      {
        nRealm tmpRealm = new nRealm(mount.realm.getName(), mount.realm.getConnections());
        tmpRealm.setMountPoint(mount.realm.getMountPoint());
        attribs.setRealm(tmpRealm);
        attribs.setName(mount.name);
      }
      catch (Exception e)
      {
        // A failure while updating the attributes is logged, and the matched realm is still
        // returned.
        fLogger.log.report(fLogger.sFailure, e);
      }
      retVal = mount.realm;
    }
    return retVal;
  }

  /**
   * Replaces the realm's own mount point with its remainder below the deepest enclosing realm's
   * mount point, and returns that enclosing realm or null.
   */
  public static nSecureRealm translate(nSecureRealm realm, Iterator<nSecureRealm> secureRealms)
  {
    nSecureRealm retVal = null;
    nCorrectedNameSpace mount = locateMountPoint(realm.getMountPoint(), secureRealms);
    if (mount != null)
    {
      try
      {
        realm.setMountPoint(mount.name);
      }
      catch (Exception e)
      {
        fLogger.log.report(fLogger.sFailure, e);
      }
      retVal = mount.realm;
    }
    return retVal;
  }

  /**
   * Returns false when the validated name's nodes, compared ignoring case, form a leading part of
   * any restricted path, or when any step throws. A null or empty name passes. For example, "/a"
   * is refused by "/a/b", but "/a/b/c" passes "/a/b" because it has more nodes.
   */
  public static boolean isValid(String name, String[] restricted)
  {
    boolean validated = true;
    String[] list = null;
    String toCheck = null;
    try {
      if ((name != null) && (name.length() != 0)) {
        toCheck = nConstants.validate(name);
        list = getNodes(toCheck);
        if (list.length > 0)
        {
          restrictedLoop:
          for (int i = 0; i < restricted.length; i++)
          {
            String[] restrictedList = getNodes(restricted[i]);
            if ((restrictedList.length <= 0) || (list.length > restrictedList.length))
            {
              continue;
            }
            int i1 = 0;
            // A mismatch at any node moves on to the next restricted path; reaching the end of the
            // name's nodes means it is covered.
            do {
              if (!list[i1].equalsIgnoreCase(restrictedList[i1])) {
                continue restrictedLoop;
              }
              i1++;
            }
            while (i1 != list.length);

            validated = false;
            break;
          }
        }
      }
    }
    catch (Exception e) {
      fLogger.log.report(fLogger.sFailure, e);

      return false;
    }
    return validated;
  }

  /**
   * Collects the nearest descendants that carry a realm and does not descend below one; the
   * starting node's own realm is not included.
   */
  private static void scanForRealms(SortedVector any, nNameSpaceRules node)
  {
    for (int i = 0; i < node.myChildren.size(); i++)
    {
      nNameSpaceRules rule = (nNameSpaceRules)node.myChildren.elementAt(i);
      if (rule.myRealm != null)
      {
        try
        {
          any.add(rule);
        }
        catch (Exception localException) {
        }
      } else {
        scanForRealms(any, rule);
      }
    }
  }

  private static nNameSpaceRules findOrCreate(SortedVector vec, String name)
    throws Exception
  {
    // Returns the existing child of that name, or adds and returns a new node.
    nNameSpaceRules node = (nNameSpaceRules)vec.find(name);

    if (node == null)
    {
      node = new nNameSpaceRules(name);
      vec.add(node);
    }

    return node;
  }

  public static nSecureRealm[] locateDisplacedRealms(nSecureRealm checkRealm, SortedVector rules)
  {
    // Each mount point becomes a path of nodes, with the realm set on its last node; the tree is
    // built on every call and emptied before returning.
    SortedVector root = new SortedVector();

    for (int i = 0; i < rules.size(); i++)
    {
      nSecureRealm rule = (nSecureRealm)rules.elementAt(i);
      String[] nodes = getNodes(rule.getMountPoint());
      SortedVector anchor = root;
      nNameSpaceRules currNode = null;
      for (int i2 = 0; i2 < nodes.length; i2++)
      {
        try
        {
          currNode = findOrCreate(anchor, nodes[i2]);
          anchor = currNode.getChildren();
        }
        catch (Exception localException)
        {
        }
      }
      if (currNode != null)
      {
        currNode.setRealm(rule);
      }
    }

    String[] nodes = getNodes(checkRealm.getMountPoint());
    SortedVector currentNodes = root;
    nNameSpaceRules currNode = null;
    int i = 0;
    // Walks the check realm's mount point down the tree and stops at the first segment with no
    // node, which leaves currNode null.
    while ((currentNodes != null) && (i < nodes.length))
    {
      currNode = (nNameSpaceRules)currentNodes.find(nodes[i]);
      if (currNode != null)
      {
        currentNodes = currNode.getChildren();
        i++;
      }
      else {
        currentNodes = null;
      }
    }
    // With realms at "/a" and "/a/b/c", checking "/a" returns only the realm at "/a/b/c". A
    // partial walk or an empty mount point returns null.
    if (currNode != null)
    {
      SortedVector realms = new SortedVector();
      scanForRealms(realms, currNode);
      nSecureRealm[] realmList = new nSecureRealm[realms.size()];
      for (int i1 = 0; i1 < realms.size(); i1++)
      {
        realmList[i1] = ((nNameSpaceRules)realms.elementAt(i1)).myRealm;
      }
      root.removeAllElements();
      return realmList;
    }
    root.removeAllElements();
    return null;
  }

  /**
   * Needs at least two nodes in the name. A realm qualifies only if its mount point is non-empty,
   * has fewer nodes than the name, and matches node by node ignoring case; the deepest one wins,
   * and ties keep the first found. For example, "/a/b/c" with realms at "/a" and "/a/b" picks
   * "/a/b" at level 2 and leaves "/c".
   */
  private static nCorrectedNameSpace locateMountPoint(String name, Iterator<nSecureRealm> secureRealms)
  {
    String[] nodes = getNodes(name);
    nSecureRealm mountPoint = null;
    int level = 0;
    nCorrectedNameSpace retVal = null;

    if (nodes.length > 1)
    {
      while (secureRealms.hasNext())
      {
        nSecureRealm secRealm = secureRealms.next();

        String[] mount = getNodes(secRealm.getMountPoint());
        if ((mount.length <= 0) || (nodes.length <= mount.length))
        {
          continue;
        }
        int i = 0;
        do
        {
          if (!nodes[i].equalsIgnoreCase(mount[i])) {
            break;
          }
          i++;
        }
        while (i != mount.length);

        // only a complete match of the mount point counts
        if ((i == mount.length) && (i > level))
        {
          mountPoint = secRealm;
          level = i;
        }
      }

      if (mountPoint != null)
      {
        try
        {
          StringBuilder newName = new StringBuilder();
          for (int i = level; i < nodes.length; i++)
          {
            newName.append("/").append(nodes[i]);
          }
          String validName = nConstants.validate(newName.toString());
          nCorrectedNameSpace newNameSpace = new nNameSpaceRules().getNameSpace();

          newNameSpace.name = validName;
          newNameSpace.realm = mountPoint;
          retVal = newNameSpace;
        }
        catch (Exception e)
        {
          fLogger.log.report(fLogger.sInformative, e);
        }
      }
    }
    return retVal;
  }

  /**
   * Adds a leading slash if missing, counts the slashes and returns the text between them. For
   * example, "a/b" gives ["a","b"], "/a/" gives ["a",""], and a null or empty path gives an empty
   * array.
   */
  private static String[] getNodes(String path)
  {
    int start = 0;
    int count = 0;
    String parsePath = null;

    if ((path == null) || (path.length() == 0)) {
      return new String[0];
    }
    parsePath = path;
    if (parsePath.charAt(0) != '/')
    {
      parsePath = "/" + parsePath;
    }
    while (start != -1) {
      start = parsePath.indexOf("/", start);
      if (start != -1) {
        count++;
        start++;
      }
    }
    String[] retVal = new String[count];

    if (count > 0)
    {
      int end = 0;
      int from = 1;
      int i = 0;
      while (i < count)
      {
        end = parsePath.indexOf("/", from);

        if (end == -1) {
          end = parsePath.length();
        }
        retVal[i] = parsePath.substring(from, end);
        from = end + 1;
        if (end != -1) {
          i++;
          end++;
        }
      }
    }

    return retVal;
  }

  /**
   * Stops at the first channel whose full name conflicts with name, both taken with a leading
   * slash. An exception ends the scan and keeps the result found so far. The lock is taken on the
   * iterator object.
   */
  public static boolean checkForConficts(String name, Iterator<nChannelList> collection)
  {
    boolean wasError = false;
    String searchSpace = name;
    if (!searchSpace.startsWith("/"))
    {
      searchSpace = "/" + searchSpace;
    }
    synchronized (collection)
    {
      try
      {
        while (collection.hasNext())
        {
          nChannelList chan = collection.next();

          String chanName = chan.getAttributes().getFullName();
          if (!chanName.startsWith("/"))
          {
            chanName = "/" + chanName;
          }
          if (checkForConflict(chanName, searchSpace))
          {
            wasError = true;
            break;
          }
        }
      }
      catch (Exception localException)
      {
      }
    }

    return wasError;
  }

  private static boolean checkForConflict(String chanName, String searchSpace)
  {
    boolean wasError = false;

    // The folder test runs only when one name is a string prefix of the other. For example,
    // channel "/a/b" conflicts with "/a/b/c" because it equals the folder "/a/b", but "/a/bc" does
    // not conflict with "/a/b".
    if ((chanName.startsWith(searchSpace)) || (searchSpace.startsWith(chanName)))
    {
      nNameHelper chan1 = new nNameHelper(chanName);
      nNameHelper ss1 = new nNameHelper(searchSpace);

      if ((chan1.conflict(ss1)) || (ss1.conflict(chan1)))
      {
        wasError = true;
      }
    }

    return wasError;
  }

  /**
   * Splits a slash-separated name into folder prefixes by counting its slashes.
   */
  private static class nNameHelper
  {
    private String myName;
    private int myDepth;

    public nNameHelper(String name)
    {
      this.myName = name;
      for (int i = 0; i < this.myName.length(); i++)
      {
        if (this.myName.charAt(i) == '/') this.myDepth += 1;
      }
    }

    /**
     * Returns the name up to slash number level, counting the first slash as 0, so "/a/b/c" gives
     * "/a" for 1 and "/a/b" for 2. A level at or beyond the depth gives the text from the first to
     * the last slash.
     */
    public String getFolderName(int level)
    {
      if (level < this.myDepth)
      {
        int currSlash = -1;
        for (int i = 0; i < this.myName.length(); i++)
        {
          if (this.myName.charAt(i) == '/')
          {
            currSlash++;

            if (currSlash == level)
            {
              return this.myName.substring(0, i);
            }
          }
        }
      }
      return this.myName.substring(this.myName.indexOf("/"), this.myName.lastIndexOf("/"));
    }

    public int getDepth()
    {
      return this.myDepth;
    }

    /**
     * True when this name equals one of sp's folder prefixes from level 1 up to but not including
     * its depth.
     */
    public boolean conflict(nNameHelper sp) {
      for (int i = 1; i < sp.getDepth(); i++)
      {
        if (this.myName.equals(sp.getFolderName(i))) {
          return true;
        }
      }
      return false;
    }

  }

  /**
   * Result of locateMountPoint: the validated name below the mount point and the realm mounted
   * there.
   */
  static final class nCorrectedNameSpace
  {
    public String name;
    public nSecureRealm realm;
  }
}
