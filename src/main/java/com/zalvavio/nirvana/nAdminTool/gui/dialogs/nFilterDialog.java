/*
 * Shows a dialog with one text field in which the user types a filter string. OK copies the
 * field's text into filter and closes the window. Cancel sets wasCancelled and closes it. The
 * caller then reads the outcome through wasCancelled and getResults, which puts the stored text
 * under the key "Filter". Because filter is captured only on OK, a cancelled dialog hands
 * getResults a filter that is still null.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.collections.Hashtable;

import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Allow a user to apply a filter
 */
public class nFilterDialog extends nBaseDialog {

    /**
     * Stays null until OkClicked runs; after that it holds the field's text as it stood when OK
     * was pressed.
     */
    private String          filter          = null;
    /**
     * Only CancelClicked sets this to true; closing through OK leaves it false.
     */
    private boolean         wasCancelled    = false;

    /**
     * Kept as a field because OkClicked reads it after initComponents has built it.
     */
    private JTextField       txtFilter;

    /**
     * Constructor.
     * <br/>creates the filter dialog
     * @param parent the parent frame
     * @param title the title of the dialog
     */
    public nFilterDialog(Frame parent, String title)
    {
        // setTitle runs after the base constructor, so the caller's title replaces whatever title
        // the base set from this fixed string.
        super(parent,"Filter");

        setTitle(title);
        // initComponents later calls setResizable(false), so the dialog ends up not resizable
        // despite this call.
        setResizable(true);
        // initOtherComponents is empty here, so building the form only needs initComponents.
        initComponents();
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void OkClicked() 
    {
        // getText returns an empty string rather than null for an empty field, so after OK the
        // result is never null.
        this.filter = txtFilter.getText();
        setVisible(false);
        dispose();
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void CancelClicked() 
    {
        setVisible(false);
        wasCancelled=true;
        dispose();
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void getResults(Hashtable results) 
    {
        // The value stored here is whatever filter holds at call time, so this is meaningful only
        // after the dialog has closed.
        results.put("Filter", filter);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public boolean wasCancelled() 
    {
        return wasCancelled;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void initOtherComponents() 
    {
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        JButton btnOK = new JButton();
        JButton btnCancel = new JButton();
        JPanel pChanAttributes = new JPanel();
        JLabel lblRealmName = new JLabel();
        txtFilter = new JTextField();

        // Swing takes no default action on the window's close button, so the two buttons are the
        // intended way to close and set the result.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);

        btnOK.setText("OK");
        // Min, max and preferred sizes are all set to 65x23, which keeps the OK button at that
        // size whatever the layout does.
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

        pChanAttributes.setBorder(BorderFactory.createTitledBorder("Enter the filter string below"));

        lblRealmName.setText("Filter:");
        lblRealmName.setName("lblRealmName"); // NOI18N

        txtFilter.setName("txtFilter"); // NOI18N

        GroupLayout pChanAttributesLayout = new GroupLayout(pChanAttributes);
        pChanAttributes.setLayout(pChanAttributesLayout);
        // The label is fixed at 49 pixels wide, and the text field starts at 159 and grows to take
        // any extra width.
        pChanAttributesLayout.setHorizontalGroup(
            pChanAttributesLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pChanAttributesLayout.createSequentialGroup()
                .addContainerGap()
                .add(lblRealmName, GroupLayout.PREFERRED_SIZE, 49, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(txtFilter, GroupLayout.DEFAULT_SIZE, 159, Short.MAX_VALUE)
                .addContainerGap())
        );
        pChanAttributesLayout.setVerticalGroup(
            pChanAttributesLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pChanAttributesLayout.createSequentialGroup()
                .addContainerGap()
                .add(pChanAttributesLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblRealmName)
                    .add(txtFilter, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The buttons sit in a trailing, right-aligned row, and the filter panel stretches across
        // the full width above them.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(btnOK, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(btnCancel))
                    .add(pChanAttributes, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(pChanAttributes, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(btnCancel, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                    .add(btnOK, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the window to the preferred sizes that the layouts above compute.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Routes the Cancel button to CancelClicked so that button clicks and any other caller of
     * CancelClicked take the same path.
     */
    private void btnCancelcancelBtnAction(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelcancelBtnAction
        CancelClicked();
    }//GEN-LAST:event_btnCancelcancelBtnAction

    /**
     * Routes the OK button to OkClicked, which captures the text before closing.
     */
    private void btnOKokBtnAction(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnOKokBtnAction
        OkClicked();
    }//GEN-LAST:event_btnOKokBtnAction

}
