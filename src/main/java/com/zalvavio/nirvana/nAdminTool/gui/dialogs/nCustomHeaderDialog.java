/*
 * Shows an HTTP interface's custom headers in a three-column table and lets the user add, edit and
 * remove rows. The constructor builds the UI, then copies each existing header into the table
 * model. Add Row and a double-click both go through nDialogHelper's edit dialog. Remove Row drops
 * the selected row, and Set Headers or Cancel closes the dialog. The model field holds every edit,
 * and after the dialog closes the caller turns its rows back into nCustomHeader objects through
 * getResults.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nCustomHeader;
import com.zalvavio.nirvana.nAdminAPI.nHTTPInterface;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * Shows and edits the custom headers of an HTTP interface. The dialog never writes them back
 * itself. The caller reads the table through getResults and checks wasCancelled.
 */
public class nCustomHeaderDialog extends nBaseDialog {
    private JTable jTable1;
    private boolean wasCancelled = false;
    /**
     * The same instance jTable1 displays. It is assigned once in the constructor, after
     * initComponents has built the table, and every handler edits the rows through it.
     */
    private final DefaultTableModel model;

    /**
     * Rows are loaded after initComponents because the model comes from the table built there.
     * Each header becomes a row of key, value and user agents.
     */
    public nCustomHeaderDialog(Frame parent, nHTTPInterface httpi) {
        super(parent, httpi.getName());
        initComponents();
        model = (DefaultTableModel)jTable1.getModel();
        // The list is read only here. Rows are built as new String arrays, so later table edits do
        // not touch this list.
        ArrayList<nCustomHeader> tempList = httpi.getCustomHeaders();
        for(nCustomHeader header: tempList) {
            model.addRow(new String[]{header.getKey(),header.getValue(),header.getUserAgents()});
        }

        
    }

