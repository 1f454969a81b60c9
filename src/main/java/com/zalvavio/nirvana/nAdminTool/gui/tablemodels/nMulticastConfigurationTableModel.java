/*
 * Lists the multicast configurations of a realm in three columns: name, multicast address and
 * adapter. register must come first: it binds the realm node, observes its multicast manager and
 * triggers a first load. Every later non-null notice fetches the whole list again and schedules a
 * table refresh on the event dispatch thread. deregister stops observation and drops the node.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.nirvana.nAdminAPI.nMulticastConfiguration;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Table model used to show the multicast configurations of a realm
 */
public class nMulticastConfigurationTableModel extends AbstractTableModel implements Observer {
	private final String[] myHeaders = { "Name", "Multicast Address", "Adapter Address"};
	private final String[] myToolTips = { "Name of the Configuration", "Multicast Address", "Adapter address"};
	private Vector myConfigs = new Vector();
	private nRealmNode myNode;


	public void register(nNode node) {
		myNode = (nRealmNode) node;
		myNode.getMulticastManager().addObserver(this);
		// The 0 is boxed to a non-null Integer, so it passes the null check in update and loads
		// the rows at once.
		update(node, 0);
	}

	public void deregister() {
		myNode.getMulticastManager().deleteObserver(this);
		myNode = null;
	}

	public int getRowCount() {
		return myConfigs.size();
	}

	public int getColumnCount() {
		return myHeaders.length;
	}

	public String getColumnName(final int aIndex) {
		return myHeaders[aIndex];
	}

	public void update(Observable o, Object rec) {

		try {
			// Notices with a null argument are ignored; after deregister, a non-null one fails on
			// the null node and is only logged.
			if (rec != null) {
				myConfigs = myNode.getMulticastManager().getMulticastConfigurations();
				SwingUtils.runOnEventDispatchThread(new Runnable() {
		            public void run() {
		            	fireTableDataChanged();
		            }
		        });
			}
		} catch (Throwable th) {
		    nConstants.logger.fatal(th);
		}
	}

	public nMulticastConfiguration getRowAt(int row) {
		// Rows past the end give null instead of throwing.
		if (row >= myConfigs.size()) {
			return null;
		} else {
			return (nMulticastConfiguration) myConfigs.elementAt(row);
		}
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		// Rows out of range, whether negative or past the end, give null.
		if (rowIndex >= myConfigs.size() || rowIndex <= -1) {
			return null;
		}

		nMulticastConfiguration rowData = (nMulticastConfiguration) myConfigs.elementAt(rowIndex);
		switch (columnIndex) {
			case 0: return rowData.getName();
			case 1: return rowData.getMulticastAddress();
			case 2: return rowData.getAdapter();
		}
		return null;
	}

	public int getPreferedSize(int aIndex) {
		// The name column gets 150; every other column gets 100.
		if (aIndex == 0) {
			return 150;
		} else {
			return 100;
		}
	}
	public String getToolTip(int aIndex) {
		return myToolTips[aIndex];
	}

	public Class getColumnClass(int aIndex) {
		switch (aIndex) {
			case 0:  return String.class;
			case 1:  return Integer.class;
			case 2:  return Integer.class;
			case 3:  return Integer.class;
			case 4:  return Integer.class;
				
			default: return String.class;
		}
	}
}
