/*
 * Shows a realm node's thread pools as live rows. register subscribes as an observer of the node
 * and loads the rows at once. Each notification from the node swaps in a fresh snapshot of pool
 * details and asks the Swing event thread to redraw, and deregister unsubscribes. Counts are
 * reported as Long so the table can sort and render them as numbers.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nThreadPool;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class nThreadTableModel extends AbstractTableModel implements Observer
{

    private final String[] myHeaders = {"Name", "Idle Threads", "Allocated Threads", "Queued Tasks", "Tasks Added"};
    private final String[] myToolTips = {"Name of the Thread Pool", "Idle Threads", "Current Threads allocated", "Queued tasks"
            , "Total tasks added"};
    /**
     * Holds nThreadPool entries and is replaced whole by each update, never edited in place.
     */
    private Vector myThreads = new Vector();
    private nRealmNode myNode;

    public nThreadTableModel()
    {
        super();
    }

    public void register(nNode aNode)
    {
        // The node must be an nRealmNode, or the cast throws before any observer is added.
        myNode = (nRealmNode)aNode;
        myNode.addObserver(this);
        update(aNode, null);
    }

    /**
     * Must follow register because it uses myNode; afterwards register can be called again for
     * another node.
     */
    public void deregister()
    {
        myNode.deleteObserver(this);
        myNode = null;
    }

    public int getRowCount()
    {
        return myThreads.size();
    }

    public int getColumnCount()
    {
        return myHeaders.length;
    }

    public String getColumnName(int aCol)
    {
        return myHeaders[aCol];
    }

    public void update(Observable aOb, Object aObject)
    {
        try
        {
            if (aOb instanceof nRealmNode)
            {
                // Pools are read from the registered node, not from the notifying object; any
                // error is logged and the previous rows are kept.
                myThreads = myNode.getThreadPoolDetails();
                SwingUtils.runOnEventDispatchThread(new Runnable(){
                    public void run()
                    {
                        nThreadTableModel.this.fireTableDataChanged();
                    }
                });

            }
        }
        catch(Throwable t)
        {
            nConstants.logger.fatal(t);
        }
    }

    public Object getValueAt(int aRow, int aCol)
    {
        nThreadPool thread = (nThreadPool)myThreads.elementAt(aRow);

        switch (aCol)
        {
            case 0:

                return thread.getName();
            case 1:

                // Cast to long so the boxed value is a Long, matching getColumnClass.
                return (long) thread.getIdle();
            case 2:

                return (long) thread.getSize();
            case 3:

                return (long) thread.getQueue();
            case 4:

                return thread.getTotal();
        }

        return null;
    }

    public int getPreferedSize(int aCol)
    {
        switch(aCol)
        {
            case 0:
                // The name column is wider: 150 against 100 for the count columns.
                return 150;
        }
        return 100;
    }

    public String getToolTip(int aCol)
    {
        return myToolTips[aCol];
    }

    public Class getColumnClass(int aIndex)
    {
        switch(aIndex)
        {
            case 0: return String.class;
            case 1: return Long.class;
            case 2: return Long.class;
            case 3: return Long.class;
            case 4: return Long.class;

            default: return String.class;
        }

    }
}
