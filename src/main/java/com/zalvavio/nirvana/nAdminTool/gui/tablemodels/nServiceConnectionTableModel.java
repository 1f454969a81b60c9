/*
 * Lists live connections in four columns: protocol, user, host and connection id. add builds a row
 * from connection details, skips any id already present and splits the first subject at '@' into
 * user and host. remove drops the row whose id matches. getConnection maps a view row through the
 * table's sorting to the model's details.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.nirvana.nAdminAPI.nConnectionDetails;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

public class nServiceConnectionTableModel extends nConnectionTableModel
{        
    private final String[] myHeaders = {"protocol","user","host","connection"};
    private final String[] myToolTips = {"Protocol used for the session","Username for the connection",
            "Hostname for the connection","Unique connection ID"};

    /**
     * toString returns the connection id, so the id is the row's text form.
     */
    private static class nDataContainer
    {
            String id;            
            String name;
            String host;
            String protocol;
            nConnectionDetails details;
            public String toString()
            {
                return this.id;
            }
    }
    
    public nServiceConnectionTableModel()
    {
    }

    public void setValueAt(Object obj, int row, int col)
    {
        // obj must be a String; the cast is outside the try. Column 3 (id) has no case and cannot
        // be edited.
        String val = (String)obj;
        try
        {
            nDataContainer data = (nDataContainer)this.elementAt(row);
            switch (col)
            {
                case 0:
                {
                    data.protocol    = val;
                    fireTableDataChanged();
                    break;                    
                }
                case 1:
                {
                    data.name    = val;
                    fireTableDataChanged();
                    break;
                }
                case 2:
                {
                    data.host = val;
                    fireTableDataChanged();
                    break;
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    public int getColumnCount()
    {
        return myHeaders.length;
    }

    public String getColumnName(int col)
    {
        return myHeaders[col];
    }

    public Object getValueAt(int row, int col)
    {
        try
        {
            // A bad row index is swallowed by the catch and the cell shows null.
            nDataContainer data = (nDataContainer)this.elementAt(row);

            switch (col)
            {
                case 0:
                    return data.protocol;
                case 1:
                    return data.name;
                case 2:
                    return data.host;
                case 3:
                    return data.id;                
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

    /**
     * Linear scan comparing each row's details id, not the row's id field.
     */
    public boolean contains(String id)
    {
         for (int i = 0; i < this.size(); i++)
         {
             if (((nDataContainer)this.elementAt(i)).details.getId().equals(id))
             {
                 return true;
             }
         }
         return false;
     }
         
     public void add(nRealmNode node,nConnectionDetails details)
     {
         // Adding a second time with the same id leaves the table unchanged.
         if (contains(details.getId()))
         {
             return;
         }
         // Only the first subject string is used, and it must contain '@'; without one,
         // substring(0, -1) throws.
         String name = details.getSubject()[0];
         
         nDataContainer data = new nDataContainer();
         data.id = details.getId();
         
         int index      = name.indexOf('@');                   
         // For example, "user@box " gives name "user" and host "box".
         data.name      = name.substring(0,index).trim();
         data.host      = name.substring(index+1).trim();
         data.protocol  = details.getProtocol();
         data.details   = details;
         this.add(data);
         fireTableDataChanged();        
     }
     
     public void remove(nConnectionDetails details)
     {
         for (int i = 0; i < this.size(); i++)
         {
             // Only the first row with a matching id is removed; the table is refreshed even when
             // no row matched.
             if (((nDataContainer)this.elementAt(i)).details.getId().equals(details.getId()))
             {
                 this.removeAt(i);
                 break;
             }
         }
         fireTableDataChanged();     
     }
     
     public nConnectionDetails getConnection(int row)
     {
         // row is a view index; converting it keeps the result correct while the table is sorted
         // or filtered.
         nDataContainer data = (nDataContainer)this.elementAt(getTable().convertRowIndexToModel(row));
         return data.details;
     }
}
