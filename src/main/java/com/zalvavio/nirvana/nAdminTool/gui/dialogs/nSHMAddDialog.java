/*
 * Collects a directory path, buffer size and timeout in a Swing dialog and, on OK, builds an
 * nSharedMemoryInterface from them. The constructor lays out the fields with default values.
 * OkClicked validates the text and stores the built interface in myInterface; CancelClicked marks
 * the dialog cancelled. After the window closes, the caller checks wasCancelled and calls
 * getResults, which copies myInterface into a Hashtable under the key "INTERFACE". Both buttons
 * hide and dispose the window, while a failed check keeps it open so the user can correct the
 * input.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nBaseInterface;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nSharedMemoryInterface;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

@SuppressWarnings("serial")
public class nSHMAddDialog extends nBaseDialog{

	/**
	 * Only CancelClicked sets this to true, so it stays false after a successful OK.
	 */
	private boolean wasCancelled;
	private JTextField txtPath;
	private JTextField txtBufferSize;
	private JTextField txtTimeout;
	/**
	 * Stays null until OkClicked builds an interface. It is typed as nBaseInterface, so OkClicked
	 * casts it back to nSharedMemoryInterface to call the setters.
	 */
	private nBaseInterface myInterface;

    public nSHMAddDialog(java.awt.Frame parent,nRealmNode rNode) {
    	// rNode must be non-null, because its name is read both for the base dialog and for the
    	// title.
    	super(parent,rNode.getName());
        wasCancelled=false;
        
        setTitle("Add Shared Memory configuration to realm "+rNode.getName());
        this.setResizable(false);
        // The window's close button does nothing, so the dialog closes only through OK or Cancel,
        // and only Cancel marks it cancelled.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        initComponents();
        initOtherComponents();
    }
    
    public void getResults(Hashtable ht)
    {
    	// With a null table, or no interface (cancelled, or OK never succeeded), ht is left
    	// untouched, so the caller must check whether "INTERFACE" is present.
    	if (ht != null && myInterface!=null)
    	{
    		ht.put("INTERFACE",myInterface);
    	}
    }
    
    public boolean wasCancelled()
    {
    	return wasCancelled;
    }
    
    public void initOtherComponents()
    {
    	
    }
    
    public void CancelClicked()
    {
        // The window is hidden before the flag is set and before it is disposed, so a caller
        // blocked on setVisible resumes and then reads wasCancelled.
        setVisible(false);
        wasCancelled=true;
        dispose();
    }
    
    public void OkClicked()
    {
    	String path = txtPath.getText();
    	String s = txtBufferSize.getText();
    	String e = txtTimeout.getText();
    	// Only the exact empty string is rejected; a path of spaces passes through to
    	// setDirectoryPath.
    	if (path.equals(""))
    	{
            JOptionPane.showMessageDialog(this, "Path for shared memory cannot be empty", "Shared Memory Configuration Creation Error", JOptionPane.ERROR_MESSAGE);
            return;
    	}
    	
    	try
    	{
    		// Both numbers are parsed before anything is built, so bad input leaves myInterface
    		// unchanged. For example, "1024000" gives 1024000, but "1,024,000", "", " 20000" or
    		// anything above 2147483647 throws NumberFormatException.
    		int size = Integer.parseInt(s);
    		int timeout = Integer.parseInt(e);
    		// myInterface is assigned before the setters run, so if a setter rejects a value, the
    		// field briefly holds a partly configured object; the handler below clears it.
    		myInterface = new nSharedMemoryInterface(timeout);
    		((nSharedMemoryInterface)myInterface).setDirectoryPath(path);
    		((nSharedMemoryInterface)myInterface).setBufferSize(size);
    		((nSharedMemoryInterface)myInterface).setTimeout(timeout);
    	}
    	catch(NumberFormatException nfe)
    	{
            // Returning here leaves the dialog open with the user's text intact so it can be
            // corrected.
            JOptionPane.showMessageDialog(this, "Buffer size and timeout must be whole numbers", "Shared Memory Configuration Creation Error", JOptionPane.ERROR_MESSAGE);
            return;
    	}
    	catch(nAdminIllegalArgumentException iae)
    	{
            // Clearing the field means getResults will not hand out an interface that failed one
            // of its setters.
            myInterface = null;
            JOptionPane.showMessageDialog(this, iae.getMessage(), "Shared Memory Configuration Creation Error", JOptionPane.ERROR_MESSAGE);
            return;
    	}
        
        // This is reached only when every value was accepted; wasCancelled stays false and
        // myInterface holds the configured interface.
        setVisible(false);
        dispose();
        
    }
    
    /**
     * Builds the fields, buttons and their GroupLayout, and keeps only the three text fields in
     * instance fields for OkClicked to read.
     */
    private void initComponents() {
        JButton btnOK = new JButton();
        JButton btnCancel = new JButton();
        JPanel pChanAttributes = new JPanel();
        JLabel lblPath = new JLabel();
        txtPath = new JTextField();
        JLabel lblBufferSize = new JLabel();
        txtBufferSize = new JTextField();
        txtTimeout = new JTextField();
        JLabel lblAdapterAddress = new JLabel();


        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        this.setResizable(false);
        btnOK.setText("OK");
        btnOK.setPreferredSize(new java.awt.Dimension(65, 23));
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

        pChanAttributes.setBorder(javax.swing.BorderFactory.createTitledBorder("Shared Memory Configuration"));
        pChanAttributes.setName("pChanAttributes");
        pChanAttributes.setOpaque(false);
        lblPath.setText("Path");
        lblPath.setName("lblPath");

        // These defaults let OK succeed without any edits: the path is non-empty and both numbers
        // parse.
        txtPath.setText("/dev/shm");
        txtPath.setName("txtPath");

        lblBufferSize.setText("Buffer Size");
        lblBufferSize.setName("lblBufferSize");
        txtBufferSize.setText("1024000");
        txtBufferSize.setName("txtBufferSize");

        txtTimeout.setText("20000");
        txtTimeout.setName("txtAdapterAddress");
        lblAdapterAddress.setText("Timeout");
        lblAdapterAddress.setName("lblAdapterAddress");

        GroupLayout pChanAttributesLayout = new GroupLayout(pChanAttributes);
        pChanAttributes.setLayout(pChanAttributesLayout);
        // Labels share a left column with a preferred width of 86 and the fields share a right
        // column with a preferred width of 237; both columns can stretch up to Short.MAX_VALUE.
        pChanAttributesLayout.setHorizontalGroup(
            pChanAttributesLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pChanAttributesLayout.createSequentialGroup()
                .addContainerGap()
                .add(pChanAttributesLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(lblAdapterAddress, GroupLayout.DEFAULT_SIZE, 86, Short.MAX_VALUE)
                    .add(lblBufferSize, GroupLayout.DEFAULT_SIZE, 86, Short.MAX_VALUE)
                    .add(lblPath))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pChanAttributesLayout.createParallelGroup(GroupLayout.TRAILING)
                    .add(txtPath, GroupLayout.DEFAULT_SIZE, 237, Short.MAX_VALUE)
                    .add(txtBufferSize, GroupLayout.DEFAULT_SIZE, 237, Short.MAX_VALUE)
                    .add(GroupLayout.LEADING, txtTimeout, GroupLayout.DEFAULT_SIZE, 237, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Each label sits on its field's baseline, one row per setting: path, buffer size, then
        // timeout.
        pChanAttributesLayout.setVerticalGroup(
            pChanAttributesLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pChanAttributesLayout.createSequentialGroup()
                .add(pChanAttributesLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(txtPath, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(lblPath))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pChanAttributesLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(txtBufferSize, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(lblBufferSize))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pChanAttributesLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(txtTimeout, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(lblAdapterAddress))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(248, 248, 248)
                        .add(btnOK, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(btnCancel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .add(layout.createSequentialGroup()
                        .addContainerGap()
                        .add(pChanAttributes, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(pChanAttributes, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(18, 18, 18)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(btnCancel, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                    .add(btnOK, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        pChanAttributes.getAccessibleContext().setAccessibleName("Multicast Configuration");

        // Sizes the window to the layout's preferred sizes; because the dialog is not resizable,
        // this is its final size.
        pack();
    }
    
    /**
     * Routes the button event to the public CancelClicked so the same logic can be triggered
     * without an event.
     */
    private void cancelBtnAction(java.awt.event.ActionEvent evt) {
        CancelClicked();
    }
    
    /**
     * Routes the button event to the public OkClicked, which decides whether the dialog closes.
     */
    private void okBtnAction(java.awt.event.ActionEvent evt) {
        OkClicked();
    }
}
