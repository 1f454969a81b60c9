/*
 * Shows one service's access control list as an editable table: a Subject column followed by three
 * tick columns for Manage ACL, Full and Connect. The constructor loads the service's ACL,
 * registers as its observer and wraps each entry in a row container. Edits change only those
 * containers. commit writes the changed rows back into their entries, rebuilds the ACL in table
 * order and sends it to the service. abort reloads the ACL from the service. update reacts to
 * entry notifications from the ACL, and dispose unregisters the observer.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.nAdminAPI.nACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nSecurityGroup;
import com.zalvavio.nirvana.nAdminAPI.nServiceACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nServiceNode;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class nServiceACLTableModel extends nACLTableModel implements Observer
{
    private nServiceNode myService;
    /**
     * Column order here fixes the indexes 0 to 3 that setValueAt, getValueAt and getColumnClass
     * switch on.
     */
    private final String[] myHeaders = {"Subject","Manage ACL","Full","Connect"};
    private final String[] myToolTips = {"Subject to check the privileges for","Manage the ACLS",
            "Has complete control","Allowed access to this services"};

    /**
     * Row state kept apart from the ACL entry, so edits can be discarded until commit; hasChanged
     * marks the rows commit must write back into entry.
     */
    private static class nDataContainer
    {
        String name;
        boolean canList;
        boolean canMod;
        boolean hasFull;
        boolean canConnect;
        boolean hasChanged;
        nACLEntry entry;
    }
    
    public nServiceACLTableModel(nServiceNode node)
    {
        myService = node;
        try
        {
            // Widths are set before the ACL is fetched, so getPreferedSize still works if loading
            // fails.
            myColWidths = new int[]{120,120,70,100};
            myACL = myService.getACLs();
            // The ACL now holds a reference to this model until dispose removes it.
            myACL.addObserver(this);
            for (int i = 0; i < myACL.size(); i++)
            {
                add((nServiceACLEntry) myACL.get(i));
            }
        }
        catch (Exception e)
        {
            // On failure the model keeps any rows added before the exception, and myACL may still
            // be null.
            nDialogHelper.getExceptionDialog(e,"Service ACL Exception");
        }
    }

    public void dispose()
    {
        if (myACL != null) myACL.deleteObserver(this);
        myService = null;
    }    
    
    public int getRowCount()
    {
        // myACL is null only when the constructor failed before fetching it, and the table then
        // shows no rows.
        if (myACL != null)
        {
            return size();
        }
        return 0;
    }

    public int getColumnCount()
    {
        return myHeaders.length;
    }

    public String getColumnName(int col)
    {
        return myHeaders[col];
    }

    public void setValueAt(Object obj, int row, int col)
    {
        // obj must be a Boolean; this cast is outside the try, so anything else throws to the
        // caller.
        boolean val = ((Boolean)obj).booleanValue();
        try
        {
            nDataContainer data = (nDataContainer)myEntries.get(row);
            switch (col)
            {
                // Manage ACL sets both list and modify, because getValueAt shows this column as
                // their AND.
                case 1:
                {
                    data.canList   = val;
                    data.canMod    = val;
                    fireTableDataChanged();
                    break;                    
                }
                // Full cascades both ways: ticking it sets every flag, and unticking it also
                // clears Manage ACL and Connect.
                case 2:
                {
                    data.hasFull    = val;
                    data.canList    = val;
                    data.canMod     = val;
                    data.canConnect = val;
                    fireTableDataChanged();
                    break;
                }
                case 3:
                {
                    data.canConnect = val;
                    fireTableDataChanged();
                    break;
                }
            }
            // The row is marked for write-back whatever column was set; a bad row index is
            // silently ignored by the catch.
            data.hasChanged = true;;
        }
        catch (Exception e)
        {
        }
    }

    public Object getValueAt(int row, int col)
    {
        try
        {
            nDataContainer data = (nDataContainer)myEntries.get(row);

            // While hasFull is set, every privilege column reads as ticked whatever its own flag
            // holds.
            if (col >= 1 && data.hasFull)
            {
                return true;
            }
            switch (col)
            {
                case 0: return data.name;
                // For example, list true and modify false shows as unticked.
                case 1: return data.canList&data.canMod;
                case 2: return data.hasFull;            
                case 3: return data.canConnect;            
            }
        }
        catch (Exception e)
        {
        }
        // Reached for a row out of range or a column outside 0 to 3.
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
    
    public nACLEntry createACLEntry(nSecurityGroup group) throws nAdminIllegalArgumentException
    {
        return new nServiceACLEntry(group);
    }

    public Class getColumnClass(int col)
    {
        if (col >= 1)
        {
            return Boolean.class;
        }
        return String.class;
    }

    /**
     * The current entries are cloned first, so the old ACL can be restored if the update fails.
     */
    public void commit()
    {
        ArrayList currentACLs = new ArrayList();
        try
        {
            for (int i = 0; i < myACL.size(); i++)
            {
                currentACLs.add(((nServiceACLEntry) myACL.get(i)).clone());
            }
            
            // The ACL is rebuilt from the rows in table order; unchanged rows put their entries
            // back untouched.
            myACL.removeAll();
            for (int i = 0; i < size(); i++)
            {
                nDataContainer data = (nDataContainer)myEntries.get(i);
                nACLEntry e = data.entry;
                if (data.hasChanged)
                {
                    e.setModify(data.canMod);
                    e.setList(data.canList);
                    e.setFullPrivileges(data.hasFull);
                    // The single Connect flag is written to four bitset positions together;
                    // createData reads it back from these bits.
                    e.getBitset().set(6, data.canConnect);
                    e.getBitset().set(5, data.canConnect);
                    e.getBitset().set(7, data.canConnect);
                    e.getBitset().set(10, data.canConnect);
                    data.hasChanged = false;
                }
                myACL.add(e);
            }
            // If the service rejects the list, the catch below discards the unsaved edits and
            // restores the cloned entries into both the ACL and the rows.
            myService.setACLs(myACL);
        }
        catch (Exception e)
        {
            nDialogHelper.getExceptionDialog(e,"Service ACL Exception");
            myACL.removeAll();
            removeAllElements();
            
            try
            {
                for (int i=0;i<currentACLs.size();i++)
                {
                    myACL.add((nACLEntry)currentACLs.get(i));
                    add(myACL.get(i));
                }
            fireTableDataChanged();
            }
            catch (Exception ex)
            {
            }
        }        
    }

    public void abort()
    {
        try
        {
            // Replaces the held list with a fresh copy from the service, dropping every local
            // edit.
            myACL = myService.getACLs();
            removeAllElements();
            for (int i = 0; i < myACL.size(); i++)
            {
                add(myACL.get(i));
            }
        }
        catch (Exception e)
        {
        }
        fireTableDataChanged();        
    }
    
    public void add(String name, String host)
    {
        try
        {
            // The new entry is wrapped through add(Object), so createData sets its row flags.
            this.add(new nACLEntry(name,host));
            fireTableDataChanged();        
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void add(Object obj)
    {
        // obj must be an nACLEntry; other types throw ClassCastException.
        super.add(createData((nACLEntry)obj));
    }

    public void delete(nACLEntry entry)
    {
        try
        {
            for (int i = 0; i < size(); i++)
            {
                // Rows match on entry name and host; only the first match is removed, and the
                // table is refreshed even when nothing matched.
                if (((nDataContainer) myEntries.get(i)).entry.getName().equals(
                                entry.getName())
                                && ((nDataContainer) myEntries.get(i)).entry.getHost()
                                                .equals(entry.getHost()))
                {
                    removeAt(i);
                    break;
                }
            }
            fireTableDataChanged();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Only nACLEntry notifications are handled. When the ACL still holds the entry, any row that
     * matches it is replaced by a fresh row built from the entry, which drops unsaved edits for
     * that row.
     */
    public void update(Observable obs, Object obj)
    {
        try
        {
            if (obj instanceof nACLEntry)
            {
                nACLEntry entry = (nACLEntry)obj;
                try
                {
                    nACLEntry found = myACL.find(entry);
                    if (found != null)
                    {
                        if (contains(entry))
                        {
                            delete(entry);
                        }
                        add(entry);
                    }
                }
                catch (Throwable T)
                {
                    fLogger.log.report(fLogger.sFatal, T);
                    if (contains(entry))
                    {
                        add(entry);
                    }
                    else
                    {
                        delete(entry);
                    }
                }
                fireTableDataChanged();
            }
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * With full privileges every flag is forced true. Otherwise Connect is true only when bits 6,
     * 5 and 7 are all set. For example, if bit 7 is clear, Connect shows as unticked.
     */
    private nDataContainer createData(nACLEntry entry)
    {
        nDataContainer data = new nDataContainer();
        data.name = entry.getSubject();
        
        if (entry.hasFullPrivileges())
        {
            data.canList   = true;
            data.canMod    = true;
            data.hasFull   = true;
            data.canConnect = true;
        }
        else
        {
            data.canList   = entry.canList();
            data.canMod    = entry.canModify();
            data.hasFull   = entry.hasFullPrivileges();
            
            data.canConnect =  entry.getBitset().get(6) &
                              entry.getBitset().get(5) &
                              entry.getBitset().get(5) &
                              entry.getBitset().get(7);
        }
        
        data.entry = entry;
        return data;
    }
}
