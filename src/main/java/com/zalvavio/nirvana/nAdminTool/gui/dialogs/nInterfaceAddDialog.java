/*
 * Builds a new network interface definition for a given realm from a protocol choice, port,
 * adapter address and auto-start flag. The constructor must run initComponents before
 * initOtherComponents, because the second fills in the widgets that the first creates. OkClicked
 * checks the adapter and port and shows an error and returns, leaving the dialog open, when either
 * is invalid. It then maps the chosen protocol label to one of the nInterface classes and closes
 * the window. The caller reads wasCancelled and fetches the built interface from getResults under
 * the key "INTERFACE".
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nHTTPInterface;
import com.zalvavio.nirvana.nAdminAPI.nHTTPSInterface;
import com.zalvavio.nirvana.nAdminAPI.nInterface;
import com.zalvavio.nirvana.nAdminAPI.nRDMAInterface;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nSSLInterface;
import com.zalvavio.nirvana.nAdminAPI.nSocketInterface;

import java.awt.Frame;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Allow you to add a new interface
 */
public class nInterfaceAddDialog extends nBaseDialog {

    /**
     * Used for the window title and for the read-only parent realm field.
     */
    private final nRealmNode              myRealm;
    /**
     * Stays null until OkClicked successfully constructs an interface; after Cancel or a
     * construction error it remains null.
     */
    private nInterface              myInterface;
    /**
     * Set only by CancelClicked; an OK that closes the dialog without building an interface still
     * leaves this false.
     */
    private boolean         wasCancelled    = false;

    
    private JComboBox       cbInterfaceProtocol;
    private JCheckBox       chkAutoStart;
    private JTextField      txtInterfaceAdapter;
    private JTextField      txtInterfacePort;
    private JTextField      txtInterfaceRealm;

