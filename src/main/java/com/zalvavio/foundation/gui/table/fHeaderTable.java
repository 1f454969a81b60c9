/*
 * Shows one table model as two JTables that share a selection model: a fixed row header holding
 * only the model's first column, and a scrolling data table holding all other columns. Each table
 * gets a column model whose addColumn override filters the columns that
 * createDefaultColumnsFromModel feeds it in model order. A press on a data-table header column
 * marks that column in one shared fSelectButton renderer and passes its model index to the table
 * model, which must implement ActionListener. Dragging near the right edge of the row header's own
 * header widens or narrows the row-header viewport within the row header's minimum and maximum
 * widths.
 */
package com.zalvavio.foundation.gui.table;

import com.zalvavio.foundation.gui.GradientPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class fHeaderTable extends GradientPanel
{
    private TableModel myModel;
    private JTable myDataTable;
    private JTable myRowHeader;
    
    public fHeaderTable(TableModel aModel)
    {
        myModel = aModel;
        this.initialise();     
    }
    
    private void initialise()
    {
        // Data table shows every column except the first one
        DefaultTableColumnModel dataCM = new DefaultTableColumnModel()
        {
            // The flag is never reset, so only the first column ever offered is dropped. A
            // 4-column model gives data columns with model indices 1, 2 and 3. A second
            // createDefaultColumnsFromModel call would keep every column.
            boolean first = true;
            public void addColumn(TableColumn tc) 
            {
              if (first) 
              {
                first = false;
              } 
              else 
              {
                super.addColumn(tc);
              }
            }
        };
        // Row header shows only the first column
        DefaultTableColumnModel headerCM = new DefaultTableColumnModel() 
        {
            // Keeps model column 0 and ignores every later column, including those from any later
            // rebuild.
            boolean first = true;
            public void addColumn(TableColumn tc) 
            {
              if (first) 
              {
                first = false;
                super.addColumn(tc);
                tc.setResizable(true);
              } 
            }
        };
        myDataTable = new JTable(myModel,dataCM);
        // With an explicit column model, JTable does not create columns itself, so this call is
        // what feeds the model's columns through the filtering addColumn above.
        myDataTable.createDefaultColumnsFromModel();
        myDataTable.setCellSelectionEnabled(false);
        myDataTable.setRowSelectionAllowed(false);
        myDataTable.setColumnSelectionAllowed(false);
        
        TableColumnModel tcm = myDataTable.getColumnModel();
        int colCount = tcm.getColumnCount();
        // One renderer instance serves every data column, so the pressed and selected column are
        // tracked in one place for the whole header.
        fSelectButton tableHeaderRenderer = new fSelectButton();
        
        for (int i=0; i<colCount; i++) 
        {
          TableColumn column = tcm.getColumn(i);
          column.setHeaderRenderer(tableHeaderRenderer);
        }
        
        JTableHeader tableHeader = myDataTable.getTableHeader();
        tableHeader.addMouseListener(new fHeaderListener(tableHeader, tableHeaderRenderer));
        tableHeader.setResizingAllowed(true);
        
        myRowHeader = new JTable(myModel,headerCM);
        myRowHeader.createDefaultColumnsFromModel();
        // Both tables use the row header's selection model, which keeps any row selection state in
        // step across the two tables.
        myDataTable.setSelectionModel(myRowHeader.getSelectionModel());
        // This maximum width is the upper bound that fRowHeaderResizer clamps drags to.
        myRowHeader.setMaximumSize( new Dimension(500,10000));
        myRowHeader.setBackground(Color.lightGray);
        myRowHeader.setColumnSelectionAllowed(false);
        myRowHeader.setCellSelectionEnabled(false);
        myRowHeader.setRowSelectionAllowed(false);
        
        
        // The row header sits in its own viewport, whose preferred width (200 at first) is what
        // the resizer later changes.
        JViewport vp = new JViewport();
        vp.setView(myRowHeader);
        vp.setPreferredSize( new Dimension(200,500)); 
        
        JScrollPane sp = new JScrollPane(myDataTable);
        sp.setRowHeader(vp); 
        
        JTableHeader headerTableHeader = myRowHeader.getTableHeader();
        // The row header's column header goes in the upper-left corner, so it lines up above the
        // row-header column.
        sp.setCorner( JScrollPane.UPPER_LEFT_CORNER, headerTableHeader);
        // Built-in resizing is off, so header drags here are handled only by fRowHeaderResizer.
        headerTableHeader.setResizingAllowed(false);
        headerTableHeader.setReorderingAllowed(false);
        
        // Must come after setRowHeader, because the resizer's constructor finds the viewport and
        // scroll pane by walking up the row header's parents.
        fRowHeaderResizer hdm = new fRowHeaderResizer(myRowHeader);
        hdm.install();
      
        
        this.setLayout(new BorderLayout());
        this.add(sp,BorderLayout.CENTER);
    }
    
    class fHeaderListener extends MouseAdapter 
    {
        JTableHeader header;
        fSelectButton renderer;

        fHeaderListener(JTableHeader header, fSelectButton renderer) 
        {
          this.header = header;
          this.renderer = renderer;
        }

        public void mousePressed(MouseEvent e) 
        {
          // Mouse press on the data table's header: marks the column under the pointer as pressed
          // and selected, repaints, ends any cell edit, then notifies the model.
          int col = header.columnAtPoint(e.getPoint());
          renderer.setPressedColumn(col);
          renderer.setSelectedColumn(col);
          header.repaint();

          if (header.getTable().isEditing()) 
          {
            header.getTable().getCellEditor().stopCellEditing();
          }
          // The model must implement ActionListener, otherwise this cast throws
          // ClassCastException. The event id carries the model column index: a press on view
          // column 0 sends 1, since model column 0 lives in the row header.
          ActionListener al = (ActionListener)header.getTable().getModel();
          al.actionPerformed(new ActionEvent(this,header.getTable().convertColumnIndexToModel(col),""));
        }

        public void mouseReleased(MouseEvent e) 
        {
          header.columnAtPoint(e.getPoint());
          // -1 clears the pressed look while the column stays selected.
          renderer.setPressedColumn(-1);                 
          header.repaint();
        }
      }

    
    
    
    public class fRowHeaderResizer extends MouseInputAdapter 
    {

        /**
         * Width in pixels, measured in from the right edge of the row header, where a press starts
         * a resize.
         */
        private final static int myPixels = 10;              // Pixels from edge to 'grab'
        private final Cursor RESIZE_CRSR =
          Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);

        private JTable myRowHeader;                             // Row header table
        private JTableHeader myHeader;                              // Listened to for events
        private JViewport myViewport;                                  // Row header viewport
        private JScrollPane myScrollPane;                                 // Has Viewport

        private boolean myActiveFlag;             // In motion, active resize
        private int myStartXOrigin;                            // Start mouse x position
        private int myStartWidth;                      // Initial width of the panel
        private int myMinimumWidth;                      // Minimum panel width
        private int myMaximumWidth;                      // Maximum panel width

        private Dimension mySize;                              // Dimension of viewport
        private Cursor myOldCursor;                               // Previous cursor
  
        
        public fRowHeaderResizer (JTable rowHeader) 
        {
            myRowHeader = rowHeader;
            myHeader = rowHeader.getTableHeader();   
            myViewport = (JViewport)rowHeader.getParent();
            myScrollPane = (JScrollPane)myViewport.getParent();
        
        }    
        
        public void mouseDragged( MouseEvent ev ) {vmDrag(ev);}
        
        /**
         * New width = start width + (current x − press x), clamped. Example: start width 200,
         * press at 195, drag to 260 gives 265. A drag to 600 would give 605, clamped to 500.
         */
        private void vmDrag (MouseEvent event)
        {
            // Drags that did not begin in the grab zone are ignored.
            if (!myActiveFlag) return;
            mySize = myViewport.getPreferredSize();
            mySize.width = myStartWidth + event.getX() - myStartXOrigin;
            if (mySize.width < myMinimumWidth)
              mySize.width = myMinimumWidth;
            else if (mySize.width > myMaximumWidth)
              mySize.width = myMaximumWidth;
          
            myViewport.setPreferredSize(mySize);                       // Width
            // Revalidating the scroll pane makes it lay out again with the new viewport width.
            myScrollPane.revalidate();                                      // Cause a re-layout
        }
                
        /**
         * Listens on the row header's JTableHeader for both presses and drags. deinstall removes
         * both listeners.
         */
        public void install ()    
        {                                    
            myHeader.addMouseListener( this );                         // Add listener
            myHeader.addMouseMotionListener( this );
        }
        
        public void deinstall ()    
        {                                    
            myHeader.removeMouseListener( this );                         // Remove listener
            myHeader.removeMouseMotionListener( this );
        }
        
        public void mouseReleased (MouseEvent ev) 
        {
            myActiveFlag = false;
            // Puts back the cursor saved when the resize began.
            myHeader.setCursor(myOldCursor);
        }  
        public void mousePressed (MouseEvent ev) 
        {
            myStartXOrigin = ev.getX();
            myStartWidth = myRowHeader.getWidth();
           
            // 
            // Only capture if the mouse press was within the <myPixels> area.
            // 
            if (((myStartWidth - myStartXOrigin) > myPixels)) 
            {
              return;
            }
                    
            // The cursor is saved only when no resize is active, so a repeated press never saves
            // the resize cursor as the one to restore.
            if (!myActiveFlag) 
            {
              myOldCursor = myHeader.getCursor();
            }
            myActiveFlag = true;
            myHeader.setCursor(RESIZE_CRSR);
          
            // Bounds are read fresh on each captured press, so later size changes to the row
            // header take effect.
            myMinimumWidth = myRowHeader.getMinimumSize().width;
            myMaximumWidth = myRowHeader.getMaximumSize().width;
            
        }
    }
}
