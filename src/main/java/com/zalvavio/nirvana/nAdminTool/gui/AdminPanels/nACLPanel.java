/*
 * Shows and edits the access control entries of a channel, queue, realm or interface node in a
 * Swing table. The constructor only sets the tooltip and builds the buttons, table and tabs;
 * register then picks a table model by node type, binds it to the table and listens to it. Any
 * model change event enables Apply and Cancel; Apply commits and Cancel aborts, and both disable
 * the buttons again. deregister disposes the model and drops the table and node, so a panel must
 * be registered before its buttons are used. Add Group choices come from a security group manager
 * taken from the node's realm or passed in for interfaces.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.jidesoft.swing.JideTabbedPane;
import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.nirvana.nAdminAPI.nACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nInterface;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nSecurityGroup;
import com.zalvavio.nirvana.nAdminAPI.nSecurityGroupManager;
import com.zalvavio.nirvana.nAdminTool.gui.nDefaultManager;
import com.zalvavio.nirvana.nAdminTool.gui.renderers.nACLTableCellRenderer;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nACLTableModel;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nChannelACLTableModel;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nInterfaceACLTableModel;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nQueueACLTableModel;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nRealmACLTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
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
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

/**
 * Admin panel responsible for the access control list model of a channel, queue, realm or interface
 */
public class nACLPanel extends nBaseAdminPanel implements TableModelListener
{
	private final  BorderLayout borderLayout1 = new BorderLayout();
	/**
	 * Current table model; set during register, cleared by deregister, and used by every button
	 * handler.
	 */
	private  nACLTableModel myModel = null;
	/**
	 * Registered node; its type decides the model class, the tab name and the tooltip.
	 */
	private  Object myChannel = null;
	private final  JPanel containerPanel = new JPanel();
	private final  BorderLayout borderLayout2 = new BorderLayout();
	private final  JPanel Buttons = new JPanel();
	private  JButton Apply = null;
	private  JButton Cancel = null;
	/**
	 * Kept as a field so constructTableModel can take it back out of Buttons for interface nodes.
	 */
	private JButton addGroup;
	private final  JScrollPane jScrollPane1 = new JScrollPane();
	private String myName;
	/**
	 * Used only as a holder for the tick icon that nTableCellEditor puts on its check box.
	 */
	private JLabel tickIcon;
	private JTable myTable;
	private int[] selection = new int[] {};
	/**
	 * Source of the group names offered by Add Group.
	 */
	private nSecurityGroupManager mySecurityGroupManager;
	
