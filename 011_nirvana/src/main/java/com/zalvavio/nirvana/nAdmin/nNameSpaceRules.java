/*
 * Maps channel names and realm mount points, split into '/'-separated nodes by getNodes, onto the
 * mount points of other realms. locateMountPoint finds the realm whose mount point is the deepest
 * case-insensitive prefix of a path, and both translate methods rewrite a channel or realm to that
 * realm plus the remaining path. locateDisplacedRealms builds a throwaway tree of nNameSpaceRules
 * nodes, one per path element, to find realms mounted beneath a given realm. isValid and
 * checkForConficts test a new name against existing names for prefix and folder clashes.
 */
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nRealm;

import java.util.Iterator;

/**
 * Helper class to deal with moving realm mount points and name space handling. 
 *
 */
public final class nNameSpaceRules implements SortedObject
{
    /**
     * One path element of a mount point. It is null only for an instance made by the public
     * constructor, which within this file serves only to create nCorrectedNameSpace holders.
     */
    private final String myNodeName;
    /**
     * Child nodes, one per next path element; a node's full path is the chain of names from the
     * tree root down to it.
     */
    private final SortedVector myChildren;
    /**
     * Realm mounted exactly at this node's path, or null when the node is only an intermediate
     * folder.
     */
    private nSecureRealm myRealm;
    
    /**
     * Result of locateMountPoint: the matched realm, and the validated path built from the nodes
     * that lie below its mount point.
     */
    static final class nCorrectedNameSpace
    {
        public String name;
        public nSecureRealm realm;
    }
    
    /**
     * Leaves name and children null, so such an instance cannot be placed in a tree, since
     * lessThan and isMatch dereference the name.
     */
    public nNameSpaceRules()
    {
        myNodeName = null;
        myChildren = null;
    }
    
    private nNameSpaceRules(String aNodeName)
    {
        myNodeName = aNodeName;
        myChildren = new SortedVector();
    }
    
    private void setRealm(nSecureRealm aRealm)
    {
        myRealm = aRealm;
    }
    
    // Normal SortedObject methods
    private String getName()
    {
        return myNodeName;
    }
    
    /**
     * Returns an empty holder with name and realm null; the caller fills in both fields.
     */
    private nCorrectedNameSpace getNameSpace()
    {
        return new nCorrectedNameSpace();
    }

    private SortedVector getChildren()
    {
        return myChildren;
    }


	/**
	 * The long-key SortedObject methods never match or order, so nodes can only be found by String
	 * or by another node.
	 */
	public boolean equals(long l)
	{
		return false;
	}
	
	public boolean lessThan(long l)
	{
		return false;
	}
    
    /**
     * Orders by node name with String.compareTo, so ordering is case-sensitive; an object of any
     * other type is ordered by comparing hash codes.
     */
    public boolean lessThan(Object o)
    {
        if (o instanceof nNameSpaceRules)
        {
            nNameSpaceRules curr = (nNameSpaceRules)o;         
            
            return myNodeName.compareTo(curr.myNodeName) < 0;
        }

        if (o instanceof String)
        {
            return myNodeName.compareTo((String)o) < 0;
        }

        return o.hashCode() > hashCode();
    }
    
    /**
     * Matches on exact, case-sensitive name equality for nodes and Strings; null never matches,
     * and any other type decides through its own equals.
     */
    public boolean isMatch(Object o)
    {
        if (o instanceof nNameSpaceRules)
        {
            nNameSpaceRules curr = (nNameSpaceRules)o;         
            
            return myNodeName.compareTo(curr.myNodeName) == 0 && myNodeName.length() == curr.myNodeName.length();
        }

        if (o instanceof String)
        {
            return myNodeName.compareTo((String)o) == 0 && myNodeName.length() == ((String)o).length();
        }

        if (o == null)
        {
            return false;
        }

        return o.equals(this);
    }

    public boolean equals(Object o)
    {
        return isMatch(o);
    }

    /**
     * Hashes the node name, so nodes equal under isMatch hash alike.
     */
    public int hashCode()
    {
        return (myNodeName == null) ? 0 : myNodeName.hashCode();
    }
    
    public String toString()
    {
        return getName();
    }

