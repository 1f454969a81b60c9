/*
 * Abstract table model that keeps its rows in a list of entries. Subclasses supply the column
 * count, row count and cell values. setTable attaches the model to a JTable: every current column
 * gets one shared fSortButtonRenderer, a header listener records the pressed column, and the
 * table's automatic row sorter is switched on. deregister removes that listener. The list methods
 * change myEntries without firing table-model events, so callers must notify listeners themselves.
 */
package com.zalvavio.foundation.gui.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public abstract class fSortableTableModel  extends AbstractTableModel
{
    protected final ArrayList<Object> myEntries;
    private JTable myTable = null;
    private fHeaderListener headerListener;
    
    public fSortableTableModel()
    {
        super();
        myEntries = new ArrayList<Object>();
     
    }
    public void removeAllElements()
    {
    	    myEntries.clear();
    }
    public int size()
    {
        return(myEntries.size());
    }
    public void add(Object c)
    {
        // Inserts at the front, so the newest entry is index 0 and every earlier entry's index
        // grows by one.
        myEntries.add(0,c);
    }
    public void remove(Object c)
    {
        // Removes only the first entry equal to c. If there is none, nothing changes.
        myEntries.remove(c);
    }
    public void removeAt(int i)
    {
        // Throws IndexOutOfBoundsException when i is out of range.
        myEntries.remove(i);
    }
    public int indexOf(Object o)
    {
        return(myEntries.indexOf(o));
    }
    public Object elementAt(int i)
    {
        return(myEntries.get(i));
    }
    public boolean contains(Object o)
    {
        return(myEntries.contains(o));
    }
    class fHeaderListener extends MouseAdapter 
    {
        JTableHeader header;
        fSortButtonRenderer renderer;

        fHeaderListener(JTableHeader header, fSortButtonRenderer renderer) 
        {
          this.header = header;
          this.renderer = renderer;
        }

        public void mousePressed(MouseEvent e) 
        {
          // Marks the pressed column in the renderer and repaints, then ends any cell edit in
          // progress so no editor stays open during the header click.
          int col = header.columnAtPoint(e.getPoint());
          renderer.setPressedColumn(col);
          renderer.setSelectedColumn(col);
          header.repaint();

          if (header.getTable().isEditing()) 
          {
            header.getTable().getCellEditor().stopCellEditing();
          }
        }

        public void mouseReleased(MouseEvent e) 
        {
          header.columnAtPoint(e.getPoint());
          // -1 clears the pressed look while keeping the selected column.
          renderer.setPressedColumn(-1);                 
          header.repaint();
        }
      }

    public void setTable (JTable aTable)
    {
        myTable = aTable;
        // Only columns present at this call get the renderer; columns added later keep their
        // default header renderer.
        fSortButtonRenderer buttonRenderer = new fSortButtonRenderer();
        
        TableColumnModel tcm = myTable.getColumnModel();
        int n = tcm.getColumnCount();
        for (int i=0; i<n; i++) 
        {
          TableColumn tc = tcm.getColumn(i);
          tc.setHeaderRenderer(buttonRenderer);
        }
        JTableHeader h = myTable.getTableHeader();
        // The listener is kept in a field so deregister can remove this same instance.
        headerListener = new fHeaderListener(h, buttonRenderer);
        h.addMouseListener(headerListener);
        myTable.setAutoCreateRowSorter(true);
    }
    public void deregister()
    {
        // Before setTable there is no table and no listener to remove.
        if (myTable != null)
        {
            myTable.getTableHeader().removeMouseListener(headerListener);
        }
    }
    
    public JTable getTable()
    {
        return myTable;
    }
}