	/**
	 * This panel shows ACLs for a node
	 * @param node to show ACL for
	 */
	public nACLPanel(Object node)
	{
		super();
		// The node is not registered here, so myModel stays null until register is called; an
		// exception is printed and leaves the panel only partly built.
		try
		{
			setCustomToolTip(node);
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * A leaf node gets a channel or queue model by isChannel and takes its group manager from its
	 * realm; a realm gets a realm model and its own manager. An interface keeps any existing
	 * model, and any other type returns the current model unchanged.
	 */
	private nACLTableModel constructTableModel(Object myChannel) 
	{
		if( myChannel instanceof nLeafNode)
		{
			mySecurityGroupManager = ((nLeafNode)myChannel).getRealm().getSecurityGroupManager();
			if(((nLeafNode)myChannel).isChannel()) 
			{
				myModel = new nChannelACLTableModel((nLeafNode)myChannel);
			}
			else
			{
				myModel = new nQueueACLTableModel((nLeafNode)myChannel);
			}
		}
		else if (myChannel instanceof nRealmNode)
		{
			mySecurityGroupManager = ((nRealmNode)myChannel).getSecurityGroupManager();
			myModel = new nRealmACLTableModel((nRealmNode)myChannel);
		}
		else if (myChannel instanceof nInterface)
		{
			// The manager is not set on this path; register(nInterface, nSecurityGroupManager)
			// supplies it.
			if(myModel == null)
				myModel = new nInterfaceACLTableModel((nInterface)myChannel);
			if (addGroup != null)
			{
				Buttons.remove(addGroup);
			}
		}
		return myModel;
	}
	public ImageIcon getTabIcon()
	{
		return fIconLoader.loadSmallImageIcon("key.png");
	}

	public void register(nNode node)
	{
		reg(node);
	}
	
	/**
	 * A null node keeps the previous node and model but the table is still rebound to that model
	 * below.
	 */
	private void reg(Object myChannel) 
	{
		if (myChannel != null) 
		{
			this.myChannel = myChannel;
			if( myChannel instanceof nLeafNode) 
			{
				if(((nLeafNode)myChannel).isChannel()) 
				{
					myName = "Channel Access Control List";
				}
				else 
				{
					myName = "Queue Access Control List";
				}
				myModel = constructTableModel(myChannel);
			}
			else if( myChannel instanceof nRealmNode) 
			{
				myName = "Realm Access Control List";
				myModel = constructTableModel(myChannel);
			}
			else if( myChannel instanceof nInterface) 
			{
				myName = "Interface Via Control List";
				if (myModel == null)
				{
					myModel = constructTableModel(myChannel);
				}
			}
		}
		// With auto-created columns on, setModel rebuilds the columns, so renderers and widths
		// must be set after it or they would be discarded.
		myTable.setModel(myModel);
		myModel.setTable(myTable);
		// This listener is what enables Apply and Cancel when the model changes.
		myModel.addTableModelListener(this);
		for( int i = 0;i < myTable.getColumnCount(); i++) 
		{
			nACLTableCellRenderer renderer = new nACLTableCellRenderer(myModel);
			myTable.getColumnModel().getColumn(i).setCellRenderer(renderer);
		}
		// Widths are read by column index, so getColumnWidths must hold at least getColumnCount
		// entries.
		int size10 = myModel.getColumnCount();
		int[] width10 = myModel.getColumnWidths();
		for( int i = 0;i < size10; i++) 
		{
			TableColumn column = myTable.getColumnModel().getColumn(i);
			column.setMinWidth(width10[i]);
			column.setPreferredWidth(width10[i]);
		}
	}

	public void update(Observable o, Object arg)
	{

	}

	/**
	 * After this the panel holds no model or table and must be registered again before use.
	 */
	public void deregister()
	{
		if( myModel!=null ) 
		{
			myModel.removeTableModelListener(this);
			myModel.dispose();
		}
		myModel = null;
		myTable = null;
		myChannel = null;
	}

	/**
	 * A leaf node that is neither channel nor queue leaves the tooltip as it was.
	 */
	private void setCustomToolTip(Object myChannel) {
		if (myChannel != null) 
		{
			if( myChannel instanceof nRealmNode) 
			{
				setToolTipText("This panel shows and manages ACLS " +
				"for the selected Universal Messaging Realm");
			}
			else
			{
				if(myChannel instanceof nLeafNode)	
				{
					if(((nLeafNode)myChannel).isChannel())
						setToolTipText("This panel shows and manages ACLS " +
						"for the selected channel");
					else if(((nLeafNode)myChannel).isQueue())
						setToolTipText("This panel shows and manages ACLS " +
						"for the selected queue");
				}
				else
				{
					setToolTipText("This panel shows and manages ACLS " +
					"for the selected Universal Messaging resource");
				}
			}
		}
		else
		{
			setToolTipText("This panel shows and manages ACLS " +
			"for the selected Universal Messaging resource");
		}
	}
	/**
	 * Gives the tab label: "VIA" for an interface, otherwise "ACL", including before any register
	 * call.
	 */
	public String getName() 
	{
		if (myChannel instanceof nInterface)
			return "VIA";
		else
			return "ACL";
	}

	/**
	 * Returns the node that this panel is displaying
	 * @return the node, or null if the displayed object is not a node
	 */
	public nNode getNode()
	{
		// Refreshes the tooltip as a side effect before returning the node.
		setCustomToolTip(myChannel);
		if( myChannel instanceof nNode) 
		{
			return (nNode)myChannel;
		}
		return null;
	}
	/**
	 * Initialise gui components
	 */
	void jbInit() 
	{
		// Created first because the nTableCellEditor built further down reads its icon in its
		// constructor.
		tickIcon=new JLabel(fIconLoader.loadSmallImageIcon("tick.png"));
	    
		ImageIcon crossIcon=fIconLoader.loadSmallImageIcon("delete.png");
		
		// The add icon, shared by the Add and Add Group buttons.
		ImageIcon delIcon=fIconLoader.loadSmallImageIcon("add.png");
		ImageIcon cancelIcon = fIconLoader.loadSmallImageIcon("thumb_down.png");
		ImageIcon applyIcon=fIconLoader.loadImageIcon("thumb_up.png");
		Apply = new JButton("Apply",applyIcon);
		Apply.setName("apply");
		Cancel = new JButton("Cancel",cancelIcon);
		Cancel.setName("cancel");
		JButton delButton = new JButton("Delete",crossIcon);
		JButton addButton = new JButton("Add",delIcon);
		addButton.setName("addSubject");
		addGroup = new JButton("Add Group",delIcon);
		addGroup.setName("addGroup");
		TitledBorder titledBorder1 
			= new TitledBorder(BorderFactory.createEtchedBorder(fIconLoader.getBorderHighlightColor(), fIconLoader.getBorderShadowColor())
					, "");
		this.setBorder(titledBorder1);
		this.setLayout(borderLayout1);
		containerPanel.setLayout(borderLayout2);
		Apply.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Apply_actionPerformed(e);
			}
		});
		Cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Cancel_actionPerformed(e);
			}
		});
		addButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Add_actionPerformed(e);
			}
		});
		delButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Delete_actionPerformed(e);
			}
		});
		
		addGroup.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				AddGroup_actionPerformed(e);
			}
		});
		Buttons.setLayout(new GridLayout(1,4));
		// In view-only mode no buttons are shown, but Apply and Cancel still exist so tableChanged
		// can toggle them.
		if(!nDefaultManager.isViewOnly)Buttons.add(addButton,null);
		if(!nDefaultManager.isViewOnly)Buttons.add(delButton,null);
		if(!nDefaultManager.isViewOnly)Buttons.add(addGroup,null);
		if(!nDefaultManager.isViewOnly)Buttons.add(Apply,null);
		if(!nDefaultManager.isViewOnly)Buttons.add(Cancel,null);
		// Both stay disabled until the model reports a change.
		Apply.setEnabled(false);
		Cancel.setEnabled(false);

		myTable = new JTable();
		myTable.setRowSelectionAllowed(true);
		myTable.setAutoCreateColumnsFromModel(true);
		// Resizing is off so the model's column widths hold and the horizontal scroll bar scrolls
		// wide tables.
		myTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		jScrollPane1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		jScrollPane1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		titledBorder1.setTitle(myName);
		myTable.setBorder(BorderFactory.createLineBorder(Color.black));
		// Boolean cells are edited with the centred tick check box.
		myTable.setDefaultEditor(Boolean.class,new nTableCellEditor());
		containerPanel.add(Buttons, BorderLayout.SOUTH);
		containerPanel.add(jScrollPane1, BorderLayout.CENTER);
		jScrollPane1.getViewport().add(myTable, null);
		jScrollPane1.setViewportView(myTable);
		JPanel groupsPanel  = new JPanel();

		containerPanel.add(Buttons, BorderLayout.SOUTH);
		containerPanel.add(jScrollPane1, BorderLayout.CENTER);
		add(containerPanel,BorderLayout.CENTER);
		JideTabbedPane tabs = getTabbedPane();
		tabs.setName("tabs");
		tabs.addTab("Subjects", containerPanel);
		// The Groups tab holds an empty panel.
		tabs.addTab("Groups", groupsPanel);
		this.add(tabs,BorderLayout.CENTER);

	}
	
	void Apply_actionPerformed(ActionEvent e) 
	{
		// Writes pending edits through the model, then disables both buttons until the next
		// change.
		myModel.commit();
		Apply.setEnabled(false);
		Cancel.setEnabled(false);
	}	
	void Cancel_actionPerformed(ActionEvent e) 
	{
		myModel.abort();
		Apply.setEnabled(false);
		Cancel.setEnabled(false);
	}
	void Add_actionPerformed(ActionEvent e) 
	{
		String inputValue = JOptionPane.showInputDialog(this,"Please enter user@host", "Add subject dialog", JOptionPane.QUESTION_MESSAGE);
		if( inputValue==null) 
			return;
		
		if(inputValue.indexOf('@') == -1)
		{
			myModel.add(new nSecurityGroup(inputValue));
			return;
		}
		int pos = inputValue.indexOf('@');
		String subject = inputValue.substring(0,pos).trim();
		String host = inputValue.substring(pos+1).trim();

		if( subject.length()==0 || host.length()==0 ) 
		{
			JOptionPane.showMessageDialog(this,"User name or host invalid, must be at least one character"
					, "Add error dialog", JOptionPane.ERROR_MESSAGE);
		}
		else
		{
			myModel.add(subject,host);
		}
	}
	void AddGroup_actionPerformed(ActionEvent e) 
	{
		// Names are copied in the manager's iteration order; the first is the default choice, or
		// none when there are no groups.
		String[] choices = new String[mySecurityGroupManager.getGroups().size()];
		int x = 0;
		for (Iterator iterator = mySecurityGroupManager.getGroups().iterator(); iterator.hasNext();)
		{
			choices[x] = ((nSecurityGroup) iterator.next()).getName();
			x++;
		}
		String s = (String)JOptionPane.showInputDialog(
                this,
                "Please select a group:",
                "Group Selection",
                JOptionPane.PLAIN_MESSAGE,
                null,
                choices,
                choices.length > 0 ? choices[0] : null);
		// The chosen name is looked up again, so an entry is only added if the group still exists;
		// failures from createACLEntry are printed and nothing is added.
		if((s != null) && (mySecurityGroupManager.getGroup(s) != null)) 
		{
			try
			{
				myModel.add(myModel.createACLEntry(mySecurityGroupManager.getGroup(s)));
			} catch (Exception e1)
			{
				e1.printStackTrace();
			}
		}
	}
	void Delete_actionPerformed(ActionEvent e) 
	{
		// Entries are collected before any delete, with view rows converted to model indices, so
		// sorting or index shifts during deletion cannot pick the wrong rows.
		int[] sel = myTable.getSelectedRows();
		ArrayList entries = new ArrayList();
		if(sel != null && sel.length > 0)
		{
			for (int i : sel)
			{
				int modelIndex = myTable.convertRowIndexToModel(i);
				entries.add((nACLEntry) myModel.elementAt(modelIndex));
			}
			int result = JOptionPane.showConfirmDialog(this, "Click 'Yes' to confirm delete of selected entries, Or No to cancel?"
					,"Delete subject dialog", JOptionPane.YES_NO_OPTION);
			// Closing the dialog returns CLOSED_OPTION, which matches neither case, so nothing is
			// deleted.
			switch( result ) 
			{
				case JOptionPane.YES_OPTION: 
					for (Iterator iterator = entries.iterator(); iterator.hasNext();)
					{
						myModel.delete((nACLEntry) iterator.next());
					}
					// This fires only when entries were deleted. It arrives as an UPDATE event, so
					// tableChanged enables Apply and Cancel.
					myModel.fireTableDataChanged();
					break;
				case JOptionPane.NO_OPTION:
					break;
			}
		}
	}
	 
	/**
	 * Cell editor showing boolean cells as a centred tick check box
	 */
	public class nTableCellEditor extends DefaultCellEditor
	{
        /**
         * Boolean editor whose check box shows the tick icon, centred in the cell.
         */
        public nTableCellEditor()
        {
        	
        	super(new JCheckBox(tickIcon.getIcon()));
            ((JCheckBox)getComponent()).setHorizontalAlignment(JCheckBox.CENTER);
        }
        
    } 
	public void tableChanged(TableModelEvent e)
	{
		// These are all the event types TableModelEvent defines, so any model change enables Apply
		// and Cancel.
		switch( e.getType() ) 
		{
			case TableModelEvent.DELETE: 
			case TableModelEvent.INSERT: 
			case TableModelEvent.UPDATE:
			{
				Apply.setEnabled(true);
				Cancel.setEnabled(true);
				break;
			}
		}
	}

	public void register(nInterface interf, nSecurityGroupManager secGroupMgr)
	{
		// Set before reg because constructTableModel takes no group manager from an interface
		// node.
		mySecurityGroupManager = secGroupMgr;
		reg( interf);
		
	}

}
