/*
 * Swing table model that shows a queue's access control list, one row per entry, with a name
 * column and six privilege check boxes. The constructor reads the ACL from the given node and
 * observes it. It keeps two lists in the same order: the ACL entries and editable holders built
 * from them. Edits change only the holders and mark them changed; commit writes marked holders
 * back into their entries, rebuilds the ACL and sends it to the node, while abort reloads from the
 * node. Observer callbacks drop or rebuild rows on the event dispatch thread.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.foundation.security.fDeregisterGroupUpdate;
import com.zalvavio.nirvana.nAdminAPI.nACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nChannelACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nSecurityGroup;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class nQueueACLTableModel extends nACLTableModel implements Observer
{
  private nLeafNode myChannel;
  /**
   * Header order fixes the column indexes that getValueAt, setValueAt and getColumnClass switch
   * on.
   */
  private final String[] myHeaders = { "Name", "Manage ACL", "Full", "Purge", "Peek", "Push", "Pop" };
  private final String[] myToolTips = { "Username to check the privileges for", "Can Manage the ACLs",
                                        "Has complete control", "Can purge events from the queue",
                                        "Can peek events on the queue", "Can push events on the queue",
                                        "Can pop events from the queue" };

  /**
   * Set only by the no-argument constructor, so getRowCount still reports rows when there is no
   * channel.
   */
  private boolean container = false;
  
  public nQueueACLTableModel(nLeafNode aChannel)
  {
      // One width per header, read back by getPreferedSize.
      myColWidths = new int[] {120,120,70,70,70,70,70};
    // Any failure while loading is swallowed, so the model keeps the rows loaded before the
    // failure.
    try
    {
      myChannel = aChannel;
      myACL = myChannel.getACLs();
      // Registering here is what makes update run on ACL changes; dispose undoes it.
      myACL.addObserver(this);
      nACLEntry entry;
      for (int i = 0; i < myACL.size(); i++)
      {
        entry = myACL.get(i);
        myAcls.add(entry);
        myEntries.add(createData(entry));
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * With the channel cleared and the container flag false, getRowCount then reports 0 rows.
   */
  public void dispose()
  {
	  if (myACL != null) myACL.deleteObserver(this);
	  myChannel=null;
  }

  /**
   * Creates a model without a channel; rows are still reported from the local entries.
   */
  public nQueueACLTableModel()
  {
    container = true;
  }
  
  public int getRowCount()
  {
    if (myChannel == null && !container)
      return 0;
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
  
  /**
   * Only the holder changes here; the ACL entry itself is untouched until commit reads hasChanged.
   */
  public void setValueAt(Object aValue, int row, int col)
  {
    boolean value = ((Boolean) aValue).booleanValue();
    
    try
    {
      nDataContainer entry = (nDataContainer)myEntries.get(row);
      switch(col)
      {
        // Manage ACL stands for list and modify together, so both flags follow the one box.
        case 1:
        {
          entry.canList  = value;
          entry.canMod   = value;
          break;
        }
        // Full switches every privilege together, so unticking Full also clears Purge, Peek, Push,
        // Pop and Manage ACL.
        case 2:
        {
          entry.hasFull  = value;
          entry.canList  = value;
          entry.canMod   = value;
          entry.canPurge = value;
          entry.canRead  = value;
          entry.canWrite = value;
          entry.canPop = value;
         
          break;
        }
        case 3:
        {
          entry.canPurge = value;
          break;
        }
        case 4:
        {
          entry.canRead= value;
          break;
        }
        case 5:
        {
          entry.canWrite= value;
          break;
        }
        case 6:
        {
            entry.canPop = value;
            break;
          }
      }
      this.fireTableDataChanged();
      entry.hasChanged = true;
    }
    catch (Exception e)
    {
    }
  }

  public Object getValueAt(int row, int col)
  {
    try
    {
      nDataContainer entry = (nDataContainer)myEntries.get(row);
      // Full privileges override the single flags: with hasFull set, every privilege column reads
      // true even if its own flag is false.
      if (col >= 1)
      {
        if (entry.hasFull)
          return true;
      }
      switch(col)
      {
        case 0:
        {
          return entry.name;
        }
        case 1:
        {
          // Shows ticked only when list and modify are both set; a holder with just one of them
          // reads false.
          return (entry.canList && entry.canMod);
        }
        case 2:
        {
          return entry.hasFull;
        }
        case 3:
        {
          return entry.canPurge;
        }
        case 4:
        {
          return entry.canRead;
        }
        case 5:
        {
          return entry.canWrite;
        }
        case 6:
        {
            return entry.canPop;
          }
      }
    }
    catch (Exception e)
    {
    }
    // Reached for an unknown column, or when the row lookup throws and the exception is swallowed.
    return null;
  }
  
  public int getPreferedSize(int col)
  {
    return myColWidths[col];
  }
  
  public String getToolTip(int col)
  {
    return myToolTips[col];
  }

  public nACLEntry createACLEntry(nSecurityGroup aGroup) throws nAdminIllegalArgumentException
  {
    return new nChannelACLEntry(aGroup);
  }

  /**
   * Column 0 holds the name; the rest are Boolean so the table draws them as check boxes.
   */
  public Class getColumnClass(int col)
  {
    if (col >= 1)
      return Boolean.class;
    
    return String.class;
  }
  
  /**
   * The ACL is rebuilt from the rows, so rows deleted from the model are dropped and added rows
   * are included.
   */
  public void commit()
  {
    // Clones of the current entries, kept so the catch block can restore the ACL and the rows if
    // the update fails.
    ArrayList acls = new ArrayList();
    try
    {
      for (int i = 0; i < myACL.size(); i++)
      {
        acls.add(myACL.get(i).clone());
      }
      myACL.removeAll();
      // Now go through our local container and build the new set of ACLs
      for (int i = 0; i < this.size(); i++)
      {
        // Set the bitset on the original object
        nDataContainer con = (nDataContainer)myEntries.get(i);
        nACLEntry entry = con.entry;
        
        // Unchanged rows keep their entry as it was. Bits 6, 7, 5 and 10 are the same ones
        // createData reads for Peek, Purge, Push and Pop.
        if (con.hasChanged)
        {
            entry.setModify(con.canMod);
            entry.setList(con.canList);
            entry.setFullPrivileges(con.hasFull);
            entry.getBitset().set(6, con.canRead);
            entry.getBitset().set(7, con.canPurge);
            entry.getBitset().set(5, con.canWrite);
            entry.getBitset().set(10,con.canPop);
            
          con.hasChanged = false;
        }
        myACL.add(entry);
      }
      myChannel.setACLs(myACL);
    }
    catch (Exception e)
    {
      // On failure the error is shown, and both the ACL and the rows are rebuilt from the saved
      // clones. Each restored entry is then read back as a channel entry.
      nDialogHelper.getExceptionDialog( e, "Queue ACL Exception");
      myACL.removeAll();
      clear();
      try
      {
        for (int i = 0; i < acls.size(); i++)
        {
          myACL.add((nACLEntry)acls.get(i));
          this.add((nChannelACLEntry)myACL.get(i));
        }
        fireTableDataChanged();
      }
      catch (Exception e1)
      {
        
      }
      
    }
  }
  
  /**
   * Throws away local edits by reading the ACL again from the node and rebuilding every row from
   * it.
   */
  public void abort()
  {
    try
    {
      myACL = myChannel.getACLs();
      clear();
      for (int i = 0; i < myACL.size(); i++)
      {
        this.add((nChannelACLEntry)myACL.get(i));
      }
    }
    catch (Exception e)
    {
      nDialogHelper.getExceptionDialog( e, "Queue ACL Exception");
    }
    fireTableDataChanged();
  }
  
  /**
   * Builds a channel entry for the user and host; a failure is only printed.
   */
  public void add(String aUser, String aHost)
  {
    try
    {
      this.add(new nChannelACLEntry(aUser, aHost));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Adds the holder and the entry at the same position in their lists, which delete depends on.
   */
  public void add(Object aACL)
  {
    nACLEntry acl = (nACLEntry)aACL;
    myEntries.add(createData(acl));
    myAcls.add(acl);
    super.fireTableDataChanged();
  }
  
  /**
   * The index is taken before removal so the holder at the same position goes. For an entry not in
   * the model the index is -1, the exception is swallowed, and nothing is removed.
   */
  public void delete(nACLEntry aEntry)
  {
    try
    {
      int index = myAcls.indexOf(aEntry);
      myAcls.remove(aEntry);
      myEntries.remove(index);
      super.fireTableDataChanged();
    }
    catch (Exception e)
    {
    }
  }
  
  /**
   * Editable copy of one entry's privileges. hasChanged marks it for writing back in commit.
   */
  private static class nDataContainer
  {
    String user;
    String host;
    boolean canList;
    boolean canMod;
    boolean hasFull;
    boolean canPurge;
    boolean canRead;
    boolean canWrite;
    boolean canPop;
    boolean hasChanged;
    nACLEntry entry;
    String name;
  }
  
  /**
   * Full privileges force every flag true. Otherwise each flag comes from the entry: bit 7 is
   * Purge, 6 is Peek, 5 is Push and 10 is Pop.
   */
  private nDataContainer createData(nACLEntry aEntry)
  {
    nDataContainer data = new nDataContainer();
    data.name = aEntry.getSubject();
    if (aEntry.hasFullPrivileges())
    {
      data.canList  = true;
      data.canMod   = true;
      data.hasFull  = true;
      data.canPurge = true;
      data.canRead  = true;
      data.canWrite = true;
      data.canPop = true;
    }
    else
    {
      data.canList  = aEntry.canList();
      data.canMod   = aEntry.canModify();
      data.hasFull  = aEntry.hasFullPrivileges();
      data.canPurge = aEntry.getBitset().get(7);
      data.canRead  = aEntry.getBitset().get(6);
      data.canWrite = aEntry.getBitset().get(5);
      data.canPop= aEntry.getBitset().get(10);
    }
    data.entry = aEntry;
    return data;
  }
  
  /**
   * Handles two kinds of notice. A deregistered group stops being observed, its entry leaves the
   * ACL at once, and its row is dropped on the event dispatch thread. A changed entry still in the
   * ACL has its row rebuilt; if the lookup throws, its row is removed. Any throwable is logged as
   * fatal.
   */
  public void update(Observable o, Object arg)
  {
    try
    {
      if (arg instanceof fDeregisterGroupUpdate)
      {
        final fDeregisterGroupUpdate update = (fDeregisterGroupUpdate)arg;
        try
        {
          update.getfAclGroup().deleteObserver(this);
        }
        catch (Exception e)
        {

        }
        // The entry is found by the group's name.
        final nACLEntry removed = myACL.find(update.getfAclGroup().getName());
        myACL.remove(removed);
        SwingUtils.runOnEventDispatchThread(new Runnable()
        {
          public void run()
          {
            delete(removed);
          }
        });
      }
      else if (arg instanceof nACLEntry)
      {
        
        final nACLEntry entry = (nACLEntry)arg;
        try
        {
          if (myACL.find(entry) != null)
          {
            SwingUtils.runOnEventDispatchThread(new Runnable()
            {

              public void run()
              {
                // Delete then add rebuilds the holder from the entry and moves the row to the end,
                // losing any edits on that row that were not committed.
                delete(entry);

                add(entry);
              }
            });
          }
        }
        catch (Throwable e)
        {
          SwingUtils.runOnEventDispatchThread(new Runnable()
          {
            public void run()
            {
              delete(entry);
            }
          });
        }
        // Queued whether or not the entry was found, so the table always repaints after an entry
        // notice.
        SwingUtils.runOnEventDispatchThread(new Runnable()
        {
          public void run()
          {
            fireTableDataChanged();
          }
        });
      }
    }
    catch (Throwable e)
    {
      nConstants.logger.fatal(e);
    }
  }
}
