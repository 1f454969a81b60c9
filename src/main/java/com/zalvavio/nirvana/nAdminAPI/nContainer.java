/*
 * Holds the sorted child list of one node in the admin tree and provides path lookup, deep search,
 * tree building from names, connection-state propagation and ACL requests for that subtree. Paths
 * are handled one "/" segment at a time: findNode walks existing children and falls back to realm
 * mount points and the data groups container, while the parseName overloads create intermediate
 * nContainer nodes as needed, attach the final node and notify observers after each addition.
 * Structural changes lock on the shared myNodes list. Each ACL method finds the owning realm with
 * getRealmNode, calls that realm's session while holding its myNamespaceLock, and then waits on
 * that lock for up to ten seconds.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.nirvana.client.nDataGroup;
import com.zalvavio.nirvana.client.p2p.nServiceFactory;
import com.zalvavio.nirvana.client.p2p.nServiceInfo;
import com.zalvavio.nirvana.nAdmin.nSecureChannel;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Representation of all node group types.
 */
public class nContainer
    extends nNode
    implements nPkgCloseListener
{

    /**
     * Direct children, kept in sorted order by SortedVector. Its find is called here both with a
     * name string and with a node. Additions and removals in this class are made while holding
     * this object's lock, but getSize, getTotalNodes and the findNode lookups read it without the
     * lock.
     */
    protected SortedVector myNodes;

    /**
     * Package close callback. If the closed realm is this node's parent, the parent link is
     * dropped, so later getRealmNode and getNextSibling calls see no parent and return null.
     */
    public void closed(nRealmNode aRealm)
    {
        if (myParent != null) {
            if (aRealm.equals(myParent))
                myParent = null;
        }

    }

    /**
     * Get an enumeration of all contained nodes in this node
     * @return node enumeration
     */
    public Enumeration getNodes()
    {
        // Copies the children under the lock, so the caller gets a snapshot that later adds or
        // removes on myNodes do not change while it is being iterated.
        synchronized (myNodes) {
            Vector lTmp = new Vector();
            for (int i = 0; i < myNodes.size(); i++) {
                lTmp.addElement(myNodes.elementAt(i));
            }
            return lTmp.elements();
        }
    }

    /**
     * Get number of contained nodes (direct contained nodes only count, not all
     * nested)
     * 
     * @return direct number of contained nodes
     */
    public int getSize()
    {
        // Direct children only. A container holding two sub-containers of three leaves each
        // returns 2 here.
        return myNodes.size();
    }

    /**
     * Get total number of contained nodes (ALL nested nodes are counted)
     * 
     * @return complete number of nested nodes
     */
    public int getTotalNodes()
    {
        // Starts from the direct count and adds each container child's own total, recursively. For
        // two sub-containers of three leaves each this gives 2 + 3 + 3 = 8. Leaf children are
        // counted only once, through the initial size.
        int total = myNodes.size();
        for (int i = 0; i < myNodes.size(); i++) {
            if (myNodes.elementAt(i) instanceof nContainer) {
                total += ((nContainer) myNodes.elementAt(i)).getTotalNodes();
            }
        }
        return total;
    }

    /**
     * Get node with the supplied path
     * 
     * @param aPath
     *            path to the node
     * @return node or null if not found
     * @throws nAdminIllegalArgumentException
     */
    public nNode findNode(String aPath) throws nAdminIllegalArgumentException
    {

        // A null path is rejected with an exception, not answered with null.
        if (aPath == null)
            throw new nAdminIllegalArgumentException("Argument is null");

        String thisPath = aPath;
        // A single leading slash is dropped, so "/a/b" and "a/b" resolve alike. This also strips
        // the slash that each recursive call receives from the split below.
        if (thisPath.indexOf("/") == 0) {
            thisPath = thisPath.substring(1, thisPath.length());
        }

        // Splits off the first segment. The rest keeps its leading slash: "a/b/c" becomes "a" and
        // "/b/c".
        int lSlash = thisPath.indexOf("/");
        if (lSlash != -1) {
            String lTmp = thisPath.substring(0, lSlash);
            String lTmp2 = thisPath.substring(lSlash);

            // Looks up the first segment by name among the direct children only.
            nNode lNext = (nNode) myNodes.find(lTmp);
            if (lNext == null) {
                // Check if we have a realm with the required mountpoint
                if (hasRealmAt(lTmp)) {
                    // If no child has that name but a realm is mounted there, the rest of the path
                    // is resolved by that realm's own two-argument findNode.
                    return getRealmAt(lTmp).findNode(lTmp2, true);
                }
                // Fall back to the data groups container
                if (getDatagroupContainer()!=null) {
                    // The data groups container receives the whole path rejoined without its
                    // leading slash, for example "a/b/c", so it resolves the path from its own
                    // level.
                    return getDatagroupContainer().findNode(lTmp+lTmp2);
                } else {
                    return null;
                }
            } else {
                // A container match continues the walk with the rest of the path. A non-container
                // match is returned as it is, so "leaf/extra" yields the leaf and the remaining
                // segments are ignored.
                if (lNext instanceof nContainer) {
                    return ((nContainer) lNext).findNode(lTmp2);
                } else {
                    return lNext;
                }
            }
        } else {
            // Last segment: a direct child with that name wins before the data groups fallback is
            // tried.
            nNode lTmp = (nNode) myNodes.find(thisPath);
            if (lTmp != null) {
                return lTmp;
            }
            // Fall back to the data groups container
            nDataGroupsContainer lDataGroups = getDatagroupContainer();
            // With no direct child of that name and no data groups container, the lookup ends with
            // null.
            if (lDataGroups != null) {
                return lDataGroups.findNode(thisPath);
            } else {
                return null;
            }
        }

    }

    /**
     * Returns the container group for all data groups for this realm. This will
     * be null if no data groups exist
     * 
     * @return the data groups container or null
     */
    protected nDataGroupsContainer getDatagroupContainer()
    {
        // Linear scan that returns the first nDataGroupsContainer among the direct children. A
        // miss on an intermediate segment in findNode can run this scan twice.
        for (Enumeration e = myNodes.elements(); e.hasMoreElements();) {
            nNode lTmp = (nNode) e.nextElement();
            if (lTmp instanceof nDataGroupsContainer) {
                return (nDataGroupsContainer) lTmp;
            }
        }
        return null;
    }

    /**
     * Returns true if a realm is found at the given path.
     * 
     * @param aMountPoint
     * @return true if found
     */
    public boolean hasRealmAt(String aMountPoint) throws nAdminIllegalArgumentException
    {
        // Both the argument and each realm's mount point lose one leading slash before comparing.
        // A realm matches either exactly or as this container's name plus "/" plus the argument.
        // For example, with this container named "grp" and a realm mounted at "/grp/r1", both
        // "grp/r1" and "r1" match.
        if (aMountPoint == null) throw new nAdminIllegalArgumentException("Argument is null");
        if (aMountPoint.indexOf("/") == 0) {
            aMountPoint = aMountPoint.substring(1, aMountPoint.length());
        }

        for (Enumeration e = myNodes.elements(); e.hasMoreElements();) {
            nNode lTmp = (nNode) e.nextElement();
            if (lTmp instanceof nRealmNode) {
                String lMount = ((nRealmNode) lTmp).getRealm().getMountPoint();
                if (lMount.startsWith("/")) {
                    lMount = lMount.substring(1);
                }
                if (lMount.equals(aMountPoint)) {
                    return true;
                }
                if (lMount.equals(myName + "/" + aMountPoint)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies the same matching rules as hasRealmAt and returns the first matching realm node in
     * sorted order. hasRealmAt is called first, so a null argument raises the same exception and
     * an unmatched one returns null at once.
     */
    public nRealmNode getRealmAt(String aMountPoint) throws nAdminIllegalArgumentException
    {
        if (!hasRealmAt(aMountPoint)) return null;
        if (aMountPoint.indexOf("/") == 0) {
            aMountPoint = aMountPoint.substring(1, aMountPoint.length());
        }
        for (Enumeration e = myNodes.elements(); e.hasMoreElements();) {
            nNode lTmp = (nNode) e.nextElement();
            if (lTmp instanceof nRealmNode) {
                String lMount = ((nRealmNode) lTmp).getRealm().getMountPoint();
                if (lMount.startsWith("/")) {
                    lMount = lMount.substring(1);
                }
                if (lMount.equals(aMountPoint)) {
                    return (nRealmNode) lTmp;
                }
                if (lMount.equals(myName + "/" + aMountPoint)) {
                    return (nRealmNode) lTmp;
                }
            }
        }
        return null; // Should never happen as hasRealmAt should always
        // indicate the reality.
    }

    /**
     * Returns the node that follows this one in the parent's sorted list. The result is null when
     * this node is last, has no parent, or its parent is not a container.
     */
    public nNode getNextSibling()
    {
        return getNextSibling(0);
    }

    /**
     * Used by datagroups
     * 
     * @param aAdjustLoc
     * @return
     */
    private nNode getNextSibling(int aAdjustLoc)
    {
        // The result is the element at indexOf(this) + aAdjustLoc + 1. For example, if this node
        // is at index 2 and aAdjustLoc is 1, the result is the element at index 4.
        if (myParent == null) return null;
        if (myParent instanceof nContainer) {
            SortedVector lSibs = ((nContainer) myParent).myNodes;
            int lIndex = lSibs.indexOf(this) + aAdjustLoc;
            // With aAdjustLoc 0, a node missing from its parent's list gives index -1 here and
            // therefore null.
            if (lIndex == -1) return null; // This node was not found among
            // its parent's nodes
            lIndex++;
            // Stepping past the end of the sibling list ends the walk with null.
            if (lIndex >= lSibs.size()) {
                return null;
            } else {
                return (nNode) lSibs.elementAt(lIndex);
            }
        }
        return null;
    }

    /**
     * Finds a node from a nNode type. Convenience method to take a nNode that
     * has been detached from the repository and find its equivalent in the
     * object hierarchy
     * 
     * @param aNode
     * @return
     */
    public nNode findNode(nNode aNode) throws nAdminIllegalArgumentException
    {
        // Checks the direct children only, comparing nodes through SortedVector.find; nothing
        // below them is searched.
        if (aNode == null) throw new nAdminIllegalArgumentException("Argument is null");

        Object lTmp = myNodes.find(aNode);
        if (lTmp != null) return (nNode) lTmp;
        return null;
    }

    /**
     * Searches this node and, if recursing, all children for the given node
     * 
     * @param aNode
     * @return
     */
    public nNode findNode(nNode aNode, boolean aRecurse)
        throws nAdminIllegalArgumentException
    {
        // Without recursion this is the direct-child lookup. With recursion, a direct hit is tried
        // first, then each child is searched in depth through the private two-node findNode, and
        // the first hit in sorted order is returned.
        if (aNode == null) throw new nAdminIllegalArgumentException("Argument is null");
        if (!aRecurse) {
            return findNode(aNode);
        }

        Object lTmp = myNodes.find(aNode);
        if (lTmp != null) return (nNode) lTmp;

        nNode lNNode;
        for (Enumeration e = myNodes.elements(); e.hasMoreElements();) {
            nNode lNode = (nNode) e.nextElement();
            // A child equal to the target is returned before its subtree is searched.
            if (lNode.equals(aNode)) {
                return lNode;
            }
            lNNode = findNode(aNode, lNode);
            if (lNNode != null) {
                // A hit reached through a link is replaced by the link's realm node, so callers
                // receive the realm itself rather than the link.
                if (lNNode instanceof nLinkNode) {
                    lNNode = ((nLinkNode) lNNode).getRealmNode();
                }
                return lNNode;
            }
        }
        return null;
    }

    /**
     * Depth-first search of aParam for aNode. aParam itself is checked first, then links are
     * followed into their realm node, a data groups container gets type-specific handling, and any
     * other container has all of its children searched. A non-matching leaf gives null.
     */
    private nNode findNode(nNode aNode, nNode aParam)
    {
        if (aParam.equals(aNode)) return aParam;
        if (aParam instanceof nLinkNode) {
            return findNode(aNode, ((nLinkNode) aParam).getRealmNode());
        } else if (aParam instanceof nDataGroupsContainer) {
            // Optimisation for datagroup types
            if (aNode instanceof nLeafNode) {
                // Search the siblings following the data groups container
                int lOffset = 1;
                // For a leaf target, the search walks the siblings that follow the data groups
                // container. Siblings that are not containers (leaves, streams, ...) are stepped
                // over by growing the offset from the container; a container sibling is followed by that sibling's own next
                // sibling. Example with the container at index 2: index 3 comes first, then
                // getNextSibling(1) gives index 4 and getNextSibling(2) gives index 5.
                for (nNode lTmp = ((nContainer) aParam).getNextSibling(); lTmp != null; ) {
                    // Each visited sibling is searched in depth, so a match anywhere below it ends
                    // the walk at once.
                    nNode lTest = findNode(aNode, lTmp);
                    if (lTest != null) {
                        return lTest;
                    } else if (!(lTmp instanceof nContainer)) {
                        lTmp = ((nContainer) aParam).getNextSibling(lOffset);
                        lOffset++;
                    } else {
                        lTmp = ((nContainer) lTmp).getNextSibling();
                    }
                }

            } else if (aNode instanceof nDataGroupNode) {
                // We are only interested in top level datagroup nodes
                try {
                    // For a data group target, only a lookup by the target's name through the data
                    // groups container's string findNode is done. A failure of that lookup is
                    // turned into null.
                    nNode lTest = ((nDataGroupsContainer) aParam).findNode(aNode
                        .getName());
                    if (lTest == null)
                        return null;
                    else
                        return lTest;
                } catch (nAdminIllegalArgumentException e) {
                    return null;
                }
            }
        } else if (aParam instanceof nContainer) {
            nNode lTmp;
            // Children are tried in sorted order, and the first subtree that yields a match wins.
            for (int i = 0; i < ((nContainer) aParam).myNodes.size(); i++) {
                lTmp = findNode(aNode, (nNode) ((nContainer) aParam).myNodes.elementAt(i));
                if (lTmp != null) return lTmp;
            }
        }
        // Reached for non-matching leaves, for containers with no hit, and for data groups
        // containers when the target is neither a leaf nor a data group node.
        return null;
    }

    /**
     * Adds the ACL entry to the supplied node. An exception is thrown if the
     * permissions are invalid.
     * 
     * @param aACL
     * @throws nInsufficientPrivilegesException
     * @throws nNodeException
     * @throws nBaseAdminException
     */
    public void addACLEntry(nACLEntry aACL)
        throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException
    {
        // Applies the entry with all three scope flags set to true.
        addACLEntry(aACL, true, true, true);
    }

    /**
     * Adds the ACL entry to the supplied node/realm and the ALL children. An
     * exception is thrown if the permissions are invalid.
     * 
     * @param aACL
     * @param aChannels
     *            enable comms channels
     * @param aStores
     *            enable stores
     * @param aJMSEndpoints
     *            enable jms endpoints
     * @throws nInsufficientPrivilegesException
     * @throws nNodeException
     * @throws nBaseAdminException
     */
    public void addACLEntry(nACLEntry aACL, boolean aChannels, boolean aStores,
                            boolean aJMSEndpoints) throws nInsufficientPrivilegesException,
        nNodeException, nBaseAdminException
    {
        // Sends a single converted entry for this node's absolute path, with no trailing slash.
        // Any Throwable, including a NullPointerException when no realm node is found above this
        // node, is rethrown as nBaseAdminException.
        try {
            fAclEntry[] list = new fAclEntry[1];
            list[0] = convertTofAclList(aACL);

            // The session call is made while holding the realm's namespace lock. The wait that
            // follows releases the lock and blocks until the lock is notified or ten seconds pass.
            synchronized (getRealmNode().myNamespaceLock) {
                getRealmNode().mySession.addACLs(list, new String[] { getAbsolutePath() },
                                            aChannels, aStores, aJMSEndpoints);
                // Object.wait gives no sign of whether it was notified or timed out, so the method
                // returns normally in both cases.
                getRealmNode().myNamespaceLock.wait(10000);
            }
        } catch (Throwable e) {
            // Only the cause's message is kept; its exception type and stack trace are not carried
            // into the new exception.
            throw new nBaseAdminException("Failed to perform the ACL request:"
                                          + e.getMessage());
        }
    }

    /**
     * Remove the ACL entry from the supplied node. An exception is thrown if
     * the permissions are invalid.
     * 
     * @param aACL
     * @throws nNodeException
     * @throws nBaseAdminException
     * @throws nInsufficientPrivilegesException
     */
    public void removeACLEntry(nACLEntry aACL)
        throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException
    {
        // Removes the entry with all three scope flags set to true.
        removeACLEntry(aACL, true, true, true);
    }

    /**
     * Remove the ACL entry from the supplied node and all children. An
     * exception is thrown if the permissions are invalid.
     * 
     * @param aACL
     * @param aChannels
     *            enable comms channels
     * @param aStores
     *            enable stores
     * @param aJMSEndpoints
     *            enable jms endpoints
     * @throws nNodeException
     * @throws nBaseAdminException
     * @throws nInsufficientPrivilegesException
     */
    public void removeACLEntry(nACLEntry aACL, boolean aChannels, boolean aStores,
                               boolean aJMSEndpoints) throws nInsufficientPrivilegesException,
        nNodeException, nBaseAdminException
    {
        // Same sequence as the four-argument addACLEntry, but the session call is delACLs.
        try {
            fAclEntry[] list = new fAclEntry[1];
            list[0] = convertTofAclList(aACL);

            synchronized (getRealmNode().myNamespaceLock) {
                getRealmNode().mySession.delACLs(list, new String[] { getAbsolutePath() },
                                            aChannels, aStores, aJMSEndpoints);
                getRealmNode().myNamespaceLock.wait(10000);
            }
        } catch (Throwable e) {
            throw new nBaseAdminException("Failed to perform the ACL request:"
                                          + e.getMessage());
        }
    }

    /**
     * Modifies this node Acl Entry.
     * 
     * @param aACL
     * @throws nInsufficientPrivilegesException
     * @throws nNodeException
     * @throws nBaseAdminException
     */
    public void modACLEntry(nACLEntry aACL) throws nInsufficientPrivilegesException,
        nNodeException, nBaseAdminException
    {
        // Forwards with all three scope flags set to true.
        modACLEntry(aACL, true, true, true);
    }

    /**
     * Modifies all Acl Entries for this node and children.
     * 
     * @param aACL
     * @param aChannels
     *            enable comms channels
     * @param aStores
     *            enable stores
     * @param aJMSEndpoints
     *            enable jms endpoints
     * @throws nInsufficientPrivilegesException
     * @throws nNodeException
     * @throws nBaseAdminException
     */
    public void modACLEntry(nACLEntry aACL, boolean aChannels, boolean aStores,
                            boolean aJMSEndpoints) throws nInsufficientPrivilegesException,
        nNodeException, nBaseAdminException
    {
        // Sends the same addACLs request, with the same arguments, as the four-argument
        // addACLEntry.
        try {
            fAclEntry[] list = new fAclEntry[1];
            list[0] = convertTofAclList(aACL);

            synchronized (getRealmNode().myNamespaceLock) {
                getRealmNode().mySession.addACLs(list, new String[] { getAbsolutePath() },
                                            aChannels, aStores, aJMSEndpoints);
                getRealmNode().myNamespaceLock.wait(10000);
            }
        } catch (Throwable e) {
            throw new nBaseAdminException("Failed to perform the ACL request:"
                                          + e.getMessage());
        }
    }

    /**
     * Allows the clearing and resetting of an Acl on a node in the repository.
     * 
     * @param aACL
     * @throws nInsufficientPrivilegesException
     * @throws nNodeException
     * @throws nBaseAdminException
     */
    public void setACL(nACL aACL) throws nInsufficientPrivilegesException,
        nNodeException, nBaseAdminException
    {
        // Forwards with all three scope flags set to true.
        setACL(aACL, true, true, true);
    }

    /**
     * Allows the clearing and resetting of an Acl on a node in the repository.
     * 
     * @param aACL
     * @param aChannels
     *            enable comms channels
     * @param aStores
     *            enable stores
     * @param aJMSEndpoints
     *            enable jms endpoints
     * @throws nInsufficientPrivilegesException
     * @throws nNodeException
     * @throws nBaseAdminException
     */
    public void setACL(nACL aACL, boolean aChannels, boolean aStores, boolean aJMSEndpoints)
        throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException
    {

        // These checks run before the try block, so their exceptions reach the caller directly and
        // are not wrapped into nBaseAdminException.
        if (aACL == null) {
            throw new nAdminIllegalArgumentException("Acl Entry must not be null");
        }
        if (aACL.size() == 0) {
            throw new nAdminIllegalArgumentException(
                                                     "Acl Entry must have at least 1 entry");
        }

        try {
            // The target is this node alone, formatted by createNodeList: "/" for a realm and the
            // absolute path plus "/" for other containers.
            nNode lList[] = new nNode[] { this };
            String[] lNodeList = createNodeList(lList);

            // Every entry in the list is converted, and replaceAllACLs sends the complete list for
            // the node in a single call.
            fAclEntry[] list = new fAclEntry[aACL.size()];
            for (int i = 0; i < list.length; i++)
                list[i] = convertTofAclList(aACL.get(i));

            synchronized (getRealmNode().myNamespaceLock) {
                getRealmNode().mySession.replaceAllACLs(list, lNodeList, aChannels,
                                                   aStores, aJMSEndpoints);
                getRealmNode().myNamespaceLock.wait(10000);
            }
        } catch (Throwable e) {
            throw new nBaseAdminException("Failed to perform the ACL request:"
                                          + e.getMessage());
        }
    }

    /**
     * Adds the list of Acl Entries for this node and children.
     * 
     * @param aACL
     * @throws nAdminIllegalArgumentException
     * @throws nBaseAdminException
     */
    public void addACLEntries(nACL aACL) throws nAdminIllegalArgumentException,
        nBaseAdminException
    {
        // A null node array makes createNodeList target this node.
        addACLEntries(aACL, null);
    }

    /**
     * Adds the list of Acl Entries to the supplied list of node/realm paths.
     * The valid paths are Container Type Nodes. Announcements, Storage nodes
     * and JMS Endpoints/Services.
     * 
     * @param aACL
     * @param aNodes
     * @throws nAdminIllegalArgumentException
     * @throws nBaseAdminException
     */
    public void addACLEntries(nACL aACL, nNode[] aNodes)
        throws nAdminIllegalArgumentException, nBaseAdminException
    {
        if (aACL == null) {
            throw new nAdminIllegalArgumentException("Acl Entry must not be null");
        }
        if (aACL.size() == 0) {
            throw new nAdminIllegalArgumentException(
                                                     "Acl Entry must have at least 1 entry");
        }
        // The node and entry lists are built outside the try block, so an unsupported node type
        // raises nAdminIllegalArgumentException unwrapped.
        String[] lNodeList = createNodeList(aNodes);
        fAclEntry[] list = createAclList(aACL);
        try {
            synchronized (getRealmNode().myNamespaceLock) {
                // Uses the session overload that takes no scope flags.
                getRealmNode().mySession.addACLs(list, lNodeList);
                getRealmNode().myNamespaceLock.wait(10000);
            }
        } catch (Throwable e) {
            throw new nBaseAdminException("Failed to perform the ACL request:"
                                          + e.getMessage());
        }
    }

    /**
     * Used to modify a list of Acl Entries for this Container Type Node only.
     * 
     * @param aACL
     * @throws nAdminIllegalArgumentException
     * @throws nBaseAdminException
     */
    public void modACLEntries(nACL aACL) throws nAdminIllegalArgumentException,
        nBaseAdminException
    {
        // A null node array makes createNodeList target this node.
        modACLEntries(aACL, null);
    }

    /**
     * Modify the list of Acl Entries for the supplied node/realm path. The valid
     * paths are Container Type Nodes. Announcements, Storage nodes and JMS
     * Endpoints/Services.
     * 
     * @param aACL
     * @param aNodes
     * @throws nAdminIllegalArgumentException
     * @throws nBaseAdminException
     */
    public void modACLEntries(nACL aACL, nNode[] aNodes)
        throws nAdminIllegalArgumentException, nBaseAdminException
    {
        if (aACL == null) {
            throw new nAdminIllegalArgumentException("Acl Entry must not be null");
        }
        if (aACL.size() == 0) {
            throw new nAdminIllegalArgumentException(
                                                     "Acl Entry must have at least 1 entry");
        }
        // Builds its lists and calls the session exactly as addACLEntries does.
        String[] lNodeList = createNodeList(aNodes);
        fAclEntry[] list = createAclList(aACL);
        try {
            synchronized (getRealmNode().myNamespaceLock) {
                getRealmNode().mySession.addACLs(list, lNodeList);
                getRealmNode().myNamespaceLock.wait(10000);
            }
        } catch (Throwable e) {
            throw new nBaseAdminException("Failed to perform the ACL request:"
                                          + e.getMessage());
        }
    }

    /**
     * Remove the list of ACL Entries for this node and children.
     * 
     * @param aACL
     * @throws nAdminIllegalArgumentException
     * @throws nBaseAdminException
     */
    public void removeACLEntries(nACL aACL)
        throws nAdminIllegalArgumentException, nBaseAdminException
    {
        // A null node array makes createNodeList target this node.
        removeACLEntries(aACL, null);
    }

    /**
     * Remove the list of Acl Entries from the supplied node/realm path. The
     * valid paths are Container Type Nodes. Announcements, Storage nodes and
     * JMS Endpoints/Services.
     * 
     * @param aACL
     * @param aNodes
     * @throws nAdminIllegalArgumentException
     * @throws nBaseAdminException
     */
    public void removeACLEntries(nACL aACL, nNode[] aNodes)
        throws nAdminIllegalArgumentException, nBaseAdminException
    {

        if (aACL == null) {
            throw new nAdminIllegalArgumentException("Acl Entry must not be null");
        }
        if (aACL.size() == 0) {
            throw new nAdminIllegalArgumentException(
                                                     "Acl Entry must have at least 1 entry");
        }
        String[] lNodeList = createNodeList(aNodes);
        fAclEntry[] list = createAclList(aACL);
        try {
            synchronized (getRealmNode().myNamespaceLock) {
                // Same flow as addACLEntries, but the entries are removed through delACLs.
                getRealmNode().mySession.delACLs(list, lNodeList);
                getRealmNode().myNamespaceLock.wait(10000);
            }
        } catch (Throwable e) {
            throw new nBaseAdminException("Failed to perform the ACL request:"
                                          + e.getMessage());
        }
    }

    /**
     * Both constructors start this container with an empty child list.
     */
    protected nContainer()
    {
        super();
        myNodes = new SortedVector();
    }

    protected nContainer(String aName, nNode aParent)
    {
        super(aName, aParent);
        myNodes = new SortedVector();
    }

    /**
     * Propagates a disconnect through this subtree. Leaves and service nodes are notified, and
     * plain containers recurse. Realm nodes are skipped, and because that test comes before the
     * container test, their subtrees are not visited.
     */
    protected void handleDisconnect()
    {
        for (int i = 0; i < myNodes.size(); i++) {
            SortedObject lSo = myNodes.elementAt(i);
            if (lSo instanceof nLeafNode) {
                ((nLeafNode) lSo).disconnected();
            } else if (lSo instanceof nRealmNode) {
                continue;
            } else if (lSo instanceof nContainer) {
                ((nContainer) lSo).handleDisconnect();
            } else if (lSo instanceof nServiceNode) {
                ((nServiceNode) lSo).disconnected();
            }
        }
    }

    /**
     * Mirror of handleDisconnect: the same kinds of node get reconnected, and realm nodes are
     * skipped the same way.
     */
    protected void handleReconnect()
    {
        for (int i = 0; i < myNodes.size(); i++) {
            SortedObject lSo = myNodes.elementAt(i);
            if (lSo instanceof nLeafNode) {
                ((nLeafNode) lSo).reconnected();
            } else if (lSo instanceof nRealmNode) {
                continue;
            } else if (lSo instanceof nContainer) {
                ((nContainer) lSo).handleReconnect();
            } else if (lSo instanceof nServiceNode) {
                ((nServiceNode) lSo).reconnected();
            }
        }
    }

    /**
     * Adds the node to this container if it is not already contained.
     * 
     * @param aNode
     *            the node to be added.
     */
    protected void addNode(nNode aNode) throws nBaseAdminException, nNodeException
    {

        // Checks and adds under the lock, so a node equal to one already present is silently
        // ignored. SortedVector failures are told apart by their message text: an ordering or
        // duplicate error becomes nNodeException, and any other error becomes nBaseAdminException.
        try {
            synchronized (myNodes) {
                if (myNodes.find(aNode) == null) {
                    myNodes.add(aNode);
                }
            }
        } catch (Exception e) {
            if (e.getMessage().equalsIgnoreCase("Elements not in order")
                || e.getMessage().equalsIgnoreCase("Duplicates not allowed")) {
                throw new nNodeException(aNode.getName());
            } else {
                throw new nBaseAdminException("Unknown exception thrown constructing the realm: "
                                              + aNode.getName());
            }
        }

    }

    /**
     * Adds a realm (or cluster) node to this container.
     * 
     * @param aNode
     *            the node to be added.
     * @throws nDuplicateNodeException if an equal node is already contained.
     */
    protected void addRealmNode(nContainer aNode) throws nBaseAdminException, nNodeException
    {
        // Unlike addNode, an equal node that is already present is reported here as
        // nDuplicateNodeException. addNode then runs its own check and add.
        synchronized (myNodes) {
            if (myNodes.find(aNode) != null) {
                throw new nDuplicateNodeException("Node already exists: " + aNode.getName());
            }
        }
        addNode(aNode);
    }

    /**
     * Removes the node from this container and notifies observers.
     * 
     * @param aNode
     *            the node to be removed.
     */
    protected void delNode(nNode aNode) throws nBaseAdminException, nNodeException
    {

        // Removes the node under the lock, then notifies observers with the removed node. An
        // observer failure is logged as fatal and does not stop the removal.
        try {
            synchronized (myNodes) {
                myNodes.remove(aNode);
            }
            setChanged();
            try {
                notifyObservers(aNode);
            } catch (Exception e) {
                fLogger.log.report(fLogger.sFatal, e);
            }
            // Remove this empty container from its parent, unless the removed
            // node is a cluster, datagroup container or datagroup
            if (myNodes.size() == 0 && !(aNode instanceof nClusterNode)
                && !(aNode instanceof nDataGroupNode)
                && !(aNode instanceof nDataGroupsContainer)) {
                // An emptied container asks its parent to remove it, and that parent applies the
                // same rule in turn. For example, removing the only topic under "a/b" removes "b",
                // and then "a" if "a" is left empty.
                if (myParent != null) {
                    ((nContainer) myParent).delNode(this);
                }
            }

        } catch (Exception e) {
            if (e.getMessage().equalsIgnoreCase("Elements not in order")
                || e.getMessage().equalsIgnoreCase("Duplicates not allowed")) {
                throw new nNodeException(aNode.getName());
            } else {
                throw new nBaseAdminException("Unknown exception thrown constructing the realm: "
                                              + aNode.getName());
            }
        }
    }

    /**
     * Builds the path for a channel, one segment per call. For "/a/b/t", the leading slash is
     * dropped, child "a" is found or created, and the call recurses into "a" with "/b/t". Then "b"
     * is handled the same way, and "t" becomes the leaf. Each newly created container is announced
     * to observers.
     */
    protected nNode parseName(String aName, nSecureChannel aChannel)
        throws nBaseAdminException, nNodeException
    {
        if (aName.indexOf("/") == 0) {
            aName = aName.substring(1, aName.length());
        }

        int lSlash = aName.indexOf("/");
        boolean lFoundFlag = true;

        if (lSlash != -1) {
            String lTmp = aName.substring(0, lSlash);
            nContainer lSubName = (nContainer) myNodes.find(lTmp);
            if (lSubName == null) {
                lSubName = new nContainer(lTmp, this);
                synchronized (myNodes) {
                    // The flag is true only when an equal node already exists. In that case
                    // "[namespace error]" is appended to the new node's name before the add, so
                    // the clashing node is stored under a different name instead of being refused.
                    if (myNodes.find(lSubName) == null) {
                        lFoundFlag = false;
                    }
                    try {
                        if (lFoundFlag)
                            lSubName.myName = lSubName.myName
                                              + "[namespace error]";
                        myNodes.add(lSubName);
                    } catch (Exception e) {
                        if (e.getMessage().equalsIgnoreCase("Elements not in order")
                            || e.getMessage()
                                .equalsIgnoreCase("Duplicates not allowed")) {
                            throw new nNodeException(lTmp);
                        } else {
                            throw new nBaseAdminException("Unknown exception thrown constructing the realm: "
                                                          + lTmp);
                        }
                    }
                }
                // Observers are notified after the list lock has been released.
                setChanged();
                try {
                    notifyObservers(lSubName);
                } catch (Exception e) {
                    fLogger.log.report(fLogger.sFatal, e);
                }
            }

            // The rest of the path keeps its leading slash; the recursive call strips it.
            String lTmp2 = aName.substring(lSlash);
            return lSubName.parseName(lTmp2, aChannel);
        } else {
            // The last path segment always becomes a leaf node bound to the given channel: a
            // queue node for channel mode 101 (queue), else a topic node.
            nLeafNode l = aChannel.getAttributes().getChannelMode() == 101
                ? new nQueueNode(aName, aChannel, this) : new nTopicNode(aName, aChannel, this);

            // The leaf goes through the same clash rule as an intermediate container: if an equal
            // node exists, the new node is renamed and added anyway.
            synchronized (myNodes) {
                if (myNodes.find(l) == null) {
                    lFoundFlag = false;
                }
                try {
                    if (lFoundFlag)
                        l.myName = l.myName + "[namespace error]";
                    myNodes.add(l);
                } catch (Exception e) {
                    if (e.getMessage().equalsIgnoreCase("Elements not in order")
                        || e.getMessage()
                            .equalsIgnoreCase("Duplicates not allowed")) {
                        throw new nNodeException(l.getName());
                    } else {
                        throw new nBaseAdminException("Unknown exception thrown constructing the realm: "
                                                      + l.getName());
                    }
                }
            }

            setChanged();
            try {
                notifyObservers(l);
            } catch (Exception e) {
                fLogger.log.report(fLogger.sFatal, e);
            }
            return l;
        }
    }

    /**
     * Same segment walk as the channel overload, but the caller's leaf is attached instead of a
     * new one being built. On a clash the caller's own node has its name changed.
     */
    protected nNode parseName(String aName, nLeafNode aChannel)
        throws nBaseAdminException, nNodeException
    {
        if (aName.indexOf("/") == 0) {
            aName = aName.substring(1, aName.length());
        }

        int lSlash = aName.indexOf("/");
        boolean lFoundFlag = true;

        if (lSlash != -1) {
            String lTmp = aName.substring(0, lSlash);
            nContainer lSubName = (nContainer) myNodes.find(lTmp);
            if (lSubName == null) {
                lSubName = new nContainer(lTmp, this);
                synchronized (myNodes) {
                    if (myNodes.find(lSubName) == null) {
                        lFoundFlag = false;
                    }
                    try {
                        if (lFoundFlag)
                            lSubName.myName = lSubName.myName
                                              + "[namespace error]";
                        myNodes.add(lSubName);
                    } catch (Exception e) {
                        if (e.getMessage().equalsIgnoreCase("Elements not in order")
                            || e.getMessage()
                                .equalsIgnoreCase("Duplicates not allowed")) {
                            throw new nNodeException(lTmp);
                        } else {
                            throw new nBaseAdminException("Unknown exception thrown constructing the realm: "
                                                          + lTmp);
                        }
                    }
                }
                setChanged();
                try {
                    notifyObservers(lSubName);
                } catch (Exception e) {
                    fLogger.log.report(fLogger.sFatal, e);
                }

            }

            String lTmp2 = aName.substring(lSlash);
            return lSubName.parseName(lTmp2, aChannel);
        } else {
            synchronized (myNodes) {
                if (myNodes.find(aChannel) == null) {
                    lFoundFlag = false;
                }
                try {
                    if (lFoundFlag)
                        aChannel.myName = aChannel.myName + "[namespace error]";
                    myNodes.add(aChannel);
                } catch (Exception e) {
                    if (e.getMessage().equalsIgnoreCase("Elements not in order")
                        || e.getMessage()
                            .equalsIgnoreCase("Duplicates not allowed")) {
                        throw new nNodeException(aChannel.getName());
                    } else {
                        throw new nBaseAdminException("Unknown exception thrown constructing the realm: "
                                                      + aChannel.getName());
                    }
                }
            }
            setChanged();
            try {
                notifyObservers(aChannel);
            } catch (Exception e) {
                fLogger.log.report(fLogger.sFatal, e);
            }
            return aChannel;
        }
    }

    /**
     * Holds this object's lock as well as the list lock. The new node's parent is taken as the
     * data groups container when this object is one, and otherwise this object is cast to a data
     * group node. The name check uses the data group's plain name.
     */
    protected synchronized nNode parseName(nDataGroup aDataGroup)
        throws nBaseAdminException, nNodeException
    {
        nDataGroupNode lDgp = null;
        synchronized (myNodes) {
            if (myNodes.find(aDataGroup.getName()) == null) {
                try {
                    if (this instanceof nDataGroupsContainer) {
                        lDgp = new nDataGroupNode(aDataGroup, (nDataGroupsContainer) this);
                        myNodes.add(lDgp);
                    } else {
                        lDgp = new nDataGroupNode(aDataGroup, (nDataGroupNode) this);
                        myNodes.add(lDgp);
                    }

                } catch (Exception e) {
                    if (e.getMessage().equalsIgnoreCase("Elements not in order")
                        || e.getMessage()
                            .equalsIgnoreCase("Duplicates not allowed")) {
                        throw new nNodeException((lDgp == null) ? "" : lDgp.getName());
                    } else {
                        throw new nBaseAdminException("Unknown exception thrown constructing the realm: "
                                                      + lDgp.getName());
                    }
                }
            } else {
                // The "[namespace error]" suffix is added before the add attempt. It is also added
                // when the duplicate was not stored, so every node returned from this branch
                // carries it.
                if (this instanceof nDataGroupsContainer) {
                    lDgp = new nDataGroupNode(aDataGroup, (nDataGroupsContainer) this);
                    lDgp.myName = lDgp.myName + "[namespace error]";
                    try {
                        // In a clash under the data groups container, a nested or read-only group
                        // is not stored but is still returned and announced to observers.
                        if (!aDataGroup.isNested() && !aDataGroup.isReadOnly()) {
                            myNodes.add(lDgp);
                        }
                    } catch (Exception e) {
                        if (e.getMessage().equalsIgnoreCase("Elements not in order")
                            || e.getMessage()
                                .equalsIgnoreCase("Duplicates not allowed")) {
                            throw new nNodeException(lDgp.getName());
                        } else {
                            throw new nBaseAdminException("Unknown exception thrown constructing the realm: "
                                                          + lDgp.getName());
                        }
                    }
                } else {
                    // Under a data group node, the renamed duplicate is always added.
                    lDgp = new nDataGroupNode(aDataGroup, (nDataGroupNode) this);
                    lDgp.myName = lDgp.myName + "[namespace error]";
                    try {
                        myNodes.add(lDgp);
                    } catch (Exception e) {
                        if (e.getMessage().equalsIgnoreCase("Elements not in order")
                            || e.getMessage()
                                .equalsIgnoreCase("Duplicates not allowed")) {
                            throw new nNodeException(lDgp.getName());
                        } else {
                            throw new nBaseAdminException("Unknown exception thrown constructing the realm: "
                                                          + lDgp.getName());
                        }
                    }
                }
            }
        }
        // Notification happens after the list lock is released but while this object's own lock is
        // still held.
        setChanged();
        try {
            notifyObservers(lDgp);
        } catch (Exception e) {
            fLogger.log.report(fLogger.sFatal, e);
        }
        return lDgp;
    }

    /**
     * Creates this realm's data groups container from the given groups. The presence check looks
     * for a child named "Data Groups", and the cast requires this container to be a realm node.
     */
    protected nNode parseName(nDataGroup[] aDataGroup)
        throws nBaseAdminException, nNodeException
    {
        nDataGroupsContainer lContainer = null;
        synchronized (myNodes) {
            if (myNodes.find("Data Groups") == null) {
                try {
                    lContainer = new nDataGroupsContainer(aDataGroup, (nRealmNode) this);
                    myNodes.add(lContainer);
                } catch (Exception e) {
                    if (e.getMessage().equalsIgnoreCase("Elements not in order")
                        || e.getMessage()
                            .equalsIgnoreCase("Duplicates not allowed")) {
                        throw new nNodeException(lContainer.getName());
                    } else {
                        throw new nBaseAdminException("Unknown exception thrown constructing the realm: "
                                                      + ((lContainer == null) ? "" : lContainer.getName()));
                    }
                }
            } else {
                // When that name is already taken, a second container is built, renamed with the
                // error suffix and added.
                lContainer = new nDataGroupsContainer(aDataGroup, (nRealmNode) this);
                lContainer.myName = lContainer.myName + "[namespace error]";
                try {
                    myNodes.add(lContainer);
                } catch (Exception e) {
                    if (e.getMessage().equalsIgnoreCase("Elements not in order")
                        || e.getMessage()
                            .equalsIgnoreCase("Duplicates not allowed")) {
                        throw new nNodeException(lContainer.getName());
                    } else {
                        throw new nBaseAdminException("Unknown exception thrown constructing the realm: "
                                                      + lContainer.getName());
                    }
                }
            }
        }
        setChanged();
        try {
            notifyObservers(lContainer);
        } catch (Exception e) {
            fLogger.log.report(fLogger.sFatal, e);
        }
        return lContainer;
    }

    /**
     * Same segment walk as the channel overload. The final segment becomes a service node whose
     * name is overwritten with that segment before the clash check.
     */
    protected nNode parseName(String aName, nServiceInfo aInfo,
                              nServiceFactory aFeedFactory, nSecureChannel aChannel)
        throws nBaseAdminException, nNodeException
    {
        if (aName.indexOf("/") == 0) {
            aName = aName.substring(1, aName.length());
        }

        int lSlash = aName.indexOf("/");
        boolean lFoundFlag = true;

        if (lSlash != -1) {
            String lTmp = aName.substring(0, lSlash);
            nContainer lSubName = (nContainer) myNodes.find(lTmp);
            if (lSubName == null) {
                lSubName = new nContainer(lTmp, this);
                synchronized (myNodes) {
                    if (myNodes.find(lSubName) == null) {
                        lFoundFlag = false;
                    }
                    try {
                        if (lFoundFlag)
                            lSubName.myName = lSubName.myName
                                              + "[namespace error]";
                        myNodes.add(lSubName);
                    } catch (Exception e) {
                        if (e.getMessage().equalsIgnoreCase("Elements not in order")
                            || e.getMessage()
                                .equalsIgnoreCase("Duplicates not allowed")) {
                            throw new nNodeException(lTmp);
                        } else {
                            throw new nBaseAdminException("Unknown exception thrown constructing the realm: "
                                                          + lTmp);
                        }
                    }
                }
                setChanged();
                try {
                    notifyObservers(lSubName);
                } catch (Exception e) {
                    fLogger.log.report(fLogger.sFatal, e);
                }

            }

            String lTmp2 = aName.substring(lSlash);
            return lSubName.parseName(lTmp2, aInfo, aFeedFactory, aChannel);
        } else {
            nServiceNode l = new nServiceNode(aInfo, this, aFeedFactory, aChannel);
            // The segment name is set before the find call, because the clash test compares by
            // this name.
            l.myName = aName;
            synchronized (myNodes) {
                if (myNodes.find(l) == null) {
                    lFoundFlag = false;
                }
                try {
                    if (lFoundFlag)
                        l.myName = l.myName + "[namespace error]";
                    myNodes.add(l);
                } catch (Exception e) {
                    if (e.getMessage().equalsIgnoreCase("Elements not in order")
                        || e.getMessage()
                            .equalsIgnoreCase("Duplicates not allowed")) {
                        throw new nNodeException(l.getName());
                    } else {
                        throw new nBaseAdminException("Unknown exception thrown constructing the realm: "
                                                      + l.getName());
                    }
                }
            }

            setChanged();
            try {
                notifyObservers(l);
            } catch (Exception e) {
                fLogger.log.report(fLogger.sFatal, e);
            }
            return l;
        }
    }

    /**
     * Attaches an existing container at the path. Each newly created intermediate gets
     * aContainer's current parent as its parent, and aContainer is then re-parented to that
     * intermediate. For "a/b/c" with nothing present, "a" gets the original parent, "b" gets "a",
     * and aContainer is named "c" and ends up under "b".
     */
    protected nNode parseName(String aName, nContainer aContainer)
        throws nBaseAdminException, nNodeException
    {
        if (aName.indexOf("/") == 0) {
            aName = aName.substring(1, aName.length());
        }

        int lSlash = aName.indexOf("/");

        if (lSlash != -1) {
            String lTmp = aName.substring(0, lSlash);
            nContainer lSubName;
            synchronized (myNodes) {
                lSubName = (nContainer) myNodes.find(lTmp);
                if (lSubName == null) {
                    lSubName = new nContainer(lTmp, aContainer.myParent);
                    aContainer.myParent = lSubName;
                    try {
                        myNodes.add(lSubName);
                    } catch (Exception e) {
                        if (e.getMessage().equalsIgnoreCase("Elements not in order")
                            || e.getMessage()
                                .equalsIgnoreCase("Duplicates not allowed")) {
                            throw new nNodeException(lTmp);
                        } else {
                            throw new nBaseAdminException("Unknown exception thrown constructing the realm: "
                                                          + lTmp);
                        }
                    }
                }
            }
            // Observers are notified for this segment even when the intermediate already existed
            // and nothing was added.
            setChanged();
            try {
                notifyObservers(lSubName);
            } catch (Exception e) {
                fLogger.log.report(fLogger.sFatal, e);
            }
            String lTmp2 = aName.substring(lSlash);
            return lSubName.parseName(lTmp2, aContainer);
        } else {
            // The container takes the final segment as its name. If an equal node is already
            // present, it is returned without being added again and without notifying observers.
            aContainer.myName = aName;
            try {
                if (myNodes.find(aContainer) != null) {
                    return aContainer; // Already contained
                }
                myNodes.add(aContainer);
            } catch (Exception e) {
                if (e.getMessage().equalsIgnoreCase("Elements not in order")
                    || e.getMessage()
                        .equalsIgnoreCase("Duplicates not allowed")) {
                    throw new nNodeException(aName);
                } else {
                    throw new nBaseAdminException("Unknown exception thrown constructing the realm: "
                                                  + aName);
                }
            }

            setChanged();
            try {
                notifyObservers(aContainer);
            } catch (Exception e) {
                fLogger.log.report(fLogger.sFatal, e);
            }
            return aContainer;
        }
    }

    /**
     * Finds the relevant realm containing this node.
     */
    public nRealmNode getRealmNode()
    {
        // Returns this node when it is a realm, otherwise the nearest realm among its ancestors.
        // The result is null when no ancestor is a realm, for example after closed has cleared the
        // parent link.
        nNode lTmp = getParent();
        nRealmNode lRN = null;

        if (this instanceof nRealmNode) lRN = (nRealmNode) this;

        while (lTmp != null && lRN == null) {
            if (lTmp instanceof nRealmNode) {
                lRN = (nRealmNode) lTmp;
            }
            lTmp = lTmp.myParent;
        }
        return lRN;
    }

    /**
     * Converts the entries one to one, keeping their order.
     */
    private fAclEntry[] createAclList(nACL aACL) throws nBaseAdminException
    {
        fAclEntry[] list = new fAclEntry[aACL.size()];
        for (int i = 0; i < list.length; i++)
            list[i] = convertTofAclList(aACL.get(i));
        return list;
    }

    /**
     * A null or empty array means this node alone. Each node becomes a path string: "/" for a
     * realm, the absolute path plus "/" for any other container (so "/a/b" becomes "/a/b/"), and
     * the plain absolute path for a leaf or service node. Any other node type raises an exception.
     */
    private String[] createNodeList(nNode[] aList)
        throws nAdminIllegalArgumentException
    {
        if (aList == null || aList.length == 0) {
            aList = new nNode[] { this };
        }

        String[] lNodeList = new String[aList.length];
        for (int i = 0; i < aList.length; i++) {
            if (aList[i] instanceof nLeafNode || aList[i] instanceof nContainer
                || aList[i] instanceof nServiceNode) {
                // The realm test comes before the container test, so a realm always maps to "/"
                // whatever its own path is.
                if (aList[i] instanceof nRealmNode) {
                    lNodeList[i] = "/";
                } else if (aList[i] instanceof nContainer) {
                    lNodeList[i] = aList[i].getAbsolutePath() + "/";
                } else if (aList[i] instanceof nLeafNode) {
                    lNodeList[i] = aList[i].getAbsolutePath();
                } else if (aList[i] instanceof nServiceNode) {
                    lNodeList[i] = aList[i].getAbsolutePath();
                }
            } else
                throw new nAdminIllegalArgumentException("Can not apply group acl entry on "
                                                         + aList[i].getClass().toString());
        }
        return lNodeList;
    }
}
