/*
 * Shows one interface's name and status and offers a single button that either starts or stops it,
 * depending on the status given to the constructor. The status integer indexes the states array
 * and also selects the title, the icon, the tooltip and the action recorded on OK. OkClicked turns
 * the status into an action code that getResults puts under "ACTION". Cancel sets wasCancelled and
 * leaves the action at INTERFACE_CANCEL. Any exception while building the widgets is logged
 * instead of thrown.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;

import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Allow a user to control the state of an interface
 * <br/>Start or stop an interface
 */
public class nInterfaceControlDialog extends nBaseDialog {

                private final String myInterfaceName;
                private final String myStatusMsg;
                /**
                 * Starts as INTERFACE_CANCEL (2), so getResults reports 2 if OK is never pressed.
                 */
                private int                     myAction        = INTERFACE_CANCEL;
    /**
     * Used as an index into states, so it must be 0 to 3 for initOtherComponents to succeed.
     */
    private final int                   status;
    private boolean                 wasCancelled    = false;

    /**
     * Indexed directly by status: 0 Stopped, 1 Started, 2 Paused, 3 Error. Any other status makes
     * states[status] throw ArrayIndexOutOfBoundsException, which the constructor catches and logs.
     */
    private final static String[]   states          = {"Stopped","Started","Paused","Error"};


    /**
     * Action codes reported through getResults; the stop and start codes share the values 0 and 1
     * with the status codes below, but mean something different.
     */
    private static final int                   INTERFACE_STOP        = 0;
    private static final int                   INTERFACE_START       = 1;
    private static final int                   INTERFACE_CANCEL      = 2;

    private static final int                   INTERFACE_STOPPED     = 0;
    private static final int                   INTERFACE_STARTED     = 1;
    private static final int                   INTERFACE_ERROR       = 3;
    private static final String                ACTION                = "ACTION";


    /**
     * Loaded in field initializers, so both icons exist before the constructor body calls
     * initOtherComponents.
     */
    private final ImageIcon         start           = fIconLoader.loadSmallImageIcon("control_play_blue.png");
    private final ImageIcon         stop            = fIconLoader.loadSmallImageIcon("control_stop_blue.png");

    /**
     * A field because initOtherComponents sets its icon and tooltip after initComponents creates
     * it.
     */
    private JButton         btnOK;

    private JTextField      txtInterfaceName;

    private JTextField      txtInterfaceStatus;