    /**
     * Translates a channel whose name lies below the mount point of one of the given realms, setting the
     * channel's realm to that realm and its name to the remainder of the path below the mount point
     * 
     * @param aAttributes the attributes of the channel
     * @param aNewRealms an upto date list of the servers realms
     * @return the realm whose mount point matched, if any
     */
    public static nSecureRealm translate(nChannelAttributes aAttributes, Iterator<nSecureRealm> aNewRealms)
    {
        // Consumes aNewRealms. For a channel '/a/b/c' with realms mounted at '/a' and '/a/b', the
        // '/a/b' realm wins and the remainder '/c' becomes the new name.
        nCorrectedNameSpace ret = locateMountPoint(aAttributes.getName(), aNewRealms);        
        if (ret != null)
        {
            try
            {
                // The channel gets a new nRealm built from the matched realm's name, connections
                // and mount point, not the nSecureRealm itself.
                nRealm fixPoint = new nRealm(ret.realm.getName(), ret.realm.getConnections());
                fixPoint.setMountPoint(ret.realm.getMountPoint());
                
                aAttributes.setRealm(fixPoint);
                aAttributes.setName(ret.name);
            }
            catch (Exception e)
            {
                // A failure here is only logged; the matched realm is still returned, even if the
                // attributes were left partly updated.
                nConstants.logger.error(e);
            }                
            
            return ret.realm;
        }
        return null;
    }

    /**
     * Translates a realm whose mount point lies below the mount point of one of the given realms,
     * setting its mount point to the remainder of the path below that mount point
     * 
     * @param aRealm the realm to translate
     * @param aNewRealms an upto date list of the servers realms
     * @return the realm whose mount point matched, if any
     */
    public static nSecureRealm translate(nSecureRealm aRealm, Iterator<nSecureRealm> aNewRealms)
    {
        // The realm's own mount point is matched, so a realm at '/a/b/c' under a realm at '/a' is
        // rewritten to the remainder built from nodes b and c.
        nCorrectedNameSpace ret = locateMountPoint(aRealm.getMountPoint(), aNewRealms);        
        if (ret != null)
        {
            try
            {                
                // setMountPoint ignores values that fail its validation, so the mount point can
                // stay unchanged while the matched realm is still returned.
                aRealm.setMountPoint(ret.name);
            }
            catch (Exception e)
            {
                nConstants.logger.error(e);
            }                
            
            return ret.realm;
        }
        return null;
    }

    // Check an input string to see if it partially matches
    public static boolean isValid(String aFullName, String[] aCurrentNames)
    {
        try
        {
            // A null or empty name is accepted without any checking.
            if (aFullName == null || aFullName.length() == 0)
            {
                return true;
            }
                
            // The name is validated first; if validate throws, the catch logs the error and the
            // result is false.
            String[] normalizedNodes = getNodes(com.zalvavio.nirvana.base.nConstants.validate(aFullName));
            if (normalizedNodes.length > 0)
            {
                // Rejects the name when all of its nodes equal, ignoring case, the leading nodes
                // of an existing name; for example '/a/b' against '/A/b/c' gives false, while '/a'
                // is too shallow to be compared.
                for (int x = 0; x < aCurrentNames.length; x++)
                {
                    String currNodes[] = getNodes(aCurrentNames[x]);
                    // Requiring the existing name to be at least as deep keeps index y within both
                    // arrays.
                    if (currNodes.length > 0 && normalizedNodes.length <= currNodes.length)
                    {
                        int y = 0;
                        // Stops at the first differing node; only a full run over every new node
                        // rejects the name.
                        while (normalizedNodes[y].equalsIgnoreCase(currNodes[y]))
                        {
                            y++;
                            if (y == normalizedNodes.length)
                            {
                                return false;
                            }                            
                        }
                    }
                }
            }
            return true;
        }
        catch(Exception e)
        {
            nConstants.logger.error(e);
        }
        return false;
    }
    
    /**
     * Depth-first collection of the nearest realm-bearing nodes below aCurr. A node carrying a
     * realm is added and its subtree is not searched, so realms nested under another realm are
     * left out.
     */
    private static void scanForRealms(SortedVector aRealms, nNameSpaceRules aCurr)
    {
        for (int x = 0; x < aCurr.myChildren.size(); x++)
        {
            nNameSpaceRules child = (nNameSpaceRules)aCurr.myChildren.elementAt(x);
            if (child.myRealm != null)
            {
                try
                {
                    aRealms.add(child);
                }
                catch(Exception e)
                {    
                    // can't happen
                }                
                continue;
            }
            scanForRealms(aRealms, child);
        }
    }
    
    /**
     * Returns the child named aElement, adding a new empty node if none exists, so paths with a
     * common prefix share nodes.
     */
    private static nNameSpaceRules findOrCreate(SortedVector aChild, String aElement) throws Exception
    {
        nNameSpaceRules child = (nNameSpaceRules)aChild.get(aElement);
        if (child == null)
        {
            child = new nNameSpaceRules(aElement);
            aChild.add(child);
        }        
        return child;
    }
    
