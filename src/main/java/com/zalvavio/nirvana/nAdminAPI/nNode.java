/*
 * Base tree node for the admin view of a realm, holding a name, an optional alias and a parent
 * link, from which it derives its absolute and relative paths. Nodes sort and match by internal
 * name, with a leading slash forced on both sides of the comparison. The ACL helpers convert
 * between the admin nACL/nACLEntry types and the foundation fAclList/fAclEntry types; they build
 * entries through createACLEntry overloads that here only throw UnsupportedOperationException.
 * setHasChanged feeds observers, and hasUpdated wakes threads waiting on an internal monitor.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.foundation.security.fPrincipal;
import com.zalvavio.foundation.security.fSubject;

import java.util.BitSet;
import java.util.Iterator;
import java.util.Observable;
import java.util.Stack;

/**
 * This class is used by the Admin API to represent a Realm's local file system
 * tree structure. There are specialized subclasses that represent nodes such as
 * containers and channels.
 * <p>
 * This class defines the minimum requirements of being a node in a tree.
 * The Admin API specialises on this to represent things like channels, queues,
 * sessions, connections and etc.
 * </p>
 * 
 * @see com.zalvavio.nirvana.nAdminAPI.nLeafNode
 * @see com.zalvavio.nirvana.nAdminAPI.nContainer
 * 
 */
public class nNode extends Observable implements SortedObject
{

	protected String myName;	
	protected String aliasName;	
	
	/**
	 * Falls back to the real name when no alias has been set.
	 */
	public String getAliasName() {
		return aliasName == null ? myName : aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}
	/**
	 * Filled by getAbsolutePath on its first call; nothing in this class resets it, so a later
	 * change of name or parent keeps the old path.
	 */
	protected String myAbsolutePath = null;
	protected nNode myParent;
	
	/**
	 * Monitor that hasUpdated signals with notifyAll.
	 */
	private final Object waitObject = new Object();
	
	
	protected static final String slash = "/";
	protected static final String empty = "";
	

	public String getName()
	{
		return myName;
	}
	
	public synchronized String getAbsolutePath()
	{
		if (myAbsolutePath == null) 
		{
			nNode currentParent = myParent;
			Stack revOrder = new Stack();
			StringBuilder sb;
			// Collects ancestors but stops before the root, so the root's name never appears in
			// the path. For example, root R > A > B > C gives "/A/B/C" for C, and a node directly
			// under R gives "/X".
			while (currentParent != null) 
			{
				if (currentParent.myParent == null) 
				{
					break;
				}
				revOrder.push(currentParent);
				currentParent = currentParent.myParent;
			}
			myAbsolutePath = empty;
			while (!revOrder.isEmpty()) 
			{
				sb = new StringBuilder(myAbsolutePath);
				nNode next= (nNode) revOrder.pop();
				sb.append(slash).append(next.getName());
				myAbsolutePath = sb.toString();
			}
			if (myParent != null) 
			{
				sb = new StringBuilder(myAbsolutePath);
				sb.append(slash).append(myName);
				myAbsolutePath = sb.toString();
			} else
			{
				// Only the parentless root gets "/".
				myAbsolutePath = slash;
			}
		}
		return myAbsolutePath;
	}
	/**
	 * This will return the path to this node object relative to another
	 * node object above it in the tree.
	 * 
	 * @param aNode The node the returned path is relative to
	 * @return The relative path to this node with respect to the specified <i>aNode</i> parameter
	 * @throws nAdminIllegalArgumentException If the specified node parameter is null
	 */
	public String getRelativePath(nNode aNode) throws nAdminIllegalArgumentException
	{
		if (aNode == null)
		{
			throw new nAdminIllegalArgumentException("Parameter is null");
		}
		// Climbs from the parent until reaching an ancestor whose absolute path equals aNode's,
		// ignoring case, pushing only the ancestors below it. For C under A/B, relative to A, this
		// pushes B and gives "/B/C". If aNode is not an ancestor, the climb stops at the root and
		// the result equals the absolute path.
		nNode currentParent = myParent;
		Stack revOrder = new Stack();
		while (currentParent != null && ! currentParent.getAbsolutePath().equalsIgnoreCase(aNode.getAbsolutePath()))
		{
			if (currentParent.myParent == null)
			{
				break;
			}
			revOrder.push(currentParent);
			currentParent = currentParent.myParent;
		}
		StringBuilder sb = new StringBuilder();
		while (!revOrder.isEmpty())
		{
			nNode next = (nNode) revOrder.pop();
			sb.append(slash).append(next.getName());
		}
		// A realm asked for its path relative to a node matching itself by name gets "/" rather
		// than "/name".
		if (aNode.equals(this) && this instanceof nRealmNode == true)
			return sb.append(slash).toString();
		
		return sb.append(slash).append(myName).toString();
	}

