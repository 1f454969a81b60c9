/*
 * Keeps a tree node's children ordered by a case-insensitive comparison of their toString text,
 * re-sorting after inserts. The first insert only records a time; a later insert sorts at once if
 * the previous insert was at least 500 ms earlier, and otherwise hands one Sort task to
 * fThreadScheduler and holds back further tasks until that one runs. The task re-sorts on the
 * Swing event thread under sortLock, the same lock insert holds, and then calls
 * onSortTaskComplete.
 */
package com.zalvavio.foundation.gui.tree;

import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.util.Collections;
import java.util.Comparator;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class fSortableMutableTreeNode extends DefaultMutableTreeNode
{
    private static final long serialVersionUID = 1L;

    protected final Comparator<Object> myTreeNodeComparator;

    /**
     * Time of the previous insert in milliseconds, not of the last sort; -1 until the first
     * insert.
     */
    private long lastSort = -1;

    /**
     * True while a Sort task is pending; only that task clears it, under sortLock.
     */
    private boolean isScheduled = false;

    private Object sortLock = new Object();

    public fSortableMutableTreeNode()
    {
        // createTreeNodeComparator is called from the constructor, so a subclass override runs
        // before that subclass's own fields are initialised.
        myTreeNodeComparator = createTreeNodeComparator();
    }

    public fSortableMutableTreeNode(Object userObject)
    {
        super(userObject);
        myTreeNodeComparator = createTreeNodeComparator();
    }

    public fSortableMutableTreeNode(Object userObject, boolean allowsChildren)
    {
        super(userObject, allowsChildren);
        myTreeNodeComparator = createTreeNodeComparator();
    }

    @Override
    public void insert(MutableTreeNode newChild, int childIndex)
    {
        synchronized (sortLock)
        {
            super.insert(newChild, childIndex);
            if (lastSort > -1)
            {
                // Example: inserts at 0, 200 and 900 ms; the first only stores its time, the
                // second queues a Sort, and the third sorts at once.
                if ((System.currentTimeMillis() - lastSort) < 500)
                {
                    if (!isScheduled)
                    {
                        isScheduled = true;
                        fThreadScheduler.getInstance().addTask(new Sort(), 500L);
                    }
                }
                else
                {
                    Collections.sort(children, myTreeNodeComparator);
                }
            }
            lastSort = System.currentTimeMillis();
        }
    }

    protected Comparator<Object> createTreeNodeComparator()
    {
        return new Comparator<Object>()
        {
            public int compare(Object arg0, Object arg1)
            {
                return arg0.toString().compareToIgnoreCase(arg1.toString());
            }
        };
    }

    protected void onSortTaskComplete()
    {
    }

    public class Sort extends fScheduledTask
    {

        public long reSchedule()
        {
            return -1;
        }

        public void execute()
        {
            // The sort reorders children, which the tree reads on the event thread, so it runs
            // there too.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    synchronized (sortLock)
                    {
                        Collections.sort(children, myTreeNodeComparator);
                        isScheduled = false;
                    }
                    // Called after the lock is released, so the hook runs without holding
                    // sortLock.
                    onSortTaskComplete();
                }
            });
        }
    }
}