    /**
     * Returns the nearest realms mounted strictly below aRealm's mount point. For example, with
     * realms at '/a', '/a/b', '/a/b/c' and '/a/d/e' and aRealm at '/a', it gives the '/a/b' and
     * '/a/d/e' realms, while '/a/b/c' is hidden by '/a/b'. It returns null when aRealm's path is
     * absent from the tree, and an empty array when the path is present but nothing lies below it.
     */
    public static nSecureRealm[] locateDisplacedRealms(nSecureRealm aRealm, SortedVector aRealms)
    {
        SortedVector root = new SortedVector();
        // Create name space
        for (int x = 0; x < aRealms.size(); x++)
        {
            nSecureRealm curr = (nSecureRealm)aRealms.elementAt(x);
            
            // Each realm's mount point is walked node by node, creating any folders that are
            // missing.
            String nodes[] = getNodes(curr.getMountPoint());
                        
            SortedVector currRoot = root;
            // child ends as the node for the last element; with an empty mount point it stays null
            // and that realm is not placed in the tree.
            SortedObject child = null;
            for (int y = 0; y < nodes.length; y++)
            {
                try
                {
                    child = findOrCreate(currRoot, nodes[y]);
                    currRoot = ((nNameSpaceRules)child).getChildren();
                }
                catch(Exception e)
                {
                    // can't happen
                }
            }
            // A later realm with the same mount point replaces the earlier one on that node.
            if (child != null)
            {
                ((nNameSpaceRules)child).setRealm(curr);
            }
        }
        
        // Find developed name space
        String nodes[] = getNodes(aRealm.getMountPoint());
        SortedVector currRoot = root;
        SortedObject lastSO = null;                
        // The walk stops once an element is missing, leaving lastSO null, so only a full match of
        // aRealm's path goes on to the scan.
        for (int x = 0; currRoot != null && x < nodes.length; x++)
        {
            lastSO = (nNameSpaceRules)currRoot.get(nodes[x]);
            if (lastSO != null)
            {
                currRoot = ((nNameSpaceRules)lastSO).getChildren();
            }
            else
            {
                currRoot = null;
            }
        }

        if (lastSO != null)
        {        
            // Take root and locate all possible displaced realms
            SortedVector displacedRealms = new SortedVector();
            // Only descendants are scanned; a realm on aRealm's own node is not included.
            scanForRealms(displacedRealms, (nNameSpaceRules)lastSO);
            
            nSecureRealm ret[] = new nSecureRealm[displacedRealms.size()];
            for (int x = 0; x < displacedRealms.size(); x++)
            {
                ret[x] = ((nNameSpaceRules)displacedRealms.elementAt(x)).myRealm;
            }
            // The tree exists only for this call and is cleared before either return.
            root.removeAllElements();
            return ret;
        }        
        root.removeAllElements();
        return null;
    }

    /**
     * Picks the realm whose mount point has the most nodes and matches, ignoring case, a strict
     * prefix of aMountPoint's nodes. It returns null when aMountPoint has fewer than two nodes,
     * when nothing matches, or when validating the remainder throws.
     */
    private static nCorrectedNameSpace locateMountPoint(String aMountPoint, Iterator<nSecureRealm> aNewRealms)
    {
        String nodes[] = getNodes(aMountPoint);
        nCorrectedNameSpace ret = null;
        nSecureRealm currSR = null;
        int level = 0;
        if (nodes.length > 1)
        {
            while (aNewRealms.hasNext())
            {
                nSecureRealm realm = aNewRealms.next();
                String currNodes[] = getNodes(realm.getMountPoint());
                // Only a shorter mount point can be a strict prefix, and this check also keeps x
                // below both array lengths.
                if (currNodes.length > 0 && nodes.length > currNodes.length)
                {
                    int x = 0;
                    while (nodes[x].equalsIgnoreCase(currNodes[x]))
                    {
                        x++;
                        if (x == currNodes.length)
                        {
                            // The strict greater-than keeps the first of several equally deep
                            // matches.
                            if (x > level)
                            {
                                currSR = realm;
                                level = x;
                            }                            
                            break;
                        }                            
                    }
                }
            }        
            
            if (currSR != null)
            {
                try
                {
                    StringBuilder sb = new StringBuilder();
                    // Rebuilds the path from the first node below the matched mount point; for
                    // example, nodes a, b, c with level 2 give '/c'.
                    for (int x = level; x < nodes.length; x++)
                    {
                        sb.append("/").append(nodes[x]);   
                    }                
                    String name = com.zalvavio.nirvana.base.nConstants.validate(sb.toString());
                    
                    ret = new nNameSpaceRules().getNameSpace();
                    ret.name = name;
                    ret.realm = currSR;
                }
                catch (Exception e)
                {
                    nConstants.logger.info(e);
                }
            }
        }        
        return ret;
    }
    
