/*
 * Lets a user choose one existing zone to delete. initList fills a combo box with the name of
 * every zone the enterprise returns. OkClicked takes the selected name, rejects null or empty, and
 * closes the window. The caller then checks wasCancelled and reads the name through getResults.
 * initComponents must run before initList, which fills the combo box that initComponents creates.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.nirvana.nAdminAPI.nZoneNode;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nEnterprise;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;

import java.awt.Frame;
import java.util.Enumeration;

import javax.swing.JOptionPane;

public class nZoneDeleteDialog extends nBaseDialog
{
    /**
     * The chosen zone name. It stays null until OK is pressed, and after a rejected OK it holds
     * the rejected null or empty value.
     */
    private String name = null;
    /**
     * Set only by CancelClicked; a successful OK leaves it false.
     */
    private boolean wasCancelled = false;
    private nEnterprise enterprise = null;
    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnOK;
    private javax.swing.JComboBox knownZones;
    private javax.swing.JLabel lblZone;
    private javax.swing.JPanel pMainPanel;

    public nZoneDeleteDialog(Frame aParent, nEnterprise aEnt)
    {
        super(aParent, aEnt.getName());
        setTitle("Delete Zone");
        setResizable(true);
        // The enterprise is stored before initList reads it. Exceptions from either init step are
        // only logged, so the dialog can be returned partly built.
        this.enterprise = aEnt;

        try
        {
            initComponents();

            initList();
        }
        catch(Exception e)
        {
            nConstants.logger.error(e);
        }
    }

    private void initList()
    {
        // Zones are added in enumeration order. The first item added to an empty combo box becomes
        // its selection, so OK has a name whenever at least one zone exists.
        Enumeration ents = enterprise.getZones();
        while (ents.hasMoreElements())
        {
            nZoneNode node = (nZoneNode) ents.nextElement();
            knownZones.addItem(node.getName());
        }
    }

    public void OkClicked()
    {
        // With no zones the selection is null. The check below reports that as an error and keeps
        // the dialog open.
        this.name = (String) knownZones.getSelectedItem();
        if (name == null || name.length() == 0)
        {
            JOptionPane.showMessageDialog(this, "Please specify a zone name to remove", "Zone Delete Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // On success the window is hidden and released; any exception from that is shown in an
        // error box instead.
        try
        {
            setVisible(false);
            dispose();
        }
        catch(Exception e)
        {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Zone Delete Error", JOptionPane.ERROR_MESSAGE);
        }
    }  

    /**
     * Hides and releases the window, and marks it cancelled.
     */
    public void CancelClicked()
    {
        setVisible(false);
        wasCancelled = true;
        dispose();
    }

    /**
     * Stores the chosen name under RESULT. It is null if OK never got past its check.
     */
    public void getResults(Hashtable aResults)
    {
        aResults.put("RESULT", name);
    }

    public boolean wasCancelled()
    {
        return wasCancelled;
    }

    public void initOtherComponents()
    {
    }

    private void initComponents()
    {
        btnOK = new javax.swing.JButton();
        btnCancel = new javax.swing.JButton();
        pMainPanel = new javax.swing.JPanel();
        knownZones = new javax.swing.JComboBox();
        lblZone = new javax.swing.JLabel();

        // The window's close button does nothing, so closing is left to OK and Cancel. The
        // setResizable(false) here replaces the true set in the constructor, since it runs later.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        btnOK.setText("OK");
        btnOK.setMaximumSize(new java.awt.Dimension(65, 23));
        btnOK.setMinimumSize(new java.awt.Dimension(65, 23));
        btnOK.setPreferredSize(new java.awt.Dimension(65, 23));
        btnOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOKokBtnAction(evt);
            }
        });

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelcancelBtnAction(evt);
            }
        });

        pMainPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Choose the zone to delete below"));

        knownZones.setName("knownZones"); // NOI18N

        lblZone.setText("Zone:");
        lblZone.setName("lblRealmName"); // NOI18N

        // The label is 42 pixels wide with an 18-pixel gap. The combo box can shrink to 0, prefers
        // 177 and stretches to fill the panel.
        org.jdesktop.layout.GroupLayout pMainPanelLayout = new org.jdesktop.layout.GroupLayout(pMainPanel);
        pMainPanel.setLayout(pMainPanelLayout);
        pMainPanelLayout.setHorizontalGroup(
            pMainPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pMainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(lblZone, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 42, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(18, 18, 18)
                .add(knownZones, 0, 177, Short.MAX_VALUE)
                .addContainerGap())
        );
        pMainPanelLayout.setVerticalGroup(
            pMainPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pMainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(pMainPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(lblZone)
                    .add(knownZones, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The panel spans the width, with OK and Cancel aligned to its right edge below it.
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(btnOK, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(btnCancel))
                    .add(pMainPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // The panel keeps its preferred height; the buttons below it are 23 pixels high, with
        // extra space left at the bottom.
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(pMainPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(btnCancel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 23, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(btnOK, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 23, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Sizes the window to the preferred sizes from the two layouts.
        pack();
    }

    private void btnCancelcancelBtnAction(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelcancelBtnAction
        CancelClicked();
    }//GEN-LAST:event_btnCancelcancelBtnAction

    /**
     * The OK button forwards to OkClicked, which does the check and the closing.
     */
    private void btnOKokBtnAction(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnOKokBtnAction
        OkClicked();
    }//GEN-LAST:event_btnOKokBtnAction
}
