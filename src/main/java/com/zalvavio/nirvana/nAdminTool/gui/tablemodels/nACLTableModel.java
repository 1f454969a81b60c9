/*
 * Abstract base for a sortable table model of access-control entries: subclasses supply commit,
 * abort, add, tooltips, entry creation and disposal, while this class keeps rows in a vector and
 * handles deletion and editability. Deleting by user and host looks the entry up in the current
 * ACL, then removes it from the vector and through the inherited remove.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.foundation.gui.table.fSortableTableModel;
import com.zalvavio.nirvana.nAdminAPI.nACL;
import com.zalvavio.nirvana.nAdminAPI.nACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nSecurityGroup;
import com.zalvavio.nirvana.nAdminTool.gui.nDefaultManager;

import java.util.Vector;

public abstract class nACLTableModel extends fSortableTableModel
{
    /**
     * Lookups by user and host go through this ACL.
     */
    protected nACL myACL = null; 
    protected boolean changed = false;
    protected Vector myAcls = new Vector();
    protected int[] myColWidths;

    public abstract void commit();

    public abstract void abort();

    public abstract void add(String aUser, String aHost);
    


    public int[] getColumnWidths()
    {
        return myColWidths;
    }

    public void delete(String aUser, String aHost)
    {
        try
        {
            nACLEntry entry = myACL.find(aUser + "@" + aHost);
            delete(entry);
            fireTableDataChanged();
        }
        catch (Exception e)
        {

        }
    }

    
    public void delete(nACLEntry entry)
    {
        try
        {
            myAcls.remove(entry);
            remove(entry);
            fireTableDataChanged();
        }
        catch (Exception e)
        {

        }
    }

    public abstract String getToolTip(int at);

    public abstract nACLEntry createACLEntry(nSecurityGroup aEntry) throws nAdminIllegalArgumentException;

    public abstract void dispose();

    public Object elementAt(int aIndex)
    {
        return myAcls.elementAt(aIndex);
    }
    
    /**
     * Column 0 is never editable; any other column is editable unless the tool is in view-only
     * mode.
     */
    public boolean isCellEditable(int aRow, int aColumn)
    {
        switch (aColumn)
        {
            case 0:
                return false;
            default:
                return !nDefaultManager.isViewOnly;
        }
    }
    
    /**
     * Returns the live vector itself, so changes made by callers alter the table rows.
     */
    public Vector getAclEntries()
    {
        return myAcls;
    }
    
    protected boolean hasChanged()
    {
        return changed;
    }
    
    /**
     * Empties both the row vector and the inherited entry collection, so neither keeps stale rows.
     */
    public void clear()
    {
        myAcls.removeAllElements();
        myEntries.clear();
    }
}
