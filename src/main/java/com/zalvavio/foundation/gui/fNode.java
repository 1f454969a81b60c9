/*
 * Builds a tree of named nodes. Each node keeps its children in a SortedVector, records itself as
 * their parent, and tells its Observers which child was affected whenever one is added or removed.
 * Paths are slash-separated child names: getFullName builds one upward from the parent chain and
 * caches it, while findChild walks one downward, one segment at a time. Names are compared both
 * for ordering and for matching, so a node can be compared with a String or with another node.
 */
package com.zalvavio.foundation.gui;

import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.SortedVector;

import java.util.Enumeration;
import java.util.Observable;
import java.util.Stack;

import javax.swing.Icon;

public class fNode extends Observable implements SortedObject
{
    protected final static String empty = "";
    protected final static String slash = "/";
    /**
     * Public, so changes made directly on this vector skip the setChanged and notifyObservers
     * calls that addChild and removeChild make.
     */
    public final SortedVector myChildren;
    protected final String myName;
    protected String myHint = "Hello";
    protected Icon myIcon;
    protected fNode myLink = null;
    protected fNode myParent = null;
    /**
     * Filled on the first getFullName call and reused afterwards; nothing in this class resets it.
     */
    protected String myAbsolutePath = null;
    protected boolean isVisible = true;

    public fNode(String aName, String anIconLocation) throws Exception
    {
        myName = aName;
        if (anIconLocation != null) myIcon = fIconLoader.loadImageIcon(anIconLocation);
        myChildren = new SortedVector();
    }

    public void changeIcon(String anIconLocation) throws Exception
    {
        myIcon = fIconLoader.loadImageIcon(anIconLocation);
    }

    public String getHint()
    {
        return myHint;
    }

    public void setHint(String aHint)
    {
        myHint = aHint;
    }

    public Icon getIcon()
    {
        return myIcon;
    }

    public String getName()
    {
        return myName;
    }

    public boolean hasChildren()
    {
        return myChildren.size() != 0;
    }

    public Enumeration<SortedObject> getChildren()
    {
        return myChildren.elements();
    }

    public int getNumberOfChildren()
    {
        return myChildren.size();
    }

    /**
     * The parent link is set and observers are told only if the insert succeeds. Any exception
     * from add is printed and swallowed, so callers get no signal of failure.
     */
    public synchronized void addChild(fNode aChild)
    {
        try
        {
            myChildren.add(aChild);
            aChild.myParent = this;
            this.setChanged();
            this.notifyObservers(aChild);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public boolean contains(fNode aChild)
    {
        return getChild(aChild.getName()) != null;
    }

    public boolean contains(String aName)
    {
        return getChild(aName) != null;
    }

    /**
     * Example: for a tree root, then child a, then child b, the loop visited from b pushes a but
     * not the root, giving "/a", then "/a/b". The root itself returns "/".
     */
    public String getFullName()
    {
        if (myAbsolutePath == null)
        {
            fNode parent = myParent;
            Stack namesToReveal = new Stack();

            // the root node contributes no name to the path
            while (parent != null)
            {
                if (parent.myParent != null) namesToReveal.push(parent);
                parent = parent.myParent;
            }

            myAbsolutePath = empty;

            while (namesToReveal.isEmpty() == false)
            {
                fNode aParent = (fNode)  namesToReveal.pop();
                myAbsolutePath += (slash + aParent.getName());
            }

            if (myParent != null) myAbsolutePath += slash + myName;
            else myAbsolutePath = slash;
        }

        return myAbsolutePath;

    }

    /**
     * Linear scan by exact name that returns the first matching position, or -1 when nothing
     * matches or there are no children.
     */
    public int indexOf(String aName)
    {
        int index = -1;

        if (hasChildren())
        {
            for (int c = 0; c < myChildren.size(); c++)
            {
                if (((fNode) myChildren.elementAt(c)).getName().equals(aName)) return c;
            }
        }
        else return index;

        return index;
    }

    public fNode getChild(int aIndex)
    {
        if (aIndex >= myChildren.size()) return null;
        if (aIndex < 0)
        {
            return null;
        }
        return (fNode) myChildren.elementAt(aIndex);
    }

    public void setLinkNode(fNode aNode)
    {
        myLink = aNode;
    }

    public boolean isLinkNode()
    {
        return myLink != null;
    }

    /**
     * When the name is absent, index is -1 and getChild(-1) returns null.
     */
    public fNode getChild(String aName)
    {
        int index = indexOf(aName);

        if (index != -1)
        {
            return (fNode) myChildren.elementAt(index);
        }
        return getChild(index);
    }

    /**
     * Example: "/a/b" loses its leading slash to become "a/b", then splits into "a" and "/b", and
     * a.findChild("/b") resolves b. If an intermediate node has no children, that node is returned
     * instead of null.
     */
    public fNode findChild(String aName)
    {
        if (aName.indexOf(slash) == 0)
        {
            aName = aName.substring(1, aName.length());
        }

        int index = aName.indexOf(slash);

        if (index != -1)
        {
            String name = aName.substring(0, index);
            String substring = aName.substring(index);
            fNode aChild = getChild(name);

            if (aChild == null) return null;

            if (aChild.hasChildren())
            {
                return aChild.findChild(substring);
            }

            return aChild;
        }
        return getChild(aName);
    }

    public fNode getParent()
    {
        return myParent;
    }

    public synchronized void removeChild(fNode aChild)
    {
        myChildren.remove(aChild);
        this.setChanged();
        this.notifyObservers(aChild);
    }

    /**
     * The element is read before removal so that observers receive the removed child.
     */
    public synchronized void removeChild(int aIndex)
    {
        Object removed = myChildren.elementAt(aIndex);
        myChildren.remove(aIndex);
        this.setChanged();
        this.notifyObservers(removed);
    }

    /**
     * Lexicographic comparison of names. Any other type gives -1, so lessThan is true and isMatch
     * is false for it.
     */
    protected int compare(Object o)
    {
        if (o instanceof String)
        {
            return myName.compareTo((String) o);
        }
        else if (o instanceof fNode)
        {
            String compare = ((fNode) o).myName;
            return myName.compareTo(compare);
        }
        else return -1;
    }

    /**
     * Numeric sort keys are not used: both long overloads always return false.
     */
    public boolean lessThan(long sortKey)
    {
        return false;
    }

    public boolean equals(long sortKey)
    {
        return false;
    }

    public boolean lessThan(Object compareWith)
    {
        return (compare(compareWith) < 0);
    }

    public boolean isMatch(Object compareWith)
    {

        return (compare(compareWith) == 0);
    }

    /**
     * Equality is a name match, so a node also equals a String holding its name. hashCode uses the
     * same name, which keeps node-to-node equality consistent.
     */
    @Deprecated
    public boolean equals(Object aObj)
    {
        return isMatch(aObj);
    }

    public int hashCode()
    {
        return myName.hashCode();
    }

    public void setVisible(boolean aState)
    {
        isVisible = aState;
    }

    public boolean isVisible()
    {
        return isVisible;
    }
}
