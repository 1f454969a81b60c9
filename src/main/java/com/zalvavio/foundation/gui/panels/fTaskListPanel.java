/*
 * Shows a read-only table of tasks with Name, Action and Arguments columns. The inner model keeps
 * no copy: it reads the vector passed to the constructor row by row, and for each Action or
 * Arguments cell it fetches a parameter queue from the task and picks it apart. The panel places
 * the table in a scroll pane so the column headers are shown.
 */
package com.zalvavio.foundation.gui.panels;

import com.zalvavio.foundation.scheduler.parser.fMetaTask;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Queue;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

public class fTaskListPanel extends JPanel
{
    private JTable myTable;
    private JScrollPane myScrollPane = new JScrollPane();
    private Vector<fMetaTask> myTasks;
    /**
     * Shared by all instances; its length sets the column count.
     */
    private static String[] myColumnNames={"Name", "Action", "Arguments"};

    public fTaskListPanel(Vector<fMetaTask> vTasks)
    {
        myTasks = vTasks;

        try
        {
            jbInit();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void jbInit() throws Exception
    {
        fTaskTableModel myModel = new fTaskTableModel();
        myTable=new JTable(myModel);
        // Only Name and Action get preferred widths; Arguments keeps the table's default.
        myTable.getColumnModel().getColumn(0).setPreferredWidth(80);
        myTable.getColumnModel().getColumn(1).setPreferredWidth(120);

        myTable.setDefaultRenderer(Vector.class, myModel);

        this.setLayout(new BorderLayout());
        this.add(myScrollPane, BorderLayout.CENTER);
        myScrollPane.getViewport().add(myTable, null);

    }

    class fTaskTableModel extends AbstractTableModel implements TableCellRenderer
    {
        public fTaskTableModel()
        {
        }

        public int getColumnCount() { return myColumnNames.length; }
        public int getRowCount() { return myTasks.size();}
        public String getColumnName(int col) { return myColumnNames[col]; }

        public Class getColumnClass(int col)
        {
            return (String.class);
        }

        public boolean isCellEditable(int row, int col) {
            return false;
        }

        public Object getValueAt(int row, int col)
        {
            fMetaTask myTask = myTasks.elementAt(row);
            switch(col)
            {
                case 0:
                    return myTask.getName();
                case 1:
                    // The first entry is dropped and the second is the action; on a queue with
                    // fewer than two entries, poll returns null, so the cell is null.
                    Queue<String> myArguments = myTask.getParameters("");

                    //This block trashes the method..
                    myArguments.poll();//name of method where executed
                    return myArguments.poll();//name of action
                case 2:
                    Queue<String> myArguments2 = myTask.getParameters("");

                    //This block trashes the method..
                    myArguments2.poll();
                    myArguments2.poll();
                    // Remaining entries are joined with a comma and a space. For example, a queue
                    // of run, act, a, b gives Action act and Arguments "a, b", and no remaining
                    // entries give an empty string.
                    StringBuilder myBuffer = new StringBuilder();
                    while(myArguments2.size()!=0)
                    {
                        myBuffer.append(myArguments2.poll());
                        if (myArguments2.size()!=0)
                            myBuffer.append(", ");
                    }
                    return myBuffer.toString();
            }
            // Column indices outside 0 to 2 yield null.
            return null;
        }
        /**
         * Edits are ignored; isCellEditable already refuses them.
         */
        public void setValueAt(Object value, int row, int col) { }

        /**
         * Builds a new label from the value's text on every call, without regard to selection or
         * focus.
         */
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value, boolean isSelected, boolean hasFocus, int row, int col)
        {
            JLabel myLabel = new JLabel(value.toString());
            return myLabel;
        }
    }

}
