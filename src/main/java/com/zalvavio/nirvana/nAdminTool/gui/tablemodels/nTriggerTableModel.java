/*
 * Read-only table of triggers, one nTrigger per row, showing each trigger's object name and its
 * condition. Each column has a fixed tooltip, a preferred width of 100 and the String class.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.foundation.gui.table.fSortableTableModel;
import com.zalvavio.nirvana.nAdminAPI.nTrigger;

public class nTriggerTableModel extends fSortableTableModel
{
    private final String[] myHeaders = { "Trigger Object", "Trigger Condition" };
    private final String[] myToolTips = { "Type of trigger object specified", "Parameters given to the trigger" };

    @Override
    public int getRowCount()
    {
        return size();
    }

    @Override
    public int getColumnCount()
    {
        return myHeaders.length;
    }

    @Override
    public String getColumnName(int aCol)
    {
        return myHeaders[aCol];
    }

    @Override
    public boolean isCellEditable(int aRow, int aCol)
    {
        return false;
    }

    @Override
    public Object getValueAt(int aRow, int aCol)
    {
        // Reads hold this model's lock; a bad row index, a non-trigger element or any error from
        // the trigger gives null, as does any column past 1.
        synchronized(this)
        {
            try
            {
                nTrigger t = (nTrigger) elementAt(aRow);
                switch (aCol)
                {
                    case 0:
                        return t.getName();

                    case 1:
                        return t.getCondition();
                }
            }
            catch (Exception e) {}
            return null;
        }
    }

    public int getPreferedSize(int aCol)
    {
        return 100;
    }

    public String getToolTip(int aCol)
    {
        return myToolTips[aCol];
    }

    @Override
    public Class getColumnClass(int aIndex)
    {
        // Every branch returns String, including columns past 1.
        switch (aIndex)
        {
            case 0:
                return String.class;

            case 1:
                return String.class;
        }
        return String.class;
    }
}
