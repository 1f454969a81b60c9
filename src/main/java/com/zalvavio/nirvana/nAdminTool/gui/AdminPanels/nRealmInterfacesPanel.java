/*
 * Shows a realm's network interfaces as a table, with a detail panel under it for the selected
 * row. register loads the realm's interface list into an nInterfaceTableModel and then observes
 * the interface manager. Manager notifications reach update, which hands them to doUpdate on the
 * Swing thread to add or drop rows. The table and buttons drive add, delete, start, stop, apply
 * and cancel through the same manager. The UI is built only once, on the first register call.
 * Later calls swap in a new model.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.zalvavio.foundation.gui.GradientPanel;
import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.gui.table.fSortableTableModel;
import com.zalvavio.nirvana.nAdminAPI.nBaseAdminException;
import com.zalvavio.nirvana.nAdminAPI.nInterface;
import com.zalvavio.nirvana.nAdminAPI.nInterfaceStatus;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.interfaces.nDataContainer;
import com.zalvavio.nirvana.nAdminTool.gui.interfaces.nInterfaceSelectionListener;
import com.zalvavio.nirvana.nAdminTool.gui.interfaces.nInterfaceTableModel;
import com.zalvavio.nirvana.nAdminTool.gui.interfaces.nStatusCellRenderer;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Implements Observer to receive the interface manager's add and remove notices, and
 * TableModelListener for its own model.
 */
