/*
 * Edits the membership of one zone as lists of node names. init decides from the zone's first node
 * whether the zone holds clusters or realms. It then splits the enterprise's nodes of that kind
 * into current members and eligible outsiders, each kept in an ArrayList that backs one of two
 * JLists. Double-clicks and the Add and Remove buttons move names between those lists and record
 * every name taken out of the zone. OK closes the dialog only while at least one member remains,
 * and getResults hands over the member list and the removed list.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nZoneNode;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nEnterprise;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.BorderFactory;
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

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class nZoneEdit extends nBaseDialog
{
    /**
     * Set by Cancel or by a failed setup in the constructor; OK leaves it false.
     */
    private boolean wasCancelled = false;
    private nEnterprise enterprise = null;
    /**
     * Zone being edited; its first node fixes whether the dialog deals in clusters or realms, and
     * its name fills the read-only name field.
     */
    private nZoneNode zone = null;
    /**
     * Names of nodes that may join the zone, in the same order as the rows of lstAvailableRealms,
     * because that list is rebuilt from this one after every change; the move methods remove from
     * it by row index.
     */
    private ArrayList<String> nonMembers = new ArrayList<String>();
    /**
     * Names currently in the zone, kept index-aligned with lstZoneMembers in the same way; OK
     * refuses to close while it is empty.
     */
    private final ArrayList<String> zoneMembers    = new ArrayList<String>();
    /**
     * Every name moved out of the member list during this edit, minus those moved back in, since
     * adding a name to the zone deletes it from here again.
     */
    private final ArrayList<String> zoneMembersRemoved    = new ArrayList<String>();
    
    public nZoneEdit(Frame frame, nEnterprise e, nZoneNode z)
    {
        super(frame, e.getName());
        this.enterprise = e;
        this.zone = z;

        try
        {
            // Order matters here. The widgets must exist before listeners are attached and before
            // init fills them. If any of these steps fails, the failure is logged, the dialog is
            // still built, and it is marked cancelled with OK disabled.
            initComponents();
            initOtherComponents();
            init();
        }
        catch (Exception eee)
        {
            nConstants.logger.error(eee);
            wasCancelled = true;
            if (btnOK != null)
            {
                btnOK.setEnabled(false);
            }
        }
    }

    /**
     * Sorts nodes into members and candidates, then loads both JLists and the read-only name
     * field. Offline or unconnected nodes and nodes already in some zone never appear as
     * candidates.
     */
    void init() throws Exception
    {
       // The zone's first node decides the kind: a cluster there means only clusters are listed,
       // otherwise only realms. The zone must have at least one node for this test.
       if(this.zone.getNodes().nextElement() instanceof nClusterNode)
       {
           Enumeration clusters = this.enterprise.getClusters();
           while(clusters.hasMoreElements())
           {
               nClusterNode cluster = (nClusterNode) clusters.nextElement();
               if(this.zone.hasMember(cluster))
               {
                   this.zoneMembers.add(cluster.getName());
               }
               else
               {
                   // A cluster outside the zone is offered only when it is online and its master's
                   // zone manager reports no zone, so clusters that are offline or in another zone
                   // stay hidden.
                   if(cluster.isOnline())
                   {
                       if(cluster.getMaster().getZoneManager().getZone()==null)
                       {
                           this.nonMembers.add(cluster.getName());
                       }
                   }
               }
           }
       }
       else
       {
       Enumeration realms = this.enterprise.getRealms();
       while(realms.hasMoreElements())
       {
           nRealmNode realm = (nRealmNode) realms.nextElement();
           if(this.zone.hasMember(realm))
           {
               this.zoneMembers.add(realm.getName());
           }
           else
           {
               // A realm outside the zone is offered only if it is connected, belongs to no
               // cluster, and is in no zone.
               if(realm.isConnected() && realm.getCluster()==null)
               {
                   if(realm.getZoneManager().getZone()==null)
                   { 
                       this.nonMembers.add(realm.getName());
                   }
               }
           }
       }
       }
       
       // Each JList gets an array snapshot of its backing list; every later change rebuilds it the
       // same way, so row indices match ArrayList indices.
       this.lstAvailableRealms.setListData(this.nonMembers.toArray());
       this.lstAvailableRealms.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );

       this.lstZoneMembers.setListData(this.zoneMembers.toArray());
       this.lstZoneMembers.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
       
       // The name is shown but cannot be edited; only membership changes here.
       this.txtZoneName.setEditable(false);
       this.txtZoneName.setText(this.zone.getName());
    }
    
    @Override
    public void getResults(Hashtable hash)
    {
        // The keys are fixed strings the reader must look up; NONMEMBERS carries only names moved
        // out during this dialog, not every candidate.
        hash.put("ZONEMEMBERS", this.zoneMembers);
        hash.put("NONMEMBERS", this.zoneMembersRemoved);
    }

    @Override
    public boolean wasCancelled()
    {
        return wasCancelled;
    }

    @Override
    public void CancelClicked()
    {
        // Marks the dialog cancelled so wasCancelled reports true after it closes.
        setVisible(false);
        wasCancelled = true;
        dispose();
    }

    @Override
    public void OkClicked()
    {
        // An empty zone is refused: the error is shown and the dialog stays open with wasCancelled
        // still false, so the user can add a member or cancel.
        if(this.zoneMembers.size() < 1)
        {
            JOptionPane.showMessageDialog(this, "Zone should contain at least one realm.", "Zone Modification Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        try
        {
            setVisible(false);
            dispose();
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Zone Modification Error", JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Moves every selected member to the candidate list, as the Remove button does. Values and
     * indices come from the same selection in ascending row order, so position i in both refers to
     * the same row.
     */
    void deselectRealmNew(java.awt.event.MouseEvent evt)
    {
        List selectedValues = this.lstZoneMembers.getSelectedValuesList();
        int[] selectedIndices = this.lstZoneMembers.getSelectedIndices();
        
        // Walking from the highest selected row down keeps the lower indices valid while items are
        // removed: with rows 1 and 3 selected, removing 3 first leaves row 1 in place, whereas
        // removing 1 first would shift the old row 3 to 2.
        for(int i = selectedValues.size()-1; i>-1; i--)
        {
            Object selection = null;
        
            String selectedValue = (String) selectedValues.get(i);
        
            int selectedIndex = selectedIndices[i];
        
            if (selectedIndex == -1)
            {
                return;
            }
            this.zoneMembers.remove(selectedIndex);
            this.zoneMembersRemoved.add(selectedValue);
            // Rebuilding the list each pass drops its selection, but the loop works from the
            // arrays captured above, so the remaining moves are unaffected.
            this.lstZoneMembers.setListData(this.zoneMembers.toArray());
            // Moved names go to the end of the candidate list, highest row first, so two selected
            // rows arrive there in reverse order.
            this.nonMembers.add(selectedValue);
            this.lstAvailableRealms.setListData(this.nonMembers.toArray());
        }
    }

    /**
     * Moves every selected candidate into the zone, as the Add button does, using the same
     * descending walk so the index removals stay valid.
     */
    void selectRealmNew(java.awt.event.MouseEvent evt)
    {
        List selectedValues = this.lstAvailableRealms.getSelectedValuesList();
        int[] selectedIndices = this.lstAvailableRealms.getSelectedIndices();
        for(int i = selectedValues.size()-1; i>-1; i--)
        {
            String selectedValue = (String) selectedValues.get(i);

            if (selectedValue == null)
            {
                return;
            }

            int selectedIndex = selectedIndices[i];

            this.nonMembers.remove(selectedIndex);
            // Re-adding a name taken out earlier in this edit erases it from the removed record;
            // removal by value deletes the first equal string and changes nothing if none is
            // present.
            this.zoneMembersRemoved.remove(selectedValue);
            this.zoneMembers.add(selectedValue);
            this.lstZoneMembers.setListData(this.zoneMembers.toArray());
            this.lstAvailableRealms.setListData(this.nonMembers.toArray());
        }
    }

    /**
     * Double-click path for the member list. It moves one row only, the lowest selected one,
     * because getSelectedIndex and getSelectedValue report the first selected row; -1 means
     * nothing is selected.
     */
    void deselectRealm(java.awt.event.MouseEvent evt)
    {
        String selectedValue = (String) this.lstZoneMembers.getSelectedValue();
        int selectedIndex = this.lstZoneMembers.getSelectedIndex();
        if(selectedIndex == -1)
        {
            return;
        }
        this.zoneMembers.remove(selectedIndex);
        this.zoneMembersRemoved.add(selectedValue);
        this.lstZoneMembers.setListData(this.zoneMembers.toArray());
        this.nonMembers.add(selectedValue);
        this.lstAvailableRealms.setListData(this.nonMembers.toArray());
    }

    /**
     * Double-click path for the candidate list, moving the lowest selected row into the zone; a
     * null value means no selection, so nothing changes.
     */
    void selectRealm(java.awt.event.MouseEvent evt)
    {
        String selectedValue = (String) this.lstAvailableRealms.getSelectedValue();

        if (selectedValue == null)
        {
            return;
        }

        int selectedIndex = this.lstAvailableRealms.getSelectedIndex();

        this.nonMembers.remove(selectedIndex);
        this.zoneMembersRemoved.remove(selectedValue);
        this.zoneMembers.add(selectedValue);
        this.lstZoneMembers.setListData(this.zoneMembers.toArray());
        this.lstAvailableRealms.setListData(this.nonMembers.toArray());
    }

    /**
     * Stops the selection listeners from being attached twice if initOtherComponents runs again.
     */
    private boolean selectionInitilised = false;

    /**
     * Both move buttons start disabled and are enabled by selection. The listeners keep at most
     * one list selected, so only the button for that list is active.
     */
    @Override
    public void initOtherComponents()
    {
        if (this.selectionInitilised)
        {
            return;
        }

        this.btnRemoveKey.setEnabled(false);
        this.btnAddKey.setEnabled(false);

        this.lstZoneMembers.addListSelectionListener(new ListSelectionListener()
        {

            public void valueChanged(ListSelectionEvent e)
            {
                if (!nZoneEdit.this.lstZoneMembers.isSelectionEmpty())
                {
                    // Clearing the other list fires its own listener first, which sets the buttons
                    // for that list; the two setEnabled calls below run afterwards and so decide
                    // the final state.
                    nZoneEdit.this.lstAvailableRealms.clearSelection();
                }
                nZoneEdit.this.btnRemoveKey.setEnabled(true);
                nZoneEdit.this.btnAddKey.setEnabled(false);
            }
        });

        this.lstAvailableRealms.addListSelectionListener(new ListSelectionListener()
        {

            public void valueChanged(ListSelectionEvent e)
            {
                if (!nZoneEdit.this.lstAvailableRealms.isSelectionEmpty())
                {
                    nZoneEdit.this.lstZoneMembers.clearSelection();
                }
                // Same ordering as above: these calls override what the member list's listener set
                // while its selection was being cleared.
                nZoneEdit.this.btnRemoveKey.setEnabled(false);
                nZoneEdit.this.btnAddKey.setEnabled(true);
            }
        });

        this.selectionInitilised = true;
    }

    /**
     * Builds the widgets and their layout: zone name on top, then the candidate list, the Add and
     * Remove buttons and the member list in one row, with OK and Cancel at the bottom right.
     */
    private void initComponents()
    {
        btnOK = new JButton();
        pZoneDetails = new JPanel();
        lblZoneRealms = new JLabel();
        btnRemoveKey = new JButton();
        btnAddKey = new JButton();
        lblAvailableRealms = new JLabel();
        lblZoneName = new JLabel();
        txtZoneName = new JTextField();
        jScrollPane1 = new JScrollPane();
        lstAvailableRealms = new JList();
        jScrollPane2 = new JScrollPane();
        lstZoneMembers = new JList();
        btnCancel = new JButton();

        // With DO_NOTHING_ON_CLOSE the window's close control does not dispose the dialog, and
        // this class adds no window listener, so OK and Cancel are the exits wired here.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setResizable(false);

        btnOK.setText("OK");
        // Fixed 65 by 23 size, matched by Remove and by the 23-pixel row height of the bottom
        // layout group.
        btnOK.setMaximumSize(new Dimension(65, 23));
        btnOK.setMinimumSize(new Dimension(65, 23));
        btnOK.setPreferredSize(new Dimension(65, 23));
        btnOK.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                okBtnAction(evt);
            }
        });

        pZoneDetails.setBorder(BorderFactory.createTitledBorder("Zone Details"));
        pZoneDetails.setName("pZoneDetails"); 
        pZoneDetails.setOpaque(false);

        lblZoneRealms.setText("Zone Members:");
        lblZoneRealms.setName("lblChannelKey"); 

        btnRemoveKey.setText("Remove");
        btnRemoveKey.setMaximumSize(new Dimension(65, 23));
        btnRemoveKey.setMinimumSize(new Dimension(65, 23));
        btnRemoveKey.setName("btnRemoveKey"); 
        btnRemoveKey.setPreferredSize(new Dimension(65, 23));
        btnRemoveKey.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // The move methods never read the mouse event, so a button press passes null.
                btnRemoveKeyMouseClicked(null);
            }
        });

        btnAddKey.setText("Add");
        btnAddKey.setName("btnAddKey"); 
        btnAddKey.setPreferredSize(new Dimension(65, 23));
        btnAddKey.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                btnAddKeyMouseClicked(null);
            }
        });

        lblAvailableRealms.setText("Available Members:");
        lblAvailableRealms.setName("lblAvailableRealms"); 

        lblZoneName.setText("Zone Name:");
        lblZoneName.setName("lblZoneName"); 

        txtZoneName.setName("txtZoneName"); 

        // Double-clicking a candidate moves it into the zone; single clicks only change the
        // selection.
        lstAvailableRealms.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent evt)
            {
                lstAvailableRealmsMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(lstAvailableRealms);

        lstZoneMembers.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent evt)
            {
                lstZoneMembersMouseClicked(evt);
            }
        });
        jScrollPane2.setViewportView(lstZoneMembers);

        GroupLayout pZoneDetailsLayout = new GroupLayout(pZoneDetails);
        pZoneDetails.setLayout(pZoneDetailsLayout);
        // Horizontal: the name label and field share the top row; below sit the 173-pixel
        // candidate pane, a column where Add and Remove share one width, and the member pane,
        // which takes any extra width.
        pZoneDetailsLayout.setHorizontalGroup(
            pZoneDetailsLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pZoneDetailsLayout.createSequentialGroup()
                .addContainerGap()
                .add(pZoneDetailsLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(pZoneDetailsLayout.createSequentialGroup()
                        .add(lblZoneName, GroupLayout.PREFERRED_SIZE, 88, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(txtZoneName, GroupLayout.DEFAULT_SIZE, 336, Short.MAX_VALUE))
                    .add(pZoneDetailsLayout.createSequentialGroup()
                        .add(pZoneDetailsLayout.createParallelGroup(GroupLayout.LEADING)
                            .add(lblAvailableRealms, GroupLayout.PREFERRED_SIZE, 111, GroupLayout.PREFERRED_SIZE)
                            .add(pZoneDetailsLayout.createSequentialGroup()
                                .add(jScrollPane1, GroupLayout.PREFERRED_SIZE, 173, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(pZoneDetailsLayout.createParallelGroup(GroupLayout.LEADING, false)
                                    .add(btnAddKey, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .add(btnRemoveKey, GroupLayout.DEFAULT_SIZE, 74, Short.MAX_VALUE))))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(pZoneDetailsLayout.createParallelGroup(GroupLayout.TRAILING)
                            .add(pZoneDetailsLayout.createSequentialGroup()
                                .add(lblZoneRealms)
                                .addPreferredGap(LayoutStyle.RELATED, 101, Short.MAX_VALUE))
                            .add(jScrollPane2, GroupLayout.DEFAULT_SIZE, 175, Short.MAX_VALUE))))
                .addContainerGap())
        );
        // Vertical: both scroll panes start at 198 pixels and may stretch, with Add and Remove
        // stacked at their top.
        pZoneDetailsLayout.setVerticalGroup(
            pZoneDetailsLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pZoneDetailsLayout.createSequentialGroup()
                .add(pZoneDetailsLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblZoneName)
                    .add(txtZoneName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(pZoneDetailsLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblAvailableRealms, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(lblZoneRealms))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pZoneDetailsLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(pZoneDetailsLayout.createSequentialGroup()
                        .add(btnAddKey, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(btnRemoveKey, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 198, Short.MAX_VALUE)
                    .add(jScrollPane2, GroupLayout.DEFAULT_SIZE, 198, Short.MAX_VALUE))
                .addContainerGap())
        );

        lblAvailableRealms.getAccessibleContext().setAccessibleName("");

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                cancelBtnAction(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(btnOK, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(btnCancel)
                        .add(4, 4, 4))
                    .add(pZoneDetails, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(20, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(pZoneDetails, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(btnOK, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                    .add(btnCancel, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // pack sizes the dialog once from these preferred sizes, and setResizable(false) keeps
        // that size.
        pack();
    }

    private void lstZoneMembersMouseClicked(MouseEvent evt)
    {
        // Only a click count of exactly 2 acts, so a triple click, which reports 3, does nothing.
        if (evt.getClickCount() == 2)
        {
            deselectRealm(evt);
        }
    }

    private void lstAvailableRealmsMouseClicked(MouseEvent evt)
    {
        if (evt.getClickCount() == 2)
        {
            selectRealm(evt);
        }
    }

    /**
     * Remove button path, which moves all selected members rather than just one.
     */
    private void btnRemoveKeyMouseClicked(MouseEvent evt)
    {
        deselectRealmNew(evt);
    }

    private void btnAddKeyMouseClicked(MouseEvent evt)
    {
        selectRealmNew(evt);
    }

    private void cancelBtnAction(ActionEvent evt)
    {
        CancelClicked();
    }

    private void okBtnAction(ActionEvent evt)
    {
        OkClicked();
    }
    /**
     * Assigned only in initComponents; the constructor's null test on btnOK covers a failure
     * before that assignment.
     */
    private JButton btnAddKey;
    private JButton btnCancel;
    private JButton btnOK;
    private JButton btnRemoveKey;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JLabel lblAvailableRealms;
    private JLabel lblZoneName;
    private JLabel lblZoneRealms;
    private JList lstAvailableRealms;
    private JList lstZoneMembers;
    private JPanel pZoneDetails;
    private JTextField txtZoneName;
}
