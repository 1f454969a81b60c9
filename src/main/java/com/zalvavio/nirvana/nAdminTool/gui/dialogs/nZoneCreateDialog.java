/*
 * Lets a user pick the members of a new zone from a Swing form. populateKnownList fills the left
 * list, backed by knownList, with realms that the enterprise reports as outside any zone; when the
 * Cluster radio button is on, it fills it with clusters instead. The Add and Remove buttons, or a
 * double click, move names between that list and the right one, backed by chosenMembersList. OK
 * checks the choice, copies the chosen names into members and closes the window. The caller then
 * reads wasCancelled and getResults. The constructor must run initComponents before
 * initOtherComponents and init, since both use the widgets it creates.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nEnterprise;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class nZoneCreateDialog extends nBaseDialog
{
    /**
     * Names handed out by getResults. They are added only when OK passes its checks, so this stays
     * empty after Cancel.
     */
    private final ArrayList<String> members = new ArrayList<String>();
    /**
     * Set only by CancelClicked. A successful OK leaves it false, which is how a caller tells the
     * two outcomes apart.
     */
    private boolean wasCancelled = false;
    private nEnterprise enterprise = null;
    /**
     * Backing data for lstAvailableRealms. The JList holds the array made by toArray, so later
     * changes here show only after setListData is called again.
     */
    private final ArrayList<String> knownList = new ArrayList<String>();
    /**
     * Backing data for zoneRealmsList, with the same refresh rule. OK requires at least one entry
     * here.
     */
    private final ArrayList<String> chosenMembersList = new ArrayList<String>();
    /**
     * Guards initOtherComponents so its two selection listeners are attached only once.
     */
    private boolean selectionInitilised = false;
    private JButton btnAddKey;
    private JButton btnCancel;
    private JButton btnOK;
    private JButton btnRemoveKey;
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JRadioButton clusterRB;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JLabel lblAvailableRealms;
    private javax.swing.JLabel lblPotentialMembers;
    private javax.swing.JLabel lblZoneName;
    private javax.swing.JList lstAvailableRealms;
    private javax.swing.JPanel pZoneDetails;
    private javax.swing.JRadioButton realmRB;
    private javax.swing.JTextField txtZoneName;
    private javax.swing.JList zoneRealmsList;

    public nZoneCreateDialog(Frame aParent, nEnterprise aEnt)
    {
        super(aParent, aEnt.getName());
        
        setTitle("Create New Zone");
        setResizable(true);
        // The enterprise is stored before the init calls because populateKnownList, reached
        // through init, reads it.
        enterprise = aEnt;
        
        // Any exception from the three init steps is only logged, so the dialog can still be
        // returned partly built.
        try
        {
            initComponents();
            initOtherComponents();
            init();
        }
        catch(Exception e)
        {
            nConstants.logger.error(e);
        }
    }

    /**
     * Both lists allow multi-row selection, which Add and Remove handle as a batch. The lists are
     * then filled for the Realm button, which initComponents selected.
     */
    void init()
    {
        lstAvailableRealms.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        zoneRealmsList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        populateKnownList();
    }
    
    /**
     * Rebuilds both lists for whichever radio button is selected. Both lists are cleared first, so
     * switching between Realm and Cluster discards members already chosen. If neither button were
     * selected, both lists would end up empty.
     */
    private void populateKnownList()
    {
        chosenMembersList.clear();
        knownList.clear();
        
        // A realm qualifies only when it is connected and belongs to neither a zone nor a cluster.
        if (realmRB.isSelected()){
            Enumeration ents = enterprise.getRealms();
            
            while (ents.hasMoreElements())
            {
                nRealmNode node = (nRealmNode) ents.nextElement();

                // A node that throws here is logged and left out, and the loop goes on with the
                // next one.
                try {
                    if (node.isConnected()
                            && node.getZoneManager().getZone() == null
                            && node.getCluster() == null) {
                        knownList.add(node.getName());
                    }
                } catch (nSessionNotConnectedException e) {
                    nConstants.logger.error(e);
                }
            }
        }else if (clusterRB.isSelected()){
            Enumeration ents = enterprise.getClusters();
            
            while (ents.hasMoreElements())
            {
                nClusterNode node = (nClusterNode) ents.nextElement();
                // A cluster qualifies when it is online and its master realm has no zone. The &&
                // skips the master's zone lookup when the cluster is offline.
                nRealmNode rnode = node.getMaster();
                try {
                    if (node.isOnline()
                            && rnode.getZoneManager().getZone() == null) {
                        knownList.add(node.getName());
                    }
                } catch (nSessionNotConnectedException e) {
                    nConstants.logger.error(e);
                }
            }
        }

        // Pushes both rebuilt lists to the JLists; replacing the data also drops any selection in
        // them.
        zoneRealmsList.setListData(chosenMembersList.toArray());
        lstAvailableRealms.setListData(knownList.toArray());
    }
    
    /**
     * Writes the outcome under MEMBERS (the members list itself), NAME (the field's current text)
     * and ISCLUSTER (the cluster button state, autoboxed). NAME and ISCLUSTER are read live, so
     * they reflect the form even after Cancel.
     */
    public void getResults(Hashtable aResults)
    {
        aResults.put("MEMBERS", members);
        aResults.put("NAME", txtZoneName.getText());
        aResults.put("ISCLUSTER", clusterRB.isSelected());
    }

    public boolean wasCancelled()
    {
        return wasCancelled;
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
     * Checks that at least one member is chosen, then that the name is not empty. On the first
     * failure it shows an error and keeps the dialog open. A name of only spaces passes, since
     * only length is tested.
     */
    public void OkClicked()
    {
        if (chosenMembersList.size() < 1)
        {
            JOptionPane.showMessageDialog(this, "Zone should contain at least one member.", "Zone Creation Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (txtZoneName.getText() == null ||
        		txtZoneName.getText().length() == 0){
            JOptionPane.showMessageDialog(this, "Zone name is empty", "Zone Creation Error", JOptionPane.ERROR_MESSAGE);
        	return;
        }
        
        // On success the chosen names are appended to members, in their list order.
        for (String realmName : chosenMembersList)
        {
            members.add(realmName);
        }

        // An exception while hiding or disposing is shown to the user in an error box.
        try
        {
            setVisible(false);
            dispose();
        }
        catch(Exception e)
        {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Zone Creation Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Moves every selected member row back to the available list. The selection is read once up
     * front because each setListData below clears it. Both arrays are in rising index order, so
     * entry i of each names the same row.
     */
    void deselectRealmNew(MouseEvent evt){
        List selectedList = zoneRealmsList.getSelectedValuesList();
        int[] rows = zoneRealmsList.getSelectedIndices();
        
        // Rows are removed from the highest index down, so earlier removals do not shift rows
        // still to go. With members [a,b,c,d] and rows 1 and 3 selected: i=1 removes index 3 (d),
        // leaving [a,b,c]; i=0 removes index 1 (b), leaving [a,c]. The available list gains d,
        // then b. Going upward would remove b first and leave index 3 past the end.
        for (int i = selectedList.size() - 1; i > -1; i--)
        {
            String selectedRealm = (String) selectedList.get(i);
            int rowIndex = rows[i];
            if (rowIndex == -1)
            {
                break;
            }
            chosenMembersList.remove(rowIndex);
            
            // Clear selections
            zoneRealmsList.setListData(chosenMembersList.toArray());
            
            knownList.add(selectedRealm);
            lstAvailableRealms.setListData(knownList.toArray());
        }
        
    }

    /**
     * Moves every selected available name to the member list, appended in list order. The
     * selection was copied to result beforehand, so the setListData calls inside the loop, which
     * clear it, do not cut the loop short.
     */
    void selectRealmNew(){
        List result = lstAvailableRealms.getSelectedValuesList();
        for (Object selectedRealm :  result){

            if (selectedRealm == null)
            {
                break;
            }
            // The String cast picks List.remove(Object), so the first equal name is dropped rather
            // than an index.
            knownList.remove((String)selectedRealm);
        
            chosenMembersList.add((String)selectedRealm);
            zoneRealmsList.setListData(chosenMembersList.toArray());
            lstAvailableRealms.setListData(knownList.toArray());
        }
    }
    
    /**
     * Double-click path for one row: moves the lowest selected member row back, and returns when
     * nothing is selected. getSelectedValue and getSelectedIndex both refer to the lowest selected
     * index, so the name and the removed row match.
     */
    void deselectRealm(MouseEvent evt)
    {
        String selectedRealm = (String) zoneRealmsList.getSelectedValue();
        int rowIndex = zoneRealmsList.getSelectedIndex();
        if (rowIndex == -1)
        {
            return;
        }
        chosenMembersList.remove(rowIndex);
        
        // Clear selections
        zoneRealmsList.setListData(chosenMembersList.toArray());
        
        knownList.add(selectedRealm);
        lstAvailableRealms.setListData(knownList.toArray());
    }

    /**
     * Double-click counterpart that moves the lowest selected available row into the members. It
     * removes by index, unlike selectRealmNew.
     */
    void selectRealm(MouseEvent evt)
    {
        String selectedRealm = (String) lstAvailableRealms.getSelectedValue();
        if (selectedRealm == null)
        {
            return;
        }
        int rowIndex = lstAvailableRealms.getSelectedIndex();
        knownList.remove(rowIndex);
        
        chosenMembersList.add(selectedRealm);
        zoneRealmsList.setListData(chosenMembersList.toArray());
        lstAvailableRealms.setListData(knownList.toArray());
    }

    /**
     * Both buttons start disabled until a list reports a selection change. After that, each
     * listener run leaves exactly one of the two enabled.
     */
    public void initOtherComponents()
    {
        if (selectionInitilised)
        {
            return;
        }
        btnRemoveKey.setEnabled(false);
        btnAddKey.setEnabled(false);
        zoneRealmsList.addListSelectionListener(new ListSelectionListener()
        {
            // Clearing the other list can fire that list's listener, which enables Add, before
            // this method continues. Because this method sets its own button states afterwards,
            // Remove ends enabled and Add disabled when a member row is clicked. The other
            // listener mirrors this.
            public void valueChanged(ListSelectionEvent evt)
            {
                if (!zoneRealmsList.isSelectionEmpty())
                {
                    lstAvailableRealms.clearSelection();
                }
                btnRemoveKey.setEnabled(true);
                btnAddKey.setEnabled(false);
            }
        });

        lstAvailableRealms.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent evt)
            {
                if (!lstAvailableRealms.isSelectionEmpty())
                {
                    zoneRealmsList.clearSelection();
                }
                btnRemoveKey.setEnabled(false);
                btnAddKey.setEnabled(true);
            }
        });
        selectionInitilised = true;
    }

    /**
     * Creates the widgets, wires their listeners to the handler methods below, and lays them out
     * with org.jdesktop GroupLayout. It must run before any other method here touches a widget.
     */
    private void initComponents()
    {
        buttonGroup1 = new javax.swing.ButtonGroup();
        btnOK = new javax.swing.JButton();
        pZoneDetails = new javax.swing.JPanel();
        lblPotentialMembers = new javax.swing.JLabel();
        btnRemoveKey = new javax.swing.JButton();
        btnAddKey = new javax.swing.JButton();
        lblAvailableRealms = new javax.swing.JLabel();
        lblZoneName = new javax.swing.JLabel();
        txtZoneName = new javax.swing.JTextField();
        jScrollPane1 = new javax.swing.JScrollPane();
        lstAvailableRealms = new javax.swing.JList();
        jScrollPane2 = new javax.swing.JScrollPane();
        zoneRealmsList = new javax.swing.JList();
        realmRB = new javax.swing.JRadioButton();
        clusterRB = new javax.swing.JRadioButton();
        btnCancel = new javax.swing.JButton();

        // The window's own close button does nothing, so closing is left to OkClicked and
        // CancelClicked.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        // Runs after the constructor's setResizable(true), so the window ends up fixed in size.
        setResizable(false);
        btnOK.setText("OK");
        btnOK.setMaximumSize(new java.awt.Dimension(65, 23));
        btnOK.setMinimumSize(new java.awt.Dimension(65, 23));
        btnOK.setPreferredSize(new java.awt.Dimension(65, 23));
        btnOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okBtnAction(evt);
            }
        });

        pZoneDetails.setBorder(javax.swing.BorderFactory.createTitledBorder("Zone Details"));
        pZoneDetails.setName("pZoneDetails"); // NOI18N
        pZoneDetails.setOpaque(false);

        lblPotentialMembers.setText("Zone Members:");
        lblPotentialMembers.setName("lblChannelKey"); // NOI18N

        btnRemoveKey.setText("Remove");
        btnRemoveKey.setMaximumSize(new java.awt.Dimension(65, 23));
        btnRemoveKey.setMinimumSize(new java.awt.Dimension(65, 23));
        btnRemoveKey.setName("btnRemoveKey"); // NOI18N
        btnRemoveKey.setPreferredSize(new java.awt.Dimension(65, 23));
        btnRemoveKey.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // The handler's parameter is a MouseEvent, which an ActionEvent is not, so null is
                // passed; the path it calls never reads the event.
                btnRemoveKeyMouseClicked(null);
            }
        });

        btnAddKey.setText("Add");
        btnAddKey.setName("btnAddKey"); // NOI18N
        btnAddKey.setPreferredSize(new java.awt.Dimension(65, 23));
        btnAddKey.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddKeyMouseClicked(null);
            }
        });

        lblAvailableRealms.setText("Available Members:");
        lblAvailableRealms.setName("lblAvailableRealms"); // NOI18N

        lblZoneName.setText("Zone Name:");
        lblZoneName.setName("lblZoneName"); // NOI18N

        txtZoneName.setName("txtZoneName"); // NOI18N

        lstAvailableRealms.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lstAvailableRealmsMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(lstAvailableRealms);

        zoneRealmsList.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                zoneRealmsListMouseClicked(evt);
            }
        });
        jScrollPane2.setViewportView(zoneRealmsList);

        buttonGroup1.add(realmRB);
        // Realm is selected before its item listener is attached, so this triggers no
        // populateKnownList. init fills the lists later.
        realmRB.setSelected(true);
        realmRB.setText("Realm");
        realmRB.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                // Both radio buttons share this handler. It fires on select and on deselect, and
                // each run rebuilds the lists from whichever button is selected at that moment.
                rbItemStateChanged(evt);
            }
        });

        buttonGroup1.add(clusterRB);
        clusterRB.setText("Cluster");
        clusterRB.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                rbItemStateChanged(evt);
            }
        });

        org.jdesktop.layout.GroupLayout pZoneDetailsLayout = new org.jdesktop.layout.GroupLayout(pZoneDetails);
        pZoneDetails.setLayout(pZoneDetailsLayout);
        // Horizontally: the radio buttons on one row, then the name label and field, then the
        // available list, the Add/Remove column and the member list side by side.
        pZoneDetailsLayout.setHorizontalGroup(
            pZoneDetailsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pZoneDetailsLayout.createSequentialGroup()
                .addContainerGap()
                .add(pZoneDetailsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(pZoneDetailsLayout.createSequentialGroup()
                        .add(realmRB)
                        .add(18, 18, 18)
                        .add(clusterRB)
                        .add(0, 0, Short.MAX_VALUE))
                    .add(pZoneDetailsLayout.createSequentialGroup()
                        .add(lblZoneName, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 88, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                        .add(txtZoneName, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 338, Short.MAX_VALUE))
                    .add(pZoneDetailsLayout.createSequentialGroup()
                        .add(pZoneDetailsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(lblAvailableRealms, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 111, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(pZoneDetailsLayout.createSequentialGroup()
                                .add(jScrollPane1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 173, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(pZoneDetailsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                                    .add(btnAddKey, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .add(btnRemoveKey, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 74, Short.MAX_VALUE))))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(pZoneDetailsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(jScrollPane2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 177, Short.MAX_VALUE)
                            .add(pZoneDetailsLayout.createSequentialGroup()
                                .add(lblPotentialMembers)
                                .add(0, 0, Short.MAX_VALUE)))))
                .addContainerGap())
        );
        // Vertically: the name row, the radio row and the list labels, then both lists in
        // parallel, with Add 8 pixels above Remove.
        pZoneDetailsLayout.setVerticalGroup(
            pZoneDetailsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pZoneDetailsLayout.createSequentialGroup()
                .add(pZoneDetailsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(lblZoneName)
                    .add(txtZoneName, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(pZoneDetailsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(realmRB)
                    .add(clusterRB))
                .add(1, 1, 1)
                .add(pZoneDetailsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING, false)
                    .add(lblAvailableRealms, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 23, Short.MAX_VALUE)
                    .add(lblPotentialMembers, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pZoneDetailsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jScrollPane2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 223, Short.MAX_VALUE)
                    .add(jScrollPane1)
                    .add(pZoneDetailsLayout.createSequentialGroup()
                        .add(btnAddKey, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(8, 8, 8)
                        .add(btnRemoveKey, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        lblAvailableRealms.getAccessibleContext().setAccessibleName("");

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelBtnAction(evt);
            }
        });

        // The content pane holds the details panel above a right-aligned OK and Cancel pair, each
        // 23 pixels high.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(pZoneDetails, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(btnOK, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(btnCancel)
                .add(20, 20, 20))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(pZoneDetails, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(btnOK, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 23, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(btnCancel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 23, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        // Sizes the window to the preferred sizes given by the two layouts.
        pack();
    }

    /**
     * Only a double click moves a member back; single clicks just change the selection.
     */
    private void zoneRealmsListMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_zoneRealmsListMouseClicked
                if (evt.getClickCount() == 2)
        {
            deselectRealm(evt);
        }
    }//GEN-LAST:event_zoneRealmsListMouseClicked

    /**
     * A double click moves the clicked available row into the members.
     */
    private void lstAvailableRealmsMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lstAvailableRealmsMouseClicked
                        if (evt.getClickCount() == 2)
                {
                    selectRealm(evt);
                }
    }//GEN-LAST:event_lstAvailableRealmsMouseClicked

    private void btnRemoveKeyMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_btnRemoveKeyMouseClicked
        deselectRealmNew(evt);
    }//GEN-LAST:event_btnRemoveKeyMouseClicked

    private void cancelBtnAction(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelBtnAction
        CancelClicked();
    }//GEN-LAST:event_cancelBtnAction

    private void okBtnAction(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_okBtnAction
        OkClicked();
    }//GEN-LAST:event_okBtnAction

    private void btnAddKeyMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_btnAddKeyMouseClicked
        selectRealmNew();
    }//GEN-LAST:event_btnAddKeyMouseClicked

    /**
     * Each item event on either radio button rebuilds both lists, which drops any members already
     * chosen.
     */
    private void rbItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_rbItemStateChanged
        populateKnownList();
    }//GEN-LAST:event_rbItemStateChanged
}
