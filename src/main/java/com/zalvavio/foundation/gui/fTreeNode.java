/*
 * Mirrors a tree of fNode objects as Swing tree nodes and keeps it in step as the fNodes report
 * changes. The constructor builds the subtree from each visible child. As an Observer, update
 * either adds missing children at once or queues an add or delete record in the static myChanges
 * list, which a TreeUpdate runnable later applies to the tree nodes and the tree model. Expansion
 * requests go into the static myExpand list, which one background thread polls about once a
 * second. Visibility flags let callers count and index only the visible children.
 */
package com.zalvavio.foundation.gui;

import com.zalvavio.foundation.vm.VMHelper;

import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class fTreeNode extends DefaultMutableTreeNode implements Observer
{
    protected fTree myTree;
    protected fNode myNode;
    protected boolean isVisible = true;
    /**
     * Shared by every fTreeNode: it holds pending add or delete records from update, which
     * TreeUpdate.run consumes. Both sides lock on the vector itself.
     */
    protected static Vector myChanges = new Vector();
    /**
     * Shared queue of expansion requests. expandTree fills it and the TreeExpand thread empties
     * it, both under its lock.
     */
    protected static Vector myExpand = new Vector();
    protected fTreeNode myParent = null;
    protected static TreeExpand myExpander = null;

    class fTreeUpdate
    {
        boolean delete;
        fNode fnode;
        fTreeNode tnode;
    }

    class fTreeExpand
    {
        fTreeNode tnode;
        long delay;
    }

    /**
     * Matches by fNode name, not by identity, so a different fNode with the same name counts as
     * present. A node with no children returns false without touching the children vector.
     */
    public boolean contains(fNode n)
    {
        if (getChildCount() == 0)
            return false;
        else
        {
            Enumeration e = children.elements();
            while (e.hasMoreElements())
            {
                if (((fNode) ((fTreeNode) e.nextElement()).getUserObject()).getName().equals(n.getName()))
                    return true;
            }

        }
        return false;
    }

    /**
     * With ignoreInvisible, index counts only the visible children. For example, with visibility
     * false, true, true, index 1 walks to the third child and returns it. An index beyond the
     * visible children throws.
     */
    public TreeNode getChildAt(int index, boolean ignoreInvisible)
    {

        if (!ignoreInvisible)
        {
            return super.getChildAt(index);
        }

        if (children == null)
        {
            throw new ArrayIndexOutOfBoundsException("node has no children");
        }

        int realIndex = -1;
        int visibleIndex = -1;
        Enumeration e = children.elements();

        while (e.hasMoreElements())
        {
            if (((fTreeNode) e.nextElement()).isVisible())
            {
                visibleIndex++;
            }
            realIndex++;

            if (visibleIndex == index)
            {
                return children.elementAt(realIndex);
            }
        }

        throw new ArrayIndexOutOfBoundsException("index unmatched");
    }

    /**
     * With ignoreInvisible, only the visible children are counted, and a node that never had
     * children gives 0.
     */
    public int getChildCount(boolean ignoreInvisible)
    {

        if (!ignoreInvisible)
        {
            return super.getChildCount();
        }

        if (children == null)
        {
            return 0;
        }

        int count = 0;
        Enumeration e = children.elements();

        while (e.hasMoreElements())
        {
            if (((fTreeNode) e.nextElement()).isVisible())
            {
                count++;
            }
        }

        return count;
    }

    /**
     * Changes only this flag. The node stays in its parent's children, so only the ignoreInvisible
     * forms of the child methods skip it.
     */
    public void setVisible(boolean s)
    {
        isVisible = s;
    }

    public boolean isVisible()
    {
        return this.isVisible;
    }

    /**
     * Children are built recursively for each visible child fNode, and each one points back to
     * this node as its parent. Invisible children get no tree node.
     */
    public fTreeNode(fTree tree, fNode n, fTreeNode parent)
    {
        super(n);
        // The first node constructed creates the expander and later nodes reuse it; each
        // queued expansion runs against the tree of the node it expands.
        if (myExpander == null)
        {
            myExpander = new TreeExpand();
        }
        myTree = tree;
        myNode = n;
        myParent = parent;
        if (n.hasChildren())
        {
            for (Enumeration g = n.getChildren(); g.hasMoreElements();)
            {
                fNode child = (fNode) g.nextElement();
                if (child.isVisible())
                {
                    this.add(new fTreeNode(myTree, child, this));
                }
            }
        }
    }

    class TreeExpand implements Runnable
    {
        Thread myThread = null;
        public TreeExpand()
        {
            if (myThread == null)
            {
                myThread = VMHelper.allocateThread(this);
                myThread.start();
            }
        }

        /**
         * Loops forever. Under the myExpand lock it expands every queued node in order, each
         * through that node's own tree, then sleeps a second, so a request can wait up to about a
         * second. An exception from one expansion is printed and the remaining requests still run.
         */
        public void run()
        {
            while (true)
            {
                synchronized (myExpand)
                {
                    while (myExpand.size() != 0)
                    {
                        fTreeExpand exp = (fTreeExpand) myExpand.elementAt(0);
                        myExpand.removeElementAt(0);
                        try
                        {
                            exp.tnode.myTree.expandNode(exp.tnode);                            
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e1)
                {
                    e1.printStackTrace();
                }

            }
        }

    }

    /**
     * Only queues the request; the expansion happens later on the TreeExpand thread.
     */
    public void expandTree(fTreeNode tnode, long delay)
    {
        synchronized (myExpand)
        {
            try
            {

                fTreeExpand exp = new fTreeExpand();
                exp.tnode = tnode;
                exp.delay = delay;
                myExpand.addElement(exp);
            }
            catch (Throwable e)
            {
            }
        }
    }

    class TreeUpdate implements Runnable
    {
        public TreeUpdate()
        {
        }

        /**
         * Applies the queued records oldest first while holding myChanges, so update calls from
         * other threads wait until the queue is empty. After each record, the structure change for
         * the updated tree node is reported to the model of the tree that belongs to this
         * runnable's enclosing node.
         */
        public void run()
        {
            synchronized (myChanges)
            {
                while (myChanges.size() != 0)
                {
                    fTreeUpdate item = null;
                    item = (fTreeUpdate) myChanges.elementAt(0);
                    fNode change = item.fnode;
                    myChanges.removeElementAt(0);

                    try
                    {
                        if (item.delete)
                            item.tnode.updateTree(item.tnode, change, false);
                        else
                            item.tnode.updateTree(item.tnode, change, true);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    myTree.myModel.nodeStructureChanged(item.tnode);
                }

            }
        }
    }

    /**
     * When adding, a tree node is created for expand only if it is visible. When removing, the
     * child whose user object is this same fNode object is matched by reference. If several
     * children match, the last one found is removed; if none match, tnode is unchanged.
     */
    public synchronized void updateTree(fTreeNode tnode, fNode expand, boolean add)
    {
        if (add)
        {
            if (expand.isVisible())
                tnode.add(new fTreeNode(myTree, expand, tnode));
        }
        else
        {
            Enumeration ch = tnode.children();
            fTreeNode n = null;
            while (ch.hasMoreElements())
            {
                fTreeNode test = (fTreeNode) ch.nextElement();
                if (test.getUserObject() == expand)
                    n = test;
            }
            if (n != null)
                tnode.remove(n);
        }
    }

    /**
     * In the second branch arg is cast to fNode. If it is some other type, the ClassCastException
     * is caught and printed, and nothing is queued.
     */
    public void update(Observable o, Object arg)
    {
        // When an fNode passes itself as the argument, every child not yet present is appended
        // directly here.
        if (arg == o)
        {
            for (Enumeration expand = ((fNode) arg).getChildren(); expand.hasMoreElements();)
            {
                fNode child = (fNode) expand.nextElement();
                if (!this.contains(child))
                    updateTree(this, child, true);
            }
        }
        else
        {
            fNode me = (fNode) this.getUserObject();
            try
            {
                // Nothing is queued when a child already carries the name of the changed fNode
                // and this node's own fNode still has it.
                if (this.contains((fNode) arg) && me.getChild(((fNode) arg).getName()) != null)
                {
                    return;
                }
                synchronized (myChanges)
                {
                    try
                    {
                        fTreeUpdate t = new fTreeUpdate();
                        // The record carries the changed child fNode. delete depends on whether
                        // this node's own fNode still has a child named like arg.
                        t.fnode = (fNode) arg;
                        t.tnode = this;

                        if (me.getChild(((fNode) arg).getName()) == null)
                            t.delete = true;
                        else
                        {
                            t.delete = false;
                        }

                        myChanges.addElement(t);
                    }
                    catch (Throwable e)
                    {

                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return;
    }
}