    /**
     * Splits a path on '/' after adding a leading '/' if one is absent, producing one entry per
     * slash. 'a/b' gives ['a','b'], '/a/b/' gives ['a','b',''] and '/' gives ['']; null or empty
     * input gives an empty array.
     */
    private static String[] getNodes(String aName)
    {
        int nodes = 0;
        int pos = 0;
        if (aName == null || aName.length() == 0)
        {
            return new String[0];
        }
        
        if (aName.charAt(0) != '/')
        {
            aName = "/" + aName;
        }
        
        // The first pass counts the slashes to size the array.
        while (pos != -1)
        {
            pos = aName.indexOf("/", pos);
            if (pos != -1)
            {
                nodes++;
                pos++;                            
            }                                    
        }
        
        String ret[] = new String[nodes];        
        if (nodes > 0)
        {
            int next = 1;
            int currNode = 0;
            pos = 0;
            while (currNode < nodes)
            {
                // Each node runs from just after a slash to the next slash, or to the end of the
                // string for the last node.
                pos = aName.indexOf("/", next);
                if (pos == -1)
                {
                    pos = aName.length();
                }
                ret[currNode] = aName.substring(next, pos);
                next = pos + 1;
                if (pos != -1)
                {
                    currNode++;
                    pos++;
                }                            
            }
        }
        return ret;
    }
    
    /**
     * Checks to ensure that the Channel or realm has no hidden conflicts with the current namespaces 
     * 
     * @param aName the mount point to check
     * @param aChannels the current channels 
     * @return true if a conflict is detected
     */
    public static boolean checkForConficts(String aName, Iterator<nChannelList> aChannels)
    {
        // True when aName clashes with any channel name, as tested by checkForConflict after both
        // names get a leading '/'.
        boolean conflict = false;
        
        String toCheck = aName;
        if (!toCheck.startsWith("/"))
        {
            toCheck = "/" + toCheck;
        }
        
        // Iterates while holding the iterator's monitor. A conflict ends the loop at once, so an
        // exception can only arrive before one is found, and the method then returns false.
        synchronized(aChannels)
        {
            try
            {
                // check through channel names
                while (aChannels.hasNext())
                {
                    nChannelList next = aChannels.next();            
                    String chName = next.getAttributes().getName();
                    if (!chName.startsWith("/"))
                    {
                        chName = "/" + chName;
                    }
                    
                    // try each way
                    if (checkForConflict(chName, toCheck))
                    {
                        conflict = true;
                        break;
                    }
                }        
            }
            catch (Exception e)
            {
            }
        }        
        
        return conflict;
    }
    
    private static boolean checkForConflict(String aChannelName, String aCheckName)
    {
        boolean retVal = false;
        // Only names where one is a plain, case-sensitive string prefix of the other go on to the
        // folder test.
        if (aChannelName.startsWith(aCheckName) || aCheckName.startsWith(aChannelName))
        {
            nNameHelper nh = new nNameHelper(aChannelName);
            nNameHelper otherNh = new nNameHelper(aCheckName);
            
            // Work the name to ensure that no folder in the channels name conflicts
            // with the new mount point name
            if (nh.conflict(otherNh) || otherNh.conflict(nh))
            {
                retVal = true;                
            }         
        }
        return retVal;
    }
    
    /**
     * Holds a name and its depth, counted as the number of '/' characters; for example '/a/b/c'
     * has depth 3.
     */
    private static class nNameHelper
    {
        private String myName;
        private int myDepth;
        
        public nNameHelper(String aName)
        {
            myName = aName;
            for (int x = 0; x < myName.length(); x++)
            {
                if (myName.charAt(x) == '/')
                {
                    myDepth++;
                }
            }
        }
        
        /**
         * Returns the prefix ending just before the slash numbered aDepth from zero: for '/a/b/c',
         * depth 1 gives '/a' and depth 2 gives '/a/b'. A depth at or beyond myDepth falls back to
         * the text from the first slash to the last one, '/a/b' here.
         */
        public String getFolderName(int aDepth)
        {
            if (aDepth < myDepth)
            {
                int depth = -1;
                for (int x = 0; x < myName.length(); x++)
                {
                    if (myName.charAt(x) == '/')
                    {
                        depth++;
                        if (depth == aDepth)
                        {
                            return myName.substring(0, x );
                        }
                    }
                }                
            }
            return myName.substring(myName.indexOf("/"), myName.lastIndexOf("/"));
        }
        
        public int getDepth()
        {
            return myDepth;
        }
        
        /**
         * True when this full name equals one of aOther's folders at depths 1 to depth-1. Depth 0
         * would only give the empty prefix, and an identical name is not a conflict here.
         */
        public boolean conflict(nNameHelper aOther)
        {
            // Name can equal the same name as a folder in another chans name
            for (int x = 1; x < aOther.getDepth(); x++)
            {
                if (myName.equals(aOther.getFolderName(x)))
                {
                    return true;
                }
            }
            return false;
        }
    }                
}
