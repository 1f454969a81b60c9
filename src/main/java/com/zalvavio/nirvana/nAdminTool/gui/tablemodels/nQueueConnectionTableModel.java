/*
 * Table model listing the sessions on a queue: protocol, user, host, connection id, filter and
 * session name. Each row is a holder filled from nConnectionDetails. add splits the subject into
 * user and host, and remove drops the row whose id matches. getConnection maps a view row back to
 * its details.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.nirvana.nAdminAPI.nChannelConnectionDetails;
import com.zalvavio.nirvana.nAdminAPI.nConnectionDetails;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

public class nQueueConnectionTableModel extends nConnectionTableModel
{
  /**
   * Column order matches getValueAt and setValueAt; the "user" column shows the holder's name
   * field.
   */
  private final String[] myHeaders = { "protocol", "user", "host", "connection", "filter",
                                       "name" };
  private final String[] myToolTips = { "Protocol used for the session",
                                       "Username for the connection",
                                       "Hostname for the connection",
                                       "Unique connection ID",
                                       "Filter supplied for this connection",
                                       "Session name set by client API"};

  public nQueueConnectionTableModel()
  {
  }

  public int getColumnCount()
  {
    return myHeaders.length;
  }

  public String getColumnName(int aIndex)
  {
    return myHeaders[aIndex];
  }

  /**
   * Writes the string into the field for the column and repaints only when a known column was hit.
   * A bad row or a value that is not a String throws, and the exception is swallowed.
   */
  public void setValueAt(Object aValue, int aRowIndex, int aColumnIndex)
  {

    String value = (String)aValue;
    try
    {
      nDataContainer entry = (nDataContainer)super.elementAt(aRowIndex);
      boolean changed = true;
      switch (aColumnIndex)
      {
        case 0:
        {
          entry.protocol = value;
          break;
        }
        case 1:
        {
          entry.name = value;
          break;
        }
        case 2:
        {
          entry.host = value;
          break;
        }
        case 3:
        {
          entry.id = value;
          break;
        }
        case 4:
        {
          entry.filter = value;
          break;
        }
        case 5:
        {
          entry.sessionName = value;
          break;
        }
        default:
          changed  = false;
      }
      if (changed)
        this.fireTableDataChanged();
    }
    catch (Exception e)
    {
    }
  }

  public Object getValueAt(int aRowIndex, int aColumnIndex)
  {
    try
    {
      nDataContainer entry = (nDataContainer)super.elementAt(aRowIndex);
      switch (aColumnIndex)
      {
        case 0:
        {
          return entry.protocol;
        }
        case 1:
        {
          return entry.name;
        }
        case 2:
        {
          return entry.host;
        }
        case 3:
        {
          return entry.id;
        }
        case 4:
        {
          return entry.filter;
        }
        case 5:
        {
          return entry.sessionName;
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

  public void add(nRealmNode aNode, nConnectionDetails aDetails)
  {
    // Only the first subject is shown.
    String subject = aDetails.getSubject()[0];
    nDataContainer entry = new nDataContainer();
    entry.id = aDetails.getId();
    // The subject is split at the first '@', so "user@host1" gives name "user" and host "host1". A
    // subject without '@' is all name, with an empty host.
    int index = subject.indexOf('@');
    entry.name = (index >= 0 ? subject.substring(0, index) : subject).trim();
    entry.host = index >= 0 ? subject.substring(index + 1).trim() : "";
    entry.protocol = aDetails.getProtocol();
    // Only channel connection details carry a selector; for any other details the filter stays
    // null.
    if (aDetails instanceof nChannelConnectionDetails)
    {
      entry.filter = ((nChannelConnectionDetails)aDetails).getSelector();
    }
    entry.details = aDetails;
    entry.sessionName = aDetails.getSessionName();
    this.add(entry);
    super.fireTableDataChanged();
  }

  /**
   * Matches by connection id and removes only the first match. The table is refreshed even if
   * nothing was removed.
   */
  public void remove(nConnectionDetails aDetails)
  {
    for (int i = 0; i < this.size(); i++)
    {
      nDataContainer cont = (nDataContainer)super.elementAt(i);
      if (cont.details.getId().equals(aDetails.getId()))
      {
        super.removeAt(i);
        break;
      }
    }
    this.fireTableDataChanged();
  }

  /**
   * One row of text columns, plus the details it came from for getConnection and remove.
   */
  private static class nDataContainer
  {
    String id;
    String name;
    String host;
    String protocol;
    String filter;
    nConnectionDetails details;
    String sessionName;

    public String toString()
    {
      return id;
    }
  }

  public nConnectionDetails getConnection(int aRow)
  {
    // The view index goes through the table's sorter, so the details match the row the user sees
    // even after sorting.
    return ((nDataContainer)super.elementAt(getTable().convertRowIndexToModel(aRow))).details;
  }
}
