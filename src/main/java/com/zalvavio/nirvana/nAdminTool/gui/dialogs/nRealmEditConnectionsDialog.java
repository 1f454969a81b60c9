/*
 * Lets the user review and delete realm connections held in a Properties table whose keys are
 * RNAMEs and whose values are the names shown in the combo box. The constructor fills the combo
 * from that table and builds realmsReverse to map each shown name back to its RNAME.
 * RealmNameAction uses that map to show the RNAME of the current selection, and DeleteButton uses
 * it to remove the entry from the caller's own Properties object. OK records the selected name for
 * getResults, Cancel sets the flag read by wasCancelled, and both hide and dispose the dialog. The
 * generated initComponents must run before the combo is filled, since it creates the widgets and
 * wires their listeners.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nEnterprise;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * <p>
 * Title: nRealmEditConnectionsDialog
 * </p>
 * <p>
 * Description: This is the gui for editing realm connections
 * </p>
 */
public class nRealmEditConnectionsDialog extends nBaseDialog
{
    /**
     * Set only by CancelClicked; getResults does not look at it, so callers check wasCancelled
     * before reading results.
     */
    private boolean wasCancelled = false;

    /**
     * Shown name from the last OK or Delete; it stays null if neither ran, or if OK was pressed on
     * an empty combo.
     */
    private String name = null;
    /**
     * Holds the caller's own table, not a copy, so removals made by Delete are visible to the
     * caller after the dialog closes.
     */
    private Properties realms = null;
    /**
     * Maps each shown name back to its RNAME key; it is filled once in the constructor and read on
     * every selection change and delete.
     */
    private final Hashtable realmsReverse = new Hashtable();

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JComboBox cbRealm;
    private javax.swing.JTextField txtRNAME;

    // End of variables declaration//GEN-END:variables

    /**
     * Creates the dialog listing the given realm connections, keyed by RNAME
     */
    public nRealmEditConnectionsDialog(Frame _owner, nEnterprise _networkEnterprise, Properties _realms)
    {
        // The enterprise name is passed as the initial title, but setTitle on the next line
        // replaces it.
        super(_owner, _networkEnterprise.getName());
        setTitle("Edit Realm Connection Info");
        // initComponents later calls setResizable(false), and because it runs after this line the
        // dialog ends up not resizable.
        setResizable(true);
        realms = _realms;
        try
        {
            // Must come before the loop, because it creates cbRealm and txtRNAME and registers the
            // combo's action listener.
            initComponents();
            // Properties enumerates in hash order, so the combo order, and which entry counts as
            // first, do not follow the order the caller inserted them.
            Enumeration keys = realms.keys();
            boolean first = true;
            while (keys.hasMoreElements())
            {
                String currentLookup = (String) keys.nextElement();
                String currentValue = (String) realms.get(currentLookup);
                cbRealm.addItem(currentValue);
                realmsReverse.put(currentValue, currentLookup);
                // The first addItem selects that item and fires the combo's action listener before
                // realmsReverse holds its key, so the RNAME field is set here directly.
                if (first)
                {
                    txtRNAME.setText(currentLookup);
                    first = false;
                }
            }
        }
        catch (Exception e)
        {
            // The failure is only logged; the dialog is still constructed, possibly with a partly
            // filled combo.
            fLogger.log.report(fLogger.sFailure, e);
        }
    }

