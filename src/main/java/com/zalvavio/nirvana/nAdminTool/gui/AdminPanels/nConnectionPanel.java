/*
 * Shows the live connections of one node in a single-selection table and tracks which row is
 * selected. register picks a table model that matches the node kind and subscribes to that node's
 * connection events, and the add and del callbacks then forward each change to the model.
 * deregister unsubscribes and empties the model. Selecting a row records selectedRow and enables
 * the owning panel's buttons, and a double-click asks that panel to show the row's details.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.zalvavio.nirvana.nAdminAPI.nClusterConnectionListener;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nConnectionDetails;
import com.zalvavio.nirvana.nAdminAPI.nConnectionListener;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nChannelConnectionTableModel;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nClusterConnectionTableModel;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nConnectionTableModel;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nQueueConnectionTableModel;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nRealmConnectionTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class nConnectionPanel extends nBaseAdminPanel implements nClusterConnectionListener, nConnectionListener, TableModelListener{
	
	private final BorderLayout borderLayout1 = new BorderLayout();
	private nNode myNode;
	private nConnectionTableModel myModel;
	private final JScrollPane jScrollPane1 = new JScrollPane();
	private final JTable connections = new JTable();
	/**
	 * -1 means no row is selected. Otherwise it holds the table row index, which is passed
	 * unchanged to the model's getConnection.
	 */
	private int selectedRow = -1;
	
	/**
	 * The owning panel, whose buttons and showStatus this panel drives.
	 */
	private nConnectionMainPanel mainPanel = null;
	
	public nConnectionPanel(nConnectionMainPanel mainPanel){
		super();
		try {
			this.mainPanel = mainPanel;
			jbInit();
		} catch (Exception  e) {
			e.printStackTrace();
		}		
	}

	void jbInit() {
		this.setLayout(borderLayout1);
				
		connections.setBorder(BorderFactory.createLineBorder(Color.black));
		connections.setCellSelectionEnabled(false);
		connections.setRowSelectionAllowed(true);
		connections.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mousePressed(MouseEvent s) {
				connections_mousePressed(s);
			}
		});
		this.add(jScrollPane1, BorderLayout.CENTER);
		jScrollPane1.getViewport().add(connections, null);
		connections.setEnabled(true);
		ListSelectionModel selMod = connections.getSelectionModel();
		// With single selection, at most one index comes back from getListSelectedPositions, so
		// its first element is the selected row.
		selMod.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		ListSelectionListener selectionListener = new ConnectionSelectionListener(selMod);
		selMod.addListSelectionListener(selectionListener);	
	}
	
	/**
	 * Sets the tooltip as a side effect on each call.
	 */
	public String getName() {
		this.setToolTipText("This panel shows and manages all connections to " +
				"the selected Node");
		return "Connections";
	}
	
	public nNode getNode(){
		return myNode;
	}

	public void tableChanged(TableModelEvent e) {
	}
	
	/**
	 * Does nothing if the panel was never registered or is already deregistered. Errors from
	 * removing the listener are swallowed, so the model is still detached and emptied.
	 */
	public void deregister() {
		if (myNode != null) {
			try {
				if (myNode instanceof nRealmNode) {
					((nRealmNode)myNode).delConnectionListener(this);
				} 
				else if(myNode instanceof nLeafNode)
				{
					((nLeafNode)myNode).delListener();
				}
			} catch (Exception  e) {
			}
			myModel.removeTableModelListener(this);
			myModel.removeAllElements();
			myNode = null;
		}
	}

	/**
	 * A null node is stored and nothing else happens.
	 */
	public void register(nNode myNode) {
		this.myNode = myNode;
		if (this.myNode != null) {
			try {				
				// Cluster is tested before realm, so a node matching both gets the cluster model.
				// Listener registration failures are reported, and the model is still attached to
				// the table.
				if (this.myNode instanceof nClusterNode) {
					myModel = new nClusterConnectionTableModel();
					((nClusterNode)this.myNode).addConnectionListener(this);
				} else if (this.myNode instanceof nRealmNode){
					myModel = new nRealmConnectionTableModel();
					((nRealmNode)this.myNode).addConnectionListener(this);
				} else if (this.myNode instanceof nLeafNode){
					if(((nLeafNode)this.myNode).isChannel())
					{
						myModel = new nChannelConnectionTableModel();
					}
					else
					{
						myModel = new nQueueConnectionTableModel();
					}
					((nLeafNode)this.myNode).addListener(this);
				}
			} catch (Exception  e) {
				e.printStackTrace();
			}
			myModel.addTableModelListener(this);
			connections.setModel(myModel);
			// The model also receives the table it is attached to.
			myModel.setTable(connections);
		}
	}

	public void update(Observable o, Object arg) {
	}

	/**
	 * Realm-level callback. The reporting node is passed to the model along with the details.
	 */
	public void add(nRealmNode n, nConnectionDetails d) {
		myModel.add(n,d);
	}

	/**
	 * Removal matches on the details alone, and the node argument is not used.
	 */
	public void del(nRealmNode n, nConnectionDetails d) {
		myModel.remove(d);
	}

	/**
	 * Leaf-level callback, which carries no node, so the model receives null.
	 */
	public void add(nConnectionDetails d) {
		myModel.add(null,d);
	}

	public void del(nConnectionDetails d) {
		myModel.remove(d);
	}


	public class ConnectionSelectionListener implements ListSelectionListener{
		ListSelectionModel myListSelectionModel = null;
		int [] mySelectionArray = new int[0];
		public ConnectionSelectionListener(ListSelectionModel listMod) {
			myListSelectionModel = listMod;
		}
		public void valueChanged(ListSelectionEvent event) {
			// Skips the interim events fired while a selection is still being dragged.
			if(!event.getValueIsAdjusting()) {
				mySelectionArray = getListSelectedPositions(
						myListSelectionModel.getMinSelectionIndex(),
						myListSelectionModel.getMaxSelectionIndex());
				// Clearing the selection resets selectedRow but leaves the main panel's buttons in
				// whatever state they were in.
				if(mySelectionArray.length == 0){
					selectedRow = -1;
				}
				else{
					selectedRow = mySelectionArray[0];
					mainPanel.disconnect.setEnabled( true );
					mainPanel.redirect.setEnabled( true );
					mainPanel.show.setEnabled( true );
				}
			}
		}
		
		/**
		 * Returns the selected indices between min and max. For example, with min 2, max 5 and
		 * rows 2 and 4 selected, tmpIdx has length 4 and the result is [2, 4]. If either bound is
		 * -1, meaning nothing is selected, it returns an empty array.
		 */
		public int[] getListSelectedPositions(int min, int max) {
			if (min != -1 && max != -1) {
				int[] tmpIdx = new int[max - min + 1];
				int selectedCount = 0;
				for (int i = min; i <= max; i++) {
					if (myListSelectionModel.isSelectedIndex(i)) {
						tmpIdx[selectedCount++] = i;
					}
				}
				int[] retIdx = new int[selectedCount];
				System.arraycopy(tmpIdx, 0, retIdx, 0, selectedCount);
				return retIdx;
			}
			return new int[0];
		}
	}
	private boolean hasRowSelected(){
		return (selectedRow != -1);
	}

	/**
	 * Returns null when no row is selected.
	 */
	public nConnectionDetails getConnectionDetails() {
		if(hasRowSelected()){
			return myModel.getConnection(selectedRow);
		}
		else{
			return null;
		}
	}

	void connections_mousePressed(MouseEvent e) 
	{
		// The first press of a double-click has already updated selectedRow through the selection
		// listener, so the second press opens the row that was clicked.
		if (e.getClickCount() == 2 && hasRowSelected()) 
		{		
			mainPanel.showStatus(myModel.getConnection(selectedRow));
		}		
	}
	
}
