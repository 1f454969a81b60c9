/*
 * Shows a realm's security groups in a left-hand table and the members of the clicked group in a
 * right-hand table, with buttons that add or delete groups, add a user@host subject or another
 * group as a member, and delete members. The constructors build the widgets in jbInit. register
 * must then be called to create both table models, attach them to the tables and add click
 * listeners. A click on the groups table stores the group name and passes it to the members model,
 * and a click on the members table stores the member name. Each button action works on those
 * stored names through the realm's security group manager, which has both models as observers.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.nirvana.client.nSubject;
import com.zalvavio.nirvana.nAdminAPI.nInterface;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nSecurityGroup;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.nDefaultManager;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nSecurityGroupMembersTableModel;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nSecurityGroupTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class nSecurityGroupPanel extends nBaseAdminPanel implements TableModelListener
{
	BorderLayout borderLayout1 = new BorderLayout();
    nSecurityGroupTableModel myModel = null;
    nSecurityGroupMembersTableModel myModel2 = null;

    /**
     * Holds the object last passed to register with a non-null value; getNode hands it out only
     * when it is an nNode.
     */
    Object myChannel = null;

    /**
     * myBorder frames the whole panel; both borders take the title that reg chooses from the node
     * type.
     */
    TitledBorder myBorder,myBorder2;

    JPanel containerPanel       = new JPanel();
    JPanel groupsContainerPanel = new JPanel();
    JPanel usersContainerPanel  = new JPanel();
    BorderLayout borderLayout2  = new BorderLayout();
    JPanel Buttons              = new JPanel();
    JButton AddMember           = null;
    JButton DeleteMember        = null;
    JButton DeleteGroup         = null;
    JButton AddGroup            = null;
    JButton AddGroupToGroup     = null;


    JScrollPane jScrollPane1  = new JScrollPane();
    JScrollPane jScrollPane2  = new JScrollPane();

    /**
     * Title chosen by reg from the node type; null until then, so the borders start untitled.
     */
    String myName           = null;
    JLabel tickIcon         = null;
    JLabel blankIcon        = null;
    JLabel text;
    JTable myTable          = null;
    JTable myTable2         = null;
    /**
     * Indices last selected in either table, written by both AclSelectionListener instances, so it
     * reflects whichever table's selection changed last; empty when nothing is selected.
     */
    int[] selection = new int[0];
    
    /**
     * Name of the group last clicked in the groups table; null before any click and after a group
     * is deleted, and every button action except Add Group refuses to run while it is null.
     */
    private String currentGroup;
    /**
     * Realm whose security group manager every button action calls; set by the first constructor
     * or derived in constructTableModel.
     */
    private nRealmNode myRealm;
    /**
     * Name of the member last clicked in the members table; it is cleared whenever a group is
     * clicked, so Delete Member needs a member click made after the group was chosen.
     */
    private String currentMember;
    
    /**
     * Keeps the realm so that a later register with a non-realm node can build models for it;
     * widget setup errors are only printed.
     */
    public nSecurityGroupPanel(nRealmNode node)
    {
        super();
        myRealm = node;
        try{jbInit();}catch(Exception e){e.printStackTrace();}
    }

    /**
     * Leaves myRealm null, so the first register call must pass a realm node or a leaf node to
     * give the models a realm.
     */
    public nSecurityGroupPanel()
    {
        super();
        try{jbInit();}catch(Exception e){e.printStackTrace();}
    }

    /**
     * A realm node creates new models and adds them as observers of its security group manager.
     * Other node types return whatever myModel already holds; before any realm node they create
     * them for the realm the panel was made for, or else for a leaf node's own realm.
     */
    private nSecurityGroupTableModel constructTableModel(Object object)
    {
        // Example: registering a leaf node after a realm node keeps the realm's models, while
        // registering a second realm node replaces both models with ones for the new realm.
        if (object instanceof nRealmNode || myModel == null)
        {
            if (object instanceof nRealmNode) myRealm = (nRealmNode) object;
            else if (myRealm == null && object instanceof nLeafNode) myRealm = ((nLeafNode) object).getRealm();
            myModel = new nSecurityGroupTableModel(myRealm);
            myModel2 = new nSecurityGroupMembersTableModel(myRealm);
            // Registering the models as observers lets the manager notify them when groups and
            // members change.
            myRealm.getSecurityGroupManager().addObserver(myModel);
            myRealm.getSecurityGroupManager().addObserver(myModel2);
        }
        return myModel;
    }
    public ImageIcon getTabIcon()
    {
        return fIconLoader.loadSmallImageIcon("vcard.png");
    }



    /**
     * Both overloads share reg, which accepts any object and branches on its runtime type.
     */
    public void register(nNode node)
    {
        reg(node);
    }
    public void register(nInterface node)
    {
        reg(node);
    }
    
    /**
     * Takes the value of whichever cell was clicked, cast to String, as the group name; a point
     * outside every row or column gives -1 and is ignored.
     */
    private void handleMouseEvent(MouseEvent event)
    {
        int row = myTable.rowAtPoint(event.getPoint());
        int col = myTable.columnAtPoint(event.getPoint());
        if (row >= 0 && col >=0)
        {
            currentGroup = (String) myTable.getValueAt(row, col);
            // Clears the member so that Delete Member can't act on a member picked under the
            // previously selected group.
            currentMember = null;
            myModel2.setSelectedGroup(myTable.getValueAt(row, col));
        }
        
    }
    /**
     * Records the node and picks a border title by its type, then binds both tables to the current
     * models, adds click listeners and listens to the groups model. It depends on jbInit having
     * created the borders and tables first. With a null node, or one matching none of the types,
     * the title and models stay as they were before the call.
     */
    private void reg(Object node)
    {
        if (node != null)
        {
            myChannel = node;
            if (myChannel instanceof nLeafNode)
            {
                if (((nLeafNode) node).isChannel())
                {
                    myName = "Channel Access Control List";
                }
                else
                {
                    myName = "Queue Access Control List";
                }
                myModel = constructTableModel(node);
            }
            else if (node instanceof nRealmNode)
            {
                myName = "Realm Access Control List";
                myModel = constructTableModel(node);
                myRealm = (nRealmNode) node;
            }
            else if (node instanceof nInterface)
            {
                // An interface brings no realm of its own, so the models use the realm from the
                // constructor or an earlier registration.
                myName = "Interface Via Control List";
                myModel = constructTableModel(node);
            }
        }
        myBorder.setTitle(myName);
        myBorder2.setTitle(myName);
        // myModel2 is only assigned inside constructTableModel, so that call must come before this
        // binding.
        myTable2.setModel(myModel2);
        myTable.setModel(myModel);
        // The groups model keeps a reference to the table; the Add Member action reads and
        // restores the selected row through it.
        myModel.setTable(myTable);
        myTable.addMouseListener(new MouseAdapter()
            {
                // Clicks and releases both re-read the cell under the pointer, so the stored group
                // matches the cell where the button was let go.
                public void mouseClicked(MouseEvent event)
                {
                    handleMouseEvent(event);
                }
                public void mouseReleased(MouseEvent event)
                {
                    handleMouseEvent(event);
                }
                public void mouseDragged(MouseEvent event)
                {
                    handleMouseEvent(event);
                }
            });
        // Stores the clicked member name without touching currentGroup.
        myTable2.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent event)
            {
                int row = myTable2.rowAtPoint(event.getPoint());
                int col = myTable2.columnAtPoint(event.getPoint());
                if (row >= 0 && col >= 0)
                {
                    currentMember = (String) myTable2.getValueAt(row, col);
                }
            }
        });
        myModel.addTableModelListener(this);
    }

    /**
     * Does nothing; the manager's changes go to the two models directly, as they are its
     * observers.
     */
    public void update(Observable observable, Object obj)
    {
    }


    /**
     * Must follow a register call, since it dereferences myModel. Observers are removed before the
     * fields are nulled, because deleteObserver needs the same instances that were added.
     */
    public void deregister()
    {
        myModel.removeTableModelListener(this);
        if (myRealm != null)
        {
            myRealm.getSecurityGroupManager().deleteObserver(myModel);
            myRealm.getSecurityGroupManager().deleteObserver(myModel2);
        }
        myModel.dispose();
        myModel = null;
        myModel2 = null;
        myTable = null;
        myChannel = null;
    }

    public String getName()
    {
        return "Groups";
    }
    /**
     * Returns null after deregister and for a registered object that is not an nNode.
     */
    public nNode getNode()
    {
        if ( myChannel instanceof nNode)
        {
            return (nNode)myChannel;
        }
        return null;
    }

    /**
     * Builds all widgets and wiring once per panel, before any register call, so titles are still
     * null here and the tables get their models only in reg. tickIcon is created first because
     * nTableCellEditor reads its icon.
     */
    void jbInit() throws Exception
    {
        tickIcon = new JLabel(fIconLoader.loadSmallImageIcon("tick.png"));
        ImageIcon deleteIcon = fIconLoader.loadSmallImageIcon("delete.png");
        ImageIcon addIcon = fIconLoader.loadSmallImageIcon("add.png");
        
        AddMember = new JButton("Add Member", addIcon);
        DeleteMember = new JButton("Delete Member", deleteIcon);
        DeleteGroup = new JButton("Delete Group", deleteIcon);
        AddGroupToGroup =new JButton("Add Group To Group", addIcon);
        AddGroup = new JButton("Add Group", addIcon);
      
        blankIcon = new JLabel("");
        text = new JLabel("Text");
        myBorder = new TitledBorder(BorderFactory.createEtchedBorder(fIconLoader.getBorderHighlightColor(),fIconLoader.getBorderShadowColor()),"");
        myBorder2 = new TitledBorder(BorderFactory.createEtchedBorder(fIconLoader.getBorderHighlightColor(),fIconLoader.getBorderShadowColor()),"");
        this.setBorder(myBorder);
        this.setLayout(borderLayout1);
        containerPanel.setLayout(borderLayout2);
        AddMember.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                AddMember_actionPerformed(e);
            }
        });
        DeleteMember.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                DeleteMember_actionPerformed(e);
            }
        });
        AddGroup.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                AddGroup_actionPerformed(e);
            }
        });
        AddGroupToGroup.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                AddGroupToGroup_actionPerformed(e);
            }
        });
        DeleteGroup.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                DeleteGroup_actionPerformed(e);
            }
        });
       
        // With a row count of one, GridLayout ignores the column count and gives each added button
        // its own column, so all five sit in one row; in view-only mode no buttons are added at
        // all.
        Buttons.setLayout(new GridLayout(1,4));
        if (!nDefaultManager.isViewOnly)
        {
            Buttons.add(AddGroup, null);
        }
        if (!nDefaultManager.isViewOnly)
        {
            Buttons.add(DeleteGroup, null);
        }
        if (!nDefaultManager.isViewOnly)
        {
            Buttons.add(AddGroupToGroup, null);
        }
        if (!nDefaultManager.isViewOnly)
        {
            Buttons.add(AddMember, null);
        }
        if (!nDefaultManager.isViewOnly)
        {
            Buttons.add(DeleteMember, null);
        }
        
        myTable2 = new JTable();
        myTable2.setRowSelectionAllowed(true);
        myTable2.setAutoCreateColumnsFromModel(true);
        ListSelectionModel listMod2=myTable2.getSelectionModel();
        listMod2.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Each table gets its own listener bound to its own selection model, but both write the
        // shared selection field.
        listMod2.addListSelectionListener(new AclSelectionListener(listMod2));
        myTable2.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        jScrollPane2.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        jScrollPane2.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
        myBorder2.setTitle(myName);
        myTable2.setBorder(BorderFactory.createLineBorder(Color.black));
        // Boolean cells in either table are edited with a centred checkbox showing the tick icon.
        myTable2.setDefaultEditor(Boolean.class, new nTableCellEditor());
        
        myTable = new JTable();
        myTable.setRowSelectionAllowed(true);
        myTable.setAutoCreateColumnsFromModel(true);
        ListSelectionModel listMod=myTable.getSelectionModel();
        listMod.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        listMod.addListSelectionListener(new AclSelectionListener(listMod));
        myTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        jScrollPane1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        jScrollPane1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
        myBorder.setTitle(myName);
        myTable.setBorder(BorderFactory.createLineBorder(Color.black));
        myTable.setDefaultEditor(Boolean.class, new nTableCellEditor());

        containerPanel.add(Buttons,  BorderLayout.SOUTH);
        groupsContainerPanel.add(jScrollPane1, BorderLayout.CENTER);
        usersContainerPanel.add(jScrollPane2, BorderLayout.CENTER);
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                jScrollPane1,
                jScrollPane2);
        // The groups table starts 300 pixels wide and the members table takes the rest.
        splitPane.setDividerLocation(300);
        containerPanel.add(splitPane, BorderLayout.CENTER);
        
        jScrollPane1.getViewport().add(myTable, null);
        jScrollPane1.setViewportView(myTable);
        jScrollPane2.getViewport().add(myTable2, null);
        jScrollPane2.setViewportView(myTable2);
        this.add(containerPanel, BorderLayout.CENTER);
    }

    public void tableChanged(TableModelEvent e)
    {
    }
    /**
     * Turns each finished selection change into the array of selected indices and stores it in the
     * panel's selection field.
     */
    public class AclSelectionListener implements ListSelectionListener
    {
        ListSelectionModel myListSelectionModel = null;
        public AclSelectionListener(ListSelectionModel selectionModel)
        {
            myListSelectionModel=selectionModel;
        }
        public void valueChanged(ListSelectionEvent e)
        {
            // Events that are still adjusting, such as during a mouse drag, are skipped so only
            // the settled selection is recorded.
            if (e.getValueIsAdjusting())
            {
                return;
            }
            selection=getListSelectedPositions(
                    myListSelectionModel.getMinSelectionIndex()
                    ,myListSelectionModel.getMaxSelectionIndex());
            if (selection.length == 0)
            {
                return;
            }
        }

        /**
         * Scans only from the lowest to the highest selected index and keeps those still selected;
         * example: min 2 and max 5 with rows 2 and 5 selected gives a four-slot scratch array and
         * returns {2, 5}. With SINGLE_SELECTION the result holds at most one index, and -1 from
         * either bound gives an empty array.
         */
        public int[] getListSelectedPositions(int minSel,int maxSel)
        {
            if(minSel==-1||maxSel==-1)
            {
                return new int[0];
            }
            int[] tmp = new int[maxSel-minSel+1];
            int count=0;
            for (int i=minSel;i<=maxSel;i++)
            {
                if (myListSelectionModel.isSelectedIndex(i))
                {
                    tmp[count++]=i;
                }
            }
            // Copies into an array sized to the hits so callers can treat its length as the count.
            int[] retVal=new int[count];
            System.arraycopy(tmp,0,retVal,0,count);
            return retVal;
        }

    }

    /**
     * Checkbox editor for Boolean columns; it needs tickIcon already set, which jbInit does before
     * creating any editor.
     */
    public class nTableCellEditor extends DefaultCellEditor
    {
        public nTableCellEditor()
        {
            super(new JCheckBox(tickIcon.getIcon()));
            ((JCheckBox)getComponent()).setHorizontalAlignment(SwingConstants.CENTER);
        }
    }
    /**
     * Adds a user@host subject to the selected group. Input is split at the first '@' and both
     * halves are trimmed, so ' ann @ srv ' becomes 'ann@srv' and 'a@b@c' gives user 'a' and host
     * 'b@c'. A cancelled dialog returns null and ends quietly; format problems get an error
     * dialog, while a missing group and manager failures go to the exception dialog.
     */
    void AddMember_actionPerformed(ActionEvent e)
    {
        try
        {
            // The selected row is read before the dialogs so the same group row can be reselected
            // once the member is registered.
            int lastSelectedRow = myModel.getTable().getSelectedRow();
            if (currentGroup == null)
            {
                throw new Exception("No group currently selected, please select one.");
            }
            String subject = JOptionPane.showInputDialog(this, "Please enter user@host",
                    "Add subject dialog", JOptionPane.WARNING_MESSAGE);
            if (subject == null)
            {
                return;
            }
            if (subject.indexOf('@') == -1)
            {
                JOptionPane.showMessageDialog(this, "You must enter in the format of user@host",
                        "Add error dialog", JOptionPane.ERROR_MESSAGE);
                return;
            }
            int amp = subject.indexOf('@');
            String user = subject.substring(0,amp).trim();
            String host = subject.substring(amp+1).trim();
            if (user.length() == 0 || host.length() == 0)
            {
                JOptionPane.showMessageDialog(this, "User name or host invalid, must be at least one character",
                        "Add error dialog", JOptionPane.ERROR_MESSAGE);
                return;
            }
            myRealm.getSecurityGroupManager().registerGroupMember(currentGroup, new nSubject(user+"@"+host));
            myModel.getTable().setRowSelectionInterval(lastSelectedRow,lastSelectedRow);
        }
        catch(Exception ex)
        {
            nDialogHelper.getExceptionDialog(ex, "Groups Exception");
        }
    }
    /**
     * Needs both a group and a member clicked, asks for confirmation, and removes the member by
     * name; No or closing the dialog lands in the default branch and changes nothing.
     */
    void DeleteMember_actionPerformed(ActionEvent e)
    {
        try
        {
            if (currentGroup == null)
            {
                throw new Exception("No group currently selected, please select one.");
            }
            if (currentMember == null)
            {
                throw new Exception("No group member currently selected, please select one.");
            }
            int dialogButton = JOptionPane.YES_NO_OPTION;
            int answer = JOptionPane.showConfirmDialog(this, "Click 'Yes' to confirm deletion of "+currentMember+" from "+currentGroup+", Or No to cancel?",
                    "Delete subject dialog", dialogButton);
            switch(answer)
            {
                case JOptionPane.YES_OPTION:
                {
                    myRealm.getSecurityGroupManager().removeSecurityGroupMember(currentGroup, currentMember);
                }
                default:break;
            }
        }
        catch(Exception ex)
        {
            nDialogHelper.getExceptionDialog(ex, "Groups Exception");
        }
    }
    
    /**
     * Creates a group from the trimmed name and needs no selection; a cancelled dialog returns
     * quietly and a blank name gets an error dialog. Only the registration call sits inside the
     * try, so its failures are shown in the exception dialog.
     */
    void AddGroup_actionPerformed(ActionEvent e)
    {
        String subject = JOptionPane.showInputDialog(this, "Please enter a group name", "Add group dialog", JOptionPane.WARNING_MESSAGE);
        if (subject == null)
        {
            return;
        }
        subject = subject.trim();
        if (subject.length() == 0)
        {
            JOptionPane.showMessageDialog(this, "Group name or host invalid, must be at least one character", "Add error dialog", JOptionPane.ERROR_MESSAGE);
            return;
        }
        try
        {
            myRealm.getSecurityGroupManager().registerSecurityGroup(new nSecurityGroup(subject));
        }
        catch(Exception ex)
        {
            nDialogHelper.getExceptionDialog(ex, "Groups Exception");
        }
    }
    
    /**
     * Offers every group name in a selection list, the selected group included, with the first
     * name preselected, and registers the chosen one as a member of the selected group. Cancelling
     * returns null and adds nothing. The chosen name is wrapped in a new nSecurityGroup rather
     * than the instance held by the manager.
     */
    void AddGroupToGroup_actionPerformed(ActionEvent e)
    {
        try
        {
            if (currentGroup == null)
            {
                throw new Exception("No group currently selected, please select one.");
            }
            String[] s = new String[myRealm.getSecurityGroupManager().getGroups().size()];
            int count=0;
            Iterator<nSecurityGroup> groups = myRealm.getSecurityGroupManager().getGroups().iterator();
            while(groups.hasNext())
            {
                s[count] = groups.next().getName();
                count++;
            }
            Object[] possibleValues = s;
            Object selectedValue = JOptionPane.showInputDialog(this,
                    "Please select a group:", "Group Selection",
                        JOptionPane.PLAIN_MESSAGE, null,
                        possibleValues, possibleValues[0]);
            if (selectedValue != null)
            {
                myRealm.getSecurityGroupManager().registerGroupMember(currentGroup, new nSecurityGroup((String)selectedValue));
            }
        }
        catch(Exception ex)
        {
            nDialogHelper.getExceptionDialog(ex, "Groups Exception");
        }
    }
    
    /**
     * After a confirmed deletion both stored names are cleared, so group and member actions need a
     * fresh click before they run again.
     */
    void DeleteGroup_actionPerformed(ActionEvent e)
    {
        try
        {
            if (currentGroup == null)
            {
                throw new Exception("No group currently selected, please select one.");
            }
            int dialogButton = JOptionPane.YES_NO_OPTION;
            int answer = JOptionPane.showConfirmDialog(this, "Click 'Yes' to confirm delete of "+currentGroup+", Or No to cancel?",
                    "Delete Group Dialog", dialogButton);
            switch(answer)
            {
                case JOptionPane.YES_OPTION:
                {
                    myRealm.getSecurityGroupManager().deregisterSecurityGroup(currentGroup);
                    currentGroup = null;
                    currentMember = null;
                }
                default:break;
            }
        }
        catch(Exception ex)
        {
            nDialogHelper.getExceptionDialog(ex, "Groups Exception");
        }
    }
}