public class nRealmInterfacesPanel extends nBaseAdminPanel implements Observer,
		TableModelListener, nRealmInterfacesPanelInterface
{
	/**
	 * Realm being shown. It is null before register and after deregister, and it is kept so the
	 * observer can later be removed from the right manager.
	 */
	private nRealmNode myNode = null;
	/**
	 * Declared as the sortable base type, but register always builds an nInterfaceTableModel,
	 * which the casts in setPanelForInterface, apply and cancel depend on.
	 */
	private fSortableTableModel myModel = null;
	/**
	 * Statuses added in step with the model rows; doUpdate looks entries up here by name when an
	 * interface is removed.
	 */
	private final ArrayList<nInterfaceStatus> myInterfaces = new ArrayList<nInterfaceStatus>();

	private final JButton add_button = new JButton();
	private final JButton remove_button = new JButton();
	/**
	 * Row selection listener made in jbInit. While it is null the UI has not been built, and Apply
	 * and Cancel use it to find the selected row.
	 */
	private nInterfaceSelectionListener listener = null;

	private final BorderLayout borderLayout4 = new BorderLayout();
	private final JScrollPane myScrollPane = new JScrollPane();
	private final JTable myTable = new JTable();
	private final GradientPanel myDetailPanel = new GradientPanel();

    /**
     * Both start disabled in jbInit and are switched only through enableApplyButton and
     * enableCancelButton.
     */
    private final JButton Cancel = new JButton();
    private final JButton Apply = new JButton();

	public nRealmInterfacesPanel()
	{
		super();
	}
	
	public void register(nNode node)
	{
        // The node must be an nRealmNode, or this cast throws ClassCastException.
        final nRealmNode rnode = (nRealmNode) node;

		// Detach from the previously shown realm first, so its notifications no longer change this
		// panel.
		if (myNode!=null)
		{
            myNode.getInterfaceManager().deleteObserver(this);
            myNode=null;
	    }
        myNode=rnode;
		
		// A new model on every call; setModel below replaces the table's old one.
		myModel = new nInterfaceTableModel();
		// Any failure while loading is reported and leaves the model with the rows loaded so far.
		try
		{
			Vector lst = myNode.getInterfaceManager().getInterfaces();
			for (int i = 0; i < lst.size(); i++)
			{
				nDataContainer data = new nDataContainer(
						(nInterfaceStatus) lst.elementAt(i), this, myTable,myNode,myModel);
				myInterfaces.add((nInterfaceStatus) lst.elementAt(i));
				myModel.add(data);
				myModel.fireTableDataChanged();
			}
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(this,"Error loading interfaces : "+ex,"Interface Error",JOptionPane.ERROR_MESSAGE);
		}
		// Registered only after the initial load, so later adds and removals arrive through
		// update(). A realm whose interface manager failed to load has none to observe.
		if (myNode.getInterfaceManager() != null)
		{
			myNode.getInterfaceManager().addObserver(this);
		}
		
		// The model is given the table and the table the model, because data containers and
		// renderers work with both.
		myModel.addTableModelListener(this);
		myTable.getTableHeader().setReorderingAllowed(false);		
		myTable.setModel(myModel);
		myModel.setTable(myTable);
		// Only the first register builds the components. Later calls just install renderers bound
		// to the new model.
		if (listener == null)
		{
			jbInit();
		}
		else
		{
			myTable.setDefaultRenderer(JButton.class, new nStatusCellRenderer(myModel, this));
			myTable.setDefaultRenderer(String.class, new nStatusCellRenderer(myModel, this));
		}
		// With at least one row, the first row is selected and shown. With none, the detail panel
		// keeps whatever it showed before.
		if (myModel.size()>0)
		{
		  setPanelForInterface(0);
		}
		myTable.setColumnSelectionAllowed(false);
		myTable.setRowSelectionAllowed(true); 
		if (myModel.size()>0)
		{
			myTable.setRowSelectionInterval(0, 0);
		}
	}
	
	public void deregister()
	{
		// Only stops notifications; the table keeps its rows until the next register.
		if (myNode != null)
		{
			myNode.getInterfaceManager().deleteObserver(this);
			myNode = null;
		}
	}
	
	/**
	 * Replaces the detail panel's content with the configuration panel held by the data container
	 * at model index i. register and doUpdate both pass 0.
	 */
	public void setPanelForInterface(int i)
	{
		nDataContainer container = ((nInterfaceTableModel) myModel)
				.getDataAt(i);
		myDetailPanel.removeAll();
		Component comp = container.getStatusConfigPanel();
		myDetailPanel.add(comp, null);
		repaint();
		comp.validate();
		comp.repaint();
	}

	public ImageIcon getTabIcon()
	{
		return fIconLoader.loadSmallImageIcon("networking_green.png");
	}

	public String getName()
	{
		// Setting the tooltip is a side effect of every getName call.
		setToolTipText("This panel shows the network interfaces available on the selected Universal Messaging Realm");
		return "Interfaces";
	}

	public void enableRemoveButton(boolean state)
	{
		this.remove_button.setEnabled(state);
	}
	public void enableApplyButton(boolean state)
	{
		this.Apply.setEnabled(state);
	}
	public void enableCancelButton(boolean state)
	{
		this.Cancel.setEnabled(state);
	}
    
	/**
	 * Observer calls can come from any thread, so the work is passed to the Swing thread, where
	 * the model and table are changed.
	 */
	public void update(final Observable obs, final Object obj)
	{
		SwingUtils.runOnEventDispatchThread(new Runnable() {
				public void run() { doUpdate(obs, obj); 
				}});
	}
	
	/**
	 * An nInterfaceStatus argument means an interface was added. A String is the name of a removed
	 * interface. Any other object is ignored.
	 */
	private void doUpdate(Observable obs, Object obj)
	{
		if (obj instanceof nInterfaceStatus)
		{
			nDataContainer container = new nDataContainer(
					(nInterfaceStatus) obj, this, myTable,myNode, myModel);
			myInterfaces.add((nInterfaceStatus) obj);
			myModel.add(container);
			myModel.fireTableDataChanged();
		}
		if (obj instanceof String)
		{
			// remove interface Event
			String name = (String) obj;
			// Only the first entry with a matching name is removed from each list.
			for (int c = 0; c < myInterfaces.size(); c++)
			{
				nInterfaceStatus interfced = myInterfaces
						.get(c);
				if (interfced.getInterface().getName().equals(name))
				{
					myInterfaces.remove(c);
					break;
				}
			}
			for (int c = 0; c < myModel.size(); c++)
			{
				nDataContainer container = (nDataContainer) myModel
						.elementAt(c);
				if (container.getName().equals(name))
				{

					myModel.remove(container);
					break;
				}
			}
			myModel.fireTableDataChanged();
		    // After a removal the detail panel switches to the first row.
		    setPanelForInterface(0);
		}
	}

	/**
	 * Opens the creation dialog. A missing "INTERFACE" entry means the user gave no interface.
	 * This method never touches the table; new rows arrive through doUpdate.
	 */
	void add_button_pressed(ActionEvent e)
	{
		Hashtable h = nDialogHelper.getInterfaceCreationDialog(myNode);
		nInterface ninter = (nInterface) h.get("INTERFACE");
		if (ninter==null)
		{
			return;
		}
		try
		{
			myNode.getInterfaceManager().addInterface(ninter);
		}
		catch(nBaseAdminException baex)
		{
			// On an admin failure, the interface is looked up so its own error message can be
			// shown. If that lookup fails too, the lookup's message is shown instead.
			nInterfaceStatus status;
			try
			{
				status = myNode.getInterfaceManager().findInterface(ninter.getName());
			}
			catch (Exception e1)
			{
				JOptionPane.showMessageDialog(this,"Error Adding interface : "+e1.getMessage(),"Interface Error",JOptionPane.ERROR_MESSAGE);
				return;
			}			
			JOptionPane.showMessageDialog(this,"Error Adding interface : "+status.getErrorMessage(),"Interface Error",JOptionPane.ERROR_MESSAGE);
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(this,"Error Adding interface : "+ninter.getName(),"Unknown Interface Error",JOptionPane.ERROR_MESSAGE);
		}
	}

	void remove_button_pressed(ActionEvent e)
	{
		// Refuses when the manager reports exactly one interface.
		if (myNode.getInterfaceManager().getInterfaces().size()==1)
		{
		  JOptionPane.showMessageDialog(this,"Can not remove the last interface","Interface Error",JOptionPane.ERROR_MESSAGE);
		  return;
		}
		int row = myTable.getSelectedRow();
		// Column 0 holds the interface name, which is the key for findInterface.
		String ifaceName = (String) myTable.getValueAt(row, 0);
		int retcode = JOptionPane.showConfirmDialog(this,"Click 'Yes' to confirm delete of " + ifaceName + ", Or No to cancel?","Delete Interface dialog",JOptionPane.YES_NO_OPTION);
		if (retcode == JOptionPane.YES_OPTION)
		{
			try
			{
				nInterfaceStatus iface = myNode.getInterfaceManager().findInterface(ifaceName);
				// When isCurrentlyConnected returns true it has already shown its own dialog, so
				// nothing is deleted and nothing more is shown here.
				if (!isCurrentlyConnected(iface))
				{
					myNode.getInterfaceManager().delInterface(iface.getInterface());
				}
			}
			catch (Throwable nsie)
			{
				// Runtime exceptions and errors also print a stack trace; every failure gets the
				// dialog.
				if (nsie instanceof RuntimeException || nsie instanceof Error)
				{
					nsie.printStackTrace();
				}
				JOptionPane.showMessageDialog(this,"Error Removing interface : "+ ifaceName +"\n"+nsie,"Interface Error",JOptionPane.ERROR_MESSAGE);
			}			
		}
	}

	/**
	 * Builds the panel once. The four buttons sit in a one-row grid at the bottom, and the table
	 * sits above the detail panel in a vertical split.
	 */
	void jbInit()
	{
		this.setLayout(new BorderLayout());
		add_button.setIcon(fIconLoader.loadSmallImageIcon("add.png"));
		add_button.setText("Add Interface");
		add_button.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				add_button_pressed(e);
			}
		});
		remove_button.setIcon(fIconLoader.loadSmallImageIcon("delete.png"));
		remove_button.setText("Delete Interface");
		remove_button.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				remove_button_pressed(e);
			}
		});
		
        Apply.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                apply_MouseClicked();
            }
        });
        Cancel.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                cancel_MouseClicked();
            }
        });

	    
	    // Remove, Apply and Cancel stay disabled until the enable methods turn them on.
	    remove_button.setEnabled(false);
        Apply.setEnabled(false);
        Cancel.setEnabled(false);

		JPanel tops = new JPanel(new GridLayout(1, 4));
		
		myTable.setCellSelectionEnabled(true);
		myTable.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
			
			if (e.getButton() == MouseEvent.BUTTON1)
			{
				
				int column = myTable.getSelectedColumn();
				int row = myTable.getSelectedRow();
				// A double click anywhere, or a single click in column 1, opens the manager
				// dialog. Its "ACTION" value goes to interfaceClicked. Failures are only printed.
				if (e.getClickCount() == 2 || (e.getClickCount() == 1 && column == 1 ))
				{
					try
					{
						String ifaceName = (String) myTable.getValueAt(row, 0);
						nInterfaceStatus iface = myNode.getInterfaceManager().findInterface(ifaceName);
						Hashtable h = nDialogHelper.getInterfaceManagerDialog(ifaceName,iface.getStatus(),iface.getErrorMessage());
						int val = ((Integer) h.get("ACTION")).intValue();
						interfaceClicked(val, iface);

					}
					catch (Exception ex)
					{
						ex.printStackTrace();

					}
				}
			}
			};
		});

		myTable.setBorder(BorderFactory.createLineBorder(Color.black));
		// Cell selection is switched off again after the mouse listener setup, so only whole rows
		// are selectable.
		myTable.setCellSelectionEnabled(false);
		myTable.setRowSelectionAllowed(true);
		myTable.setEnabled(true);
		myDetailPanel.setLayout(borderLayout4);
		
        Apply.setIcon(fIconLoader.loadSmallImageIcon("thumb_up.png"));
        Apply.setText("Apply");
        Cancel.setIcon(fIconLoader.loadSmallImageIcon("thumb_down.png"));
        Cancel.setText("Cancel");

		tops.add(add_button);
		tops.add(remove_button);
        tops.add(Apply, null);
        tops.add(Cancel, null);
        
		// setViewportView further down replaces this, leaving the table as the scroll pane's view.
		myScrollPane.add(myTable, null);
		myScrollPane.setMinimumSize(new Dimension(100, 90));
		JSplitPane pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, myScrollPane, myDetailPanel);
		ListSelectionModel rowSM = myTable.getSelectionModel();
		rowSM.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		

		// Creating the listener here also marks the UI as built, which register checks.
		listener = new nInterfaceSelectionListener(rowSM, this);
		rowSM.addListSelectionListener(listener);
		myScrollPane.setViewportView(myTable);

		nStatusCellRenderer rend = new nStatusCellRenderer(myModel, this);
		myTable.setDefaultRenderer(JButton.class, rend);
		myTable.setDefaultRenderer(String.class, new nStatusCellRenderer(myModel,
				this));
		
		// Installs the table's current String editor as its String editor again.
		myTable.setDefaultEditor(String.class, myTable.getDefaultEditor(String.class));
		
		this.add(tops,BorderLayout.SOUTH);
		this.add(pane, BorderLayout.CENTER);
	}

	private boolean isCurrentlyConnected(nInterfaceStatus iface)
    {
        try
        {
            String con = this.myNode.getSession().getAttributes().getConnectionDetail(0);
            String pro = con.substring(0,con.indexOf(':'));
            String ip = con.substring(con.indexOf(':')+3, con.lastIndexOf(':'));
            String port = con.substring(con.lastIndexOf(':')+1);
            if (port.contains("/"))
            {
                port = port.substring(0,port.indexOf('/'));
            }
            // Not a match if exactly one of the session and the interface uses shm.
            if (pro.equalsIgnoreCase("shm") ^ 
                iface.getInterface().getProtocol().equalsIgnoreCase("shm"))
            {
                return false;
            }
            // A non-numeric port throws here and is handled by the catch below.
            if (Integer.parseInt(port)!=iface.getInterface().getPort())
            {
                return false;
            }
            if (iface.getInterface().getAdapter().equals("0.0.0.0"))
            {
                JOptionPane.showMessageDialog(this,"Can not perform operation on the interface you are connected to","Interface Error",JOptionPane.ERROR_MESSAGE);
                return true;
            }
            if ((ip.equals("localhost") || ip.equals("127.0.0.1"))
                && (iface.getInterface().getAdapter().equals("localhost")
                || iface.getInterface().getAdapter().equals("127.0.0.1")))
            {
                JOptionPane.showMessageDialog(this,"Can not perform operation on the interface you are connected to","Interface Error",JOptionPane.ERROR_MESSAGE);
                return true;
            }
            // Otherwise the host and the adapter must be the same string.
            if (!ip.equals(iface.getInterface().getAdapter()))
            {
                return false;
            }
            JOptionPane.showMessageDialog(this,"Can not perform operation on the interface you are connected to","Interface Error",JOptionPane.ERROR_MESSAGE);
            return true;
        }
        catch (Exception ex)
        {
            // If parsing fails, the error is shown and false is returned, so the caller goes ahead
            // with the operation.
            JOptionPane.showMessageDialog(this,"Error during interface operation :\n"+ex,"Interface Error",JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Stop runs only when the interface is not the current connection and is STARTED. Start runs
     * only when it is STOPPED or ERROR. Any other action value does nothing.
     */
    void interfaceClicked(int i, nInterfaceStatus iFace)
	{
		// action 0 stops the interface, action 1 starts it
		try
		{
			switch (i)
			{

				case 0 :
				    try
                    {
                        if (isCurrentlyConnected(iFace)) break;
                        if (iFace.getStatus() != nInterfaceStatus.STARTED)
                        {
                            JOptionPane.showMessageDialog(this,"Invalid action, interface not running","Interface Error",JOptionPane.ERROR_MESSAGE);
                            return;
                        }

                        myNode.getInterfaceManager().stopInterface(iFace.getInterface());
                    }
                    catch (nBaseAdminException baex)
                    {
                        // The message comes from the status object fetched before the stop call.
                        JOptionPane.showMessageDialog(this,"Error stopping interface : "+iFace.getErrorMessage(),"Interface Error",JOptionPane.ERROR_MESSAGE);
                    }
                    break;
				case 1 :
				    try
		            {
				        if (iFace.getStatus() != nInterfaceStatus.STOPPED 
				            && iFace.getStatus() != nInterfaceStatus.ERROR)
				        {
				        	JOptionPane.showMessageDialog(this,"Invalid action, interface already running","Interface Error",JOptionPane.ERROR_MESSAGE);
                            return;
				        }
						myNode.getInterfaceManager().startInterface(iFace.getInterface());
		            }
		            catch (nBaseAdminException baex)
		            {
		                JOptionPane.showMessageDialog(this,"Error starting interface : "+iFace.getErrorMessage(),"Interface Error",JOptionPane.ERROR_MESSAGE);
		            }
					break;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Registered on the model in register, but it reacts to no change.
	 */
	public void tableChanged(TableModelEvent e)
	{
	}

	/**
	 * Commits pending edits on the row the selection listener reports as selected.
	 */
	void apply_MouseClicked()
    {
        ((nInterfaceTableModel) myModel).getDataAt(listener.getSelectedRow())
                .commit();
    }

    /**
     * Discards pending edits on the row the selection listener reports as selected.
     */
    void cancel_MouseClicked()
    {
        ((nInterfaceTableModel) myModel).getDataAt(listener.getSelectedRow())
                .cancel();
    }
}