    public void OkClicked()
    {
        // With an empty combo this is null, and getResults then adds nothing.
        name = (String) cbRealm.getSelectedItem();
        try
        {
            setVisible(false);
            dispose();
        }
        catch (Exception e)
        {
            // The selected name has already been recorded when this message is shown.
            JOptionPane.showMessageDialog(this, e.getMessage(), "Remove realm connection error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    public void CancelClicked()
    {
        // Hiding comes first and the flag is a plain field, so wasCancelled stays readable after
        // dispose.
        setVisible(false);
        wasCancelled = true;
        dispose();
    }

    /**
     * Gets the name
     */
    public void getResults(Hashtable _ht)
    {
        // Adds the shown name, not its RNAME, under "RESULT"; for example, OK on shown "realmA"
        // whose key is "rname1" puts RESULT=realmA.
        if (name != null)
        {
            _ht.put("RESULT", name);
        }
    }

    public boolean wasCancelled()
    {
        return wasCancelled;
    }

    /**
     * The MouseEvent is always null from the Delete button's listener and is not read; with
     * nothing selected the method returns without changes.
     */
    void DeleteButton(MouseEvent e)
    {
        if (cbRealm.getSelectedIndex() < 0)
        {
            return;
        }
        // Recorded so that getResults reports the shown name of the deleted entry.
        name = (String) cbRealm.getSelectedItem();
        String saved = (String) cbRealm.getSelectedItem();
        // Translates the shown name back to its RNAME, because realms is keyed by RNAME.
        saved = (String) realmsReverse.get(saved);
        realms.remove(saved);
        int index = cbRealm.getSelectedIndex();
        // Removing the selected item changes the selection, which fires the action listener and
        // refreshes the RNAME field.
        cbRealm.removeItemAt(index);
        // Moves to the first remaining realm; when the last item is removed the combo is empty and
        // RealmNameAction's null branch clears the field.
        if (cbRealm.getItemCount() > 0)
        {
            cbRealm.setSelectedIndex(0);
        }
    }

    void RealmNameAction()
    {
        try
        {
            String r = (String) cbRealm.getSelectedItem();
            // A null selection happens only when the combo is empty, for example after deleting
            // every entry.
            if (r == null)
            {
                txtRNAME.setText("");
                return;
            }
            r = (String) realmsReverse.get(r);
            txtRNAME.setText(r);
        }
        catch (Exception ex)
        {
            // Exceptions are printed only, leaving the RNAME field as it was.
            ex.printStackTrace();
        }
    }

    /*
     * This method can be over ridden to initialise additional components and
     * called after the init components
     */
    public void initOtherComponents()
    {
    }

    // Code to initialise the gui
    /**
     * This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        // Only cbRealm and txtRNAME are kept as fields; the other widgets are reached only through
        // their listeners and the layout.
        JPanel pnlRealm = new JPanel();
        JLabel lblRealm = new JLabel();
        txtRNAME = new JTextField();
        JLabel lblRNAME = new JLabel();
        cbRealm = new JComboBox();
        JButton btnDelete = new JButton();
        JButton btnOK = new JButton();
        JButton btnCancel = new JButton();

        // The window's close button does nothing, so the dialog closes only through OK or Cancel,
        // the only paths that set name or wasCancelled.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        pnlRealm.setBorder(BorderFactory.createTitledBorder("Select the realm below"));
        lblRealm.setText("Realm:");
        lblRealm.setName("lblRealmName");

        // Read-only; its text comes only from the constructor and RealmNameAction.
        txtRNAME.setEditable(false);
        txtRNAME.setName("txtRNAME");

        lblRNAME.setText("RNAME:");
        lblRNAME.setName("lblRealmName");

        // Fires on every selection change, including those caused by addItem in the constructor
        // and by removals in DeleteButton.
        cbRealm.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                RealmNameSelected(evt);
            }
        });

        btnDelete.setText("Delete");
        btnDelete.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Passes null as the mouse event, so DeleteButton never receives a real event.
                DeleteButtonClicked(null);
            }
        });

        GroupLayout pnlRealmLayout = new GroupLayout(pnlRealm);
        pnlRealm.setLayout(pnlRealmLayout);
        // A column of labels, then a column with txtRNAME fixed at 254 px above the combo, which
        // stretches beside the Delete button.
        pnlRealmLayout.setHorizontalGroup(
            pnlRealmLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlRealmLayout.createSequentialGroup()
                .add(21, 21, 21)
                .add(pnlRealmLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(lblRNAME, GroupLayout.DEFAULT_SIZE, 62, Short.MAX_VALUE)
                    .add(lblRealm, GroupLayout.DEFAULT_SIZE, 62, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pnlRealmLayout.createParallelGroup(GroupLayout.LEADING, false)
                    .add(txtRNAME, GroupLayout.PREFERRED_SIZE, 254, GroupLayout.PREFERRED_SIZE)
                    .add(GroupLayout.TRAILING, pnlRealmLayout.createSequentialGroup()
                        .add(cbRealm, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(btnDelete)))
                .addContainerGap())
        );
        // Two baseline-aligned rows, realm combo with Delete first and the RNAME field second.
        pnlRealmLayout.setVerticalGroup(
            pnlRealmLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlRealmLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlRealmLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblRealm)
                    .add(btnDelete)
                    .add(cbRealm, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(pnlRealmLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblRNAME)
                    .add(txtRNAME, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        btnOK.setText("OK");
        // Pins OK at 65x23 so it keeps the same size in the button row.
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

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The realm panel spans the width, with OK and Cancel right-aligned beneath it.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(GroupLayout.TRAILING, pnlRealm, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(btnOK, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(btnCancel)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(pnlRealm, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(btnOK, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                    .add(btnCancel, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Sizes the dialog to the layout's preferred sizes; the dialog has no fixed size.
        pack();
    }//GEN-END:initComponents

    /**
     * Generated handlers from here on only forward to the hand-written methods above.
     */
    private void RealmNameSelected(java.awt.event.ActionEvent evt)//GEN-FIRST:event_RealmNameSelected
    {//GEN-HEADEREND:event_RealmNameSelected
        RealmNameAction();
    }//GEN-LAST:event_RealmNameSelected

    private void DeleteButtonClicked(java.awt.event.MouseEvent evt)//GEN-FIRST:event_DeleteButtonClicked
    {//GEN-HEADEREND:event_DeleteButtonClicked
        DeleteButton(evt);
    }//GEN-LAST:event_DeleteButtonClicked

    private void btnCancelcancelBtnAction(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnCancelcancelBtnAction
    {//GEN-HEADEREND:event_btnCancelcancelBtnAction
        CancelClicked();
    }//GEN-LAST:event_btnCancelcancelBtnAction

    private void btnOKokBtnAction(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnOKokBtnAction
    {//GEN-HEADEREND:event_btnOKokBtnAction
        OkClicked();
    }//GEN-LAST:event_btnOKokBtnAction

}