	/**
	 * 
	 * Required part of the implementation of the SortedObject interface
	 * 
	 * @param aValue a long
	 * @return a boolean
	 */
	public boolean lessThan(long aValue)
	{
		// Nodes have no numeric key, so this never orders before a number.
		return false;
	}

	/**
	 * 
	 * Always returns false required part of the implementation of the SortedObject interface
	 * 
	 * @param aValue a long
	 * @return a boolean
	 */
	public boolean equals(long aValue)
	{
		return false;
	}

	/**
	 * 
	 * Required part of the implementation of the SortedObject interface
	 * 
	 * @param aObject Object
	 * @return boolean true or false
	 */
	public boolean lessThan(Object aObject)
	{

		return (compare(aObject) < 0);
	}

	/**
	 * 
	 * Required part of the implementation of the SortedObject interface
	 * 
	 * @param object Object
	 * 
	 * @return boolean true or false
	 */
	public boolean isMatch(Object object)
	{
		return (compare(object) == 0);
	}

	/**
	 * Equality is by internal name through compare, so two distinct nodes with the same name are
	 * equal, as is a String holding that name.
	 */
	public boolean equals(Object object)
	{
		return isMatch(object);
	}

	/**
	 * This method gets the parent of this nNode
	 * 
	 * @return Returns the parent.
	 */
	public nNode getParent()
	{
		return myParent;
	}

	protected nNode()
	{
	}

	/**
	 * Returns this node itself when it has no parent.
	 */
	protected nNode getRootNode()
	{
		nNode node = this;
		while(node.myParent != null)
		{
			node = node.myParent;
		}
		
		return node;
	}
	
	protected nNode(String name, nNode parent)
	{
		this.myName = name;
		this.myParent = parent;
	}

	protected nRealmNode locateRealm(String aRealmName)
	{
		// Begins at the parent, so the parent must be non-null; it then climbs to the root, which
		// must be an nContainer, and searches from there.
		nNode temp = getParent();

		while (temp.myParent != null)
			temp = temp.myParent;

		return locateRealm(aRealmName, (nContainer) temp);
	}