    private void initComponents() {
        JButton addBtn = new JButton();
        JButton cancelBtn = new JButton();
        JButton okBtn = new JButton();
        JPanel jPanel1 = new JPanel();
        JScrollPane jScrollPane1 = new JScrollPane();
        jTable1 = new javax.swing.JTable();
        JButton removeBtn = new JButton();

        // Closing the window with its close button disposes it without setting wasCancelled, so
        // the caller sees the same result as Set Headers.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        addBtn.setText("Add Row");
        addBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addRowActionPerformed(evt);
            }
        });

        cancelBtn.setText("Cancel");
        cancelBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelActionPerformed(evt);
            }
        });

        okBtn.setText("Set Headers");
        okBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                setHeadersActionPerformed(evt);
            }
        });

        jPanel1.setBorder(BorderFactory.createTitledBorder("Custom Header Properties"));

        // All three columns are String, which the casts in getResults rely on. No cell is editable
        // inline. Changes go only through the add and double-click dialogs.
        jTable1.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Header Key", "Header Value", "User Agents"
            }
        ) {
            // Indexed by column number. There are three entries to match the three column names,
            // so any column index above 2 would throw.
            Class[] types;
            // Every entry is false, so isCellEditable always refuses and the double-click handler
            // is the only way to change a cell.
            boolean[] canEdit;

            {
                types = new Class [] {
                    String.class, String.class, String.class
                };
                canEdit = new boolean [] {
                    false, false, false
                };
            }

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        // With row selection still on, a click selects a single cell, but getSelectedRow still
        // reports its row, and the remove and double-click handlers rely on that.
        jTable1.setColumnSelectionAllowed(true);
        jTable1.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jTable1MouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(jTable1);
        // Single selection is set on the column selection model only. Row selection keeps the
        // table's default mode.
        jTable1.getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // The scroll pane sits 12 pixels from the left edge and 13 from the right, and stretches
        // as the panel widens.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 363, Short.MAX_VALUE)
            .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addGap(12, 12, 12)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 338, Short.MAX_VALUE)
                    .addGap(13, 13, 13)))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 138, Short.MAX_VALUE)
            .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 116, Short.MAX_VALUE)
                    .addContainerGap()))
        );

        removeBtn.setText("Remove Row");
        removeBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeRowActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(addBtn)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(removeBtn)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 37, Short.MAX_VALUE)
                        .addComponent(okBtn)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelBtn))
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(addBtn)
                    .addComponent(cancelBtn)
                    .addComponent(okBtn)
                    .addComponent(removeBtn))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Must run after both group layouts are set, because it sizes the dialog from their
        // preferred sizes.
        pack();
    }

    /**
     * Shows the edit dialog with three empty fields. A confirmed result becomes a new row at the
     * bottom of the table.
     */
    private void addRowActionPerformed(ActionEvent evt) {                                       
        // A null result means the edit dialog was cancelled. Its "RESULTS" entry holds key, value
        // and user agents in that order.
        Hashtable htbNirvanaAddCustomHeaderDetails = nDialogHelper.getCustomHeaderEditDialog("","","");
        if(htbNirvanaAddCustomHeaderDetails != null) {
            String[] details = (String[]) htbNirvanaAddCustomHeaderDetails.get("RESULTS");
            // The model's insert event updates the table, so nothing else has to be refreshed.
            model.addRow(new String[]{details[0],details[1],details[2]});

        }

    }                                      

    /**
     * A double-click opens the edit dialog pre-filled with the selected row. Confirmed values
     * overwrite all three cells.
     */
    private void jTable1MouseClicked(MouseEvent evt) {                                     
        if(evt.getClickCount() == 2) {
            // A view index taken from the current selection. The first click of a double-click
            // selects the row under the pointer, so this is normally the clicked row.
            int row = jTable1.getSelectedRow();
            // The casts hold because every cell is set from a String, either when the table is
            // loaded or through the edit dialogs.
            Hashtable htbNirvanaEditCustomHeaderDetails = nDialogHelper.getCustomHeaderEditDialog((String)jTable1.getModel().getValueAt(row, 0),(String)jTable1.getModel().getValueAt(row, 1),(String)jTable1.getModel().getValueAt(row, 2));
            if(htbNirvanaEditCustomHeaderDetails != null) {
                String[] details = (String[]) htbNirvanaEditCustomHeaderDetails.get("RESULTS");
                // Each setValueAt fires its own update event, so the row is redrawn cell by cell
                // as it changes.
                jTable1.setValueAt(details[0], row, 0);
                jTable1.setValueAt(details[1], row, 1);
                jTable1.setValueAt(details[2], row, 2);
            }
        }
    }                                    

    private void cancelActionPerformed(ActionEvent evt) {                                       
        CancelClicked();
    }                                      

    private void setHeadersActionPerformed(ActionEvent evt) {                                         
        OkClicked();
    }                                        

    private void removeRowActionPerformed(ActionEvent evt) {                                          
        // Returns -1 when no row is selected.
        int row = this.jTable1.getSelectedRow();
        // With no selection the click does nothing and shows no message.
        if(row >= 0) {
            model.removeRow(row);
        }
    }                                         

    /**
     * Closes without setting wasCancelled, so the caller treats the table as accepted.
     */
    public void OkClicked() {
        // wasCancelled is left unchanged, so it stays false unless Cancel was clicked earlier.
        this.setVisible(false);
        this.dispose();
    }

    /**
     * The caller should check wasCancelled before calling getResults.
     */
    public void CancelClicked() {
        this.setVisible(false);
        // Set before dispose, so the flag is already true when the caller resumes after the dialog
        // closes.
        wasCancelled = true;
        this.dispose();
    }

    /**
     * Builds one header per row in table order and stores the list under "RESULT". A row that
     * nCustomHeader rejects is logged and left out. The remaining rows are kept.
     */
    public void getResults(com.zalvavio.foundation.collections.Hashtable h) {
        ArrayList<nCustomHeader> customHeaders = new ArrayList<nCustomHeader>();
        // The model's own storage, holding one row Vector per table row in display order. It is
        // only read here.
        Vector data = model.getDataVector();
        for(int x=0;x<data.size();x++) {
            try {
                // Row elements 0, 1 and 2 are the key, value and user agents, matching the column
                // order set in initComponents.
                customHeaders.add(new nCustomHeader((String)((Vector)data.elementAt(x)).elementAt(0), (String)((Vector)data.elementAt(x)).elementAt(1),(String)((Vector)data.elementAt(x)).elementAt(2)));
            } catch (nIllegalArgumentException ex) {
                Logger.getLogger(nCustomHeaderDialog.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // The list is stored even when empty, so a table with no rows gives an empty list rather
        // than no entry.
        h.put("RESULT", customHeaders);
    }

    /**
     * False until CancelClicked runs. OK and the window close button both leave it false.
     */
    public boolean wasCancelled() {
        return wasCancelled;
    }

    /**
     * Intentionally empty. This dialog has no extra components to set up.
     */
    public void initOtherComponents() {
    }

}