    /**
     * Constructor.
     * @param parent the parent frame
     * @param interfaceName the name of the interface we are controlling
     * @param incomingStatus the current status of the interface
     * @param incomingStatusMsg the status message shown when the interface is in error
     */
    public nInterfaceControlDialog(Frame parent, final String interfaceName, final int incomingStatus, final String incomingStatusMsg)
    {
        super(parent,interfaceName);
        this.myInterfaceName=interfaceName;
        this.status = incomingStatus;
        String title=null;
        // Status is compared with INTERFACE_STOP, whose value 0 equals INTERFACE_STOPPED. For
        // status 2 or 3 neither branch matches, and setTitle receives null.
        if(this.status==INTERFACE_STOP) {
            title = "Start interface : " + this.myInterfaceName;
        } else if(this.status==INTERFACE_STARTED) {
            title = "Stop interface : " + this.myInterfaceName;
        }
        setTitle(title);
        this.myStatusMsg=incomingStatusMsg;
        // Wrapping both build steps means any exception, such as an out-of-range status, goes to
        // nConstants.logger, and the constructor still returns a dialog.
        try {
            initComponents();
            initOtherComponents();
        } catch(final Exception e) {
            nConstants.logger.error(e);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initOtherComponents()
    {
        // For the error status the message is appended, e.g. status 3 and message "bind failed"
        // shows "Error:bind failed".
        if(status==INTERFACE_ERROR) {
            txtInterfaceStatus.setText(states[status]+":"+myStatusMsg);
        } else {
            txtInterfaceStatus.setText(states[status]);
        }
        txtInterfaceName.setText(myInterfaceName);
        // Only the started status offers Stop; stopped, paused and error all show the start icon
        // and tooltip.
        if(status==INTERFACE_STARTED ) {
            btnOK.setToolTipText("Stop " + myInterfaceName);
            btnOK.setIcon(stop);
        } else {
            btnOK.setToolTipText("Start "+myInterfaceName);
            btnOK.setIcon(start);
        }
        // initComponents in this class does not call pack, so this is where the window gets sized,
        // after the icon is set.
        pack();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void OkClicked()
    {
        // Maps status to action: 0 gives INTERFACE_START, 1 gives INTERFACE_STOP, and 2, 3 or
        // anything else gives INTERFACE_START.
        if(this.status==INTERFACE_STOP) {
            myAction = INTERFACE_START;
        } else if(this.status==INTERFACE_STARTED) {
            myAction = INTERFACE_STOP;
        } else {
            myAction = INTERFACE_START;
        }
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
    public void getResults(final Hashtable hashtable)
    {
        // myAction is autoboxed to an Integer; the caller gets 0, 1 or 2 under "ACTION".
        hashtable.put(ACTION, myAction);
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
     * This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        JPanel pChanAttributes = new JPanel();
        JLabel lblRealmName = new JLabel();
        JLabel lblRealmStatus = new JLabel();
        txtInterfaceName = new JTextField();
        txtInterfaceStatus = new JTextField();
        btnOK = new JButton();
        JButton btnCancel = new JButton();

        // Swing takes no default action on the window's close button, so the Cancel button is the
        // way to set wasCancelled.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);

        pChanAttributes.setBorder(BorderFactory.createTitledBorder("Select the action to perform on the interface"));

        lblRealmName.setText("Interface Name:");
        lblRealmName.setName("lblRealmName"); // NOI18N

        lblRealmStatus.setText("Interface Status:");
        lblRealmStatus.setName("lblRealmName"); // NOI18N

        txtInterfaceName.setEditable(false);

        txtInterfaceStatus.setEditable(false);

        // These 65x23 sizes are overridden by the layout below, which fixes the button at 31
        // pixels in both directions to fit its icon.
        btnOK.setMaximumSize(new java.awt.Dimension(65, 23));
        btnOK.setMinimumSize(new java.awt.Dimension(65, 23));
        btnOK.setPreferredSize(new java.awt.Dimension(65, 23));
        btnOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOKokBtnAction(evt);
            }
        });

        GroupLayout pChanAttributesLayout = new GroupLayout(pChanAttributes);
        pChanAttributes.setLayout(pChanAttributesLayout);
        // Labels form the left column, and the name and status fields share a non-resizable
        // column. The icon button sits 18 pixels to their right.
        pChanAttributesLayout.setHorizontalGroup(
            pChanAttributesLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pChanAttributesLayout.createSequentialGroup()
                .addContainerGap()
                .add(pChanAttributesLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(lblRealmName)
                    .add(lblRealmStatus, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pChanAttributesLayout.createParallelGroup(GroupLayout.TRAILING, false)
                    .add(txtInterfaceStatus)
                    .add(txtInterfaceName, GroupLayout.DEFAULT_SIZE, 101, Short.MAX_VALUE))
                .add(18, 18, 18)
                .add(btnOK, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // The icon button shares the baseline row of the status field, so it sits beside the
        // status rather than the name.
        pChanAttributesLayout.setVerticalGroup(
            pChanAttributesLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pChanAttributesLayout.createSequentialGroup()
                .addContainerGap()
                .add(pChanAttributesLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblRealmName)
                    .add(txtInterfaceName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(pChanAttributesLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(txtInterfaceStatus, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(lblRealmStatus)
                    .add(btnOK, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelcancelBtnAction(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Cancel sits below the panel, aligned to its trailing edge, and is the dialog's only text
        // button.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(btnCancel)
                    .add(pChanAttributes, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(pChanAttributes, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(btnCancel, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Routes the Cancel button to CancelClicked, which leaves myAction at INTERFACE_CANCEL.
     */
    private void btnCancelcancelBtnAction(final java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelcancelBtnAction
        CancelClicked();
    }//GEN-LAST:event_btnCancelcancelBtnAction

    /**
     * Routes the icon button to OkClicked, which records start or stop according to the status.
     */
    private void btnOKokBtnAction(final java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnOKokBtnAction
        OkClicked();
    }//GEN-LAST:event_btnOKokBtnAction

}
