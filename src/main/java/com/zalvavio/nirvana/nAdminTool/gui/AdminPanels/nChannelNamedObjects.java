/*
 * Shows the named objects bound to one channel in a sortable, single-selection table and lets the
 * user reload or delete them. The constructor lays out the table and two buttons, then register
 * stores the node and binds the model to the table. "Get Names" clears the rows and refetches the
 * channel's named objects through the node's realm session. "Delete Name" deletes the selected
 * object after confirmation and reloads the same way. update turns each named object into a row
 * that is added both to the model and to myTableData, which drives eviction of the oldest rows.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.gui.table.fSortableTableModel;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nNamedObject;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public class nChannelNamedObjects extends nBaseAdminPanel
{
    /**
     * Replaced by a new JTable in jbInit, so register and the button handlers work on that second
     * instance.
     */
    private JTable myTable = new JTable();
    private final fSortableTableModel myTableModel = new nDataTableModel();
    private final JPanel buttons = new JPanel();
    /**
     * Keeps rows in insertion order, so index 0 is always the oldest row and the one update evicts
     * first.
     */
    private final ArrayList<nDataContainer> myTableData = new ArrayList<>();

    private nNode myNode = null;

    /**
     * Builds the components once; if jbInit throws, the exception is ignored and the panel keeps
     * whatever was added before the failure.
     */
    private nChannelNamedObjects()
    {
        try
        {
            jbInit();
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Chains to the no-argument constructor first so the table exists before register sets its
     * model.
     */
    public nChannelNamedObjects(nNode node)
    {
        this();
        register(node);
    }

    public ImageIcon getTabIcon()
    {
        return fIconLoader.loadSmallImageIcon("user.png");
    }

    public String getName()
    {
        // Sets the panel tooltip as a side effect on every call, before returning the tab title.
        setToolTipText("This panel allows you to unbind and destroy named objects associated with channels");
        return "Named Objects";
    }

    public void deregister()
    {
        if(myNode != null)
        {
            myNode = null;
        }
    }

    /**
     * Swaps in the new node without clearing rows shown for the previous node; the table only
     * changes on the next button action.
     */
    public void register(nNode myNode)
    {
        if(this.myNode != null)
        {
            this.myNode = null;
        }
        this.myNode = myNode;
        myTable.setModel(myTableModel);
        // Gives the model a reference to the table, which destroyBtn_actionPerformed uses to
        // convert a selected view row into a model index.
        myTableModel.setTable(myTable);
    }

    public nNode getNode()
    {
        return myNode;
    }

    void jbInit()
    {
        setLayout(new BorderLayout());

        myTable = new JTable(myTableModel);

        ImageIcon destroyIcon = fIconLoader.loadSmallImageIcon("vcard_delete.png");
        ImageIcon getIcon = fIconLoader.loadSmallImageIcon("vcard.png");

        JButton destroyBtn = new JButton("Delete Name", destroyIcon);
        destroyBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                destroyBtn_actionPerformed(e);
            }
        });

        JButton getBtn = new JButton("Get Names", getIcon);
        getBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                getBtn_actionPerformed(e);
            }
        });

        buttons.setLayout(new FlowLayout());
        buttons.add(getBtn);
        buttons.add(destroyBtn);

        myTable.setBorder(BorderFactory.createLineBorder(Color.black));
        // Single selection means getSelectedRow identifies exactly one named object to delete.
        myTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JScrollPane scroller = new JScrollPane(myTable);
        scroller.setMinimumSize(new Dimension(400, 120));

        add(scroller, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    void destroyBtn_actionPerformed(ActionEvent e)
    {
        try
        {
            // Requires the registered node to be an nLeafNode; any other node, or none, raises an
            // exception that the catch block reports in an error dialog.
            nLeafNode channel = (nLeafNode)myNode;
            nSession actualSession = channel.getRealm().getSession();
            // Looks the channel up again through the session on every click, so the deletion and
            // the reload act on current server state.
            nChannel mych = actualSession.findChannel(channel.getAttributes());
            int row = myTable.getSelectedRow();

            // The empty-table check runs before the selection check, so an empty table reports
            // that there is nothing to delete even though no row can be selected.
            if(myTableModel.size() == 0)
            {
                JOptionPane.showMessageDialog(this, "No named objects found for this channel",
                        "Cannot delete non existent named object", JOptionPane.ERROR_MESSAGE);
                return;
            }
            if(row == -1)
            {
                JOptionPane.showMessageDialog(this, "No named objects selected, please choose named object to delete",
                        "Please select a named object", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // The view may be sorted, so the selected row is mapped to a model index; for example,
            // view row 0 can be model row 3 after sorting by name.
            nDataContainer sc = (nDataContainer)myTableModel.elementAt(myTableModel.getTable().convertRowIndexToModel(row));
            if(JOptionPane.showConfirmDialog(this, "Are you sure you want to delete the named object " + sc.name, "Confirm delete", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
            {
                mych.delNamedObject(sc.name);
            }
            // The reload runs whether the user answered Yes or No, so both answers refresh the
            // table from the channel.
            myTableModel.removeAllElements();
            myTableData.clear();
            myTableModel.fireTableDataChanged();
            nNamedObject[] objs = mych.getNamedObjects();
            if(objs != null)
            {
                for(nNamedObject o : objs)
                {
                    update(o);
                }
            }
        }
        catch(Exception err)
        {
            JOptionPane.showMessageDialog(this, err.getMessage(), "Error destroying named object",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    void getBtn_actionPerformed(ActionEvent e)
    {
        try
        {
            // Rows are cleared before the channel lookup, so if the lookup throws, the table stays
            // empty and the error is shown.
            myTableModel.removeAllElements();
            myTableData.clear();
            myTableModel.fireTableDataChanged();
            nLeafNode channel = (nLeafNode)myNode;
            nSession actualSession = channel.getRealm().getSession();
            nChannel mych = actualSession.findChannel(channel.getAttributes());
            nNamedObject[] objs = mych.getNamedObjects();

            // A null result leaves the table empty without an error.
            if(objs != null)
            {
                for(nNamedObject o : objs)
                {
                    update(o);
                }
            }
        }
        catch(Exception err)
        {
            JOptionPane.showMessageDialog(this, err.getMessage(), "Error retrieving named object information",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Read-only table model: isCellEditable is always false, so setValueAt is reached only by
     * direct calls and changes only the name and event id columns.
     */
    public static class nDataTableModel extends fSortableTableModel
    {
        private final String[] myHeaders = { "Named Object", "Event Id", "Outstanding Events", "Cluster Wide",
                "Persistent", "Subscription Priority", "Is Shared" };

        private final String[] myToolTips = { "The name given to the subscriber",
                "Current Event id of the named object",
                "The number of events stored due to this named object (only valid for shared named objects)",
                "Is the named object cluster wide", "Is the named object persistent or memory resident",
                "Is subscription priority enabled", "Can multiple consumers share this named object" };

        /**
         * Set the value at the given cell (row,col)
         */
        public void setValueAt(Object value, int row, int col)
        {
            try
            {
                nDataContainer sc = (nDataContainer)elementAt(row);

                // Any other column index is ignored, and a bad row or value type is swallowed by
                // the catch block.
                switch(col)
                {
                    case 0:
                        sc.name = (String)value;
                        fireTableDataChanged();
                        break;
                    case 1:
                        sc.eventId = (Long)value;
                        fireTableDataChanged();
                        break;
                }
            }
            catch(Exception e)
            {
            }
        }

        public int getRowCount()
        {
            return size();
        }

        public int getColumnCount()
        {
            return myHeaders.length;
        }

        public String getColumnName(int column)
        {
            return myHeaders[column];
        }

        public boolean isCellEditable(int row, int column)
        {
            return false;
        }

        /**
         * Maps column indexes 0 to 6 onto container fields in the same order as myHeaders; a bad
         * row or column yields null.
         */
        public Object getValueAt(int row, int col)
        {
            try
            {
                nDataContainer sc = (nDataContainer)elementAt(row);
                switch(col)
                {
                    case 0:
                        return sc.name;
                    case 1:
                        return sc.eventId;
                    case 2:
                        return sc.queueLength;
                    case 3:
                        return sc.isClusterWide;
                    case 4:
                        return sc.isPersistent;
                    case 5:
                        return sc.isPriorityEnabled;
                    case 6:
                        return sc.isShared;
                }
            }
            catch(Exception e)
            {
                return null;
            }
            return null;
        }

        public int getPreferedSize(int col)
        {
            // Every column asks for the same preferred width of 100.
            return 100;
        }

        public String getToolTip(int col)
        {
            return myToolTips[col];
        }

        public Class getColumnClass(int col)
        {
            switch(col)
            {
                case 0:
                    return String.class;
                case 1:
                    return Long.class;
                case 2:
                    return Long.class;
                case 3:
                    return Boolean.class;
                case 4:
                    return Boolean.class;
                case 5:
                    return Boolean.class;
                case 6:
                    return Boolean.class;
            }
            return null;
        }
    }

    /**
     * One table row; queueLength is a String so that it can hold either a count or "N/A".
     */
    private static class nDataContainer
    {
        String name;
        Long eventId;
        String queueLength;
        Boolean isClusterWide;
        Boolean isPersistent;
        Boolean isPriorityEnabled;
        Boolean isShared;
    }

    void update(nNamedObject no)
    {
        try
        {
            nDataContainer sc = new nDataContainer();
            sc.name = no.getName();
            sc.eventId = no.getEID();
            // The outstanding count is read for every object but replaced with "N/A" when the
            // object is not shared, matching the column tooltip.
            sc.queueLength = "" + no.getSharedNamedObjectOutstandingEvents();
            if(!no.isShared())
            {
                sc.queueLength = "N/A";
            }
            sc.isClusterWide = no.isClusterWide();
            sc.isPersistent = no.isPersistent();
            sc.isPriorityEnabled = no.isPriorityEnabled();
            sc.isShared = no.isShared();

            myTableData.add(sc);
            myTableModel.add(sc);
            myTableModel.fireTableDataChanged();
            // Eviction begins once the list reaches 500 rows: adding the 500th row makes the size
            // 500, the oldest row is removed, and 499 remain, so at most 499 rows are kept.
            while(myTableData.size() >= 500)
            {
                nDataContainer o = myTableData.get(0);
                // The oldest row is removed from the model and from the list by reference, keeping
                // both collections in step.
                myTableModel.remove(o);
                myTableData.remove(o);
            }
            // Fired again after eviction so the table repaints without the removed rows.
            myTableModel.fireTableDataChanged();
        }
        catch(Exception e)
        {
        }
    }
}
