/*
 * Lets the user write or load a schedule script, give it a runtime subject and choose whether it
 * applies cluster wide. Results come back through getters rather than getResults. The script is
 * edited in an fSchedulerScriptEditorPane inside a scroll pane, and File > Open loads a chosen
 * file's bytes into it through fStringByteConverter. OkClicked checks that the subject and script
 * are non-empty, then calls the editor's parseButton_Clicked. Only if nothing is thrown does it
 * copy the text into myScheduleString and close. After the window closes, the caller reads
 * wasCancelled, getScheduleString, getSubject and isClusterWide.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.foundation.gui.editor.fSchedulerScriptEditorPane;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.nAdminAPI.nSchedulerManager;

import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

@SuppressWarnings("serial")
public class nSchedulerDialog extends nBaseDialog {
    /**
     * Set only by a successful OkClicked, so it stays null after Cancel or if OK never passed its
     * checks.
     */
    private String myScheduleString = null;
    /**
     * Never initialised explicitly, so it starts false; only CancelClicked sets it to true.
     */
    private boolean wasCancelled;
    private JTextField txtSubject;
    /**
     * Declared as JEditorPane but always holds the fSchedulerScriptEditorPane created in
     * initComponents, which is what lets OkClicked cast it.
     */
    private JEditorPane editor;
    private JCheckBox chkClusterWide;
    
    
    public nSchedulerDialog(java.awt.Frame parent, nSchedulerManager em) 
    {
        // em must be non-null, because its name is passed to the base dialog.
        super(parent,em.getName());
        setTitle("Add New Realm Schedule");
        // initComponents later calls setResizable(false), so the dialog ends up fixed-size despite
        // this call.
        setResizable(true);
        initComponents();
    }
    
    public String getScheduleString()
    {
        return myScheduleString;
    }
    public String getSubject()
    {
        // Reads the live field, so it returns whatever was typed even when the dialog was
        // cancelled; callers should check wasCancelled first.
        return txtSubject.getText();
    }
    public boolean isClusterWide()
    {
        // Like getSubject, this reflects the checkbox state regardless of how the dialog was
        // closed.
        return chkClusterWide.isSelected();
    }
    
    public void OkClicked()
    {
        try
        {
            // Only an exactly empty subject is rejected; a subject of spaces is accepted.
            if (txtSubject.getText() == null || txtSubject.getText().equals(""))
            {
                JOptionPane.showMessageDialog(this, "Please enter a runtime subject name", "Schedule Editor Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (editor.getText() == null || editor.getText().equals(""))
            {
                JOptionPane.showMessageDialog(this, "Please enter some valid text for the script", "Schedule Editor Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            ((fSchedulerScriptEditorPane)editor).parseButton_Clicked();
            // The text is captured after parseButton_Clicked returns, so it reflects the editor
            // content at that point.
            myScheduleString = editor.getText();        
            setVisible(false);
            dispose();
        }catch(Throwable e)
        {
            JOptionPane.showMessageDialog(this, "Please check the script for errors : "+e.getMessage(), "Schedule Editor Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    public void CancelClicked()
    {
        setVisible(false);
        wasCancelled=true;
        dispose();
    }

    /**
     * Adds nothing to ht; the schedule is read through getScheduleString, getSubject and
     * isClusterWide instead.
     */
    public void getResults(Hashtable ht)
    {    	
    }
    
    public boolean wasCancelled()
    {
	return wasCancelled;
    }

    void fileOpenAction() 
    {        
        // A new chooser is built on each call, so it does not remember the last directory used.
        final JFileChooser fo = new JFileChooser();
        int rc = fo.showOpenDialog(this);
        // If the chooser is cancelled or fails, the method returns without touching the editor.
        if (rc== JFileChooser.APPROVE_OPTION)
        {        	
        	FileInputStream fis = null;
        	// Holds the dialog's monitor for the whole read, close included.
        	synchronized(this)
        	{
                try 
        	    {
                    fis = new FileInputStream(fo.getSelectedFile().getAbsolutePath());
    			    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    			    int c;
    				// Reads one byte at a time until read returns -1; an empty file produces an
    				// empty byte array.
    				while ((c = fis.read()) != -1)
    				{
    					baos.write(c);
    				}
    				// Only the completed byte array is converted, so the editor is replaced only
    				// after the whole file has been read.
    				byte[] rawBytes = baos.toByteArray();
                    String str = fStringByteConverter.convert(rawBytes);                
                    this.editor.setText(str);
    	        }
                catch (Exception e) 
        	    {
                    JOptionPane.showMessageDialog(this, "This does not appear to be a valid script file", "Schedule Open Error", JOptionPane.ERROR_MESSAGE);
    	        }             
                finally
                {
                    // A failed close is ignored so it cannot hide the outcome of the read.
                    try{if (fis != null)fis.close();}catch(IOException e){}                    
                }
        	}
        }
    }    
    
    public void initOtherComponents()
    {
    	 	  
    }
    
    /**
     * Builds the subject and cluster-wide fields, the scrollable script editor, the File menu and
     * the buttons, and stores the components that the getters and OkClicked use.
     */
    private void initComponents() {
        JButton btnOK = new JButton();
        JButton btnCancel = new JButton();
        JPanel pRColouring = new JPanel();
        JLabel lblRealmName = new JLabel();
        txtSubject = new JTextField();
        JLabel lblRealmName1 = new JLabel();
        chkClusterWide = new JCheckBox();
        JPanel lblScript = new JPanel();
        JScrollPane jScrollPane1 = new JScrollPane();
        editor = new fSchedulerScriptEditorPane();
        JMenuBar jMenuBar1 = new JMenuBar();
        JMenu mnuOptions = new JMenu();
        JMenuItem mnuCtrlSaveL = new JMenuItem();

        // With the close button disabled, the dialog closes only through OK or Cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        this.setResizable(false);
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

        pRColouring.setBorder(javax.swing.BorderFactory.createTitledBorder("Schedule Details"));
        lblRealmName.setText("Runtime Subject:");
        lblRealmName.setName("lblRealmName");
        txtSubject.setName("txtSubject");


        lblRealmName1.setText("Cluster Wide:");
        lblRealmName1.setName("lblRealmName");
        // Removing the border and margin lets the checkbox line up with the field above it.
        chkClusterWide.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        chkClusterWide.setMargin(new java.awt.Insets(0, 0, 0, 0));

        GroupLayout pRColouringLayout = new GroupLayout(pRColouring);
        pRColouring.setLayout(pRColouringLayout);
        // The labels column has a preferred width of 119 and can stretch; the subject field is
        // fixed at 280 wide.
        pRColouringLayout.setHorizontalGroup(
            pRColouringLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pRColouringLayout.createSequentialGroup()
                .addContainerGap()
                .add(pRColouringLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(lblRealmName, GroupLayout.DEFAULT_SIZE, 119, Short.MAX_VALUE)
                    .add(lblRealmName1, GroupLayout.DEFAULT_SIZE, 119, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pRColouringLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(txtSubject, GroupLayout.PREFERRED_SIZE, 280, GroupLayout.PREFERRED_SIZE)
                    .add(chkClusterWide))
                .addContainerGap())
        );
        // The subject row is baseline-aligned. The cluster-wide label and checkbox sit in parallel
        // sequences with different gaps, so they line up vertically with each other.
        pRColouringLayout.setVerticalGroup(
            pRColouringLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pRColouringLayout.createSequentialGroup()
                .add(pRColouringLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(txtSubject, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(lblRealmName))
                .add(pRColouringLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(pRColouringLayout.createSequentialGroup()
                        .addPreferredGap(LayoutStyle.RELATED, 10, Short.MAX_VALUE)
                        .add(lblRealmName1)
                        .addContainerGap())
                    .add(pRColouringLayout.createSequentialGroup()
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(chkClusterWide)
                        .addContainerGap()))
            )
        );
        lblScript.setBorder(javax.swing.BorderFactory.createTitledBorder("Schedule Script"));

        // The editor sits inside a scroll pane, so long scripts scroll rather than growing the
        // dialog.
        jScrollPane1.setViewportView(editor);

        GroupLayout lblScriptLayout = new GroupLayout(lblScript);
        lblScript.setLayout(lblScriptLayout);
        lblScriptLayout.setHorizontalGroup(
            lblScriptLayout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, lblScriptLayout.createSequentialGroup()
                .addContainerGap()
                .add(jScrollPane1)
                .addContainerGap())
        );
        // The scroll pane prefers a height of 213 but can grow, so it takes any extra vertical
        // space.
        lblScriptLayout.setVerticalGroup(
            lblScriptLayout.createParallelGroup(GroupLayout.LEADING)
            .add(lblScriptLayout.createSequentialGroup()
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 213, Short.MAX_VALUE)
                .addContainerGap())
        );
        mnuOptions.setText("File");
        mnuCtrlSaveL.setText("Open");
        mnuCtrlSaveL.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Delegates to the no-argument fileOpenAction, which does the file selection and
                // loading.
                fileOpenAction(evt);
            }
        });

        mnuOptions.add(mnuCtrlSaveL);

        jMenuBar1.add(mnuOptions);

        setJMenuBar(jMenuBar1);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // OK and Cancel are aligned to the trailing edge, while both panels stretch across the
        // full width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(layout.createSequentialGroup()
                        .add(btnOK, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(btnCancel))
                    .add(GroupLayout.LEADING, lblScript, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(GroupLayout.LEADING, pRColouring, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(pRColouring, GroupLayout.PREFERRED_SIZE, 81, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(lblScript, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(btnOK, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                    .add(btnCancel, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        // Sizes the window to the layout's preferred sizes, including the script panel's preferred
        // height of 213.
        pack();
    }

    private void fileOpenAction(ActionEvent evt) {
        fileOpenAction();
    }

    /**
     * Routes the Cancel button event to CancelClicked, which sets the cancelled flag.
     */
    private void btnCancelcancelBtnAction(java.awt.event.ActionEvent evt) {
        CancelClicked();
    }

    /**
     * Routes the OK button event to OkClicked, which closes the dialog only when the checks and
     * parseButton_Clicked succeed.
     */
    private void btnOKokBtnAction(java.awt.event.ActionEvent evt) {
        OkClicked();
    }
}