	private nRealmNode locateRealm(String aRealmName, nContainer aStartNode)
	{
		// Depth-first search over the realm and container children at each level; the first
		// matching realm found is returned.
		for (int i = 0; i < aStartNode.myNodes.size(); i++)
		{
			nNode temp = (nNode) aStartNode.myNodes.elementAt(i);
			if (temp instanceof nRealmNode)
			{
				nRealmNode realmNode = (nRealmNode) temp;
				try
				{
					// The name match ignores case; a realm whose session lookup throws counts as
					// non-matching, but its children are still searched.
					if (realmNode.mySession.getServerRealmName().equalsIgnoreCase(aRealmName))
						return realmNode;
				}
				catch (Exception e)
				{
				}
				nRealmNode found = locateRealm(aRealmName, realmNode);
				if (found != null)
					return found;
				continue;
			}
			if (temp instanceof nContainer)
			{
				nRealmNode found = locateRealm(aRealmName, (nContainer) temp);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	protected void dump(int indent)
	{
		for (int i = 0; i < indent; i++)
		{
			System.out.print(" ");
		}
		System.out.println("Name = " + myName);
	}

	protected nACLEntry createACLEntry(String realmName, BitSet privs) throws nAdminIllegalArgumentException
	{
		throw new UnsupportedOperationException();
	}

	protected nACLEntry createACLEntry(nSecurityGroup group, BitSet privs) throws nAdminIllegalArgumentException
	{
		throw new UnsupportedOperationException();
	}

	protected nACLEntry createACLEntry(fAclGroup group, BitSet privs) throws nAdminIllegalArgumentException
	{
		throw new UnsupportedOperationException();
	}

	protected void convertTofAclList(nACL acl, fAclList aclList) throws nBaseAdminException, nNodeException
	{
		// For each admin entry, builds a group subject when the subject is an nSecurityGroup and a
		// single-principal subject otherwise, rebuilds the entry through the matching
		// createACLEntry overload, converts it and appends it to aclList.
		for (int i = 0; i < acl.myACL.size(); i++)
		{
			Vector prs = new Vector();
			fSubject subject;
			nACLEntry anaclentry = (nACLEntry) acl.myACL.elementAt(i);
			if (anaclentry.mySubject instanceof nSecurityGroup)
			{
				subject = new fAclGroup(anaclentry.getSubject());
			}
			else
			{
				prs.add(new fPrincipal(anaclentry.getSubject()));
				subject = new fSubject(prs);
			}
			BitSet aBitSet = ((nACLEntry) acl.myACL.elementAt(i)).getBitSet();
			try
			{
				if (subject.isGroup() == true)
				{
					aclList.add(convertTofAclList(createACLEntry((fAclGroup) subject, aBitSet)));					
				}
				else
				{					
					aclList.add(convertTofAclList(createACLEntry(subject.getName(), aBitSet)));
				}					
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Ordering or duplicate errors from the list become nNodeException; any other
				// failure becomes nBaseAdminException.
				if ("Elements not in order".equalsIgnoreCase(e.getMessage()) || "Duplicates not allowed".equalsIgnoreCase(e.getMessage()) )
				{
					throw new nNodeException("Not in Order or duplicated : " + getName());
				}
				else
				{
					throw new nBaseAdminException("Unknown exception thrown constructing the realm: " + getName() + " : ");
				}
			}
		}
	}

	protected fAclEntry convertTofAclList(nACLEntry anaclentry) throws nBaseAdminException, nNodeException
	{
		fSubject subject;		
		if (anaclentry.isGroup() == false)
		{
			Vector prs = new Vector();
			prs.add(new fPrincipal((anaclentry.getSubject())));
			subject = new fSubject(prs);
		}
		else
		{
			// Group subjects are named from getName, while principal subjects use getSubject.
			subject = new fAclGroup(anaclentry.getName());
		}
		try
		{
			BitSet aBitSet = anaclentry.getBitSet();
			// The privileges travel as a long packed by convertBitMap.
			return new fAclEntry(subject, convertBitMap(aBitSet));
		}
		catch (Exception e)
		{
			throw new nBaseAdminException("Unknown exception thrown constructing the realm: " + getName());
		}
	}

	protected nACL convertToAdminAPI(fAclList acl) throws nBaseAdminException, nNodeException
	{
		SortedVector entrys = new SortedVector();
		synchronized (acl)
		{
			// Iterates while holding the list's lock, taking the group name or the first
			// principal's name as the subject. Entries collect in a SortedVector, and the same
			// ordering/duplicate message check picks nNodeException; a null message gives the
			// "Null pointer" variant.
			Iterator iter = acl.getIterator();
			while (iter.hasNext())
			{
				fAclEntry anACEntry = (fAclEntry) iter.next();
				String subjectName;
				if (anACEntry.getSubject() instanceof fAclGroup)
				{
					subjectName = ((fAclGroup) anACEntry.getSubject()).getName();
				}
				else
					subjectName = anACEntry.getSubject().getPrincipals().elementAt(0).getName();
				BitSet privs = convertLong(anACEntry.getPriv());
				try
				{
					nACLEntry aclentry;
					if (anACEntry.getSubject() instanceof fAclGroup)
						aclentry = createACLEntry(new nSecurityGroup(subjectName), privs);
					else
						aclentry = createACLEntry(subjectName, privs);
					entrys.add(aclentry);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					if (!(e.getMessage() == null))
					{
						if (e.getMessage().equalsIgnoreCase("Elements not in order") || e.getMessage().equalsIgnoreCase("Duplicates not allowed"))
						{
							throw new nNodeException(getName() + " : " + subjectName);
						}
						else
						{
							throw new nBaseAdminException("Unknown exception thrown create ACL Entry: " + getName() + " : " + subjectName);
						}
					}
					else
					{
						throw new nBaseAdminException("Null pointer thrown constructing the ACL Entry :" + subjectName);					
					}
				}
			}
			return new nACL(entrys);
		}
	}

	protected nACLEntry convertToAdminAPI(fAclEntry anACEntry) throws nBaseAdminException, nNodeException
	{
		BitSet privs = convertLong(anACEntry.getPriv());
		if (anACEntry.getSubject().isGroup() == true)
		{
			return createACLEntry(new nSecurityGroup(anACEntry.getSubject().getName()), privs);
		}
		else
		{
			fPrincipal prin = anACEntry.getSubject().getPrincipals().elementAt(0);
			try
			{
				return createACLEntry(prin.getName(), privs);
			}
			catch (Exception e)
			{
				if (!(e.getMessage() == null))
					throw new nBaseAdminException("Unknown exception thrown create ACL Entry: " + getName() + " : " + prin.getName());
				else
					throw new nBaseAdminException("Null pointer thrown constructing the ACL Entry :" + prin.getName());
			}
		}
	}

	/**
	 * Bit i sets 2^i, so bits {0,3} give 1+8 = 9; bit 63 lands on the sign bit, and from bit 64
	 * on, multiple has overflowed to zero, so those bits add nothing.
	 */
	private long convertBitMap(BitSet privs)
	{
		long multiple = 1;
		long value = 0;
		for (int i = 0; i < privs.size(); i++)
		{
			if (privs.get(i) == true)
				value |= multiple;
			multiple = multiple * 2;
		}
		return value;
	}

	/**
	 * Inverse of convertBitMap for bits 0 to 53 only; higher bits of the long are ignored, so 9
	 * gives {0,3}.
	 */
	private BitSet convertLong(long privs)
	{
		BitSet privss = new BitSet();
		long multiple = 1;
		for (int i = 0; i < 54; i++)
		{
			long test = privs & multiple;
			if (test != 0)
			{
				privss.set(i);
			}
			multiple = multiple * 2;
		}
		return privss;
	}

	protected int compare(Object anObject)
	{
		// An argument that is neither a String nor an nNode stays "" and, after prefixing, is
		// compared as "/". A node whose internal name is null makes this node sort first (-1).
		String compName = "";
		String myInternalName = getInternalName();
		if (anObject instanceof String)
		{
			compName = (String) anObject;
		}
		else if (anObject instanceof nNode)
		{
			nNode aNode = (nNode) anObject;
			compName = aNode.getInternalName();
		}

		if (compName == null)
			return -1;

		// Both sides get a leading slash, so "a" and "/a" compare as equal.
		if (!myInternalName.startsWith("/"))
			myInternalName = "/" + myInternalName;
		
		if (!compName.startsWith("/"))
			compName = "/" + compName;

		return myInternalName.compareTo(compName);
	}

	/**
	 * The key used by compare; the base version is the plain name.
	 */
	protected String getInternalName()
	{
		return myName;
	}

	protected void hasUpdated()
	{
		synchronized (waitObject)
		{
			try
			{
				waitObject.notifyAll();
			}
			catch (Exception me)
			{
				// should not occur
			}
		}
	}

	/**
	 * Only ever sets the flag; passing false leaves an earlier setChanged in place.
	 */
	protected void setHasChanged(boolean changed)
	{
		if (changed)
			setChanged();
	}

}