    /**
     * Constructor.
     * <br/>creates the add interface dialog
     * @param parent the parent frame
     * @param realm the realm to add the interface to
     */
    public nInterfaceAddDialog(Frame parent, nRealmNode realm)
    {
        // realm.getName() is called before anything else, so a null realm throws
        // NullPointerException here.
        super(parent,realm.getName());

        myRealm = realm;
        setTitle("Add interface to realm "+myRealm.getName());
        setResizable(false);
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        initComponents();
        // This must follow initComponents: it writes into the text fields and combo box that
        // initComponents creates.
        initOtherComponents();
        
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void getResults(Hashtable inputResults)
    {
        // Both checks make this a no-op when the caller passes no table or no interface was built,
        // so the caller sees no "INTERFACE" key after a cancel.
        if ( inputResults != null )
        {
            if ( myInterface != null )
            {
                inputResults.put("INTERFACE", myInterface);
            }
        }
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
        // Shows the realm name in a field that initComponents made non-editable.
        txtInterfaceRealm.setText(myRealm.getName());
        // These labels are compared character for character in OkClicked; changing one here
        // without changing the matching string there leaves myInterface unset for that choice.
        cbInterfaceProtocol.addItem("NSP (Socket Protocol)");
        cbInterfaceProtocol.addItem("NHP (HTTP Protocol)");
        cbInterfaceProtocol.addItem("NSPS (Secure Socket Protocol)");
        cbInterfaceProtocol.addItem("NHPS (Secure HTTP Protocol)");
        // The RDMA choice appears only when the runtime flag is set, so the list has four or five
        // items.
        if ( nRuntime.sEnableRDMA )
        {
            cbInterfaceProtocol.addItem("RDMA Protocol");
        }
        
        txtInterfacePort.setText("");
        txtInterfaceAdapter.setText("0.0.0.0");
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public void CancelClicked() 
    {
        setVisible(false);
        wasCancelled = true;
        dispose();
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void OkClicked() 
    {
        // The combo box holds only the String labels added in initOtherComponents, so the cast
        // holds.
        String protocol  = (String)cbInterfaceProtocol.getSelectedItem();
        String portStr = txtInterfacePort.getText();

        String adapterName = null;
        int port           = 0;
        
        //Check adapter input text
        adapterName = txtInterfaceAdapter.getText();
        // Only the exact empty string is refused here; any other text, including spaces, passes to
        // the interface constructor.
        if (adapterName.equals(""))
        {
            JOptionPane.showMessageDialog(this, "Interface adapter can not be empty", "Interface Creation Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        //Check port value is valid
        Integer portInteger;
        try 
        {
            // A blank port is caught before parsing so the user sees the range message rather than
            // the parse failure message.
            if (portStr.equals(""))
            {
                JOptionPane.showMessageDialog(this, "Interface port must be between 1 and 65535 (inclusive)", "Interface Creation Error", JOptionPane.ERROR_MESSAGE);
                return;   
            }
            // Non-numeric text such as "abc" makes Integer.valueOf throw NumberFormatException,
            // which the catch below turns into an error message. "70000" parses but then fails the
            // range test.
            portInteger = Integer.valueOf(portStr);
            // Only values from 1 to 65535 are kept as the port; anything else is refused.
            if ( portInteger > 0 && portInteger <= 65535 )
            {
                // Auto-unboxing turns the checked Integer into the int passed to the interface
                // constructors.
                port = portInteger;
            }
            else
            {
                JOptionPane.showMessageDialog(this, "Interface port must be between 1 and 65535 (inclusive)", "Interface Creation Error", JOptionPane.ERROR_MESSAGE);
                return;                
            }
        }
        catch ( Exception e)
        {
            JOptionPane.showMessageDialog(this, "Interface port value can not be "+portStr, "Interface Creation Error", JOptionPane.ERROR_MESSAGE);
            return;
        }                    
        
        //Create new interface
        try
        {
            // Each branch passes the same three values (adapter, port, auto-start state) to the
            // class matching the chosen label; a label matching none of these leaves myInterface
            // null.
            if ( protocol.equals("NSP (Socket Protocol)"))
            {
                myInterface = new nSocketInterface(adapterName,port, chkAutoStart.isSelected());  
            }
            else if ( protocol.equals("NHP (HTTP Protocol)"))
            {
                myInterface = new nHTTPInterface(adapterName,port, chkAutoStart.isSelected());  
            }
            else if ( protocol.equals("NSPS (Secure Socket Protocol)"))
            {
                myInterface = new nSSLInterface(adapterName,port, chkAutoStart.isSelected());                
            }
            else if ( protocol.equals("NHPS (Secure HTTP Protocol)"))
            {
                myInterface = new nHTTPSInterface(adapterName,port, chkAutoStart.isSelected());                
            }                        
            else if ( protocol.equals("RDMA Protocol") )
            {
                // Checks the runtime flag again even though the RDMA label is only listed when the
                // flag is set, and raises the same exception type the catch below reports.
                if ( nRuntime.sEnableRDMA == false )
                {
                    throw new nAdminIllegalArgumentException("RDMA is not supported");
                }
                else
                {
                    myInterface = new nRDMAInterface(adapterName,port, chkAutoStart.isSelected());
                }
            }                        
        }
        catch (nAdminIllegalArgumentException nie)
        {
            JOptionPane.showMessageDialog(this, nie.getMessage(), "Interface Creation Error", JOptionPane.ERROR_MESSAGE);   
        }

        // Reached after a successful construction or after a construction error; only the input
        // checks above keep the dialog open.
        setVisible(false);
        dispose();
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        // Only the three text fields, the combo box and the check box are kept as fields, because
        // the other methods read them; labels, panel and buttons stay local.
        JPanel pChanAttributes = new JPanel();
        JLabel lblProtocol = new JLabel();
        JLabel lblPort = new JLabel();
        JLabel lblAdapter = new JLabel();
        JLabel lblRealm = new JLabel();
        txtInterfacePort = new JTextField();
        txtInterfaceAdapter = new JTextField();
        cbInterfaceProtocol = new JComboBox();
        JLabel lblAutostart = new JLabel();
        chkAutoStart = new JCheckBox();
        txtInterfaceRealm = new JTextField();
        JButton btnOK = new JButton();
        JButton btnCancel = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);

        pChanAttributes.setBorder(BorderFactory.createTitledBorder("Interface Attributes"));
        pChanAttributes.setName("pChanAttributes"); // NOI18N
        pChanAttributes.setOpaque(false);

        lblProtocol.setText("Interface Protocol:");
        lblProtocol.setName("lblInterfaceProtocol"); // NOI18N

        lblPort.setText("Interface Port:");
        lblPort.setName("lblInterfacePort"); // NOI18N

        lblAdapter.setText("Interface Adapter:");
        lblAdapter.setName("lblInterfaceAdapter"); // NOI18N

        lblRealm.setText("Parent Realm:");
        lblRealm.setName("lblParentRealm"); // NOI18N

        txtInterfacePort.setName("txtInterfacePort"); // NOI18N

        txtInterfaceAdapter.setName("txtInterfaceAdapter"); // NOI18N

        cbInterfaceProtocol.setName("cbInterfaceProtocol"); // NOI18N

        lblAutostart.setText("Auto Start:");
        lblAutostart.setName("lblAutoStart"); // NOI18N

        chkAutoStart.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        chkAutoStart.setMargin(new Insets(0, 0, 0, 0));
        // Auto start is ticked by default, so new interfaces start automatically unless the user
        // clears it.
        chkAutoStart.setSelected(true);

        // Read-only because the realm is fixed by the constructor argument and only shown for
        // reference.
        txtInterfaceRealm.setEditable(false);
        txtInterfaceRealm.setName("txtChannelCapacity"); // NOI18N

        GroupLayout pChanAttributesLayout = new GroupLayout(pChanAttributes);
        pChanAttributes.setLayout(pChanAttributesLayout);
        // Two columns: labels on the left and the matching inputs on the right. The input column
        // starts at 177 pixels and absorbs any extra width.
        pChanAttributesLayout.setHorizontalGroup(
            pChanAttributesLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pChanAttributesLayout.createSequentialGroup()
                .addContainerGap()
                .add(pChanAttributesLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(lblProtocol, GroupLayout.DEFAULT_SIZE, 128, Short.MAX_VALUE)
                    .add(lblPort, GroupLayout.DEFAULT_SIZE, 128, Short.MAX_VALUE)
                    .add(lblAdapter, GroupLayout.DEFAULT_SIZE, 128, Short.MAX_VALUE)
                    .add(lblRealm, GroupLayout.PREFERRED_SIZE, 103, GroupLayout.PREFERRED_SIZE)
                    .add(lblAutostart, GroupLayout.DEFAULT_SIZE, 128, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pChanAttributesLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(txtInterfacePort, GroupLayout.DEFAULT_SIZE, 177, Short.MAX_VALUE)
                    .add(txtInterfaceAdapter, GroupLayout.DEFAULT_SIZE, 177, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, txtInterfaceRealm, GroupLayout.DEFAULT_SIZE, 177, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, cbInterfaceProtocol, 0, 177, Short.MAX_VALUE)
                    .add(chkAutoStart))
                .addContainerGap())
        );
        // Rows go top to bottom as protocol, port, adapter, realm, auto start, each aligning label
        // and input on a shared baseline.
        pChanAttributesLayout.setVerticalGroup(
            pChanAttributesLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pChanAttributesLayout.createSequentialGroup()
                .add(pChanAttributesLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(cbInterfaceProtocol, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(lblProtocol))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pChanAttributesLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(txtInterfacePort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(lblPort))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pChanAttributesLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(txtInterfaceAdapter, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(lblAdapter))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pChanAttributesLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(txtInterfaceRealm, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(lblRealm))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pChanAttributesLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(chkAutoStart)
                    .add(lblAutostart))
                .addContainerGap())
        );

        btnOK.setText("OK");
        btnOK.setPreferredSize(new java.awt.Dimension(65, 23));
        // The OK button only forwards to OkClicked, where validation and construction happen.
        btnOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okBtnAction(evt);
            }
        });

        btnCancel.setText("Cancel");
        btnCancel.setMaximumSize(new java.awt.Dimension(47, 23));
        btnCancel.setMinimumSize(new java.awt.Dimension(47, 23));
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelBtnAction(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The button row aligns to the trailing edge with a 12 pixel gap after Cancel, below a
        // panel that fills the width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(GroupLayout.LEADING, pChanAttributes, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(btnOK, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(btnCancel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(12, 12, 12)))
                .addContainerGap())
        );
        // An UNRELATED gap separates the attribute panel from the button row.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(pChanAttributes, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(btnOK, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                    .add(btnCancel, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the window to the layout's preferred size; initOtherComponents adds combo items
        // after this runs.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Routes the Cancel button to CancelClicked, which sets wasCancelled and closes the window.
     */
    private void cancelBtnAction(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelBtnAction
        CancelClicked();
    }//GEN-LAST:event_cancelBtnAction

    /**
     * Routes the OK button to OkClicked, which may show an error and keep the dialog open.
     */
    private void okBtnAction(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_okBtnAction
        OkClicked();
    }//GEN-LAST:event_okBtnAction

}
