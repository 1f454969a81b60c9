/*
 * Read-only, sortable table of queue consumers, one row per connection node. Each row wraps its
 * node in an inner holder that observes the node and repaints the whole table on the event
 * dispatch thread whenever the node notifies. Rows are matched by consumer id: add replaces the
 * node of an existing row or appends a new one, and remove detaches and drops it. getConnection
 * turns a view row into a model row through the table's sorter.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.foundation.gui.table.fSortableTableModel;
import com.zalvavio.nirvana.nAdminAPI.nConnectionNode;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class nQueueConnectionModel extends fSortableTableModel
{
  private final String[] myHeaders = { "ID", "Mode", "Max Pending", "Acknowledged",
                                      "Rolled Back", "Pending", "Last Read" };

  private final String[] myToolTips = { "Consumer Id of the queue consumer",
                                        "Client subscription mode, either synchronous or asynchronous",
                                        "Window size specified by the client for this queue subscription",
                                        "Total acknowledged events for this queue subscription",
                                       "Total rolled back events for this queue subscription",
                                       "Events queued waiting to be acknowledge or rolled back for this queue subscription",
                                       "Last time the session acknowledged, rolled back or read an event for this queue subscription"};

  public nQueueConnectionModel()
  {
  }

  /**
   * Edits are ignored; isCellEditable also refuses every cell.
   */
  public void setValueAt(Object aValue, int row, int column)
  {
    return;
  }

  /**
   * The types match the objects getValueAt returns for each column; any other index gives null.
   */
  public Class getColumnClass(int columnIndex)
  {
    switch(columnIndex)
    {
      case 0:
      case 1:
        return String.class;
      case 2:
        return Integer.class;
      case 3:
      case 4:
      case 5:
        return Long.class;
      case 6:
        return String.class;
    }
    return null;
  }

  public int getRowCount()
  {
    return size();
  }

  public int getColumnCount()
  {
    return myHeaders.length;
  }

  public String getColumnName(int aIndex)
  {
    return myHeaders[aIndex];
  }

  public boolean isCellEditable(int rowIndex, int columnIndex)
  {
    return false;
  }

  /**
   * A bad row makes elementAt throw, which is swallowed and yields null.
   */
  public Object getValueAt(int rowIndex, int columnIndex)
  {
    try
    {
      nConnectionNode node = ((nDataContainer)super.elementAt(rowIndex)).myNode;
      switch (columnIndex)
      {
        case 0:
        {
          return node.getId();
        }
        case 1:
        {
          return ((node.isAsync())? "Async" : "Sync");
        }
        case 2:
        {
          return new Integer(node.getWindowSize());
        }
        case 3:
        {
          return new Long(node.getEventsAcked());
        }
        case 4:
        {
          return new Long(node.getEventsRolled());
        }
        case 5:
        {
          return new Long(node.getTransactionDepth());
        }
        case 6:
        {
          // The last read time is passed to Date as milliseconds since the epoch, then shown as
          // text.
          Date d = new Date(node.getLastReadTime());
          return d.toString();
        }
      }
    }
    catch (Exception e)
    {
    }
    return null;
  }

  public String getToolTip(int col)
  {
    return myToolTips[col];
  }

  public boolean contains(String aConsumerID)
  {
    nDataContainer cont = find(aConsumerID);
    return (cont != null);
  }

  /**
   * Linear scan by consumer id that returns the first match, or null when none matches.
   */
  public nDataContainer find(String aValue)
  {
    for (int i = 0; i < this.size(); i++)
    {
      if (((nDataContainer)super.elementAt(i)).myNode.getId().equals(aValue))
      {
        return (nDataContainer)super.elementAt(i);
      }
    }
    return null;
  }

  /**
   * For a known id, the old node's observer is removed before the new node is put in, so the old
   * node no longer repaints the table; the row keeps its place.
   */
  public void add(nConnectionNode aNode)
  {
    nDataContainer container = find(aNode.getId());
    if (container != null)
    {
      container.close();
      container.myNode = aNode;
      container.myNode.addObserver(container);
    }
    else
    {
      this.add(new nDataContainer(aNode));
    }
    super.fireTableDataChanged();
  }

  /**
   * Removes only the first row with the same id, and closes it so its node stops notifying. The
   * table is refreshed even if nothing matched.
   */
  public void remove(nConnectionNode aNode)
  {
    for (int i = 0; i < this.size(); i++)
    {
      nDataContainer con = (nDataContainer)super.elementAt(i);
      if (con.myNode.getId().equals(aNode.getId()))
      {
        con.close();
        super.removeAt(i);
        break;
      }
    }
    this.fireTableDataChanged();
  }

  /**
   * Not static, so update can call the outer model's fireTableDataChanged.
   */
  private class nDataContainer implements Observer
  {
    nConnectionNode myNode;

    nDataContainer(nConnectionNode aNode)
    {
      myNode = aNode;
      myNode.addObserver(this);
    }

    public void close()
    {

      myNode.deleteObserver(this);
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
      return myNode.getId();
    }

    /**
     * Any notice repaints the whole table, run on the event dispatch thread as Swing models
     * require.
     */
    public void update(Observable o, Object arg)
    {
      SwingUtils.runOnEventDispatchThread(new Runnable()
      {
        public void run()
        {
          fireTableDataChanged();
        }
      });
    }
  }

  public nConnectionNode getConnection(int aRow)
  {
    // aRow is a view index and is mapped to the model index, so this stays correct after the table
    // is sorted.
    nDataContainer con = ((nDataContainer)super.elementAt(getTable().convertRowIndexToModel(aRow)));
    if (con != null)
    {
      return con.myNode;
    }
    return null;
  }
}
