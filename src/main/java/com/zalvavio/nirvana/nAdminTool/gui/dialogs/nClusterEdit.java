/*
 * Edits the membership of an existing cluster. init sorts the cluster's current members into
 * master and slave name lists by canBeMaster, then shows the masters beside a caller-supplied list
 * of other realm names. Add and Remove, or a double-click, move names between these two visible
 * lists, and each move re-sends the backing list to its JList. OK checks the member count and that
 * the current master is not among the slaves, then closes. The caller then reads wasCancelled and
 * the three lists from getResults. The constructor must run initComponents before
 * initOtherComponents and init, since both use the widgets it creates.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nEnterprise;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class nClusterEdit extends nBaseDialog
{
    /**
     * Only CancelClicked sets this. The close button does nothing, so OK and Cancel are the only
     * ways out.
     */
    private boolean wasCancelled = false;
    private nEnterprise enterprise=null;
    /**
     * Provides the current members, the cluster name shown in the text field, and the current
     * master that OkClicked checks against.
     */
    private nClusterNode cluster = null;
    
    /**
     * The constructor replaces this with the caller's own list. Every add and remove here
     * therefore changes the caller's list, and getResults hands back that same object as
     * NOTCHOSEN.
     */
    private ArrayList<String> knownList = new ArrayList<String>();
    /**
     * Filled only by init with members whose canBeMaster is false. No Add or Remove action touches
     * it.
     */
    private final ArrayList<String> chosenSlavesList = new ArrayList<String>();
    /**
     * Starts with the members whose canBeMaster is true, then grows and shrinks with Add and
     * Remove. Its order must match the rows of lstMasters, because removals use the list's
     * selected indices.
     */
    private final ArrayList<String> chosenMasterList = new ArrayList<String>();

    /**
     * Keeps initOtherComponents from attaching a second pair of selection listeners if it is
     * called again.
     */
    private boolean selectionInitilised = false;
	private JButton btnAddKey;
	private JButton btnRemoveKey;
	private JList lstAvailableRealms;
	private JList lstMasters;
	private JTextField txtClusterName;
    
    public nClusterEdit( Frame parent, nEnterprise ent, nClusterNode cluster, ArrayList<String> pRealmsList) throws Exception{
        super( parent, ent.getName() );
        this.enterprise= ent;
        this.cluster = cluster;
        // Only nSecurityException is caught; it is logged and rethrown. Any other exception
        // propagates unlogged, so the caller must handle failures from init or the enterprise
        // calls.
        try 
        {
	        this.knownList=pRealmsList;
	        
			initComponents();
			initOtherComponents();
	        
			init();
		} catch (nSecurityException e) {
			nConstants.logger.error(e);
			throw e;
		}
    }

    void init() throws Exception
    {
    		// Walks every realm the enterprise knows and keeps only the cluster's members. For
    		// example, with members A (can be master) and B (cannot), masters gets A and slaves
    		// gets B. Realms that are not members are ignored here; the available list comes only
    		// from the caller.
    		Enumeration en = enterprise.getRealms();
    		while(en.hasMoreElements())
    		{
    			nRealmNode node = (nRealmNode) en.nextElement();
    			
    			if(cluster.hasMember(node))
    			{
    				if(cluster.canBeMaster(node))
    					chosenMasterList.add(node.getName());
    				else
						chosenSlavesList.add(node.getName());
    			}
    		}
    	
    	// setListData shows a copy taken from toArray, so later changes to the ArrayLists are
    	// invisible until setListData is called again, as every move method does.
    	lstAvailableRealms.setListData(knownList.toArray());
    	lstAvailableRealms.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    	
    	lstMasters.setListData(chosenMasterList.toArray());
    	lstMasters.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    	
    	// The name is read-only, so the empty-name check in OkClicked can only fail when the
    	// cluster's own name is empty.
    	txtClusterName.setEditable(false);
    	txtClusterName.setText(cluster.getName());
    }
    
    public void getResults( Hashtable res )
    {
     	// The live lists are put in, not copies, so they reflect every move made before the dialog
     	// closed.
     	res.put( "MASTERS", chosenMasterList );
     	res.put( "SLAVES", chosenSlavesList );
    	res.put( "NOTCHOSEN", knownList );
    }

    public boolean wasCancelled()
    {
        return wasCancelled;
    }
    
    public void CancelClicked()
    {
        setVisible( false );
        wasCancelled = true;
        dispose();
    }
    
    public void OkClicked()
    {
    	// The count covers masters plus slaves. For example, one master and one slave (total 2)
    	// passes, while a single master with no slaves (total 1) is rejected and the dialog stays
    	// open.
    	if(chosenSlavesList.size() + chosenMasterList.size() < 2)
    	{
            JOptionPane.showMessageDialog (this, "You cannot create clusters with less than 2 realms", "Cluster create error", JOptionPane.ERROR_MESSAGE);
            return;
    	}
        if (txtClusterName.getText() == null || txtClusterName.getText().length() == 0)
        {
            JOptionPane.showMessageDialog (this, "Cluster name is not valid", "Cluster Creation Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

    	// Each slave name is compared to the current master's name, ignoring case. Since slaves
    	// come only from init, this rejects OK whenever the current master was sorted as unable to
    	// be master.
    	for(String slave : chosenSlavesList)
    	{
    		if(cluster.getMaster().getName().equalsIgnoreCase(slave))
    		{
                JOptionPane.showMessageDialog (this, "You cannot remove the 'can be master' setting from the current master", "Cluster create error", JOptionPane.ERROR_MESSAGE);
                return;
    		}
    		
    	}
    	
    	
        // If hiding or disposing throws, the exception text is shown and the dialog stays open.
        try {
                setVisible( false );
                dispose();
        } catch (Exception e) {
            JOptionPane.showMessageDialog (this, e.getMessage(), "Cluster Creation Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    void deselectRealmNew(java.awt.event.MouseEvent evt)
    {
		// Both the values and the indices come back in ascending index order, so element j of each
		// refers to the same row.
		List appv = lstMasters.getSelectedValuesList();

		int chosen[] = lstMasters.getSelectedIndices();
		int chosenIndex = -1;
		// The loop walks from the highest selected index down, so each removal leaves the lower
		// indices still valid. For example, with rows 1 and 3 selected, it removes 3 first and
		// then 1. The indices are captured before the loop, so rebuilding the JList inside it does
		// not disturb them.
		for( int j = appv.size()-1; j > -1; --j)
		{
			String item = null;
			// This condition is always true, so the branch runs on every pass.
			if( "MASTERS".equals("MASTERS"))
			{
				item = (String)appv.get(j);
				chosenIndex = chosen[j];
				if( chosenIndex == -1)
					return;
				chosenMasterList.remove( chosenIndex );
				lstMasters.setListData(chosenMasterList.toArray());
			}
			// Returned names are appended to the end of the available list, in reverse selection
			// order. For example, selected B (row 1) and D (row 3) are added as D, then B.
			knownList.add( item );
			lstAvailableRealms.setListData(knownList.toArray());
		}
    }
    
    void selectRealmNew(java.awt.event.MouseEvent evt)
    {
		// Moves every selected available name into the master list, never into slaves. Removal
		// goes from the highest index down, for the same reason as in deselectRealmNew.
		List appv = lstAvailableRealms.getSelectedValuesList();
		int choose[] = lstAvailableRealms.getSelectedIndices();
		int chosenIndex = -1;
		for( int j = appv.size()-1; j > -1; --j)
		{
			String row = (String)appv.get(j);
			// A null row ends the whole move at once, leaving any lower-indexed selections
			// unmoved.
			if (row == null)
				return;
			chosenIndex = choose[j];
			knownList.remove( chosenIndex );
			chosenMasterList.add( row );
			lstMasters.setListData(chosenMasterList.toArray());
			lstAvailableRealms.setListData(knownList.toArray());
		}          
    }
    
    void deselectRealm(java.awt.event.MouseEvent evt)
    {
            // This is the single-item move used by double-click. getSelectedIndex gives the lowest
            // selected row, or -1 when nothing is selected, in which case the method returns
            // before touching knownList.
            String item = null;
        if( "MASTERS".equals("MASTERS"))
        {
            item = (String)this.lstMasters.getSelectedValue();
            int chosenIndex = this.lstMasters.getSelectedIndex();
            if( chosenIndex == -1)
            	return;
            chosenMasterList.remove( chosenIndex );
            lstMasters.setListData(chosenMasterList.toArray());
        }
        knownList.add( item );
        lstAvailableRealms.setListData(knownList.toArray());
    }
    
    void selectRealm(java.awt.event.MouseEvent evt)
    {
        // Moves only the first selected name, even when several rows are selected.
        String row = (String)this.lstAvailableRealms.getSelectedValue();
        if (row == null)
            return;
        int chosenIndex = this.lstAvailableRealms.getSelectedIndex();
        knownList.remove( chosenIndex );
        chosenMasterList.add( row );
        lstMasters.setListData(chosenMasterList.toArray());
        lstAvailableRealms.setListData(knownList.toArray());            
    }
    
    public void initOtherComponents() {
        //test if we've already initialised
        if (this.selectionInitilised)
            return;

        // Both buttons start disabled and become enabled only once a row is selected in the
        // matching list.
        btnRemoveKey.setEnabled( false );
        btnAddKey.setEnabled( false );
        // Selecting in one list clears the other list's selection. That clearing fires the other
        // listener, which sees an empty selection and returns early, so it cannot undo the button
        // state set here. For example, clicking a master clears the available list and leaves
        // Remove enabled and Add disabled.
        lstMasters.addListSelectionListener( new ListSelectionListener(){
                public void valueChanged( ListSelectionEvent e )
                {
                    if (lstMasters.isSelectionEmpty())
                        return;
                    lstAvailableRealms.clearSelection();
                    btnRemoveKey.setEnabled( true );
                    btnAddKey.setEnabled( false );
                }
            });
        lstAvailableRealms.addListSelectionListener( new ListSelectionListener(){
                public void valueChanged( ListSelectionEvent e )
                {
                    if (lstAvailableRealms.isSelectionEmpty())
                        return;
                    lstMasters.clearSelection();
                    btnRemoveKey.setEnabled( false );
                    btnAddKey.setEnabled( true );
                }
            });
        this.selectionInitilised = true;
    }
    
    @SuppressWarnings("unchecked")
    private void initComponents() {
        // Buttons, lists and the text field are stored in fields for later methods, while OK,
        // Cancel, the labels and the scroll panes stay local.
        JButton okBtn = new JButton();
        JPanel pClusterDetails = new JPanel();
        JLabel lblChannelKey = new JLabel();
        btnRemoveKey = new JButton();
        btnAddKey = new JButton();
        JLabel lblAvailableRealms = new JLabel();
        JLabel lblClusterName = new JLabel();
        txtClusterName = new JTextField();
        JScrollPane jScrollPane1 = new JScrollPane();
        lstAvailableRealms = new JList();
        JScrollPane jScrollPane2 = new JScrollPane();
        lstMasters = new JList();
        JButton cancelBtn = new JButton();

        // Ignoring the window close button means wasCancelled and the result lists are only
        // settled through OK or Cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);

        okBtn.setText("OK");
        okBtn.setMaximumSize(new java.awt.Dimension(65, 23));
        okBtn.setMinimumSize(new java.awt.Dimension(65, 23));
        okBtn.setPreferredSize(new java.awt.Dimension(65, 23));
        okBtn.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    okBtnAction(evt);
                }
            });

        pClusterDetails.setBorder(javax.swing.BorderFactory.createTitledBorder("Cluster Details"));
        pClusterDetails.setName("pClusterDetails");
        pClusterDetails.setOpaque(false);

        lblChannelKey.setText("Cluster Members:");
        lblChannelKey.setName("lblChannelKey");

        btnRemoveKey.setText("Remove");
        btnRemoveKey.setMaximumSize(new java.awt.Dimension(65, 23));
        btnRemoveKey.setMinimumSize(new java.awt.Dimension(65, 23));
        btnRemoveKey.setName("btnRemoveKey");
        btnRemoveKey.setPreferredSize(new java.awt.Dimension(65, 23));
        btnRemoveKey.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    // Passes null as the event; the multi-row move methods never read their event
                    // argument.
                    btnRemoveKeyMouseClicked(null);
                }
            });

        btnAddKey.setText("Add");
        btnAddKey.setName("btnAddKey");
        btnAddKey.setPreferredSize(new java.awt.Dimension(65, 23));
        btnAddKey.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    btnAddKeyMouseClicked(null);
                }
            });

        lblAvailableRealms.setText("Available Realms:");
        lblAvailableRealms.setName("lblAvailableRealms");

        lblClusterName.setText("Cluster Name:");
        lblClusterName.setName("lblClusterName");

        txtClusterName.setName("txtClusterName");

        // Double-clicks on either list go to the single-row move methods, while the buttons use
        // the multi-row ones.
        lstAvailableRealms.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseClicked(java.awt.event.MouseEvent evt) {
                    lstAvailableRealmsMouseClicked(evt);
                }
            });
        jScrollPane1.setViewportView(lstAvailableRealms);

        lstMasters.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseClicked(java.awt.event.MouseEvent evt) {
                    lstMastersMouseClicked(evt);
                }
            });
        jScrollPane2.setViewportView(lstMasters);

        // The name label is fixed at 88 pixels and the field grows from 336. The available list is
        // 173 pixels wide, the member list starts at 175 and grows, and both are 198 pixels high,
        // with the Add/Remove column between them.
        org.jdesktop.layout.GroupLayout pClusterDetailsLayout = new org.jdesktop.layout.GroupLayout(pClusterDetails);
        pClusterDetails.setLayout(pClusterDetailsLayout);
        pClusterDetailsLayout.setHorizontalGroup(
            pClusterDetailsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pClusterDetailsLayout.createSequentialGroup()
                .addContainerGap()
                .add(pClusterDetailsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(pClusterDetailsLayout.createSequentialGroup()
                        .add(lblClusterName, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 88, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                        .add(txtClusterName, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 336, Short.MAX_VALUE))
                    .add(pClusterDetailsLayout.createSequentialGroup()
                        .add(pClusterDetailsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(lblAvailableRealms, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 111, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(pClusterDetailsLayout.createSequentialGroup()
                                .add(jScrollPane1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 173, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(pClusterDetailsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                                    .add(btnAddKey, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .add(btnRemoveKey, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 74, Short.MAX_VALUE))))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(pClusterDetailsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                            .add(pClusterDetailsLayout.createSequentialGroup()
                                .add(lblChannelKey)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 91, Short.MAX_VALUE))
                            .add(jScrollPane2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 175, Short.MAX_VALUE))))
                .addContainerGap())
        );
        pClusterDetailsLayout.setVerticalGroup(
            pClusterDetailsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pClusterDetailsLayout.createSequentialGroup()
                .add(pClusterDetailsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(lblClusterName)
                    .add(txtClusterName, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(pClusterDetailsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(lblAvailableRealms, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(lblChannelKey))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pClusterDetailsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(pClusterDetailsLayout.createSequentialGroup()
                        .add(btnAddKey, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(btnRemoveKey, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 198, Short.MAX_VALUE)
                    .add(jScrollPane2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 198, Short.MAX_VALUE))
                .addContainerGap())
        );
        lblAvailableRealms.getAccessibleContext().setAccessibleName("");

        cancelBtn.setText("Cancel");
        cancelBtn.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    cancelBtnAction(evt);
                }
            });

        // The outer layout places the details panel above a right-aligned OK/Cancel row. Both
        // buttons are 23 pixels high.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                        .addContainerGap()
                        .add(okBtn, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(cancelBtn)
                        .add(4, 4, 4))
                    .add(layout.createSequentialGroup()
                        .addContainerGap()
                        .add(pClusterDetails, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(20, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(pClusterDetails, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(okBtn, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 23, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(cancelBtn, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 23, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

    private void lstMastersMouseClicked(java.awt.event.MouseEvent evt) {
        // Only a click count of exactly 2 triggers a move. A triple-click reports a count of 3, so
        // the same selection is not moved twice.
        if (evt.getClickCount() == 2)
            deselectRealm(evt);
    }

    private void lstAvailableRealmsMouseClicked(java.awt.event.MouseEvent evt) {
        if (evt.getClickCount() == 2)
            selectRealm(evt);
    }

    /**
     * The button handlers forward to the multi-row moves. OK and Cancel forward to the public
     * methods, which can also be called directly.
     */
    private void btnRemoveKeyMouseClicked(java.awt.event.MouseEvent evt) {
        deselectRealmNew(evt);
    }

    private void btnAddKeyMouseClicked(java.awt.event.MouseEvent evt) {
        selectRealmNew(evt);
    }

    private void cancelBtnAction(java.awt.event.ActionEvent evt) {
        CancelClicked();
    }

    private void okBtnAction(java.awt.event.ActionEvent evt) {
        OkClicked();
    }

}
